/*
 * Wraps a toggle callback and a channel as a no-argument action.
 */
package org.tallatia.app

internal class ToggleChannelAction(
    private val toggle: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() = toggle(channel)
}
