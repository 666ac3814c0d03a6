/*
 * Immutable value holding a status string, protocol number and service name.
 */
package jp.renrevio.transport

data class WorkerHealth(
    val status: String,
    val protocol: Int,
    val service: String
)
