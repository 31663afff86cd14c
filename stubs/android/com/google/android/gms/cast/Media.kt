/*
 * Stand-in for the Google Cast SDK's media types (play-services-cast), which need Play services
 * and a Cast device: only the members the app calls.
 */
package com.google.android.gms.cast

class MediaMetadata(val mediaType: Int) {
    private val values = HashMap<String, String>()
    /**
     * Any key is stored without a check, unlike the Cast SDK, which throws
     * IllegalArgumentException for a null or empty key or for a predefined key whose field is not
     * a string.
     */
    fun putString(key: String, value: String) { values[key] = value }
    fun getString(key: String): String? = values[key]

    companion object {
        const val MEDIA_TYPE_GENERIC = 0
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
    }
}

class MediaInfo private constructor(val contentId: String, val contentType: String?, val streamType: Int, val metadata: MediaMetadata?) {
    class Builder(private val contentId: String) {
        private var contentType: String? = null
        private var streamType = STREAM_TYPE_NONE
        private var metadata: MediaMetadata? = null
        fun setContentType(value: String) = apply { contentType = value }
        fun setStreamType(value: Int) = apply { streamType = value }
        fun setMetadata(value: MediaMetadata) = apply { metadata = value }
        fun build() = MediaInfo(contentId, contentType, streamType, metadata)
    }

    companion object {
        const val STREAM_TYPE_NONE = 0
        const val STREAM_TYPE_LIVE = 2
    }
}

class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?, val autoplay: Boolean) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var autoplay = true
        fun setMediaInfo(value: MediaInfo) = apply { mediaInfo = value }
        fun setAutoplay(value: Boolean) = apply { autoplay = value }
        fun build() = MediaLoadRequestData(mediaInfo, autoplay)
    }
}
