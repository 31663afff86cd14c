/*
 * Stand-in for the Cast SDK's RemoteMediaClient: the stand-in receiver accepts a load of live HLS
 * or DASH media with a URL (logging its title), or refuses anything else.
 */
package com.google.android.gms.cast.framework.media

import android.util.Log
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status

class RemoteMediaClient internal constructor(val receiverApplicationId: String) {
    var mediaInfo: MediaInfo? = null
        private set

    interface MediaChannelResult : Result

    fun load(request: MediaLoadRequestData): PendingResult<MediaChannelResult> {
        val media = request.mediaInfo
        val supported = media != null && media.contentId.isNotBlank() &&
            media.contentType in setOf("application/x-mpegURL", "application/dash+xml")
        if (supported) {
            mediaInfo = media
            Log.i("CastStandIn", "receiver $receiverApplicationId loaded ${media?.contentType} ${media?.contentId}, title ${media?.metadata?.getString(MediaMetadata.KEY_TITLE)}")
        }
        val status = Status(if (supported) CommonStatusCodes.SUCCESS else CommonStatusCodes.ERROR)
        return PendingResult(object : MediaChannelResult {
            override fun getStatus() = status
        })
    }
}
