/*
 * Binds one channel to openChannel as a no-argument function, so calling it opens that channel.
 */
package org.tallatia.app

private class OpenChannelAction(
    private val openChannel: (Channel) -> Unit,
    private val c: Channel
) : () -> Unit {

    override fun invoke() = openChannel(c)
}
