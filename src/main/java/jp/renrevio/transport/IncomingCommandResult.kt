/*
 * Holds the accepted flag and optional reason for a request id; protocol version, session
 * generation and receiver info default to null.
 */
package jp.renrevio.transport

import jp.renrevio.poc.remote.ReceiverInfo

data class IncomingCommandResult(
    val requestId: String,
    val accepted: Boolean,
    val reason: String?,
    val protocolVersion: Int? = null,
    val sessionGeneration: Long? = null,
    val receiverInfo: ReceiverInfo? = null
)
