/*
 * Wraps an ExoPlayer that is rebuilt on each attach and shown in a PlayerView, and forwards track
 * lists, state changes and logging events to AppManager. Each attachToPlayer releases the view's
 * current player and builds a new Plugin with its own player and data source factory. playUrl
 * loads an MP4 or HLS URL and sets newStream, so the next onTracksChanged builds the video, audio
 * and subtitle lists once. The setXxxTrackIndex methods index those same lists to apply track
 * overrides. onResume and onPause rebuild or release the player and start or stop a 500 ms poll
 * that caches the playback position.
 */
package tv.melnolia.android.box

import android.content.Context
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes.APPLICATION_M3U8
import androidx.media3.common.MimeTypes.APPLICATION_MP4
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSourceFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

class PlayerManager(
    private val context: Context,
    private var playerView: PlayerView,
    private val appManager: AppManager
) :
    Player.Listener {
    /**
     * Replaced by initialize() on every attach, so code that reads plugin.player always sees the
     * newest player.
     */
    private lateinit var plugin: Plugin
    private var handler: Handler? = null
    /**
     * Cached by the polling runnable; videoGetPosition returns this value, not a live read.
     */
    private var position: Long = 0
    private val POSITION_REFRESH_MILLIS: Long = 500

    /**
     * Index into tracksVideo, where 0 is the adaptive entry.
     */
    var selectedVideoTrackIndex = 0
        private set
    /**
     * Index into tracksAudio, or -1 when no listed audio track was selected.
     */
    var selectedAudioTrackIndex = 0
        private set
    /**
     * Index into tracksSubtitle, or -1 when none is selected or subtitles were disabled.
     */
    var selectedSubtitleTrackIndex = 0
        private set

    private var tracksVideo: List<TrackInfo> = emptyList()
    private var tracksAudio: List<TrackInfo> = emptyList()
    private var tracksSubtitle: List<TrackInfo> = emptyList()

    /**
     * Reschedules itself on each run, so polling continues until stopPositionUpdate removes it or
     * nulls the handler.
     */
    private val runnable = object : Runnable {
        override fun run() {
            position = currentPlayer?.currentPosition ?: 0
            handler?.postDelayed(this, POSITION_REFRESH_MILLIS)
        }
    }

    init {
        attachToPlayer(playerView)
    }

    /**
     * Has no backing field; the PlayerView holds the player, so swapping the view also swaps what
     * this property returns.
     */
    private var currentPlayer: Player?
        get() = playerView.player
        set(player) {
            playerView.player = player
        }

    /**
     * Releases the player the view currently holds before a new one is built, so only one player
     * is live per attach; playWhenReady is then forced on, overriding the lifecycle-based value
     * set in Plugin.
     */
    fun attachToPlayer(exoPlayer: PlayerView) {
        release()
        initialize()
        playerView = exoPlayer
        currentPlayer = plugin.player
        currentPlayer?.playWhenReady = true
        playerView.useController = false
    }

    fun release() {
        currentPlayer?.release()
    }

    fun initialize() {
        plugin = Plugin(context)
    }

    fun onResume() {
        attachToPlayer(playerView)
        startPositionUpdate()
    }

    fun onPause() {
        release()
        stopPositionUpdate()
    }

    private fun startPositionUpdate() {
        // The no-argument Handler binds to the calling thread's Looper, so the position is read on
        // that thread.
        handler = Handler()
        handler?.postDelayed(runnable, POSITION_REFRESH_MILLIS)
    }

    private fun stopPositionUpdate() {
        // Removing the callback drops any pending tick, and nulling the handler makes a run
        // already in progress skip its reschedule.
        handler?.removeCallbacks(runnable)
        handler = null
    }

    fun playUrl(url: String) {
        // Subtitles start disabled for each new stream and are enabled only when setTrackSelected
        // picks a text track.
        val parametersBuilder = plugin.player.trackSelectionParameters.buildUpon()
        parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true /* disabled */)
        plugin.player.trackSelectionParameters = parametersBuilder.build()
        plugin.player.apply {
            // The true argument resets the position, so a new URL starts from its default
            // position.
            this.setMediaSource(url.toMediaSource(plugin.dataSourceFactory), true)
            this.prepare()
        }
        // Lets the next onTracksChanged rebuild and send the track lists once for this stream.
        newStream = true
    }

    fun String.toMediaSource(factory: DataSource.Factory): MediaSource {
        // Only a literal ".mp4" suffix, in any case, selects progressive playback; every other
        // string is treated as HLS, so "clip.MP4" is progressive but "clip.mp4?token=1" goes to
        // HLS.
        return when (this.endsWith(".mp4", ignoreCase = true)) {
            true -> ProgressiveMediaSource.Factory(factory).createMediaSource(this.toMediaItemMp4(""))
            else -> HlsMediaSource.Factory(factory).createMediaSource(this.toMediaItemHLS(""))
        }
    }

    fun String.toMediaItemMp4(name: String): MediaItem {
        return MediaItem.Builder()
            .setMediaMetadata(buildMetadata(name))
            .setUri(this)
            .setMimeType(APPLICATION_MP4)
            .setMediaId(this)
            .build()
    }

    fun String.toMediaItemHLS(name: String): MediaItem {
        return MediaItem.Builder()
            .setMediaMetadata(buildMetadata(name))
            .setUri(this)
            .setMimeType(APPLICATION_M3U8)
            .setMediaId(this)
            .build()
    }

    fun buildMetadata(name: String): MediaMetadata {
        return MediaMetadata.Builder()
            .setTitle(name)
            .build()
    }

    fun videoStop() {
        currentPlayer?.stop()
    }

    fun videoPause() {
        currentPlayer?.playWhenReady = false
    }

    fun videoResume() {
        currentPlayer?.playWhenReady = true
    }

    fun videoSeekTo(position: Long) {
        // Keep a paused player paused after seeking
        val wasPaused = currentPlayer?.playWhenReady == false
        currentPlayer?.seekTo(position)
        if (wasPaused) {
            currentPlayer?.playWhenReady = false
        }
    }

    fun videoGetPosition(): Long {
        return position
    }

    /** Holds the most recently seen tracks to avoid redundant sending of non-changing tracks. */
    private var lastSeenTracks: Tracks = Tracks.EMPTY
    private var newStream: Boolean = false

    override fun onTracksChanged(
        tracks: Tracks,
    ) {
        // Only the first track change after playUrl is processed; later changes, such as those
        // caused by selecting a track, are ignored until the next stream.
        if (!newStream) return
        if (tracks === lastSeenTracks) return
        newStream = false
        lastSeenTracks = tracks
        val player = currentPlayer ?: return
        val trackSelectionParameters = player.trackSelectionParameters ?: return

        // Groups are bucketed by type so each call to prepareAndSendTracks sees only one kind of
        // track.
        for (trackType in SUPPORTED_TRACK_TYPES) {
            val trackGroups = ArrayList<Tracks.Group>()
            for (trackGroup in tracks.groups) {
                if (trackGroup.type == trackType) {
                    trackGroups.add(trackGroup)
                }
            }
            when (trackType) {
                C.TRACK_TYPE_VIDEO -> {
                    prepareAndSendTracks(trackGroups, trackSelectionParameters, C.TRACK_TYPE_VIDEO)
                }
                C.TRACK_TYPE_AUDIO -> {
                    prepareAndSendTracks(trackGroups, trackSelectionParameters, C.TRACK_TYPE_AUDIO)
                }
                C.TRACK_TYPE_TEXT -> {
                    prepareAndSendTracks(trackGroups, trackSelectionParameters, C.TRACK_TYPE_TEXT)
                }
            }
        }
    }

    private fun prepareAndSendTracks(
        trackGroups: ArrayList<Tracks.Group>,
        trackSelectionParameters: TrackSelectionParameters,
        trackType: Int
    ) {
        val trackGroupList = ArrayList<TrackInfo>()
        // -1 means no selected track has been found yet; the first selected track in list order
        // wins.
        var selectedIndex = -1

        // Video lists start with a synthetic adaptive entry whose trackIndex is null; it is
        // preselected (0) when the first group has no override, otherwise the loop finds the
        // selected track. With three video tracks, no override gives [adaptive, t0, t1, t2] with
        // index 0, while an override on t1 gives index 2.
        if (trackType == C.TRACK_TYPE_VIDEO) {
            val firstGroup = trackGroups.getOrNull(0) ?: return
            val track = firstGroup.mediaTrackGroup
            selectedIndex = if (!trackSelectionParameters.overrides.containsKey(track)) 0 else -1
            trackGroupList.add(TrackInfo(trackGroups[0], null, C.TRACK_TYPE_VIDEO))
        }

        trackGroups.forEach { trackGroup ->
            (0 until trackGroup.length).forEach inner@{ trackIndex ->
                val trackInfo = TrackInfo(trackGroup, trackIndex, trackType)
                // Text tracks without a language are dropped: for languages "en", "", "fr" with
                // "fr" selected, the list is [en, fr] and the index is 1.
                if (trackType == C.TRACK_TYPE_TEXT) {
                    val isValid = !trackInfo.format?.language.isNullOrBlank()
                    if (!isValid) return@inner
                    trackGroupList.add(trackInfo)
                } else {
                    trackGroupList.add(trackInfo)
                }
                if (trackGroup.isTrackSelected(trackIndex) && selectedIndex == -1) {
                    selectedIndex = trackGroupList.size - 1
                }
            }
        }

        when (trackType) {
            C.TRACK_TYPE_AUDIO -> {
                tracksAudio = trackGroupList
                selectedAudioTrackIndex = selectedIndex
                appManager.showAudioFormats(tracks = trackGroupList, selectedIndex = selectedIndex)
            }
            C.TRACK_TYPE_VIDEO -> {
                // Video never reports -1; with no selected track found, the adaptive entry is
                // shown as chosen.
                selectedIndex = if (selectedIndex == -1) {
                    0
                } else {
                    selectedIndex
                }
                tracksVideo = trackGroupList
                selectedVideoTrackIndex = selectedIndex
                appManager.showVideoFormats(tracks = trackGroupList, selectedIndex = selectedIndex)
            }
            C.TRACK_TYPE_TEXT -> {
                tracksSubtitle = trackGroupList
                selectedSubtitleTrackIndex = selectedIndex
                appManager.showSubtitleFormats(tracks = trackGroupList, selectedIndex = selectedIndex)
            }
        }
    }

    fun setVideoTrackIndex(index: Int) {
        val trackInfo = tracksVideo.getOrNull(index) ?: return
        val group = trackInfo.group
        // Entry 0 clears the group's override, returning to adaptive selection; a negative index
        // already returned at getOrNull.
        if (index == 0) {
            enableAdaptiveTrack(group)
        } else if (index > 0) {
            val trackIndex = trackInfo.trackIndex ?: return
            setTrackSelected(group, trackIndex, trackInfo.trackType)
        }
        selectedVideoTrackIndex = index
    }

    fun setAudioTrackIndex(index: Int) {
        val trackInfo = tracksAudio.getOrNull(index) ?: return
        val group = trackInfo.group
        val trackIndex = trackInfo.trackIndex ?: return
        setTrackSelected(group, trackIndex, trackInfo.trackType)
        selectedAudioTrackIndex = index
    }

    fun setSubtitleTrackIndex(index: Int) {
        val trackInfo = tracksSubtitle.getOrNull(index) ?: return
        val group = trackInfo.group
        val trackIndex = trackInfo.trackIndex ?: return
        setTrackSelected(group, trackIndex, trackInfo.trackType)
        selectedSubtitleTrackIndex = index
    }

    /**
     * Re-enables the type, so a subtitle choice undoes the disable from playUrl;
     * setOverrideForType replaces any earlier override of the same type.
     */
    fun setTrackSelected(group: TrackGroup, index: Int, type: Int) {
        plugin.player.trackSelectionParameters = plugin.player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group, index))
            .build()
    }

    /**
     * -1 marks that no subtitle is chosen; the override stays in place but the whole text type is
     * switched off.
     */
    fun disableSubtitleTrack() {
        selectedSubtitleTrackIndex = -1
        setEnabledDisabledTrack(C.TRACK_TYPE_TEXT, false)
    }

    fun setEnabledDisabledTrack(trackType: Int, isEnabled: Boolean) {
        plugin.player.trackSelectionParameters = plugin.player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(trackType, !isEnabled)
            .build()
    }

    fun enableAdaptiveTrack(mediaTrackGroup: TrackGroup) {
        plugin.player.trackSelectionParameters = plugin.player.trackSelectionParameters.buildUpon()
            .clearOverride(mediaTrackGroup)
            .build()
    }

    /**
     * format is null for the adaptive video entry because it has no trackIndex.
     */
    class TrackInfo(val trackGroup: Tracks.Group, val trackIndex: Int?, val trackType: Int) {
        val group = trackGroup.mediaTrackGroup
        val format: Format? get() = trackIndex?.let { trackGroup.getTrackFormat(it) }
    }

    private val SUPPORTED_TRACK_TYPES = listOf(
        C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT
    )

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // Forwards the raw flags so AppManager can react to buffering, ready and ended states.
        appManager.stateChanged(playWhenReady, playbackState)
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        // For live HLS that has fallen behind the playable window, jumping to the default position
        // and preparing again resumes near the live edge; other errors are only passed to the
        // super call.
        if (error.cause is BehindLiveWindowException) {
            plugin.player.seekToDefaultPosition()
            plugin.player.prepare()
        }
    }

    inner class Plugin(context: Context) {
        /**
         * Each Plugin builds a fresh player with default selection parameters and registers this
         * manager as its listener, so callbacks arrive from whichever player was built last.
         */
        val player = ExoPlayer.Builder(context).build().apply {
            trackSelectionParameters = TrackSelectionParameters.Builder(context).build()
            playWhenReady =
                ProcessLifecycleOwner.get().lifecycle.currentState != Lifecycle.State.CREATED
            addListener(this@PlayerManager)
            addAnalyticsListener(ExoEventLogger(appManager))
        }
        val dataSourceFactory =
            DefaultDataSourceFactory(context, Util.getUserAgent(context, context.packageName))
    }
}

/**
 * True when the format carries either the caption role flag or the describes-music-and-sound role
 * flag.
 */
fun Format.isCC(): Boolean = (this.roleFlags and (C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND)) != 0
