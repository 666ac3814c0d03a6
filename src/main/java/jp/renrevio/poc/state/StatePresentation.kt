/*
 * Pairs a state id with its visual tone and a Japanese primary action label.
 */
package jp.renrevio.poc.state

data class StatePresentation(
    val id: DeviceStateId,
    val tone: StateTone,
    val primaryAction: String,
)
