/*
 * Connects JavaScript running in a WebView to native playback and device functions. Each method
 * marked with @JavascriptInterface forwards its call unchanged to the listener given at
 * construction and returns whatever that listener returns. The class keeps no state of its own, so
 * any checks on arguments, call order or playback state must happen in the listener. Player state
 * codes come from AppManager, so the web side compares against the same values the native side
 * reports.
 */
package tv.melnolia.android.box

import android.webkit.JavascriptInterface

/**
 * The WebView calls these bridge methods on its own background thread, not the main thread, so
 * listener implementations must hand player or UI work over to the main thread themselves.
 */
class JsReceiver(private val listener: JsReceiverInterface) {

    companion object {
        /**
         * This is the name this object is meant to be exposed under, and script code must use it
         * to reach these methods.
         */
        const val NAME = "android"
    }

    /**
     * This is the native contract behind the bridge. Some JS-facing names differ from it: resume,
     * pause and stop map to videoResume, videoPause and videoStop, and setPosition and getPosition
     * map to videoSeekTo and videoGetPosition.
     */
    interface JsReceiverInterface {
        fun playUrl(url: String)
        fun videoResume()
        fun videoPause()
        fun videoStop()
        fun videoSeekTo(position: Long)
        fun videoGetPosition(): Long
        fun showLog(log: String)
        fun setAudioTrackIndex(index: Int)
        fun setVideoTrackIndex(index: Int)
        fun setSubtitleTrackIndex(index: Int)
        fun getSelectedAudioTrackIndex(): Int
        fun getSelectedVideoTrackIndex(): Int
        fun getSelectedSubtitleTrackIndex(): Int
        fun disableSubtitleTrack()
        fun getIpAddress(): String
        fun getMacAddress(): String
        fun getAndroidVersion(): String
        fun getAndroidAppVersion(): String
        fun getManufacturer(): String
        fun getFamily(): String
        fun getModel(): String
        fun getHardwareVersion(): String
        fun getSerialNumber(): String
        fun activateStandbyMode()
        fun exitPlatform()
        fun onAppInitialized()
    }

    @JavascriptInterface
    fun playUrl(url: String) {
        listener.playUrl(url)
    }
    @JavascriptInterface
    fun resume() {
        listener.videoResume()
    }
    @JavascriptInterface
    fun pause() {
        listener.videoPause()
    }
    @JavascriptInterface
    fun stop() {
        listener.videoStop()
    }
    @JavascriptInterface
    fun setPosition(position: Long) {
        listener.videoSeekTo(position)
    }
    @JavascriptInterface
    fun getPosition(): Long {
        return listener.videoGetPosition()
    }
    // Player state codes shared with the web app
    @JavascriptInterface
    fun getStateIDLEConst() = AppManager.STATE_IDLE
    /**
     * The state codes are exposed as getter methods because script can reach only annotated
     * methods on a bridge object, not its fields or constants.
     */
    @JavascriptInterface
    fun getStateBUFFERINGConst() = AppManager.STATE_BUFFERING
    @JavascriptInterface
    fun getStateENDEDConst() = AppManager.STATE_ENDED
    @JavascriptInterface
    fun getStatePAUSEDConst() = AppManager.STATE_PAUSED
    @JavascriptInterface
    fun getStatePLAYINGConst() = AppManager.STATE_PLAYING
    @JavascriptInterface
    fun showLog(log: String) {
        listener.showLog(log)
    }
    @JavascriptInterface
    fun setAudioTrackIndex(index: Int) {
        listener.setAudioTrackIndex(index)
    }
    @JavascriptInterface
    fun setVideoTrackIndex(index: Int) {
        listener.setVideoTrackIndex(index)
    }
    @JavascriptInterface
    fun setSubtitleTrackIndex(index: Int) {
        listener.setSubtitleTrackIndex(index)
    }
    @JavascriptInterface
    fun getSelectedAudioTrackIndex(): Int {
        return listener.getSelectedAudioTrackIndex()
    }
    @JavascriptInterface
    fun getSelectedVideoTrackIndex(): Int {
        return listener.getSelectedVideoTrackIndex()
    }
    @JavascriptInterface
    fun getSelectedSubtitleTrackIndex(): Int {
        return listener.getSelectedSubtitleTrackIndex()
    }
    @JavascriptInterface
    fun disableSubtitleTrack() {
        listener.disableSubtitleTrack()
    }
    /**
     * The identity getters return the listener's strings without change, so any formatting or
     * empty-value handling comes from the listener.
     */
    @JavascriptInterface
    fun getIpAddress() : String {
        return listener.getIpAddress()
    }
    @JavascriptInterface
    fun getMacAddress() : String {
        return listener.getMacAddress()
    }
    @JavascriptInterface
    fun getAndroidVersion() : String {
        return listener.getAndroidVersion()
    }
    @JavascriptInterface
    fun getAndroidAppVersion() : String {
        return listener.getAndroidAppVersion()
    }
    @JavascriptInterface
    fun getManufacturer() : String {
        return listener.getManufacturer()
    }
    @JavascriptInterface
    fun getFamily() : String {
        return listener.getFamily()
    }
    @JavascriptInterface
    fun getModel() : String {
        return listener.getModel()
    }
    @JavascriptInterface
    fun getHardwareVersion() : String {
        return listener.getHardwareVersion()
    }
    @JavascriptInterface
    fun getSerialNumber() : String {
        return listener.getSerialNumber()
    }
    @JavascriptInterface
    fun activateStandbyMode() {
        return listener.activateStandbyMode()
    }
    @JavascriptInterface
    fun exitPlatform() {
        return listener.exitPlatform()
    }
    @JavascriptInterface
    fun onAppInitialized() {
        return listener.onAppInitialized()
    }
}
