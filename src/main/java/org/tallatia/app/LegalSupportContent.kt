/*
 * Draws one legal or support document as a Compose panel: a header with icon, title and subtitle,
 * a scrolling list of text blocks, buttons that appear only for certain document ids, and a footer
 * back button. All navigation goes through the shared `selected` state. Writing an empty string
 * closes the document, and writing another id switches to that document, so whatever reads
 * `selected` decides what is shown next. The client and support state are never read here; they
 * are only handed to contactSupport by the dmca and refund buttons.
 */
package org.tallatia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Holds everything one document view needs as constructor values, so the panel is drawn by calling
 * the instance itself through the composable invoke operator.
 */
internal class LegalSupportContent(
    private val colors: ColorScheme,
    private val policy: Policy,
    private val selected: MutableState<String>,
    private val context: Context,
    private val client: SubscriptionClient,
    private val support: MutableState<JSONObject?>,
) {
    /**
     * The operator form lets a caller draw the panel with plain call syntax on an instance, as if
     * it were a composable function.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A 44dp square tile with a faint primary tint behind the icon, giving the header
                // a fixed-size badge whatever the title length.
                Box(
                    modifier = Modifier.size(44.dp)
                        .background(
                            colors.primary.copy(alpha = 0.12f),
                            RoundedCornerShape(12.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon and the subtitle below both come from lookups on policy.id, so a
                    // new document id needs entries in legalIcon and legalSubtitle as well as a
                    // Policy.
                    Icon(
                        legalIcon(policy.id),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = colors.primary,
                    )
                }
                // Weight 1f gives the title column all the row width the badge and close button
                // leave, which keeps the close button against the right edge and lets long titles
                // wrap instead of pushing it off.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        policy.title, fontWeight = FontWeight.Bold, color = colors.onSurface,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        legalSubtitle(policy.id),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Closing writes an empty string rather than null, because `selected` holds a
                // non-null String; the empty id is the "no document open" value.
                IconButton(onClick = { selected.value = "" }) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = null,
                        tint = colors.onSurfaceVariant
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = colors.outlineVariant
            )
            // Fresh scroll position for each document
            val scroll = key(policy.id) { rememberScrollState() }
            // When the panel has a bounded height, weight 1f gives this column what the header and
            // footer leave, so only the blocks scroll and the back button stays visible below
            // them.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Blocks are drawn in list order. The heading flag alone picks between the tinted
                // banner with an accent bar and plain body text with a fixed 21sp line height.
                policy.blocks.forEach { block ->
                    if (block.heading) {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .background(
                                    colors.primary.copy(alpha = 0.08f),
                                    RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // A 3dp by 20dp primary-coloured bar that marks the start of each
                            // section heading.
                            Box(
                                modifier = Modifier.width(3.dp).height(20.dp)
                                    .background(colors.primary, RoundedCornerShape(2.dp))
                            )
                            Text(
                                block.text,
                                modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.Bold,
                                color = colors.onSurface,
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                    } else {
                        Text(
                            block.text, color = colors.onSurface, lineHeight = 21.sp,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                // The privacy document gets two extra links after its blocks: first an in-app jump
                // to another document, then an external page.
                if (policy.id == "privacy") {
                    // Switching documents only changes `selected`. Because the scroll state above
                    // is keyed on policy.id, the new document opens at its top instead of keeping
                    // the privacy page's offset.
                    TextButton(onClick = { selected.value = "channel-submission" }) {
                        Icon(
                            Icons.AutoMirrored.Outlined.ArrowForward,
                            contentDescription = null
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("Read channel submission policy")
                    }
                }
                if (policy.id == "privacy") {
                    // startActivity can throw, for example when no installed app handles the VIEW
                    // intent. runCatching turns that into a short toast, so tapping the link never
                    // crashes the screen.
                    TextButton(onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://policies.google.com/privacy")
                                )
                            )
                        }
                            .onFailure {
                                Toast.makeText(
                                    context,
                                    "Unable to open link",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                    }) {
                        Icon(Icons.Outlined.Policy, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("Google Privacy Policy")
                    }
                }
                // dmca and refund both route through contactSupport with the same client and
                // state. Only the subject string differs, which is how the two requests are told
                // apart.
                if (policy.id == "dmca") {
                    OutlinedButton(onClick = {
                        contactSupport(
                            context,
                            client,
                            support,
                            "BHOOM TV Copyright Takedown Request"
                        )
                    }) {
                        Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("Contact copyright team")
                    }
                }
                // The refund document's payment button mirrors the dmca one, changing only the
                // subject text and label.
                if (policy.id == "refund") {
                    OutlinedButton(onClick = {
                        contactSupport(
                            context,
                            client,
                            support,
                            "BHOOM TV Payment Support"
                        )
                    }) {
                        Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("Payment support")
                    }
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = colors.outlineVariant
            )
            // The footer button clears `selected` just as the header close icon does, giving a
            // second way out at the bottom of long documents. heightIn keeps it at least 44dp tall
            // even with small text.
            OutlinedButton(
                onClick = { selected.value = "" },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Back to legal & support")
            }
        }
    }
}
