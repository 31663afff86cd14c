package org.tallatia.app

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

// Opens the checkout page only if the returned URL is the expected HTTPS checkout endpoint.
internal suspend fun startManualPremiumCheckout(client: SubscriptionClient, purchaseKind: String, additional: Boolean, usdTotal: Long?, context: Context, months: MutableIntState, devices: MutableIntState, usdError: MutableState<String>, opening: MutableState<Boolean>) { try { val session=client.request("international_checkout_start","kind" to purchaseKind,"months" to if(additional)0 else months.intValue,"devices" to devices.intValue,"amount" to (usdTotal?:0L)); val uri=Uri.parse(session.getString("url")); if(uri.scheme!="https"||uri.host!="app.premium-host.example"||uri.path!="/premium-checkout.php") throw IllegalStateException("Check failed."); context.startActivity(Intent(Intent.ACTION_VIEW,uri)) } catch(e:CancellationException){throw e} catch(e:Exception){usdError.value=e.message?:"Unable to open checkout."} finally{opening.value=false} }
