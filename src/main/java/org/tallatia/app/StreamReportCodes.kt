/*
 * Reduces player error messages to a short, fixed set of codes for stream reports.
 * automaticReportError applies safeReportError and then a stricter allow-list to choose which
 * errors are reported without user input.
 */
package org.tallatia.app

/**
 * Maps the two fixed player messages to codes. Any other text is kept only if it is at most 96
 * characters and wholly matches ERROR_CODE_ followed by capitals, digits or underscores.
 * Everything else, including null, becomes "". For example "ERROR_CODE_IO_FILE_NOT_FOUND" passes
 * unchanged, while "Error 404" or a lowercase code returns "".
 */
fun safeReportError(value: String?): String = when (value) {
    "Stream ended" -> "STREAM_ENDED"
    "Stream timed out" -> "STREAM_TIMEOUT"
    else -> value?.takeIf { it.length <= 96 && it.matches(Regex("ERROR_CODE_[A-Z0-9_]+")) }.orEmpty()
}

/**
 * An HTTP status from 400 to 599 wins over the message; 503 gives "HTTP_503". A null status never
 * matches the range. Otherwise the message is narrowed by safeReportError and must fully match the
 * allow-list, else the result is null. For example "Stream ended" gives STREAM_ENDED.
 * "ERROR_CODE_DECODER_INIT_FAILED" passes safeReportError but is not in the list, so it gives
 * null. Anything safeReportError turns into "" also gives null.
 */
internal fun automaticReportError(message: String, httpStatus: Int? = null): String? {
    if (httpStatus in 400..599) return "HTTP_$httpStatus"
    val safe = safeReportError(message)
    // Only these error codes are reported automatically.
    val allowed = Regex("(?:ERROR_CODE_(?:DRM_[A-Z0-9_]+|IO_BAD_HTTP_STATUS|IO_FILE_NOT_FOUND|IO_READ_POSITION_OUT_OF_RANGE|PARSING_[A-Z0-9_]+)|STREAM_ENDED|STREAM_TIMEOUT)")
    return safe.takeIf { it.matches(allowed) }
}
