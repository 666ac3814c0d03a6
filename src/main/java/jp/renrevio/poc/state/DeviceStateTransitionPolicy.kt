/*
 * Answers whether a move between two display states is allowed, using a fixed adjacency table
 * keyed on the source state. It is independent of DeviceStateResolver, which can produce any id
 * directly from a snapshot.
 */
package jp.renrevio.poc.state

object DeviceStateTransitionPolicy {
    /**
     * A same-state move is never allowed, because no branch lists its own source as a target; for
     * example, isAllowed(S04, S04) is false.
     */
    fun isAllowed(from: DeviceStateId, to: DeviceStateId): Boolean =
        when (from) {
            DeviceStateId.S01 -> to == DeviceStateId.S02
            DeviceStateId.S02 -> to == DeviceStateId.S01 || to == DeviceStateId.S03
            DeviceStateId.S03 -> to == DeviceStateId.S04 || to == DeviceStateId.S16
            // From S04 a dropped link goes to S06, and S08 is reachable only through S06.
            DeviceStateId.S04 -> to == DeviceStateId.S05 ||
                to == DeviceStateId.S06 ||
                to == DeviceStateId.S09 ||
                to == DeviceStateId.S10 ||
                to == DeviceStateId.S11 ||
                to == DeviceStateId.S20
            DeviceStateId.S05 -> to == DeviceStateId.S02
            DeviceStateId.S06 -> to == DeviceStateId.S07 ||
                to == DeviceStateId.S08 ||
                to == DeviceStateId.S05
            DeviceStateId.S07 -> to == DeviceStateId.S04 || to == DeviceStateId.S06
            DeviceStateId.S08 -> to == DeviceStateId.S09
            DeviceStateId.S09 -> to == DeviceStateId.S03 || to == DeviceStateId.S02
            DeviceStateId.S10 -> to == DeviceStateId.S04 || to == DeviceStateId.S11
            DeviceStateId.S11 -> to == DeviceStateId.S04
            // The blocker and scope states share one exit set: recover via S21, or go directly to
            // S02 or S04. None of them is a target anywhere except S16, which is reachable from
            // S03.
            DeviceStateId.S12,
            DeviceStateId.S13,
            DeviceStateId.S14,
            DeviceStateId.S15,
            DeviceStateId.S16,
            DeviceStateId.S17,
            DeviceStateId.S18,
            -> to == DeviceStateId.S21 || to == DeviceStateId.S02 || to == DeviceStateId.S04
            DeviceStateId.S19 -> to == DeviceStateId.S20 || to == DeviceStateId.S04
            DeviceStateId.S20 -> to == DeviceStateId.S04
            DeviceStateId.S21 -> to == DeviceStateId.S04 || to == DeviceStateId.S02
        }
}
