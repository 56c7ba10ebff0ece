/*
 * Passes messages one way to the activity. Senders never wait, because the channel is unbounded.
 * Messages sent before anyone collects stay queued until a collector arrives.
 */
package unnamed

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

data class MessageEvent(val message: UiText)

/**
 * Carries messages to the activity that shows them; each one is shown once.
 */
object PermissionsController {
    private val channel = Channel<MessageEvent>(Channel.UNLIMITED)
    val events = channel.receiveAsFlow()

    suspend fun send(event: MessageEvent) = channel.send(event)
}
