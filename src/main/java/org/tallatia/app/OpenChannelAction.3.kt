/*
 * Wraps a channel-open callback as a no-argument click handler.
 */
package org.tallatia.app

internal fun openChannelAction(openChannel: (Channel) -> Unit, c: Channel): () -> Unit = {
    openChannel(c)
}
