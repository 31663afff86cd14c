/*
 * Checks stream reporting two ways. One test goes through the UI as a guest watching a channel: it
 * opens the player controls, sends a report with a note, then reads what `Backend` wrote to
 * `reports.jsonl` in its state directory. A repeat of the same report is refused and adds no line.
 * A second, pure test covers `automaticReportError`, which keeps only allowed error names for
 * automatic reports.
 */
package org.tallatia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stream report dialog, opened from the player, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StreamReportTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Each line of the file is one JSON report; a missing file reads as an empty list rather than
     * failing.
     */
    private fun reports() = File(Backend.state, "reports.jsonl").takeIf { it.isFile }?.readLines().orEmpty().map(::JSONObject)

    @Test
    fun reportReachesBackendAndRepeatIsFlaggedDuplicate() {
        val app = App(rule).guestWatching("Harbor News 24")
        app.controls().click("Report stream issue").click("Add details (optional)").waitFor("Tell us what happened")
        rule.onNode(hasSetTextAction()).performTextReplacement("Picture freezes")
        app.click("Done").click("Submit").waitFor("Report sent")
        // `single` also proves that exactly one report was written.
        val sent = reports().single()
        assertEquals(listOf(1, "Server 1", 1, "hls", "not_working", "Picture freezes"), listOf(sent.getInt("channel_id"), sent.getString("server_name"), sent.getInt("server_position"), sent.getString("stream_type"), sent.getString("reason"), sent.getString("note")))
        app.click("Close")
        assertFalse(app.shows("Report sent"))
        // The second submit carries no note, yet it is still treated as the same report and the
        // file keeps one line.
        app.controls().click("Report stream issue").click("Submit").waitFor("You have already submitted this report")
        assertEquals(1, reports().size)
    }

    @Test
    fun automaticReportsKeepOnlyAllowedErrors() {
        // A 503 status wins over the message, and a timeout message wins over a 302.
        assertEquals("HTTP_503", automaticReportError("anything", 503))
        assertEquals("STREAM_TIMEOUT", automaticReportError("Stream timed out", 302))
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", automaticReportError("ERROR_CODE_IO_BAD_HTTP_STATUS"))
        assertEquals("ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED", automaticReportError("ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"))
        // Refused: a decoder error, free text, a code in lowercase, and an allowed-looking prefix
        // padded past 100 characters; each yields null, and the value is used as the assert
        // message.
        for (refused in listOf("ERROR_CODE_DECODER_INIT_FAILED", "Error 404", "error_code_io_file_not_found", "ERROR_CODE_PARSING_" + "X".repeat(90)))
            assertNull(refused, automaticReportError(refused))
        // A null error becomes an empty string.
        assertEquals("", safeReportError(null))
    }
}
