/*
 * A click action that hides the software keyboard, if there is one, before opening its channel.
 */
package org.tallatia.app

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class PremiumPhoneOpenAction(
    private val keyboard: SoftwareKeyboardController?,
    private val open: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        open(channel)
    }
}
