package tv.melnolia.android.box

import android.webkit.WebView
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensThePageAndRegistersTheInterface() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        val player = activity.findViewById<PlayerView>(R.id.playerView)!!.player!!
        assertEquals("http://localhost:8080/?brand=melnolia", shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertEquals("window.androidDevice.getAndroidMinVersion()", shadowOf(webView).lastEvaluatedJavascript)

        val android = shadowOf(webView).getJavascriptInterface(JsReceiver.NAME) as JsReceiver
        assertTrue(player.playWhenReady)
        android.pause()
        assertFalse(player.playWhenReady)
    }
}
