/*
 * Draws one account screen whose body is chosen by page.value: activation-code claim, email OTP
 * sign-in or TV QR linking. All form state arrives as hoisted MutableState values, which this code
 * reads and writes in place. Navigation goes through back and navigate, submissions through runRequest,
 * claimManualActivation and finish. A shared busy flag disables every control while a request is in flight.
 */
package org.tallatia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Every parameter except the theme, client, scope and styling values is shared mutable state, so
 * changes made here are visible to whoever created those holders.
 */
@Composable
internal fun LaunchAuthContent(
    scheme: ColorScheme,
    client: SubscriptionClient,
    tv: Boolean,
    email: MutableState<String>,
    scope: CoroutineScope,
    shape: RoundedCornerShape,
    page: MutableState<String>,
    busy: MutableState<Boolean>,
    returnOption: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    visible: MutableState<Boolean>,
    confirmVisible: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    accepted: MutableState<Boolean>,
    registrationChallenge: MutableState<JSONObject?>,
    activationCode: MutableState<String>,
    policy: MutableState<String>,
    secondaryColors: ButtonColors,
    secondaryBorder: BorderStroke,
) {
    Column(Modifier.padding(horizontal = 24.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                                    // The back button is omitted on the tvqr page, whose
                                                    // exit goes through the TvQrLogin callback instead.
                                                    // Both routes hand over the same set of form-state
                                                    // holders.
                                                    if (page.value != "tvqr") IconButton(onClick = {
                                                        back(busy, page, tv, returnOption, password, confirm, visible, confirmVisible, error, notice, accepted, registrationChallenge)
                                                    }, Modifier.tvAccountFocus(true, 50), enabled = !busy.value) { Icon(Icons.Outlined.ArrowBack, "Back") }
                                                    Image(painterResource(R.drawable.bhoom_brand_logo), "BHOOM TV", Modifier.size(46.dp), contentScale = ContentScale.Fit)
                                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                                        // Any page other than otp or tvqr gets the
                                                        // activation wording, including claim or any
                                                        // unrecognised value.
                                                        Text(when(page.value){"otp"->"Email OTP sign-in"; "tvqr"->"Sign in to your TV"; else->"Activate Premium Code"}, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                                                        Text(when(page.value){"otp"->"Sign in securely with your email"; "tvqr"->"Link your TV using your phone"; else->"Use the email and code sent by BHOOM TV Support."},color=scheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall)
                                                    }
                                                }
                                                HorizontalDivider(color = scheme.outlineVariant)
                                                // On claim, the code field is trimmed, uppercased
                                                // and cut to 31 characters. That is exactly the
                                                // length the regex accepts: BTV plus four groups of
                                                // a dash and six hex digits, 3 + 4 × 7 = 31. For
                                                // example, " btv-a1b2c3-..." is stored as
                                                // "BTV-A1B2C3-...". Activate enables only when not
                                                // busy, the email passes emailInputValid,
                                                // passwordInputError returns null and the code
                                                // matches. On tvqr, the TvQrLogin link result goes
                                                // to completeTvLink, and its other callback
                                                // navigates to "login". On otp, a successful
                                                // EmailCodeForm passes the "token" string to finish.
                                                // JSONObject.getString throws if that key is absent.
                                                // The form also drives the shared busy flag.
                                                if (page.value == "claim") {TvTextEntry(email.value,{email.value=it;error.value=""},"Registered email",!busy.value,keyboardType=KeyboardType.Email);TvTextEntry(activationCode.value,{input->activationCode.value=input.trim().uppercase().take(31);error.value=""},"Unique activation code",!busy.value);TvTextEntry(password.value,{password.value=it;error.value=""},"Choose a password",!busy.value,password=true,keyboardType=KeyboardType.Password);Button({runRequest(scope,busy,error,notice){claimManualActivation(client,email,activationCode,password,confirm)}},Modifier.fillMaxWidth().heightIn(min=44.dp).tvAccountFocus(true, 12),enabled=!busy.value&&emailInputValid(email.value)&&passwordInputError(password.value)==null&&Regex("BTV(-[A-F0-9]{6}){4}").matches(activationCode.value),shape=shape){Text("Activate")};if(error.value.isNotBlank())Text(error.value,color=scheme.error);if(busy.value)LinearProgressIndicator(Modifier.fillMaxWidth())} else if (page.value == "tvqr") TvQrLogin(client,{sub->client.completeTvLink(sub)},{navigate(tv,page,returnOption,password,confirm,visible,confirmVisible,error,notice,accepted,registrationChallenge,"login")},true) else if (page.value == "otp") key(page.value){EmailCodeForm(client,"login",email.value,{email.value=it},{sub->finish(client,password,confirm,sub.getString("token"))},{busy.value=it},true)}
                                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                                                    // Both policy buttons split the row equally by
                                                    // weight. Their only effect here is setting
                                                    // policy.value to "privacy" or "terms", and they are
                                                    // disabled while busy.
                                                    OutlinedButton({policy.value="privacy"},Modifier.weight(1f).heightIn(min=44.dp).tvAccountFocus(true, 12),enabled=!busy.value,shape=shape,colors=secondaryColors,border=secondaryBorder,contentPadding=PaddingValues(horizontal=4.dp)){Text("Privacy",maxLines=1)}
                                                    OutlinedButton({policy.value="terms"},Modifier.weight(1f).heightIn(min=44.dp).tvAccountFocus(true, 12),enabled=!busy.value,shape=shape,colors=secondaryColors,border=secondaryBorder,contentPadding=PaddingValues(horizontal=4.dp)){Text("Terms",maxLines=1)}
                                                }
    }
}
