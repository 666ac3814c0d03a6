/*
 * Picks one device's display demand from foreground state, current selection and the set of
 * visible previews.
 */
package jp.renrevio.poc.remote

object DisplayDemandPolicy {
    fun demand(
        foreground: Boolean,
        selected: String?,
        remoteOpen: Boolean,
        visiblePreviews: Set<String>,
        id: String,
    ): DisplayDemand = when {
        // A backgrounded app hides every device, and the open, selected device outranks appearing
        // in previews.
        !foreground -> DisplayDemand.HIDDEN
        remoteOpen && id == selected -> DisplayDemand.ACTIVE
        id in visiblePreviews -> DisplayDemand.PREVIEW
        else -> DisplayDemand.HIDDEN
    }
}
