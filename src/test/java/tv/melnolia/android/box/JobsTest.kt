/*
 * Starts MainActivity through TestBox, plays the page's part by calling the registered JsReceiver,
 * and checks the scripts PageShadow recorded, the player's state and the activities started. Every
 * test builds its own TestBox, whose init empties the shared script list, so no test sees another
 * test's scripts. Where a step waits on the player, which works on its own threads, the tests
 * await the expected script instead of idling once.
 */
package tv.melnolia.android.box

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class JobsTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Pulls the number out of each setState script in arrival order; for example,
     * window.androidPlayer.setState(3) gives 3.
     */
    private fun states() = PageShadow.scripts.filter { it.startsWith("window.androidPlayer.setState") }
        .map { it.substringAfter("(").substringBefore(")").toInt() }

    @Test
    fun startOpensThePageAndRegistersTheInterface() {
        val box = TestBox()
        assertEquals("http://localhost:8080/?brand=melnolia", shadowOf(box.webView).lastLoadedUrl)
        // Once started, the page has received the minimum-version query and nothing else.
        assertEquals(listOf("window.androidDevice.getAndroidMinVersion()"), PageShadow.scripts)
        // The player wants to play before any stream is given, and pause clears that.
        assertTrue(box.player.playWhenReady)
        box.android.pause()
        assertFalse(box.player.playWhenReady)
    }

    @Test
    fun playSendsEveryStateChangeToThePage() {
        val box = TestBox()
        val android = box.android
        box.play(MP4)
        android.pause()
        box.await("window.androidPlayer.setState(${android.getStatePAUSEDConst()})")
        android.resume()
        box.await("window.androidPlayer.setState(${android.getStateENDEDConst()})")
        android.stop()
        box.idle()
        // The whole sequence is compared, so a repeated or missing state fails the test.
        assertEquals(listOf(android.getStateBUFFERINGConst(), android.getStatePLAYINGConst(),
            android.getStatePAUSEDConst(), android.getStatePLAYINGConst(), android.getStateENDEDConst(),
            android.getStateIDLEConst()), states())
    }

    @Test
    fun playbackControl() {
        val box = TestBox()
        val android = box.android
        box.play(MP4)
        android.setPosition(300)
        box.idle()
        assertTrue(box.player.playWhenReady)
        android.pause()
        // A seek made while paused keeps the player paused, and getPosition reports the sought 500
        // ms.
        android.setPosition(500)
        box.idle(500)
        assertFalse(box.player.playWhenReady)
        assertEquals(500, android.getPosition())
        // Cleared so the await below only matches an ENDED sent after resume.
        PageShadow.scripts.clear()
        android.resume()
        box.await("window.androidPlayer.setState(${android.getStateENDEDConst()})")
        box.idle(600)
        assertTrue(android.getPosition() > 500)
        assertEquals(box.player.currentPosition, android.getPosition())
        android.stop()
        // There is no idle before this check, so the player must be IDLE as soon as stop returns.
        assertEquals(Player.STATE_IDLE, box.player.playbackState)
    }

    @Test
    fun trackListsOnEachNewStream() {
        val box = TestBox()
        box.play(MP4)
        assertEquals("window.androidPlayer.showSubtitleFormats([\"en\"], [false])",
            box.await("window.androidPlayer.showSubtitleFormats"))
        // await returns a match that is already present, so without clearing it would return the
        // MP4's lists at once.
        PageShadow.scripts.clear()
        box.play(HLS)
        // Entry 0 is 0,0 and means no override, as RulesTest shows. The second list holds heights,
        // with index 2 being the 96 that trackChoice checks.
        assertEquals("window.androidPlayer.showVideoFormats([0,64,128], [0,48,96])",
            box.await("window.androidPlayer.showVideoFormats"))
        assertEquals("window.androidPlayer.showAudioFormats([\"en\",\"en\"], [false,true])",
            box.await("window.androidPlayer.showAudioFormats"))
        assertEquals("window.androidPlayer.showSubtitleFormats([\"de\"], [true])",
            box.await("window.androidPlayer.showSubtitleFormats"))
        // Before any choice, the video index is 0 and the audio and subtitle indices are -1.
        assertEquals(0, box.android.getSelectedVideoTrackIndex())
        assertEquals(-1, box.android.getSelectedAudioTrackIndex())
        assertEquals(-1, box.android.getSelectedSubtitleTrackIndex())
        // A copy of the HLS stream whose subtitle language holds an apostrophe must reach the page
        // unchanged inside its double-quoted string.
        File(URI(HLS)).parentFile.copyRecursively(folder.root)
        val master = File(folder.root, "master.m3u8")
        master.writeText(master.readText().replace("LANGUAGE=\"de\"", "LANGUAGE=\"ma'di\""))
        PageShadow.scripts.clear()
        box.play(master.toURI().toString())
        assertEquals("window.androidPlayer.showSubtitleFormats([\"ma'di\"], [true])",
            box.await("window.androidPlayer.showSubtitleFormats"))
    }

    @Test
    fun trackChoice() {
        val box = TestBox()
        val android = box.android
        box.play(HLS)
        // On the HLS stream these indices pick the 96-pixel-high video, the audio track flagged as
        // describing video, and the de subtitles, as the overrides below show.
        android.setVideoTrackIndex(2)
        android.setAudioTrackIndex(1)
        android.setSubtitleTrackIndex(0)
        assertEquals(2, android.getSelectedVideoTrackIndex())
        assertEquals(1, android.getSelectedAudioTrackIndex())
        assertEquals(0, android.getSelectedSubtitleTrackIndex())
        val overrides = box.player.trackSelectionParameters.overrides.values.associateBy { it.type }
        assertEquals(96, overrides.getValue(C.TRACK_TYPE_VIDEO).let { it.mediaTrackGroup.getFormat(it.trackIndices[0]).height })
        assertEquals(C.ROLE_FLAG_DESCRIBES_VIDEO, overrides.getValue(C.TRACK_TYPE_AUDIO).let { it.mediaTrackGroup.getFormat(it.trackIndices[0]).roleFlags })
        assertEquals("de", overrides.getValue(C.TRACK_TYPE_TEXT).let { it.mediaTrackGroup.getFormat(it.trackIndices[0]).language })
        assertFalse(C.TRACK_TYPE_TEXT in box.player.trackSelectionParameters.disabledTrackTypes)
        // Disabling subtitles turns the whole text track type off, rather than only dropping the
        // override.
        android.disableSubtitleTrack()
        assertEquals(-1, android.getSelectedSubtitleTrackIndex())
        assertTrue(C.TRACK_TYPE_TEXT in box.player.trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun deviceInfo() {
        val android = TestBox().android
        // Expects a dotted IPv4 address that is not loopback and a MAC made of six upper-case hex
        // pairs.
        assertTrue(android.getIpAddress().matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")))
        assertFalse(android.getIpAddress().startsWith("127."))
        assertTrue(android.getMacAddress().matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertEquals(Build.VERSION.SDK_INT.toString(), android.getAndroidVersion())
        assertEquals("2.1.29", android.getAndroidAppVersion())
        assertEquals(listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.HARDWARE),
            listOf(android.getManufacturer(), android.getFamily(), android.getModel(), android.getHardwareVersion()))
        // The serial number is expected in lower-case UUID form.
        assertTrue(android.getSerialNumber().matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))
    }

    @Test
    fun playerLogReachesTheConsole() {
        val box = TestBox()
        // showLog writes to logcat under the tag JS.
        box.android.showLog("page says hi")
        assertTrue(ShadowLog.getLogsForTag("JS").any { it.msg == "page says hi" })
        // The file is missing and its name holds a quote and a backslash, so the error log must
        // escape both.
        box.android.playUrl("file:///missing/say \"hi\"\\.mp4")
        box.await("console.log(\"[exoplayer] - onPlayerError")
        val logs = PageShadow.scripts.filter { it.startsWith("console.log") }
        // The first console line is the state change to buffering, which is state 2.
        assertTrue(logs[0], logs[0].startsWith("console.log(\"[exoplayer] - onPlayerStateChanged: playWhenReady:true, playbackState:2"))
        assertTrue(logs.any { it.startsWith("console.log(\"[exoplayer] - onLoadError: url:file:///missing/say \\\"hi\\\"\\\\.mp4, error:") })
        // Each console.log carries one double-quoted string in which every quote and backslash is
        // escaped; DOT_MATCHES_ALL lets multi-line messages match.
        logs.forEach { assertTrue(it, it.matches(Regex("console\\.log\\(\"(\\\\.|[^\"\\\\])*\"\\)", RegexOption.DOT_MATCHES_ALL))) }
    }

    @Test
    fun forcedUpdate() {
        // A page answering 30856 gets a dialog that can't be cancelled. With no store app
        // resolvable, its positive button opens the store's web page and finishes the activity.
        val box = TestBox("30856")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        box.idle()
        val store = shadowOf(box.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=tv.melnolia.android.box", store.dataString)
        assertTrue(box.activity.isFinishing)
    }

    @Test
    fun standbyExitAndReady() {
        val box = TestBox()
        // The page stays hidden until it reports itself initialized.
        assertEquals(View.INVISIBLE, box.webView.visibility)
        box.android.onAppInitialized()
        box.idle()
        assertEquals(View.VISIBLE, box.webView.visibility)
        // Standby starts the home screen but leaves the activity running, while exitPlatform
        // finishes it.
        box.android.activateStandbyMode()
        val home = shadowOf(box.activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(box.activity.isFinishing)
        box.android.exitPlatform()
        assertTrue(box.activity.isFinishing)
    }

    @Test
    fun pauseReleasesThePlayerAndResumeBuildsItAgain() {
        val box = TestBox()
        box.play(MP4)
        val player = box.player as ExoPlayer
        // Pausing the activity releases the player.
        box.controller.pause()
        assertTrue(player.isReleased)
        PageShadow.scripts.clear()
        // While the player is released, a new stream and a track choice have no effect: no script
        // reaches the page and the video index stays 0.
        box.android.playUrl(HLS)
        box.android.setVideoTrackIndex(1)
        box.idle(600)
        assertEquals(emptyList<String>(), PageShadow.scripts)
        assertEquals(0, box.android.getSelectedVideoTrackIndex())
        // Resuming builds a fresh player, which can play again.
        box.controller.resume()
        assertFalse((box.player as ExoPlayer).isReleased)
        box.play(MP4)
    }
}
