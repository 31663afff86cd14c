package org.tallatia.app

/** Channel and account token behind a queued open action. */
internal data class ChannelOpenRequest(val channelId: Int, val accountToken: String)
