/*
 * Binds a channel to an open callback as a no-argument click action.
 */
package org.tallatia.app

internal class PremiumSectionOpenAction(
    private val open: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() = open(channel)
}
