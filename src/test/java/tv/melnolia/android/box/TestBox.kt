/*
 * Starts MainActivity under Robolectric, with PageShadow giving minVersion as the page's answer.
 * It then exposes the activity, its WebView, the JsReceiver the activity registered and the
 * current player, with helpers that run the main looper.
 */
package tv.melnolia.android.box

import android.os.Looper
import android.webkit.WebView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

val MP4: String = File("src/test/resources/media/sample.mp4").toURI().toString()
val HLS: String = File("src/test/resources/media/hls/master.m3u8").toURI().toString()

/** MainActivity started as Android starts it, its page (PageShadow) answering [minVersion]. */
class TestBox(minVersion: String = "30855") {

    val controller: ActivityController<MainActivity>

    // Runs before the properties below are set, so webView and android read an activity that is
    // already created, started and resumed.
    init {
        // scripts lives in a companion object and would otherwise carry over from the previous
        // box.
        PageShadow.scripts.clear()
        PageShadow.minVersion = minVersion
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    val activity: MainActivity get() = controller.get()
    val webView = activity.findViewById<WebView>(R.id.webView)!!
    val android = shadowOf(webView).getJavascriptInterface(JsReceiver.NAME) as JsReceiver
    // Read afresh on each access, since a pause and resume replaces the player.
    val player: Player get() = activity.findViewById<PlayerView>(R.id.playerView)!!.player!!

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper, with the player's threads, until a script starting with [prefix] arrives. */
    fun await(prefix: String): String {
        // Runs at most 400 rounds of 20 ms looper time plus 5 ms of real sleep, giving the
        // player's threads about 2 s in all.
        repeat(400) {
            PageShadow.scripts.lastOrNull { it.startsWith(prefix) }?.let { return it }
            idle(20)
            Thread.sleep(5)
        }
        throw AssertionError("no script $prefix in ${PageShadow.scripts}")
    }

    fun play(url: String) {
        android.playUrl(url)
        await("window.androidPlayer.setState(3)")
    }
}
