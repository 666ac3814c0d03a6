/*
 * Immutable record of a controller: id, label, creation value, connection flag.
 */
package jp.renrevio.transport

data class TrustedController(
    val id: String,
    val label: String,
    val createdAt: Long,
    val connected: Boolean
)
