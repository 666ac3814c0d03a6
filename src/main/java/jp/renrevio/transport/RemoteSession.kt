/*
 * Describes a remote session; unless given, the control WebSocket URL equals webSocketUrl.
 */
package jp.renrevio.transport

data class RemoteSession(
    val sessionId: String,
    val expiresAtEpochMillis: Long,
    val webSocketUrl: String,
    val generation: Long = 0L,
    val protocolVersion: Int = 2,
    val controlWebSocketUrl: String = webSocketUrl,
)
