/*
 * Turns a JSON string into checked share settings: parse requires every key, passes both URLs
 * through url and caps the message, throwing on any missing key or failed check. shareText then
 * builds the text to share.
 */
package org.tallatia.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class AppLinks(
    val website: String,
    val download: String,
    val message: String,
    val websiteEnabled: Boolean,
    val sharing: Boolean,
    val whatsapp: Boolean,
    val telegram: Boolean,
    val facebook: Boolean,
    val copy: Boolean,
    val native: Boolean,
) {
    /**
     * A blank message is dropped after trimming, e.g. " Hi " with download d gives Hi, a blank
     * line, then d, while an empty message leaves only d.
     */
    val shareText get() = listOf(message.trim(), download).filter(String::isNotEmpty).joinToString("\n\n")

    companion object {
        private fun url(raw: String): String {
            val uri = URI(raw)
            // Passes only https URLs of at most 2048 chars that have a host and no user info; a
            // null scheme fails the ignore-case compare.
            require(raw.length <= 2048 && uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() && uri.rawUserInfo == null)
            require(raw.none { it.isWhitespace() || it.isISOControl() || it == '\\' })
            return raw
        }
        fun parse(raw: String) = JSONObject(raw).let {
            val website = url(it.getString("website_url"))
            val download = url(it.getString("download_url"))
            val message = it.getString("share_message")
            // The 2000 limit counts encoded bytes rather than characters.
            require(message.toByteArray().size <= 2000)
            AppLinks(
                website,
                download,
                message,
                it.getBoolean("website_enabled"),
                it.getBoolean("sharing_enabled"),
                it.getBoolean("whatsapp_enabled"),
                it.getBoolean("telegram_enabled"),
                it.getBoolean("facebook_enabled"),
                it.getBoolean("copy_enabled"),
                it.getBoolean("native_enabled"),
            )
        }
    }
}

/*
 * Keeps a set of app links and sharing flags current for Compose UI, and draws a sharing card
 * whose bottom sheet sends the user's choice to a share intent, a browser URL or the clipboard.
 * rememberAppLinks starts from the value cached in private preferences under "last_valid". It then
 * refreshes on the IO dispatcher once at start and every minute while it stays composed, and
 * returns null until something parses. SocialSharingCard takes that value and opens the sheet, and
 * each option closes the sheet before calling shareAction. shareAction picks the target and shows
 * a toast on any failure. AnimatedProfileHeart is a separate looping heartbeat icon. readAppLinks
 * fetches the share settings from the backend and caches the text that parsed.
 */

/**
 * Blocking: fetches the share settings, checks them with AppLinks.parse and only then keeps the
 * text under "last_valid", so a bad reply never replaces the cached links.
 */
internal fun readAppLinks(prefs: SharedPreferences): AppLinks {
    val text = backendGet("/api/app-links.php")
    return AppLinks.parse(text).also { prefs.edit().putString("last_valid", text).apply() }
}

@Composable
fun rememberAppLinks(): AppLinks? {
    // The application context keys the remembers below, so the preferences handle is looked up
    // once per context rather than on every recomposition.
    val context = LocalContext.current.applicationContext
    val prefs = remember(context) { context.getSharedPreferences("app_links_v416", Context.MODE_PRIVATE) }
    // The first value parses the cached string, with a missing entry passed as an empty string.
    // Any exception from parse becomes null, so the first frame shows either the cached links or
    // nothing.
    val links = remember(prefs) {
        mutableStateOf(
            runCatching { AppLinks.parse(prefs.getString("last_valid", null) ?: "") }.getOrNull()
        )
    }

    // Keyed on prefs, so this effect restarts only if the preferences object changes, and it is
    // cancelled when this composable leaves composition.
    LaunchedEffect(prefs) {
        try {
            links.value = withContext(Dispatchers.IO) { readAppLinks(prefs) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the catch-all below cannot swallow it and keep the
            // effect running after it was cancelled.
            throw error
        } catch (_: Exception) {
            // Keep the last known links on failure.
        }
        // Polls forever; delay is the suspension point where cancellation ends the loop. Refreshes
        // run at start, then at 60 s, 120 s and so on, and a failed read leaves the previous value
        // in place.
        while (true) {
            delay(60_000L)
            try {
                links.value = withContext(Dispatchers.IO) { readAppLinks(prefs) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Retry after the next interval.
            }
        }
    }
    // Reading links.value during composition makes the caller recompose whenever a refresh assigns
    // a new value.
    return links.value
}

@Composable
fun AnimatedProfileHeart() {
    val transition = rememberInfiniteTransition(label = "profile heartbeat")
    // Initial and target values are both 1f, so all motion comes from the keyframes.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            keyframes {
                // One 1600 ms cycle is a double beat: up to 1.18 at 250 ms, back to 1.0 at 480, a
                // smaller 1.12 peak at 700, 1.0 at 950, then rest until the cycle repeats.
                durationMillis = 1600
                1.0f at 0
                1.18f at 250
                1.0f at 480
                1.12f at 700
                1.0f at 950
                1.0f at 1600
            }
        ),
        label = "heart scale"
    )
    // The 25 dp box is a little larger than the 20 dp icon, whose peak scale of 1.18 draws it at
    // about 23.6 dp, so the beat stays within the box.
    Box(
        modifier = Modifier.size(25.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Filled.Favorite,
            contentDescription = "Love",
            modifier = Modifier
                .size(20.dp)
                .graphicsLayer {
                    // Scaling inside graphicsLayer changes only drawing, not layout, so
                    // neighbouring content does not shift on each beat.
                    scaleX = scale
                    scaleY = scale
                },
            tint = Color(0xFFFF6600)
        )
    }
}

