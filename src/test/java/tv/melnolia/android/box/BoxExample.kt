// The start of melnolia box here. Robolectric stands in for the Android box: it starts MainActivity as
// a box does. This example plays the page's part: it calls the `android` interface as the page's
// script would and prints each call, what came back and every script that the app runs on the page.
// mvn -B -q test -Dtest=BoxExample [-Durl=STREAM] [-DminVersion=N]
package tv.melnolia.android.box

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class BoxExample {

    /**
     * Index of the first script not yet printed, so each script is printed once.
     */
    private var printed = 0

    private fun printScripts() {
        while (printed < PageShadow.scripts.size) println("  page: " + PageShadow.scripts[printed++])
    }

    @Test
    fun run() {
        val url = System.getProperty("url") ?: MP4
        // A min version of 30855 shows no update dialog (see RulesTest), so the page flow goes on.
        val box = TestBox(System.getProperty("minVersion") ?: "30855")
        val android = box.android
        // Prints the call and its result (nothing for Unit). It then idles the main looper so
        // posted work runs, and prints the scripts that work sent to the page.
        fun call(name: String, block: () -> Any?) {
            val result = block()
            println("android.$name" + if (result is Unit) "" else " -> $result")
            box.idle()
            printScripts()
        }

        // Shows what loading the page sent: the URL, the min version query and whether the update
        // dialog opened.
        println("MainActivity loaded " + shadowOf(box.webView).lastLoadedUrl)
        printScripts()
        println("update dialog showing: " + (ShadowDialog.getLatestDialog()?.isShowing == true))

        call("getIpAddress()") { android.getIpAddress() }
        call("getMacAddress()") { android.getMacAddress() }
        call("getAndroidVersion()") { android.getAndroidVersion() }
        call("getAndroidAppVersion()") { android.getAndroidAppVersion() }
        call("getManufacturer()") { android.getManufacturer() }
        call("getFamily()") { android.getFamily() }
        call("getModel()") { android.getModel() }
        call("getHardwareVersion()") { android.getHardwareVersion() }
        call("getSerialNumber()") { android.getSerialNumber() }
        call("onAppInitialized()") { android.onAppInitialized() }

        call("playUrl('$url')") { android.playUrl(url) }
        // Track choices wait until the stream's track lists and setState(3) have reached the page.
        box.await("window.androidPlayer.showSubtitleFormats")
        box.await("window.androidPlayer.setState(3)")
        printScripts()
        call("setVideoTrackIndex(1)") { android.setVideoTrackIndex(1) }
        call("getSelectedVideoTrackIndex()") { android.getSelectedVideoTrackIndex() }
        call("setAudioTrackIndex(1)") { android.setAudioTrackIndex(1) }
        call("getSelectedAudioTrackIndex()") { android.getSelectedAudioTrackIndex() }
        call("setSubtitleTrackIndex(0)") { android.setSubtitleTrackIndex(0) }
        call("getSelectedSubtitleTrackIndex()") { android.getSelectedSubtitleTrackIndex() }
        call("disableSubtitleTrack()") { android.disableSubtitleTrack() }
        call("getSelectedSubtitleTrackIndex()") { android.getSelectedSubtitleTrackIndex() }
        call("pause()") { android.pause() }
        call("setPosition(500)") { android.setPosition(500) }
        // Lets the seek to 500 settle while paused before the position is read.
        box.idle(600)
        call("getPosition()") { android.getPosition() }
        call("resume()") { android.resume() }
        call("stop()") { android.stop() }
    }
}
