/*
 * Wraps a Compose text button that starts account deletion through deleteAccountButtonDelete,
 * handing it every shared dialog state holder so that call can update busy, confirmation, message,
 * password and Google-picking state. The instance only holds MutableState objects owned elsewhere,
 * and reading their values inside invoke makes the button recompose whenever they change.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class PasswordDeleteAccountButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val client: SubscriptionClient,
    private val onDeleted: () -> Unit,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val confirm: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val googlePicking: androidx.compose.runtime.MutableState<Boolean>,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val show: androidx.compose.runtime.MutableState<Boolean>,
    private val googleJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
) {
    @Composable
    operator fun invoke() {
        // The lambda is rebuilt only when scope, context, client or onDeleted change; the state
        // holders are captured as objects, so a click still sees their current values.
        val delete = remember(scope, context, client, onDeleted) {
            {
                deleteAccountButtonDelete(
                    scope, busy, confirm, message,
                    context, client, onDeleted,
                    googlePicking, password, show,
                    googleJob, "password"
                )
            }
        }
        // Enabled only once confirmed, not busy, and the password has at least 8 characters.
        TextButton(
            onClick = delete,
            enabled = confirm.value && !busy.value && password.value.length >= 8,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) { Text("Delete account") }
    }
}