/**
 * Does nothing when sharing is disabled, even if called directly.
 */
private fun shareAction(context: Context, links: AppLinks, target: String) {
    if (!links.sharing) return
    try {
        // Labels must match the strings built in SocialSharingCard; "More apps" and any unknown
        // label fall to the system chooser. WhatsApp tries the consumer package and then the
        // business package. Facebook opens its sharer URL with the download link as the u
        // parameter.
        when (target) {
            "WhatsApp" -> try { sendShare(context, links, "com.whatsapp") }
                catch (_: ActivityNotFoundException) { sendShare(context, links, "com.whatsapp.w4b") }
            "Telegram" -> sendShare(context, links, "org.telegram.messenger")
            "Facebook" -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon().appendQueryParameter("u", links.download).build()))
            "Copy link" -> {
                // Copies only the download link, not the share text used by the intents.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("BHOOM TV", links.download))
                Toast.makeText(context, "Download link copied", Toast.LENGTH_SHORT).show()
            }
            else -> sendShare(context, links)
        }
    } catch (_: Exception) {
        // Catches every failure, including the WhatsApp business fallback not being installed, so
        // a missing app shows a toast instead of crashing.
        Toast.makeText(context, "Sharing option unavailable on this device", Toast.LENGTH_SHORT).show()
    }
}

/**
 * With a package, the intent goes straight to that app and throws ActivityNotFoundException if it
 * is absent. Without one, it is wrapped in a chooser so the user picks the app.
 */
private fun sendShare(context: Context, links: AppLinks, packageName: String? = null) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, links.shareText)
        if (packageName != null) setPackage(packageName)
    }
    context.startActivity(if (packageName == null) Intent.createChooser(intent, "Share BHOOM TV") else intent)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SocialSharingCard(links: AppLinks?) {
    // Renders nothing when there are no links, sharing is off or every channel flag is false, so
    // the sheet can never open with no options.
    if (links == null || !links.sharing || listOf(links.whatsapp, links.telegram, links.facebook, links.copy, links.native).none { it }) return
    val context = LocalContext.current
    val app = Color(0xFFFF6600)
    val scheme = MaterialTheme.colorScheme
    // The button sets this flag, and dismissing the sheet, pressing Close or choosing any option
    // clears it.
    var showShare by remember { mutableStateOf(false) }

    Text(
        "SHARE & CONNECT",
        color = scheme.onSurfaceVariant,
        fontSize = 12.sp,
        letterSpacing = 1.sp
    )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = scheme.surface,
        border = BorderStroke(1.dp, scheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(44.dp)
                        .background(app.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Share,
                        null,
                        Modifier.size(24.dp),
                        tint = app
                    )
                }
                Column(Modifier.weight(1f).padding(start = 12.dp), Arrangement.Top) {
                    Text("Share BHOOM TV", fontWeight = FontWeight.Bold)
                    Text("Great entertainment is better together.", color = scheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
            Button(
                onClick = { showShare = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                ShareButtonLabel()
            }
        }
    }

    if (showShare) {
        // Keeps only the enabled channels, in this fixed order. For example, with whatsapp, copy
        // and native enabled, chunked(2) below yields the rows [WhatsApp, Copy link] and [More
        // apps].
        val options = listOf(
            Triple("WhatsApp", links.whatsapp, Color(0xFF25A865)),
            Triple("Telegram", links.telegram, Color(0xFF229ED9)),
            Triple("Facebook", links.facebook, Color(0xFF1877F2)),
            Triple("Copy link", links.copy, app),
            Triple("More apps", links.native, app)
        ).filter { it.second }
        // skipPartiallyExpanded makes the sheet open fully expanded rather than stopping at a
        // half-height state.
        ModalBottomSheet(
            onDismissRequest = { showShare = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = scheme.surface
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Share BHOOM TV", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("Choose how you want to share the app.", color = scheme.onSurfaceVariant, fontSize = 13.sp)
                for (row in options.chunked(2)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The sheet is closed before the action runs, so it is already dismissed
                        // when another app or the browser comes to the front.
                        row.forEach { (label, _, color) ->
                            Surface(
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    showShare = false
                                    shareAction(context, links, label)
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = scheme.surface,
                                border = BorderStroke(1.dp, scheme.outlineVariant)
                            ) {
                                SocialOptionContent(label, color)
                            }
                        }
                        // A lone item in the last row gets a weighted spacer, so it keeps half the
                        // width instead of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                OutlinedButton(
                    onClick = { showShare = false },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Close") }
            }
        }
    }
}

@Composable
private fun RowScope.ShareButtonLabel() {
    Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Share the app", fontWeight = FontWeight.SemiBold)
}

/** One target in the share sheet: a dot in the target's colour and its label. */
@Composable
private fun SocialOptionContent(label: String, color: Color) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, CircleShape))
        Spacer(Modifier.width(10.dp))
        Text(label, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
