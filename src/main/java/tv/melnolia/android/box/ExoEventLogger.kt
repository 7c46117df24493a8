/*
 * Listens to player analytics events and forwards errors, state changes and load errors as text to
 * the page's console through AppManager.sendConsoleLog. The companion holds string helpers for
 * track groups and selections. Each message starts with an "[exoplayer]" tag so it can be told
 * apart in the web console.
 */
package tv.melnolia.android.box

import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.TrackSelectionArray
import java.io.IOException

class ExoEventLogger(val appManager: AppManager) : AnalyticsListener {

    /**
     * Intentionally empty; track changes are not logged.
     */
    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {

    }

    companion object {
        /**
         * Writes one line per group, with each format followed by ", ". Example: one group with
         * formats F1 and F2 gives "\ntrackGroup[0] -> {F1, F2, }\n".
         */
        fun trackGroupArrayToString(trackGroups: TrackGroupArray): String {
            val helper = StringBuilder()
            helper.append("\n")
            for (groupIndex in 0 until trackGroups.length) {
                val trackGroup = trackGroups[groupIndex]
                helper.append("trackGroup[").append(groupIndex).append("] -> {")
                for (trackIndex in 0 until trackGroup.length) {
                    val track = trackGroup.getFormat(trackIndex)
                    helper.append(track).append(", ")
                }
                helper.append("}\n")
            }
            return helper.toString()
        }

        fun trackSelectionArrayToString(trackSelections: TrackSelectionArray): String {
            val helper = StringBuilder()
            helper.append("\n")
            for (trackIndex in 0 until trackSelections.length) {
                helper.append("trackSelection[").append(trackIndex).append("] -> {")
                trackSelections[trackIndex]
                helper.append("}\n")
            }
            return helper.toString()
        }
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        appManager.sendConsoleLog("[exoplayer] - onPlayerError: $error")
    }

    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
        // playbackState is the raw Player constant, not one of AppManager's STATE_ codes.
        appManager.sendConsoleLog("[exoplayer] - onPlayerStateChanged: playWhenReady:$playWhenReady, playbackState:$playbackState")
    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        // A null exception message is printed as the text "null".
        appManager.sendConsoleLog("[exoplayer] - onLoadError: url:${loadEventInfo.uri}, error:${error.message}")
    }
}
