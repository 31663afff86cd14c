/*
 * Binds a channel to a toggle callback, invoked without arguments.
 */
package org.tallatia.app

internal class ToggleChannelAction2(
    private val toggle: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() = toggle(channel)
}
