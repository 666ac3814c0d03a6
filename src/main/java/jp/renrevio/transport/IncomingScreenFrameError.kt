/*
 * Holds a required reason for a request id; protocol version and session generation default to
 * null.
 */
package jp.renrevio.transport

data class IncomingScreenFrameError(
    val requestId: String,
    val reason: String,
    val protocolVersion: Int? = null,
    val sessionGeneration: Long? = null
)
