/*
 * Registration status; only PAIRED changes the resolver's idle fallback from S01 to S02.
 */
package jp.renrevio.poc.state

enum class RegistrationState {
    UNREGISTERED,
    PAIRED,
}
