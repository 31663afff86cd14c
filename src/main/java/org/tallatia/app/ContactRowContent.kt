/*
 * Renders a fixed contact row that, when clicked, calls contactSupport with the context, client,
 * shared support state and a display label.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class ContactRowContent(
    private val context: Context,
    private val client: SubscriptionClient,
    private val support: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke() = LegalSupportRow(
        "contact",
        "Contact via Email",
        remember(context, client) {
            {
                contactSupport(
                    context,
                    client,
                    support,
                    "BHOOM TV Support",
                )
            }
        },
    )
}
