package org.tallatia.app

import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The stream report dialog against the stand-in. The player that opens it is not in the app yet,
 * so the test shows the dialog in the running activity with the root's client.
 */
@RunWith(RobolectricTestRunner::class)
class StreamReportTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun reportReachesBackendAndRepeatIsFlaggedDuplicate() {
        Backend.ensureRunning()
        val app = App(rule).launch()
        val open = mutableStateOf(true)
        val target = StreamReportTarget(1, "Harbor News 24", "Server 1", 1, "hls", "STREAM_TIMEOUT")
        app.scenario.onActivity { activity ->
            val client = SubscriptionClient(activity)
            activity.setContent {
                CompositionLocalProvider(LocalSubscription provides client) {
                    if (open.value) StreamReportDialog(target) { open.value = false }
                }
            }
        }
        app.click("Add details (optional)").waitFor("Tell us what happened")
        rule.onNode(hasSetTextAction()).performTextReplacement("Picture freezes")
        app.click("Done").click("Submit").waitFor("Report sent")
        val sent = File(Backend.state, "reports.jsonl").readLines().map(::JSONObject).last()
        assertEquals(listOf(1, "Server 1", "buffering", "Picture freezes", "STREAM_TIMEOUT"), listOf(sent.getInt("channel_id"), sent.getString("server_name"), sent.getString("reason"), sent.getString("note"), sent.getString("error_code")))
        app.click("Close")
        assertTrue(!app.shows("Report sent"))
        open.value = true
        app.click("Submit").waitFor("You have already submitted this report")
        assertEquals(1, File(Backend.state, "reports.jsonl").readLines().size)
    }

    @Test
    fun automaticReportsKeepOnlyAllowedErrors() {
        assertEquals("HTTP_503", automaticReportError("anything", 503))
        assertEquals("STREAM_TIMEOUT", automaticReportError("Stream timed out", 302))
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", automaticReportError("ERROR_CODE_IO_BAD_HTTP_STATUS"))
        assertEquals("ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED", automaticReportError("ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"))
        for (refused in listOf("ERROR_CODE_DECODER_INIT_FAILED", "Error 404", "error_code_io_file_not_found", "ERROR_CODE_PARSING_" + "X".repeat(90)))
            assertNull(refused, automaticReportError(refused))
        assertEquals("", safeReportError(null))
    }
}
