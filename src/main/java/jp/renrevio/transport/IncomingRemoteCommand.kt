/*
 * Wraps a remote command with its request id; protocol version, session generation and display
 * default to null, and receiver info counts as not requested unless set true.
 */
package jp.renrevio.transport

import jp.renrevio.poc.remote.RemoteCommand
import jp.renrevio.poc.remote.ScreenGeometry

data class IncomingRemoteCommand(
    val requestId: String,
    val command: RemoteCommand,
    val protocolVersion: Int? = null,
    val sessionGeneration: Long? = null,
    val display: ScreenGeometry? = null,
    val receiverInfoRequested: Boolean = false
)
