/*
 * The profile's legal and support section: a row per shipped policy document and a contact row.
 * The chosen document opens full screen, in LegalSupportContent on a phone and in the ProfileLegal
 * reader on a TV. contactSupport asks the backend for the support address once and hands it to
 * an e-mail app.
 */
package org.tallatia.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Copyright
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The documents shipped in assets/policies, in the order the rows show them. */
private val LEGAL_DOCUMENTS = listOf("privacy", "terms", "channel-submission", "dmca", "refund")

@Composable
internal fun LegalSupport(client: SubscriptionClient) {
    val context = LocalContext.current
    // The open document's id; "" means none is open.
    val selected = rememberSaveable { mutableStateOf("") }
    // The support contact, fetched by the first contact request and kept for the next ones.
    val support = remember { mutableStateOf<JSONObject?>(null) }
    val policies = remember(context) { LEGAL_DOCUMENTS.map { loadPolicy(context, it) } }
    policies.forEach { PolicyRowContent(it, selected)() }
    ContactRowContent(context, client, support)()
    val policy = policies.firstOrNull { it.id == selected.value } ?: return
    Dialog(onDismissRequest = { selected.value = "" }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            if (tvPopupDevice()) ProfileLegal(policy, selected)
            else LegalSupportContent(MaterialTheme.colorScheme, policy, selected, context, client, support)()
        }
    }
}

@Composable
internal fun LegalSupportRow(id: String, title: String, onClick: () -> Unit) = ProfileRow(legalIcon(id), title, legalSubtitle(id), onClick)

internal fun legalIcon(id: String): ImageVector = when (id) {
    "privacy" -> Icons.Outlined.PrivacyTip
    "terms" -> Icons.Outlined.Gavel
    "channel-submission" -> Icons.Outlined.LiveTv
    "dmca" -> Icons.Outlined.Copyright
    "refund" -> Icons.Outlined.Payments
    "contact" -> Icons.Outlined.Email
    else -> Icons.Outlined.Policy
}

internal fun legalSubtitle(id: String): String = when (id) {
    "privacy" -> "What we collect and how it is used"
    "terms" -> "The rules for using the app"
    "channel-submission" -> "How channels are listed and removed"
    "dmca" -> "Copyright takedown requests"
    "refund" -> "Memberships, payments and refunds"
    "contact" -> "Write to the support team"
    else -> ""
}

/**
 * Fetches the support contact (support_contact) unless it is already held, then opens an e-mail
 * to it with the subject after the backend's prefix; without an e-mail app the same message goes
 * to the share sheet. A failed lookup shows a toast and opens nothing.
 */
internal fun contactSupport(context: Context, client: SubscriptionClient, support: MutableState<JSONObject?>, subject: String) {
    MainScope().launch {
        val contact = support.value ?: try {
            client.request("support_contact").also { support.value = it }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            Toast.makeText(context, "Support is unavailable right now. Try again.", Toast.LENGTH_SHORT).show()
            return@launch
        }
        val email = contact.optString("email")
        val fullSubject = listOf(contact.optString("subject_prefix"), subject).filter(String::isNotBlank).joinToString(" ")
        try {
            context.startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                    .putExtra(Intent.EXTRA_SUBJECT, fullSubject),
            )
        } catch (_: ActivityNotFoundException) {
            val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                .putExtra(Intent.EXTRA_SUBJECT, fullSubject)
                .putExtra(Intent.EXTRA_TEXT, email)
            context.startActivity(Intent.createChooser(share, "Contact support"))
        }
    }
}
