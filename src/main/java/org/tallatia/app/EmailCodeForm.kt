/*
 * Runs a two-step email code flow against a SubscriptionClient. The first button posts
 * "email_code_start", which moves the form into its code-entry phase and starts a resend
 * countdown. The second posts "email_code_finish" and hands the server's JSON to onDone. All
 * requests go through the local launch helper, which allows one request at a time, reports it to
 * onBusy and shows failures in the message line. Which fields are enabled and what the labels say
 * are worked out from the remembered state, so clearing sent reopens the email step.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * purpose picks the texts and extra fields: "login" and "reset" have their own wording, and any
 * other value gets the verify wording. Only the exact value "verify" locks the email field and
 * hides the change-email button.
 */
@Composable
internal fun EmailCodeForm(
    client:SubscriptionClient,
    purpose:String,
    initialEmail:String,
    onEmail:(String)->Unit,
    onDone:(JSONObject)->Unit,
    onBusy:(Boolean)->Unit,
    isTv:Boolean=false,
    modifier:Modifier=Modifier
){
  val scope=rememberCoroutineScope()
  val email=remember{mutableStateOf(initialEmail)}
  val code=remember{mutableStateOf("")}
  val password=remember{mutableStateOf("")}
  val confirm=remember{mutableStateOf("")}
  val sent=remember{mutableStateOf(false)}
  val working=remember{mutableStateOf(false)}
  // Seconds left before another code may be requested; 0 means sending is allowed.
  val secs=remember{mutableIntStateOf(0)}
  val message=remember{mutableStateOf("")}
  // Runs one request at a time; errors go to the message line, onSuccess runs only when the block finished without error.
  fun launch(onSuccess:()->Unit={},block:suspend()->Unit){if(working.value)return;working.value=true;onBusy(true);message.value="";scope.launch{var ok=false;try{block();ok=true}catch(e:CancellationException){throw e}catch(e:Exception){message.value=e.message ?: "Request failed. Try again."}finally{working.value=false;onBusy(false)};if(ok)onSuccess()}}
  // The effect is keyed on the count, so each decrement relaunches it. It ticks once a second and
  // stops at 0.
  LaunchedEffect(secs.intValue){if(secs.intValue>0){delay(1000);secs.intValue-=1}}
  Text(
    when(purpose){
      "login"->"Sign in with a code sent to your verified email. If your email is not verified yet, use your password or Forgot password."
      "reset"->"Reset your existing account password with a code. This signs out all other devices."
      else->"Confirm ownership of your account email."
    },style=MaterialTheme.typography.bodyMedium
  )
  // After a code is sent the email is frozen, so the finish request uses the address the code went
  // to. Each edit is also passed to onEmail.
  if(isTv) TvTextEntry(email.value,{email.value=it;onEmail(it)},"Email address",enabled=!working.value && !sent.value && purpose!="verify",keyboardType=KeyboardType.Email,modifier=modifier)
  else OutlinedTextField(email.value,{email.value=it;onEmail(it)},modifier=Modifier.fillMaxWidth(),enabled=!working.value && !sent.value && purpose!="verify",label={Text("Email address")},singleLine=true,keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Email))
  // The server's resend_after is clamped to 1..60: 90 becomes 60, 0 becomes 1, and a missing value
  // gives 60. The code field is cleared because a new code replaces the old one.
  OutlinedButton({launch{val response=client.request("email_code_start","purpose" to purpose,"email" to email.value.trim());sent.value=true;secs.intValue=response.optInt("resend_after",60).coerceIn(1,60);code.value="";message.value=response.optString("message","Check your inbox and spam folder.")}},modifier=Modifier.fillMaxWidth().tvAccountFocus(isTv,12),enabled=!working.value && secs.intValue==0 && email.value.isNotBlank(),shape=if(isTv)RoundedCornerShape(12.dp)else RoundedCornerShape(50)){Text(if(secs.intValue>0)"Resend in ${secs.intValue}s" else if(sent.value)"Resend code" else "Send verification code")}
  if(sent.value){
    // Non-digits are dropped and the input is cut to six characters, so pasting "12 34-567" gives
    // "123456".
    if(isTv)TvTextEntry(code.value,{code.value=it.filter{char->char in '0'..'9'}.take(6)},"6-digit code",enabled=!working.value,keyboardType=KeyboardType.Number) else OutlinedTextField(code.value,{code.value=it.filter{char->char in '0'..'9'}.take(6)},modifier=Modifier.fillMaxWidth(),enabled=!working.value,label={Text("6-digit code")},singleLine=true,keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number))
    if(purpose=="reset"){OutlinedTextField(password.value,{password.value=it},modifier=Modifier.fillMaxWidth(),enabled=!working.value,label={Text("New password")},singleLine=true,visualTransformation=PasswordVisualTransformation());OutlinedTextField(confirm.value,{confirm.value=it},modifier=Modifier.fillMaxWidth(),enabled=!working.value,label={Text("Confirm new password")},singleLine=true,visualTransformation=PasswordVisualTransformation())}
    // && binds before ||, so non-reset purposes are always ready. For reset, the password must be
    // 8 to 72 UTF-8 bytes and match the confirmation; eight characters including one "ä" count as
    // 9 bytes.
    val resetPasswordReady=purpose!="reset" || password.value.toByteArray().size in 8..72 && password.value==confirm.value
    // result is set inside the block and read only in onSuccess, which launch runs after a clean
    // finish. On failure, the entered code and passwords stay in place for a retry.
    Button({var result:JSONObject?=null;launch({result?.let(onDone)}){result=client.request("email_code_finish","purpose" to purpose,"email" to email.value.trim(),"code" to code.value,"new_password" to if(purpose=="reset")password.value else "");code.value="";password.value="";confirm.value=""}},modifier=Modifier.fillMaxWidth().tvAccountFocus(isTv,12),enabled=!working.value && code.value.length==6 && resetPasswordReady){Text(if(purpose=="login")"Verify & sign in" else if(purpose=="reset")"Reset password" else "Verify email")}
    // Returns to the email step but leaves secs running, so resending stays disabled until the
    // countdown ends.
    if(purpose!="verify")TextButton({sent.value=false;code.value="";password.value="";confirm.value="";message.value=""},modifier=Modifier.tvAccountFocus(isTv,50),enabled=!working.value){Text("Change email address")}
    Text("Codes expire after 5 minutes. Never share your code.",style=MaterialTheme.typography.bodySmall)
  }
  if(message.value.isNotBlank())Text(message.value,style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)
}
