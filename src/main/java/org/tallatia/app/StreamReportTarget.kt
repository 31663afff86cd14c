/*
 * Holds the channel, server, stream type and error code of a stream failure report.
 */
package org.tallatia.app

data class StreamReportTarget(
    val channelId: Int,
    val channelName: String,
    val serverName: String,
    val serverPosition: Int,
    val streamType: String,
    val errorCode: String
)
