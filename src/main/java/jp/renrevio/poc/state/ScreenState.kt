/*
 * Screen condition; SCREEN_OFF and PIN_LOCKED map to S10 and S11, outranking switching and
 * connection progress.
 */
package jp.renrevio.poc.state

enum class ScreenState {
    AVAILABLE,
    SCREEN_OFF,
    PIN_LOCKED,
}
