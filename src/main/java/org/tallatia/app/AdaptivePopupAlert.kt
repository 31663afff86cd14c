/*
 * The app's confirm/cancel popup: a Material alert dialog with a title, a body and two buttons.
 */
package org.tallatia.app

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable

@Composable
internal fun AdaptivePopupAlert(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = confirmButton,
    dismissButton = dismissButton,
    title = title,
    text = text,
)
