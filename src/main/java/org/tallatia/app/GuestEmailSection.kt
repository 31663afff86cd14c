/*
 * Renders the email-and-password part of a guest sign-in or sign-up screen inside a caller's
 * Column, with TV text entries on TV and outlined text fields elsewhere. Every piece of state is a
 * MutableState owned by the caller: the composable reads it for display and writes it from input
 * callbacks, so the caller recomposes with each change. Each edit to either field passes the four
 * error states (login failed, invalid email, password error, message) to one shared helper, and an
 * error box is built from those same states and scrolled into view when they change. The main
 * button validates first, then runs signup or login as a job; the reset and OTP buttons appear
 * only when flags in emailOptions allow them, and they switch pageState.
 */
package org.tallatia.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.json.JSONObject

/**
 * The compactTvGuest and compactMobileGuest flags only trim headings, labels and padding, while tv
 * picks the input widgets and the focus wiring. When emailOptions is null, every flag read from it
 * through optBoolean is compared with true and counts as false, so the reset button, the OTP
 * button and the pairing label are all hidden.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.GuestEmailSection(
    compactTvGuest: Boolean,
    authColors: ColorScheme,
    compactMobileGuest: Boolean,
    tv: Boolean,
    registering: Boolean,
    googleEnabled: Boolean,
    errorRequester: BringIntoViewRequester,
    authShape: RoundedCornerShape,
    emailOptions: JSONObject?,
    scope: CoroutineScope,
    client: SubscriptionClient,
    otpOriginFocus: FocusRequester,
    emailState: MutableState<String>,
    loginFailedState: MutableState<Boolean>,
    emailInvalidState: MutableState<Boolean>,
    passwordErrorState: MutableState<String?>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
    passwordState: MutableState<String>,
    showPasswordState: MutableState<Boolean>,
    pageState: MutableState<String>,
    registrationChallengeState: MutableState<JSONObject?>,
    accountState: MutableState<JSONObject?>,
    googleBusyState: MutableState<Boolean>,
    jobState: MutableState<Job?>,
    guestReturnState: MutableState<String>,
) {
    // The compact TV layout shows only this small caps label, in place of the bold title and the
    // subtitle below.
    if (compactTvGuest) {
        Text(
            text = "CONTINUE WITH EMAIL",
            color = authColors.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    if (!compactTvGuest) {
        Text(
            text = "Welcome back!",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
    }
    // The subtitle appears only when neither compact layout is active.
    if (!compactTvGuest && !compactMobileGuest) {
        Text(
            text = "Sign in to your subscriber account.",
            color = authColors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The callback is remembered with no keys, so the first lambda is reused on every
    // recomposition and keeps the state holders from the first composition. The caller must
    // therefore keep passing the same holder objects.
    if (tv) {
        val value = emailState.value
        val onValueChange =
            remember {
                {
                        it: String,
                    ->
                    emailState.value = it
                    clearSubscriptionDialogAuthError(
                        loginFailedState,
                        emailInvalidState,
                        passwordErrorState,
                        messageState,
                    )
                }
            }
        // The value, callback and label are positional here. Input is disabled while busyState is
        // true, which blocks edits during a running request.
        TvTextEntry(
            value,
            onValueChange,
            "Email address",
            enabled = !busyState.value,
            keyboardType = KeyboardType.Email,
        )
    } else {
        val value = emailState.value
        // The email field turns red when the email was flagged invalid or the last login failed. A
        // password-only error leaves it normal.
        val isError =
            emailInvalidState.value || loginFailedState.value
        OutlinedTextField(
            value = value,
            onValueChange = {
                emailState.value = it
                clearSubscriptionDialogAuthError(
                    loginFailedState,
                    emailInvalidState,
                    passwordErrorState,
                    messageState,
                )
            },
            label = { Text("Email") },
            leadingIcon = {
                Icon(
                    Icons.Rounded.Email,
                    contentDescription = null,
                    tint = authColors.onSurfaceVariant,
                )
            },
            singleLine = true,
            isError = isError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busyState.value,
            shape = RoundedCornerShape(10.dp),
        )
    }
    // This is the same remembered-callback pattern as the TV email entry, and the same rule
    // applies. Only the label depends on registering.
    if (tv) {
        val value = passwordState.value
        val onValueChange =
            remember {
                {
                        it: String,
                    ->
                    passwordState.value = it
                    clearSubscriptionDialogAuthError(
                        loginFailedState,
                        emailInvalidState,
                        passwordErrorState,
                        messageState,
                    )
                }
            }
        TvTextEntry(
            value,
            onValueChange,
            if (registering) {
                "Create password"
            } else {
                "Password"
            },
            enabled = !busyState.value,
            password = true,
            keyboardType = KeyboardType.Password,
        )
    } else {
        val value = passwordState.value
        // The password field turns red for a password error message or a failed login, but not for
        // an invalid email alone.
        val isError =
            passwordErrorState.value != null ||
                loginFailedState.value
        // The transformation below uses this snapshot, while the trailing icon reads the state
        // directly. Both see the same value within one composition.
        val showPassword = showPasswordState.value
        OutlinedTextField(
            value = value,
            onValueChange = {
                passwordState.value = it
                clearSubscriptionDialogAuthError(
                    loginFailedState,
                    emailInvalidState,
                    passwordErrorState,
                    messageState,
                )
            },
            label = {
                Text(
                    if (registering) {
                        "Password (8-72 characters)"
                    } else {
                        "Password"
                    },
                )
            },
            leadingIcon = {
                Icon(
                    Icons.Rounded.Lock,
                    contentDescription = null,
                    tint = authColors.onSurfaceVariant,
                )
            },
            trailingIcon = {
                IconButton(onClick = { showPasswordState.value = !showPasswordState.value }) {
                    // The icon shows what a tap will do: VisibilityOff while the password is
                    // shown, Visibility while it is masked. The content description follows the
                    // same rule.
                    Icon(
                        if (showPasswordState.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                        contentDescription = if (showPasswordState.value) "Hide password" else "Show password",
                    )
                }
            },
            singleLine = true,
            isError = isError,
            visualTransformation =
                if (showPassword) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busyState.value,
            shape = RoundedCornerShape(10.dp),
        )
    }
    // Google "unlinked" notices are shown elsewhere when Google sign-in is available.
    val visibleAuthError =
        emailInvalidState.value ||
            passwordErrorState.value != null ||
            (messageState.value.isNotBlank() && (!googleEnabled || !isUnlinkedGoogleNotice(messageState.value)))
    // The box shows for an invalid email, a password error, or a non-blank message, unless Google
    // is enabled and the message is an unlinked-Google notice. A failed login alone does not show
    // it. For example, loginFailed true with a blank message gives two red fields and no box.
    if (visibleAuthError) {
        // The effect is keyed on the three values that drive the box's text, so any change re-runs
        // the scroll. It is cancelled when the box leaves composition.
        LaunchedEffect(
            emailInvalidState.value,
            passwordErrorState.value,
            messageState.value,
        ) {
            // Suspending until the next frame lets the box from this composition be laid out
            // before bringIntoView asks the parents to scroll. Other layouts request it at once.
            if (compactTvGuest) withFrameNanos {}
            errorRequester.bringIntoView()
        }
        // A lighter tint is used when the surface is dark (luminance below 0.5) and a darker one
        // on light surfaces. The same color serves the border, icon, title and a 10% fill.
        val errorContainer =
            if (authColors.surface.luminance() < 0.5f) {
                Color(0xFFFF8585)
            } else {
                Color(0xFFB91C1C)
            }
        // The title uses the first matching case in this order: invalid email, then the password
        // error text itself, then failed login, then registering, then a generic prompt.
        val errorTitle =
            when {
                emailInvalidState.value -> "Invalid email address"

                passwordErrorState.value != null -> passwordErrorState.value ?: ""

                loginFailedState.value -> "Unable to sign in"

                registering -> "Unable to create account"

                else -> "Please check and try again"
            }
        // The body follows a similar order. An invalid email with a password error also present
        // adds the length hint, giving two sentences. A password error that is exactly "Password
        // is too short!" gets the minimum-length advice, and any other password error gets the
        // too-long advice. A failed login beats a message, and a message is only rewritten when it
        // mentions the 8–72 range, with an en dash or a hyphen.
        val errorBody =
            when {
                emailInvalidState.value ->
                    "Please enter a valid email address." +
                        if (passwordErrorState.value != null
                        ) {
                            " Check your password length too."
                        } else {
                            ""
                        }

                passwordErrorState.value == "Password is too short!" ->
                    "Use at least 8 standard characters for your password."

                passwordErrorState.value != null ->
                    "Use a shorter password. Some special characters take up more space."

                loginFailedState.value ->
                    "Check your email and password. If you need an account, contact support to subscribe."

                messageState.value.contains(
                    "8\u201372",
                ) ||
                    messageState.value.contains("8-72") ->
                    "Check your email and password length. Use 8 to 72 standard characters; special characters may take up more space."

                else -> messageState.value
            }
        // The modifier attaches errorRequester so the effect above scrolls this box. The polite
        // live region makes screen readers announce new error text without interrupting.
        Column(
            Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(errorRequester)
                .semantics {
                    liveRegion = LiveRegionMode.Polite
                }
                .background(
                    errorContainer.copy(
                        alpha = 0.10f,
                    ),
                    authShape,
                ).border(
                    1.5.dp,
                    errorContainer,
                    authShape,
                ).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    Icons.Rounded.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = errorContainer,
                )
                Text(
                    errorTitle,
                    color = errorContainer,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The body uses onSurface instead of the error tint, so the longer text keeps normal
            // contrast.
            Text(errorBody, color = authColors.onSurface, style = MaterialTheme.typography.bodySmall)
        }
    }
    // The reset link is only offered when signing in and emailOptions has reset set to true.
    if (!registering && emailOptions?.optBoolean(
            "reset",
        ) == true
    ) {
        // Switching to the reset page also empties the password, passes the error states to the
        // shared helper and masks the password again. All these writes land before the next
        // recomposition, so the new page never sees stale values.
        TextButton(
            onClick =
                {
                    pageState.value = "emailreset"
                    passwordState.value = ""
                    clearSubscriptionDialogAuthError(
                        loginFailedState,
                        emailInvalidState,
                        passwordErrorState,
                        messageState,
                    )
                    showPasswordState.value = false
                },
            enabled = !busyState.value,
            modifier =
                Modifier
                    .align(
                        Alignment.End,
                    ).tvAccountFocus(tv, 50),
        ) { Text("Forgot password?") }
    }
    // Work starts only when the validation helper, given the error states plus the entered email
    // and password, returns true. Otherwise nothing is launched.
    Button(
        onClick = {
            if (subscriptionDialogValidateAuth(
                    loginFailedState,
                    emailInvalidState,
                    passwordErrorState,
                    messageState,
                    emailState,
                    passwordState,
                )
            ) {
                // The run helper gets the scope together with the busy, message, Google-busy and
                // job states, and the trailing block is the work it runs.
                runSubscription(
                    scope,
                    busyState,
                    messageState,
                    googleBusyState,
                    jobState,
                ) {
                    // For signup, the returned challenge is stored, any account is cleared and the
                    // page goes back to its default.
                    if (registering) {
                        registrationChallengeState.value =
                            client.signup(
                                emailState.value,
                                passwordState.value,
                            )
                        accountState.value = null
                        pageState.value = defaultSubscriptionDialogPage()
                    } else {
                        // For login, the raw result is handed on with the account, client, page,
                        // password and loginFailed states. The page switch and any failure flag
                        // are left to that helper.
                        val result =
                            client.accountLogin(
                                emailState.value,
                                passwordState.value,
                            )
                        subscriptionDialogLogin(
                            result,
                            accountState,
                            client,
                            pageState,
                            passwordState,
                            loginFailedState,
                        )
                    }
                }
            }
        },
        enabled = !busyState.value,
        shape = RoundedCornerShape(12.dp),
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .tvAccountFocus(tv, 12),
    ) {
        // The label uses the first match: registering, then the needsGuestLink flag, then the
        // default text.
        Text(
            if (registering) {
                "Create account"
            } else if (emailOptions?.optBoolean("needsGuestLink") == true) {
                "Pair subscriber"
            } else {
                "Continue with email"
            },
        )
    }
    // Like reset, the OTP option is hidden while registering and when emailOptions lacks a true
    // otp flag. Its click also records "emailotp" as the guest return target on TV before
    // switching the page, and clears the same fields as the reset link.
    if (!registering && emailOptions?.optBoolean("otp") == true) {
        OutlinedButton(
            onClick = {
                if (tv) guestReturnState.value = "emailotp"
                pageState.value = "emailotp"
                passwordState.value = ""
                clearSubscriptionDialogAuthError(
                    loginFailedState,
                    emailInvalidState,
                    passwordErrorState,
                    messageState,
                )
                showPasswordState.value = false
            },
            enabled = !busyState.value,
            shape = RoundedCornerShape(12.dp),
            contentPadding =
                if (compactMobileGuest) {
                    // Compact mobile uses tighter padding, 12 dp across and 8 dp down, in place of
                    // the Material defaults.
                    PaddingValues(
                        horizontal = 12.dp,
                        vertical = 8.dp,
                    )
                } else {
                    ButtonDefaults.ContentPadding
                },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(
                        if (tv) Modifier.focusRequester(otpOriginFocus) else Modifier,
                    ).tvAccountFocus(
                        tv,
                        12,
                        !compactTvGuest,
                    ),
        ) {
            // The shorter label is used on compact mobile, which pairs with the tighter padding
            // above.
            Text(
                if (compactMobileGuest) {
                    "Continue with OTP"
                } else {
                    "Continue with one-time passcode"
                },
            )
        }
    }
}
