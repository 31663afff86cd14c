/*
 * On the account page, scrolls the dialog body back to the top when the message reports a
 * payment-check result, for example "Payment verified. Subscription updated." or one starting "No
 * captured payment yet.".
 */
package org.tallatia.app

suspend fun subscriptionDialogBodyScroll(
    bodyScroll: androidx.compose.foundation.ScrollState,
    page: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String>,
) {
    if (page.value == "account" && (message.value.startsWith("Return after payment") || message.value == "Payment verified. Subscription updated." || message.value.startsWith("No new payment verified.") || message.value.startsWith("No captured payment yet."))) bodyScroll.scrollTo(0)
}
