/*
 * Turns a DeviceStateSnapshot into one DeviceStateId and looks up how that id is shown.
 * resolveAppState checks the multi-device flag first and otherwise falls through to resolveDevice,
 * whose ordered when picks the single most pressing condition. presentation then supplies a tone
 * and a primary action label for whichever id came out. All three functions are pure lookups and
 * keep no state between calls.
 */
package jp.renrevio.poc.state

object DeviceStateResolver {
    /**
     * Built once from an exhaustive when over every entry, so adding a DeviceStateId fails
     * compilation until it gets a presentation here.
     */
    private val presentations: Map<DeviceStateId, StatePresentation> =
        DeviceStateId.entries.associateWith { id ->
            when (id) {
                DeviceStateId.S01 -> StatePresentation(id, StateTone.IDLE, "端末を登録する")
                DeviceStateId.S02 -> StatePresentation(id, StateTone.IDLE, "必要なときに接続する")
                DeviceStateId.S03 -> StatePresentation(id, StateTone.PROGRESS, "待つ")
                DeviceStateId.S04 -> StatePresentation(id, StateTone.NORMAL, "遠隔操作する")
                DeviceStateId.S05 -> StatePresentation(id, StateTone.PROGRESS, "待つ")
                DeviceStateId.S06 -> StatePresentation(id, StateTone.ATTENTION, "待つ")
                DeviceStateId.S07 -> StatePresentation(id, StateTone.PROGRESS, "待つ")
                DeviceStateId.S08 -> StatePresentation(id, StateTone.BLOCKED, "再接続する")
                DeviceStateId.S09 -> StatePresentation(id, StateTone.BLOCKED, "再接続する")
                DeviceStateId.S10 -> StatePresentation(id, StateTone.ATTENTION, "遠隔で点灯する")
                DeviceStateId.S11 -> StatePresentation(id, StateTone.ATTENTION, "PINを入力するか端末側で解除する")
                DeviceStateId.S12 -> StatePresentation(id, StateTone.BLOCKED, "端末側で設定する")
                DeviceStateId.S13 -> StatePresentation(id, StateTone.BLOCKED, "端末側で再設定する")
                DeviceStateId.S14 -> StatePresentation(id, StateTone.ATTENTION, "端末側で通知をタップする")
                DeviceStateId.S15 -> StatePresentation(id, StateTone.ATTENTION, "電池設定を確認する")
                DeviceStateId.S16 -> StatePresentation(id, StateTone.BLOCKED, "接続診断を開く")
                DeviceStateId.S17 -> StatePresentation(id, StateTone.OUT_OF_SCOPE, "対応条件を見る")
                DeviceStateId.S18 -> StatePresentation(id, StateTone.OUT_OF_SCOPE, "使える範囲で続ける")
                DeviceStateId.S19 -> StatePresentation(id, StateTone.NORMAL, "必要に応じて端末を切り替える")
                DeviceStateId.S20 -> StatePresentation(id, StateTone.PROGRESS, "待つ")
                DeviceStateId.S21 -> StatePresentation(id, StateTone.PROGRESS, "操作を再開する")
            }
        }

    /**
     * getValue cannot miss here because the map holds a value for every entry.
     */
    fun presentation(id: DeviceStateId): StatePresentation =
        presentations.getValue(id)

    // Conditions are checked in priority order; the first match wins.
    fun resolveDevice(snapshot: DeviceStateSnapshot): DeviceStateId =
        when {
            // Preparation blockers outrank everything: a snapshot that is CONNECTED but
            // PERMISSION_MISSING resolves to S12, not S04.
            snapshot.preparation == PreparationState.OUT_OF_SCOPE -> DeviceStateId.S17
            snapshot.preparation == PreparationState.UNREACHABLE -> DeviceStateId.S16
            snapshot.preparation == PreparationState.PERMISSION_REVOKED -> DeviceStateId.S13
            snapshot.preparation == PreparationState.PERMISSION_MISSING -> DeviceStateId.S12
            snapshot.preparation == PreparationState.BATTERY_OPTIMIZATION_REQUIRED -> DeviceStateId.S15
            snapshot.preparation == PreparationState.NOTIFICATION_TAP_REQUIRED -> DeviceStateId.S14
            // Connection trouble is checked before screen state, so HOLDING together with
            // SCREEN_OFF resolves to S06.
            snapshot.connection == ConnectionState.EXPIRED -> DeviceStateId.S08
            snapshot.connection == ConnectionState.MANUAL_RECONNECT -> DeviceStateId.S09
            snapshot.connection == ConnectionState.HOLDING -> DeviceStateId.S06
            snapshot.connection == ConnectionState.RECONNECTING -> DeviceStateId.S07
            snapshot.screen == ScreenState.PIN_LOCKED -> DeviceStateId.S11
            snapshot.screen == ScreenState.SCREEN_OFF -> DeviceStateId.S10
            // Switching outranks STARTING and DISCONNECTING but comes after the screen checks, so
            // switching while PIN_LOCKED still yields S11.
            snapshot.switching -> DeviceStateId.S20
            snapshot.connection == ConnectionState.STARTING -> DeviceStateId.S03
            snapshot.connection == ConnectionState.DISCONNECTING -> DeviceStateId.S05
            // PARTIAL_SUPPORT is checked late, so a connected device with partial support shows
            // S18 rather than S04, and the same holds when recovering is also set.
            snapshot.preparation == PreparationState.PARTIAL_SUPPORT -> DeviceStateId.S18
            // recovering outranks CONNECTED, so S21 keeps showing after the connection is up until
            // the flag is cleared.
            snapshot.recovering -> DeviceStateId.S21
            snapshot.connection == ConnectionState.CONNECTED -> DeviceStateId.S04
            // Reached only when preparation is READY and connection is NOT_CONNECTED; the
            // all-default snapshot is UNREGISTERED and falls through to S01.
            snapshot.registration == RegistrationState.PAIRED -> DeviceStateId.S02
            else -> DeviceStateId.S01
        }

    /**
     * S19 overrides every device condition, even a blocker such as S16, so all other snapshot
     * fields are ignored while multipleConnected is true.
     */
    fun resolveAppState(snapshot: DeviceStateSnapshot): DeviceStateId =
        if (snapshot.multipleConnected) DeviceStateId.S19 else resolveDevice(snapshot)
}
