/*
 * Issues tickets stamped with a device id and a counter, so input passes only for the current
 * selection and epoch, while foregrounded and connected. Selecting again, even the same id, bumps
 * the counter.
 */
package jp.renrevio.poc.remote

class InputFocusGate {
    private var selected: String? = null
    private var epoch = 0L

    data class Ticket(val deviceId: String, val epoch: Long)

    fun select(id: String?) {
        selected = id
        invalidate()
    }

    // Bumping the epoch makes every previously issued ticket stale.
    fun invalidate() {
        epoch++
    }

    fun ticket(id: String) = Ticket(id, epoch)

    fun allows(ticket: Ticket, foreground: Boolean, connected: Boolean) =
        foreground && connected && ticket.deviceId == selected && ticket.epoch == epoch
}
