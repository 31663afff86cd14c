/*
 * Renders the account-actions part of the subscription dialog from an account JSON snapshot. It
 * shows or hides each action according to flags such as active, lifetime, google_linked and the
 * cancellation object. All mutable UI state lives in MutableState holders owned by the caller;
 * this class only reads and writes them through delegated properties. Simple actions navigate by
 * setting the page string and clearing message. Server-backed actions run client calls inside
 * runSubscription, sharing the busy, message, googleBusy and job holders, and store the returned
 * account in accountState.
 */
package org.tallatia.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * account is a read-only snapshot used for rendering, while updates are written to accountState,
 * so a new account only shows once this class is built again with the new value. The remaining
 * holders are shared with the caller and outlive any one instance.
 */
internal class SubscriptionDialogContent(
    private val account: JSONObject?,
    private val forPlayback: Boolean,
    private val onReady: () -> Unit,
    private val emailOptions: JSONObject?,
    private val tv: Boolean,
    private val googleEnabled: Boolean,
    private val scope: CoroutineScope,
    private val client: SubscriptionClient,
    private val deviceRowFocus: FocusRequester,
    private val accountScroll: ScrollState,
    private val historyRowFocus: FocusRequester,
    private val messageState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val pageState: MutableState<String>,
    private val linkPasswordState: MutableState<String>,
    private val accountState: MutableState<JSONObject?>,
    private val purchaseKindState: MutableState<String>,
    private val googleBusyState: MutableState<Boolean>,
    private val jobState: MutableState<Job?>,
    private val activationCodeState: MutableState<String>,
    private val tvCodeState: MutableState<String>,
    private val tvConfirmedState: MutableState<Boolean>,
    private val accountReturnTargetState: MutableState<String>,
    private val accountReturnOffsetState: MutableIntState,
    private val cancelReasonState: MutableState<String>,
    private val cancelConfirmState: MutableState<Boolean>
) {
    /**
     * Each delegated property reads and writes its matching holder, so reading one during invoke
     * subscribes the composition to that holder, and assigning one from a click handler triggers
     * recomposition.
     */
    private var message by messageState
    private var busy by busyState
    private var page by pageState
    private var linkPassword by linkPasswordState
    private var purchaseKind by purchaseKindState
    private var activationCode by activationCodeState
    private var tvCode by tvCodeState
    private var tvConfirmed by tvConfirmedState
    private var cancelReason by cancelReasonState
    private var cancelConfirm by cancelConfirmState

    /**
     * Draws the action rows top to bottom. The status and upgrade actions come first, then the
     * "ACCOUNT & DEVICES" group, then refresh, cancellation and session actions. Nearly every row
     * is disabled while busy is true, so only one server call is started from here at a time.
     */
    @Composable
    fun invoke() {
        // Both a null account and a missing key give false, because optBoolean defaults to false
        // and null == true is false.
        val active = account?.optBoolean("active") == true
        val currentMessage = message
        // The match is exact, so a message differing in case, spacing or punctuation does not
        // count as completed.
        val completedMessage = currentMessage == "Payment verified. Subscription updated." ||
            currentMessage == "Premium activation successful. Subscription updated." ||
            currentMessage == "This code was already redeemed. Current membership refreshed."
        // The watch button appears only for premium accounts and is hidden right after one of the
        // completion messages above. For example, after "Payment verified. Subscription updated."
        // it stays hidden until message changes.
        if (hasActivePremium(account) && !completedMessage) WatchChannelsButton(
            label = if (forPlayback) "Watch channel" else "Watch channels",
            enabled = !busy,
            onClick = onReady,
            modifier = Modifier
        )
        // Everything in this block needs an account. With account null, only the refresh and
        // sign-out group further down can appear.
        if (account != null) {
            // A verified email shows the status line and never the verify action. The verify
            // action also needs emailOptions to be present with verify set to true.
            if (account.optBoolean("email_verified")) {
                VerifiedStatus("Email verified")
            } else if (emailOptions != null && emailOptions.optBoolean("verify")) {
                SubscriptionAction(
                    label = "Verify email address",
                    icon = Icons.Rounded.Email,
                    enabled = !busy,
                    onClick = {
                        page = "emailverify"
                        message = ""
                    }
                )
            }
            // When an account is already linked, the unlink action is offered only off TV. Linking
            // is offered only when Google is enabled, the device is not a TV and premium is
            // active.
            if (account.optBoolean("google_linked")) {
                VerifiedStatus("Google account linked")
                if (!tv) {
                    SubscriptionAction(
                        label = "Unlink Google Account",
                        icon = Icons.Rounded.PersonOutline,
                        enabled = !busy,
                        onClick = {
                            linkPassword = ""
                            page = "googleunlink"
                            message = ""
                        }
                    )
                }
            } else if (googleEnabled && !tv && hasActivePremium(account)) {
                SubscriptionAction(
                    label = "Link Google Account",
                    icon = Icons.Rounded.PersonOutline,
                    enabled = !busy,
                    onClick = {
                        linkPassword = ""
                        page = "googlelink"
                        message = ""
                    }
                )
            }
            // A cancellation that is already ending hides Renew here; the Keep Membership row
            // further down is offered instead.
            val cancellation = account.optJSONObject("cancellation")
            val cancellationEnding = cancellation != null && cancellation.optBoolean("ending")
            // Lifetime accounts never see Renew. The label depends on active: an inactive account
            // reads "View premium plan" but still starts a "renew" purchase intent.
            if (!account.optBoolean("lifetime") && !cancellationEnding) {
                SubscriptionAction(
                    label = if (active) "Renew subscription" else "View premium plan",
                    icon = Icons.Rounded.Star,
                    enabled = !busy,
                    primary = true,
                    onClick = remember(scope, client) {
                        {
                            // The lambda is remembered with scope and client as keys, so it is
                            // rebuilt only when those change. Any new changing value captured here
                            // must be added as a key or the old one stays in use.
                            runSubscription(scope, busyState, messageState, googleBusyState, jobState) {
                                // accountState is replaced only when the response has an "account"
                                // key, so a response without one keeps the current account. also
                                // returns the response itself to runSubscription.
                                client.submitPurchaseIntent("renew").also { started ->
                                    if (started.has("account")) accountState.value = started.optJSONObject("account")
                                    // purchaseKind is set before page switches to "payment", so
                                    // the payment page sees the kind that matches this intent.
                                    purchaseKind = "renew"
                                    page = "payment"
                                    message = ""
                                }
                            }
                        }
                    }
                )
            }
            // Every condition must hold. A missing device_purchase_version reads as 0 and hides
            // the row. A missing device_limit defaults to 1, so version 1 with no limit shows the
            // row, while a limit of 3 hides it.
            if (
                hasActivePremium(account) &&
                !account.optBoolean("lifetime") &&
                account.optInt("device_purchase_version") >= 1 &&
                account.optInt("device_limit", 1) < 3
            ) {
                SubscriptionAction(
                    label = "Add more devices",
                    icon = Icons.Rounded.Devices,
                    enabled = !busy,
                    onClick = remember(scope, client) {
                        {
                            runSubscription(scope, busyState, messageState, googleBusyState, jobState) {
                                client.submitPurchaseIntent("add_devices").also { started ->
                                    if (started.has("account")) accountState.value = started.optJSONObject("account")
                                    purchaseKind = "add_devices"
                                    page = "payment"
                                    message = ""
                                }
                            }
                        }
                    }
                )
            }
            // Lifetime accounts get no activation entry. For all others, tapping it resets
            // activationCode before opening the activation page.
            if (!account.optBoolean("lifetime")) ActivationEntry(
                options = client.activationOptions,
                enabled = !busy,
                onClick = {
                    activationCode = ""
                    page = "activation"
                    message = ""
                }
            )
            Text(
                "ACCOUNT & DEVICES",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp)
            )
            // Linking a TV is offered only from a non-TV device. Entering the page clears tvCode
            // and resets tvConfirmed so no earlier attempt carries over.
            if (!tv) SubscriptionAction(
                label = "Link a TV",
                icon = Icons.Rounded.Tv,
                enabled = !busy,
                onClick = {
                    tvCode = ""
                    tvConfirmed = false
                    page = "tvlink"
                    message = ""
                }
            )
            // The focus requesters are attached only on TV, where these two rows act as focus
            // targets.
            SubscriptionAction(
                label = "Manage devices",
                icon = Icons.Rounded.Devices,
                enabled = !busy,
                modifier = if (tv) Modifier.focusRequester(deviceRowFocus) else Modifier,
                onClick = remember(accountScroll) {
                    {
                        // rememberAccountOrigin gets the scroll state and return holders with the
                        // "devices" tag, and it runs before page changes away from the account
                        // view.
                        rememberAccountOrigin(accountScroll, accountReturnTargetState, accountReturnOffsetState, "devices")
                        page = "devices"
                        message = ""
                    }
                }
            )
            SubscriptionAction(
                label = "Payment history",
                icon = Icons.Rounded.ReceiptLong,
                enabled = !busy,
                modifier = if (tv) Modifier.focusRequester(historyRowFocus) else Modifier,
                onClick = remember(accountScroll) {
                    {
                        rememberAccountOrigin(accountScroll, accountReturnTargetState, accountReturnOffsetState, "history")
                        page = "history"
                        message = ""
                    }
                }
            )
        }
        // With an account, this group always renders. Without one, it renders only while not busy,
        // so it disappears during a sign-in call.
        if (account != null || !busy) {
            SubscriptionAction(
                label = "Refresh membership",
                icon = Icons.Rounded.Refresh,
                enabled = !busy,
                onClick = remember(scope, client) {
                    {
                        runSubscription(scope, busyState, messageState, googleBusyState, jobState) {
                            // If refreshed is null or has no "account" key, accountState becomes
                            // null and the dialog loses the account. The success message is set
                            // even in that case.
                            client.currentAccount().also { refreshed ->
                                accountState.value = refreshed?.optJSONObject("account")
                                message = "Membership refreshed."
                            }
                        }
                    }
                }
            )
            // Cancellation controls need a non-lifetime account, a cancellation object with
            // eligible true, and active premium.
            if (account != null && !account.optBoolean("lifetime")) {
                account.optJSONObject("cancellation")?.let { cancellation ->
                    if (cancellation.optBoolean("eligible") && hasActivePremium(account)) {
                        // ending decides which control shows: true offers Keep Membership, false
                        // offers Cancel Subscription.
                        if (cancellation.optBoolean("ending")) {
                            Text(
                                "Cancellation recorded. Your paid access continues until ${account.expiryLabel()}. No automatic renewal.",
                                style = MaterialTheme.typography.bodySmall,
                                color = PremiumGold
                            )
                            // This lambda is keyed on account as well, so a new account snapshot
                            // rebuilds it.
                            SubscriptionAction(
                                label = "Keep Membership",
                                icon = Icons.Rounded.CheckCircle,
                                enabled = !busy,
                                onClick = remember(scope, client, account) {
                                    {
                                        runSubscription(scope, busyState, messageState, googleBusyState, jobState) {
                                            // A blank or missing server message falls back to the
                                            // default text. The account is replaced
                                            // unconditionally, so a response without "account"
                                            // sets accountState to null.
                                            client.keepMembership().also { kept ->
                                                accountState.value = kept.optJSONObject("account")
                                                message = kept.optString("message").ifBlank { "Membership continuation recorded." }
                                            }
                                        }
                                    }
                                }
                            )
                        } else {
                            // This only resets the reason and opens the confirmation below;
                            // nothing is sent until the user confirms.
                            SubscriptionAction(
                                label = "Cancel Subscription",
                                icon = Icons.Rounded.ErrorOutline,
                                enabled = !busy,
                                danger = true,
                                onClick = {
                                    cancelReason = ""
                                    cancelConfirm = true
                                }
                            )
                        }
                        // Dismissing, confirming and choosing Keep Membership all reset
                        // cancelConfirm. The confirm button resets it before starting the call, so
                        // the dialog closes right away.
                        if (cancelConfirm) {
                            // dismiss request, confirm button, dismiss button, title, body
                            AdaptivePopupAlert(
                                { cancelConfirm = false },
                                {
                                    TextButton(
                                        onClick = {
                                            cancelConfirm = false
                                            runSubscription(scope, busyState, messageState, googleBusyState, jobState) {
                                                // cancelReason may be empty, since the field is
                                                // optional. A missing "message" in the response
                                                // gives an empty string, which clears any earlier
                                                // message.
                                                client.cancelSubscription(cancelReason).also { cancelled ->
                                                    accountState.value = cancelled.optJSONObject("account")
                                                    message = cancelled.optString("message")
                                                }
                                            }
                                        }
                                    ) { Text("Cancel Subscription") }
                                },
                                { TextButton(onClick = { cancelConfirm = false }) { Text("Keep Membership") } },
                                { Text("Cancel subscription?") },
                                {
                                    Column {
                                        // The expiry shown here comes from the same account
                                        // snapshot that decided the dialog should appear.
                                        Text("Your paid access continues until ${account.expiryLabel()}.")
                                        OutlinedTextField(
                                            value = cancelReason,
                                            onValueChange = { cancelReason = it },
                                            label = { Text("Reason (optional)") }
                                        )
                                    }
                                }
                            )
                        }
                    }
                }
            }
            HorizontalDivider(Modifier.padding(top = 4.dp))
            // Sign out is disabled while busy but, unlike the rows above, is still shown with no
            // account, provided the dialog is not busy.
            SubscriptionAction(
                label = "Sign out",
                icon = Icons.Rounded.Logout,
                enabled = !busy,
                destructive = true,
                onClick = remember(scope, client) {
                    {
                        // Statements run in order, so if signOut throws, accountState keeps its
                        // current account.
                        runSubscription(scope, busyState, messageState, googleBusyState, jobState) {
                            client.signOut()
                            accountState.value = null
                        }
                    }
                }
            )
            // This runs directly rather than through runSubscription, so it starts no job and does
            // not touch busy. It is remembered on client only.
            SubscriptionAction(
                label = "Clear local session",
                icon = Icons.Rounded.DeleteSweep,
                enabled = !busy,
                destructive = true,
                onClick = remember(client) {
                    {
                        // The token is overwritten locally without any server call, which is why
                        // the message warns that the server-side device slot may remain.
                        client.saveToken("")
                        accountState.value = null
                        message = "Local session cleared. Server device slot may remain until expiry."
                    }
                }
            )
        }
    }
}
