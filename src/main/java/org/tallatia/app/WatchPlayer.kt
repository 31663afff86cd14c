/*
 * The watch screen's playback engine: the media source built for one StreamSource (HLS or DASH,
 * request headers through EmbedHeaderPolicy, ClearKey or a DRM license server where the source has
 * one), startWatch, which (re)starts the player on one source and resets the shared player state,
 * and the failover order used when a source fails.
 */
package org.tallatia.app

import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import org.json.JSONArray
import org.json.JSONObject

/** The channel's stream sources; a channel without a list plays its own url as one source. */
internal fun Channel.streamSources(): List<StreamSource> =
    sources.ifEmpty { listOf(StreamSource("Server 1", url, type, drmLicense)) }

/**
 * The media source of one stream. Only the headers EmbedHeaderPolicy passes reach the request: the
 * approved Referer as a request property and the User-Agent as the player identity.
 */
internal fun streamMediaSource(source: StreamSource): MediaSource {
    val http = DefaultHttpDataSource.Factory()
        .setDefaultRequestProperties(EmbedHeaderPolicy.requestHeaders(source.headers))
        .setAllowCrossProtocolRedirects(true)
    EmbedHeaderPolicy.userAgent(source.headers)?.let(http::setUserAgent)
    val dash = source.type.equals("dash", true)
    val item = MediaItem.Builder().setUri(source.url)
        .setMimeType(if (dash) MimeTypes.APPLICATION_MPD else MimeTypes.APPLICATION_M3U8).build()
    val factory: MediaSource.Factory = if (dash) DashMediaSource.Factory(http) else HlsMediaSource.Factory(http)
    if (source.hasDrm) {
        // A clear key pair is answered locally; otherwise the license server gets the key request.
        val callback = if (source.clearKeyPair.isNotBlank()) {
            LocalMediaDrmCallback(clearKeyLicense(source.clearKeyPair).toByteArray())
        } else {
            HttpMediaDrmCallback(source.drmLicense, http).apply { source.licenseHeaders.forEach { (k, v) -> setKeyRequestProperty(k, v) } }
        }
        val scheme = if (source.drmScheme.equals("widevine", true)) C.WIDEVINE_UUID else C.CLEARKEY_UUID
        val manager = DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(scheme, FrameworkMediaDrm.DEFAULT_PROVIDER).build(callback)
        factory.setDrmSessionManagerProvider { manager }
    }
    return factory.createMediaSource(item)
}

/** The ClearKey license JSON for "kid:key" hex pairs (comma separated). */
internal fun clearKeyLicense(pairs: String): String {
    fun b64(hex: String) = Base64.encodeToString(hex.trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    val keys = JSONArray()
    pairs.split(',').filter { ':' in it }.forEach { pair ->
        keys.put(JSONObject().put("kty", "oct").put("kid", b64(pair.substringBefore(':'))).put("k", b64(pair.substringAfter(':'))))
    }
    return JSONObject().put("keys", keys).put("type", "temporary").toString()
}

/** The next source to try after [current] failed: the following ones first, then the earlier ones, none tried twice. */
internal fun nextFailoverIndex(count: Int, current: Int, attempted: Set<Int>): Int? =
    (1 until count).map { (current + it) % count }.firstOrNull { it !in attempted }

/**
 * Starts source [index] and resets what the previous attempt left: error, failure, HTTP status,
 * tracks, position and the quality choice. An "iframe" source has no native stream: the player is
 * stopped and the embedded player shows it.
 */
internal fun startWatch(
    sources: List<StreamSource>,
    player: ExoPlayer,
    sourceIndex: MutableIntState,
    attempted: MutableState<Set<Int>>,
    attempt: MutableIntState,
    failure: MutableState<String?>,
    autoHttpStatus: MutableState<Int?>,
    errorText: MutableState<String?>,
    buffering: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    wantsPlay: MutableState<Boolean>,
    tracks: MutableState<Tracks?>,
    position: MutableLongState,
    duration: MutableLongState,
    seekable: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    videoHeight: MutableIntState,
    autoQuality: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    interaction: MutableIntState,
    index: Int,
) {
    val source = sources.getOrNull(index) ?: return
    sourceIndex.intValue = index
    attempt.intValue += 1
    failure.value = null
    autoHttpStatus.value = null
    errorText.value = null
    tracks.value = null
    position.longValue = 0L
    duration.longValue = C.TIME_UNSET
    seekable.value = false
    dragging.value = false
    videoHeight.intValue = 0
    autoQuality.value = true
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
    if (source.type.equals("iframe", true)) {
        player.stop()
        player.clearMediaItems()
        buffering.value = false
        playing.value = false
    } else {
        player.setMediaSource(streamMediaSource(source))
        player.prepare()
        player.playWhenReady = true
        buffering.value = true
        wantsPlay.value = true
    }
    showControls(controls, interaction)
}
