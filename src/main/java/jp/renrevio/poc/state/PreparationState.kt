/*
 * Readiness conditions; every value except READY makes the resolver pick a specific state.
 */
package jp.renrevio.poc.state

enum class PreparationState {
    READY,
    PERMISSION_MISSING,
    PERMISSION_REVOKED,
    NOTIFICATION_TAP_REQUIRED,
    BATTERY_OPTIMIZATION_REQUIRED,
    UNREACHABLE,
    OUT_OF_SCOPE,
    PARTIAL_SUPPORT,
}
