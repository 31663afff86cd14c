/*
 * On TV only, with no saved token and the dialog on the emailotp, claim or emailreset page, this
 * moves focus to the auth entry field.
 */
package org.tallatia.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun subscriptionDialogFocusRequest(
    tv: Boolean,
    client: SubscriptionClient,
    page: androidx.compose.runtime.MutableState<String>,
    authEntryFocus: FocusRequester,
) {
    if (!tv || client.token.isNotBlank() || page.value !in listOf("emailotp", "claim", "emailreset")) return
    // Wait two frames before requesting focus.
    repeat(2) { withFrameNanos {} }
    // runCatching absorbs the exception requestFocus throws if the requester is not attached yet.
    runCatching { authEntryFocus.requestFocus() }
}
