/*
 * Checks the edge rules of the same JsReceiver. These cover how a stream is played regardless of
 * extension case, which track indices are accepted, when the update dialog appears and what its
 * buttons start, and how the player recovers from errors. Each case starts its own TestBox, with
 * PageShadow answering as the page.
 */
package tv.melnolia.android.box

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.BehindLiveWindowException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class RulesTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Reads a private field by reflection, used below to reach appManager's playerManager; a
     * renamed field throws NoSuchFieldException.
     */
    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun anUpperCaseMp4UrlPlaysProgressive() {
        val clip = File(folder.root, "CLIP.MP4")
        // The file keeps the upper-case .MP4 name and must still produce one real video entry
        // after entry 0.
        File("src/test/resources/media/sample.mp4").copyTo(clip)
        val box = TestBox()
        box.play(clip.toURI().toString())
        assertEquals("window.androidPlayer.showVideoFormats([0,64], [0,48])", box.await("window.androidPlayer.showVideoFormats"))
    }

    @Test
    fun trackChoiceRules() {
        val box = TestBox()
        val android = box.android
        box.play(HLS)
        android.setVideoTrackIndex(1)
        assertEquals(1, box.player.trackSelectionParameters.overrides.size)
        // Choosing 0 removes every override and reads back as 0.
        android.setVideoTrackIndex(0)
        assertEquals(0, android.getSelectedVideoTrackIndex())
        assertTrue(box.player.trackSelectionParameters.overrides.isEmpty())
        // Indices one past the end of each list leave the track parameters equal to before and the
        // selected indices unchanged.
        val parameters = box.player.trackSelectionParameters
        android.setVideoTrackIndex(3)
        android.setAudioTrackIndex(2)
        android.setSubtitleTrackIndex(1)
        assertEquals(listOf(0, -1, -1), listOf(android.getSelectedVideoTrackIndex(),
            android.getSelectedAudioTrackIndex(), android.getSelectedSubtitleTrackIndex()))
        assertEquals(parameters, box.player.trackSelectionParameters)
    }

    @Test
    fun updateCheckAsksOnlyAboveThisVersion() {
        // Neither the same number given bare nor 30856 given as a quoted string brings up a
        // dialog.
        for (answer in listOf("30855", "\"30856\"")) {
            TestBox(answer)
            assertNull(answer, ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun updateOpensTheStoreAppWhereItIsThereAndLaterCloses() {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tv.melnolia.android.box"))
        val box = TestBox("30856")
        // Once a store app is resolvable for the market intent, the positive button opens that app
        // instead of the web page.
        shadowOf(box.activity.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.android.vending"
                name = "StoreActivity"
                applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" }
            }
        })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        box.idle()
        val store = shadowOf(box.activity).nextStartedActivity
        assertEquals(market.data, store.data)
        assertEquals("com.android.vending", store.component!!.packageName)
        assertTrue(box.activity.isFinishing)

        val later = TestBox("30856")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button starts nothing but still finishes the activity.
        later.idle()
        assertNull(shadowOf(later.activity).nextStartedActivity)
        assertTrue(later.activity.isFinishing)
    }

    @Test
    fun behindLiveWindowPreparesAgainAtTheDefaultPosition() {
        val box = TestBox()
        box.play(MP4)
        val playerManager = field(field(box.activity, "appManager"), "playerManager") as PlayerManager
        // The player is stopped and sought to 500 ms, so the outcomes of the two errors below can
        // be told apart by state and position.
        box.android.stop()
        box.android.setPosition(500)
        // Any other error leaves the player idle where it was.
        playerManager.onPlayerError(PlaybackException("other", null, PlaybackException.ERROR_CODE_UNSPECIFIED))
        assertEquals(Player.STATE_IDLE, box.player.playbackState)
        assertEquals(500, box.player.currentPosition)
        // A behind-live-window error prepares the player again, buffering from position 0.
        playerManager.onPlayerError(PlaybackException("behind", BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        assertEquals(Player.STATE_BUFFERING, box.player.playbackState)
        assertEquals(0, box.player.currentPosition)
    }
}
