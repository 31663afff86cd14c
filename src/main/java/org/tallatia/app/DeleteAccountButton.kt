/*
 * The account page's "Delete account" section (DeleteAccountButton) and its delete step: the user
 * opens the section, confirms, and deletes with the account password
 * (PasswordDeleteAccountButton) or, for a Google-linked account, with Google. The server ends
 * every session of the account; this device's token is then cleared and onDeleted runs.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Deletes the account by method "password" (the typed password) or "google" (a fresh Google
 * token, picked while googlePicking is set). Nothing starts unless confirmed and idle; a refusal
 * (a wrong password) only shows its message and keeps the section open.
 */
internal fun deleteAccountButtonDelete(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    client: SubscriptionClient,
    onDeleted: () -> Unit,
    googlePicking: MutableState<Boolean>,
    password: MutableState<String>,
    show: MutableState<Boolean>,
    googleJob: MutableState<Job?>,
    method: String,
) {
    if (!confirm.value) return
    // googlePicking and googleJob take runSubscription's Google-busy and job places.
    runSubscription(scope, busy, message, googlePicking, googleJob) {
        val secret = if (method == "google") {
            googlePicking.value = true
            googleFirebaseToken(context).also { googlePicking.value = false }
        } else password.value
        client.deleteAccount(method, secret)
        password.value = ""
        confirm.value = false
        show.value = false
        client.saveToken("")
        onDeleted()
    }
}

/** The collapsed "Delete account…" entry; opened, it asks for confirmation and the password. */
@Composable
internal fun DeleteAccountButton(
    client: SubscriptionClient,
    scope: CoroutineScope,
    googleLinked: Boolean,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    onDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val show = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val googlePicking = remember { mutableStateOf(false) }
    val googleJob = remember { mutableStateOf<Job?>(null) }
    val colors = MaterialTheme.colorScheme
    if (!show.value) {
        TextButton(onClick = { show.value = true }, enabled = !busy.value) { Text("Delete account…", color = colors.error) }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Deleting your account signs out every device and removes your membership. This cannot be undone.", color = colors.error, style = MaterialTheme.typography.bodySmall)
        Row(
            Modifier.toggleable(confirm.value, enabled = !busy.value, role = Role.Checkbox) { confirm.value = it },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = confirm.value, onCheckedChange = null, enabled = !busy.value)
            Text("I understand", style = MaterialTheme.typography.bodyMedium)
        }
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Account password") },
            leadingIcon = { DeleteAccountLockIcon(colors)() },
            trailingIcon = { DeleteAccountPasswordToggleButton(showPassword)() },
            visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true,
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        )
        Row {
            PasswordDeleteAccountButton(scope, context, client, onDeleted, busy, confirm, message, googlePicking, password, show, googleJob)()
            // An account with Google linked can confirm with Google instead of the password.
            if (googleLinked) TextButton(
                onClick = { deleteAccountButtonDelete(scope, busy, confirm, message, context, client, onDeleted, googlePicking, password, show, googleJob, "google") },
                enabled = confirm.value && !busy.value,
            ) { Text(if (googlePicking.value) "Choosing Google account…" else "Delete with Google", color = colors.error) }
        }
    }
}
