/*
 * Connects the web app running in the WebView with the native media player and the device.
 * Commands arriving through the JsReceiverInterface methods are handed to PlayerManager on the UI
 * thread. Player state and track lists go back to the page as calls on window.androidPlayer
 * through evaluateJavascript. The class also answers device and network queries, checks the page's
 * required version once it loads, can open the store listing, and sends the app home for standby.
 * The activity must call onPause and onResume, because the isPaused flag they set decides whether
 * player commands run at all.
 */
package tv.melnolia.android.box

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import java.util.UUID

class AppManager(
    val activity: MainActivity,
    val playerView: PlayerView,
    val webView: WebView
) : JsReceiver.JsReceiverInterface {

    /**
     * Codes passed to window.androidPlayer.setState; Player.STATE_READY is split into playing or
     * paused by playWhenReady.
     */
    companion object {
        // Playback states reported to the web app
        const val STATE_UNKNOWN = 0
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_ENDED = 5
    }
    /**
     * Kept in a field so the force-update dialog stays referenced after show().
     */
    private var dialog: AlertDialog? = null
    /**
     * Built during property initialization, so it exists before any bridge call can reach
     * playerManager.
     */
    private var playerManager = PlayerManager(activity, playerView, this)
    /**
     * Wraps this manager as its JsReceiverInterface implementation.
     */
    val jsReceiver = JsReceiver(this)
    private val config = Config(activity)


    /**
     * While true, runOnUiThread throws away posted work; onPause sets it and onResume clears it.
     */
    var isPaused = false
    /**
     * Set by activateStandbyMode just before going home, and cleared again on every onResume.
     */
    var wasSleepModeCalledFromApp = false
    val networkHelper = NetworkHelper(activity)

    override fun showLog(log: String) {
        Log.d("JS", log)
    }

    /**
     * Player commands go through the private runOnUiThread, so a command received while paused is
     * dropped, not queued for later.
     */
    override fun playUrl(url: String) {
        runOnUiThread {
            playerManager.playUrl(url)
        }
    }

    override fun videoStop() {
        runOnUiThread {
            playerManager.videoStop()
        }
    }

    override fun videoPause() {
        runOnUiThread {
            playerManager.videoPause()
        }
    }

    override fun videoResume() {
        runOnUiThread {
            playerManager.videoResume()
        }
    }

    override fun videoSeekTo(position: Long) {
        runOnUiThread {
            playerManager.videoSeekTo(position)
        }
    }

    /**
     * Example: STATE_READY with playWhenReady false maps to STATE_PAUSED, and the page receives
     * "window.androidPlayer.setState(4)". Any unexpected value is sent as 0.
     */
    fun stateChanged(playWhenReady: Boolean, playbackState: Int) {
        val state = when (playbackState) {
            Player.STATE_IDLE -> STATE_IDLE
            Player.STATE_BUFFERING -> STATE_BUFFERING
            Player.STATE_READY -> if (playWhenReady) STATE_PLAYING else STATE_PAUSED
            Player.STATE_ENDED -> STATE_ENDED
            else -> STATE_UNKNOWN
        }
        // Goes straight to evaluateJavascript without the pause check, so state updates are still
        // sent while paused.
        evaluateJavascript("window.androidPlayer.setState($state)")
    }

    /**
     * Read synchronously on the caller's thread, with no UI-thread hop and no pause check.
     */
    override fun videoGetPosition(): Long {
        return playerManager.videoGetPosition()
    }

    /**
     * The runnable is discarded, not deferred, when paused, and the caller gets no signal that it
     * was skipped.
     */
    private fun runOnUiThread(runnable: Runnable) {
        if (!isPaused) {
            activity.runOnUiThread(runnable)
        }
    }

    fun onPause() {
        isPaused = true
        playerManager.onPause()
    }

    fun onResume() {
        isPaused = false
        wasSleepModeCalledFromApp = false
        playerManager.onResume()
    }

    /**
     * Builds two JavaScript array literals in track order, and a track with a null format
     * contributes 0. Example: 1280x720 and 1920x1080 produce showVideoFormats([1280,1920],
     * [720,1080]), with widths passed first.
     */
    fun showVideoFormats(
        tracks: ArrayList<PlayerManager.TrackInfo>,
        selectedIndex: Int
    ) {

        val resolutionsStringBuilder = StringBuilder().append("[")
        val widthsStringBuilder = StringBuilder().append("[")

        tracks.forEachIndexed { index, trackInfo ->
            resolutionsStringBuilder.append(trackInfo.format?.height ?: 0)
            widthsStringBuilder.append(trackInfo.format?.width ?: 0)
            // A comma goes between entries and none after the last, so the result is a valid array
            // literal.
            if (index < tracks.size - 1) {
                resolutionsStringBuilder.append(",")
                widthsStringBuilder.append(",")
            }
        }

        val resolutions = resolutionsStringBuilder.append("]").toString()
        val widths = widthsStringBuilder.append("]").toString()
        evaluateJavascript("window.androidPlayer.showVideoFormats($widths, $resolutions)")
    }

    /**
     * Each language is wrapped by JSONObject.quote so it becomes a valid JavaScript string
     * literal. Each flag is true when the track's role flags mark it as describing video. Tracks
     * with a null format add nothing.
     */
    fun showAudioFormats(tracks: ArrayList<PlayerManager.TrackInfo>, selectedIndex: Int) {
        val langsStringBuilder = StringBuilder().append("[")
        val flagsStringBuilder = StringBuilder().append("[")
        tracks.forEachIndexed { index, trackInfo ->
            trackInfo.format?.let {
                val fi = getFormatInfo(it)
                langsStringBuilder.append(JSONObject.quote(fi.language))
                flagsStringBuilder.append(if (fi.isAD) "true" else "false")
                if (index < tracks.size - 1) {
                    langsStringBuilder.append(",")
                    flagsStringBuilder.append(",")
                }
            }
        }
        val langs = langsStringBuilder.append("]").toString()
        val flags = flagsStringBuilder.append("]").toString()
        evaluateJavascript("window.androidPlayer.showAudioFormats($langs, $flags)")
    }

    /**
     * Works the same way as showAudioFormats, except that the flag array carries isCC instead of
     * the audio-description bit.
     */
    fun showSubtitleFormats(tracks: ArrayList<PlayerManager.TrackInfo>, selectedIndex: Int) {
        val langsStringBuilder = StringBuilder().append("[")
        val flagsStringBuilder = StringBuilder().append("[")
        tracks.forEachIndexed { index, trackInfo ->
            trackInfo.format?.let {
                val fi = getFormatInfo(it)
                langsStringBuilder.append(JSONObject.quote(fi.language))
                flagsStringBuilder.append(if (fi.isCC) "true" else "false")
                if (index < tracks.size - 1) {
                    langsStringBuilder.append(",")
                    flagsStringBuilder.append(",")
                }
            }
        }
        val langs = langsStringBuilder.append("]").toString()
        val flags = flagsStringBuilder.append("]").toString()
        evaluateJavascript("window.androidPlayer.showSubtitleFormats($langs, $flags)")
    }

    /**
     * The result callback is null, so whatever the script returns is ignored.
     */
    private fun evaluateJavascript(script: String) {
        webView.evaluateJavascript(script, null)
    }

    /**
     * A missing language becomes an empty string; isAD tests the ROLE_FLAG_DESCRIBES_VIDEO bit of
     * roleFlags.
     */
    private fun getFormatInfo(format: Format): AudioSubtitleTrackInfo {
        val language = format.language
        val isAD = (format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0
        val isCC = format.isCC()

        return AudioSubtitleTrackInfo(language ?: "", isAD, isCC)
    }

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled. Example: a"b\c becomes a\"b\\c, and each newline then becomes a backslash followed
     * by the newline inside the JavaScript string literal.
     */
    fun sendConsoleLog(info: String) {
        val escaped = info.replace("\\", "\\\\").replace("\"", "\\\"")
        evaluateJavascript("console.log(\"${escaped.replace("\n", "\\\n")}\")")
    }

    /**
     * Recomputed through Config on every read, not cached.
     */
    val stbUrl: String
        get() = config.getStbUrl()

    override fun setVideoTrackIndex(index: Int) {
        runOnUiThread {
            playerManager.setVideoTrackIndex(index)
        }
    }

    override fun setAudioTrackIndex(index: Int) {
        runOnUiThread {
            playerManager.setAudioTrackIndex(index)
        }
    }

    override fun setSubtitleTrackIndex(index: Int) {
        runOnUiThread {
            playerManager.setSubtitleTrackIndex(index)
        }
    }

    override fun getSelectedVideoTrackIndex(): Int {
        return playerManager.selectedVideoTrackIndex
    }

    override fun getSelectedAudioTrackIndex(): Int {
        return playerManager.selectedAudioTrackIndex
    }

    override fun getSelectedSubtitleTrackIndex(): Int {
        return playerManager.selectedSubtitleTrackIndex
    }

    override fun disableSubtitleTrack() {
        runOnUiThread {
            playerManager.disableSubtitleTrack()
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Later closes the activity, and
     * Update opens the store, which also ends the activity.
     */
    private fun showForceUpdateDialog() {
        dialog = AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(R.string.force_update_title)
            .setPositiveButton(R.string.update) { _, _ -> openAppRating(activity) }
            .setNegativeButton(R.string.later) { _, _ ->  activity.finish() }
            .create()
        dialog?.show()
    }

    /**
     * Sends the store intent explicitly to the com.android.vending activity when one handles it.
     * Otherwise it opens the web listing through a plain VIEW intent. The activity is finished in
     * both cases.
     */
    fun openAppRating(context: Context) {
        val packageName = getAppId()
        var found = false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        val pInfo = context.packageManager.queryIntentActivities(intent, 0)
        for (anInfo in pInfo) {
            // queryIntentActivities lists every handler for the market URI; only the first one
            // from the store package is used, and the loop then breaks.
            if (anInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                found = true
                val componentName: ComponentName = ComponentName(
                    anInfo.activityInfo.applicationInfo.packageName,
                    anInfo.activityInfo.name
                )
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                intent.component = componentName
                context.startActivity(intent)
                break
            }
        }
        if (!found) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
        activity.finish()
    }

    private fun getAppId(): String {
        return activity.baseContext.packageName
    }

    /**
     * The callback receives the script result JSON-encoded. A number parses, but "null" or a
     * quoted string fails toIntOrNull and returns without any dialog.
     */
    fun onPageLoaded() {
        webView.evaluateJavascript("window.androidDevice.getAndroidMinVersion()") {
            val minAvailableAndroidVersion = it.toIntOrNull() ?: return@evaluateJavascript
            // Ask for an update when the web app requires a newer version code
            if (30855 < minAvailableAndroidVersion) {
                showForceUpdateDialog()
            }
        }
    }

    /**
     * The flag is set before the home intent starts, and the next onResume clears it.
     */
    override fun activateStandbyMode() {
        wasSleepModeCalledFromApp = true
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        activity.startActivity(intent)
    }

    override fun exitPlatform() {
        activity.finish()
    }

    override fun onAppInitialized() {
        activity.onWebviewAppInitialized()
    }

    override fun getIpAddress(): String {
        return networkHelper.getIpAddress()
    }

    /**
     * A null MAC address is reported as an empty string.
     */
    override fun getMacAddress(): String {
        return networkHelper.getMacAddress() ?: ""
    }

    override fun getAndroidVersion(): String {
        // The SDK level as a decimal string, for example "30".
        return Build.VERSION.SDK_INT.toString()
    }

    override fun getAndroidAppVersion(): String {
        return "2.1.29"
    }

    override fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    override fun getFamily(): String {
        return Build.BRAND
    }

    override fun getModel(): String {
        return Build.MODEL
    }

    override fun getSerialNumber(): String {
        // A new random UUID is made on every call, so two calls return different values.
        return UUID.randomUUID().toString()
    }

    override fun getHardwareVersion(): String {
        return Build.HARDWARE
    }

    /**
     * Both flags default to false when only a language is given.
     */
    private data class AudioSubtitleTrackInfo (val language: String, val isAD: Boolean = false, val isCC: Boolean = false)
}
