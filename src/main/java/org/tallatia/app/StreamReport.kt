/*
 * Builds the dialog where a viewer reports a problem with a stream (the helpers that reduce player
 * error messages to codes are in StreamReportCodes.kt). StreamReportDialog keeps all of its state
 * keyed on the target. The user picks one reason chip and may add a note in a nested dialog. Send
 * hands that state to submitStreamReport, whose reply marks a report the server already holds as
 * a duplicate. The submitting, completed, duplicateFound and errorText flags decide which view and
 * messages appear.
 */
package org.tallatia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Each pair is the value sent as the reason, then the chip label, in display order. The dialog's
 * default reasons "buffering" and "not_working" must stay in this list, or no chip starts
 * selected.
 */
private val reasons = listOf(
    "not_working" to "Not working",
    "buffering" to "Buffering",
    "no_audio" to "No audio",
    "quality" to "Poor quality",
    "wrong_channel" to "Wrong channel",
    "other" to "Other",
)

@Composable
private fun ReportReasonCheckmark() = Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(FilterChipDefaults.IconSize))

/**
 * Selected and unselected chips share the surface container colour. Selection is shown only by the
 * primary label colour, the heavier font and the checkmark icon. Labels stay on one line and are
 * cut with an ellipsis.
 */
@Composable
private fun ReportReasonChip(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        enabled = enabled,
        label = {
            Text(
                text = label,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        },
        leadingIcon = if (selected) ({ ReportReasonCheckmark() }) else null,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.surface,
            selectedContainerColor = MaterialTheme.colorScheme.surface,
            selectedLabelColor = MaterialTheme.colorScheme.primary,
            selectedLeadingIconColor = MaterialTheme.colorScheme.primary,
        ),
    )
}

/**
 * All form state is remembered with target as the key, so opening the dialog for another stream
 * resets the reason, note and flags. The coroutine scope belongs to this composition, so leaving
 * it cancels any send still running.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreamReportDialog(target: StreamReportTarget, onClose: () -> Unit) {
    val client = LocalSubscription.current
    val context = LocalContext.current
    // Read once per context; a lookup failure or a null versionName gives "".
    val version = remember(context) { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" }.getOrDefault("") }
    val scope = rememberCoroutineScope()
    val tvPopup = tvPopupDevice()
    // Caps the scrollable form at a share of screen height, with a 160dp floor. For example, a
    // 720dp-tall TV screen gives 720 × 0.82 = 590.4dp, and a 200dp phone screen gives 136dp,
    // raised to 160dp.
    val maxDialogHeight = (LocalConfiguration.current.screenHeightDp.dp * if (tvPopup) 0.82f else 0.68f).coerceAtLeast(160.dp)
    // A STREAM_TIMEOUT code, which safeReportError produces from "Stream timed out", preselects
    // Buffering; every other code preselects Not working.
    val reason = remember(target) { mutableStateOf(if (target.errorCode == "STREAM_TIMEOUT") "buffering" else "not_working") }
    val note = remember(target) { mutableStateOf("") }
    var showDetails by remember(target) { mutableStateOf(false) }
    val submitting = remember(target) { mutableStateOf(false) }
    val completed = remember(target) { mutableStateOf(false) }
    // Only chooses which completion message is shown; both paths end in the same completed view.
    val duplicateFound = remember(target) { mutableStateOf(false) }
    val errorText = remember(target) { mutableStateOf("") }
    val dialogShape = RoundedCornerShape(20.dp)

    // Back presses and outside taps are ignored while a send is running, so the dialog stays until
    // the result can be shown.
    Dialog(
        onDismissRequest = { if (!submitting.value) onClose() },
        properties = DialogProperties(
            // TV dialogs size themselves; other devices keep the platform width.
            usePlatformDefaultWidth = !tvPopup,
        ),
    ) {
        Surface(
            modifier = Modifier
                .then(
                    if (tvPopup) Modifier
                        .widthIn(max = 850.dp)
                        .fillMaxWidth(0.88f)
                    else Modifier.fillMaxWidth(),
                )
                .padding(horizontal = 6.dp),
            shape = dialogShape,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // heightIn comes before verticalScroll so the column is capped and its content
            // scrolls. The padding comes after, so it is inside the scrolling content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxDialogHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(if (tvPopup) 22.dp else 20.dp),
            ) {
                // After completion the form is replaced. return@Surface leaves the whole Surface
                // content, so the details dialog below is skipped as well.
                if (completed.value) {
                    SubscriptionNotice(if (duplicateFound.value) "You have already submitted this report" else "Report sent")
                    Spacer(modifier = Modifier.height(16.dp))
                    SubscriptionPrimaryButton("Close", onClick = onClose)
                    return@Surface
                }

                Text("Report", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (tvPopup) {
                    Text(
                        text = "Select one option, or press Back to close",
                        modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                    )
                } else {
                    Spacer(modifier = Modifier.height(14.dp))
                }

                // Chips are disabled while submitting because reason is read inside the coroutine
                // that sends the report.
                reasons.forEach { (value, label) ->
                    ReportReasonChip(
                        label = label,
                        selected = reason.value == value,
                        enabled = !submitting.value,
                        onClick = { reason.value = value },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                TextButton(onClick = { showDetails = true }, enabled = !submitting.value, modifier = Modifier.align(Alignment.Start)) {
                    Text(if (note.value.isBlank()) "Add details (optional)" else "Edit details")
                }
                // Shows the last send failure; each press of Send clears it first.
                if (errorText.value.isNotEmpty()) SubscriptionNotice(errorText.value)

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onClose, enabled = !submitting.value) { Text("Cancel") }
                    Spacer(modifier = Modifier.weight(1f))
                    // Setting submitting first disables every input, the Cancel button and
                    // dismissal before the network calls start.
                    Button(onClick = {
                        errorText.value = ""
                        submitting.value = true
                        // submitStreamReport clears submitting on every outcome and sets either
                        // completed (with duplicateFound from the server's reply) or errorText.
                        scope.launch {
                            submitStreamReport(client, target, version, reason, note, duplicateFound, completed, errorText, submitting)
                        }
                    }, enabled = !submitting.value, shape = RoundedCornerShape(12.dp)) { StreamReportSubmitLabel(submitting) }
                }
            }

            // The note is edited in place, and there is no cancel that restores the earlier text.
            // Done and dismissal both just close this inner dialog.
            if (showDetails) {
                BasicAlertDialog(onDismissRequest = { showDetails = false }) {
                    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                        Column(
                            modifier = Modifier
                                .widthIn(max = 360.dp)
                                .padding(16.dp),
                        ) {
                            BasicTextField(
                                value = note.value,
                                onValueChange = { note.value = it.take(200) },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
                                textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp),
                                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                                decorationBox = { field ->
                                    Box(
                                        modifier = Modifier
                                            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(10.dp))
                                            .padding(12.dp),
                                    ) {
                                        // The hint shows only when the note is empty, not when it
                                        // holds only spaces.
                                        if (note.value.isEmpty()) Text("Tell us what happened", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        field()
                                    }
                                },
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            SubscriptionPrimaryButton("Done") { showDetails = false }
                        }
                    }
                }
            }
        }
    }
}
