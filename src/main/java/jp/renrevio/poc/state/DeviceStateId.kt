/*
 * Enumerates the twenty-one user-facing device states, each with a display code and a Japanese
 * title. DeviceStateResolver picks one of them from a snapshot, and DeviceStateTransitionPolicy
 * decides which moves between them are allowed.
 */
package jp.renrevio.poc.state

enum class DeviceStateId(val code: String, val title: String) {
    S01("S-01", "未登録"),
    S02("S-02", "ペアリング済み・未接続"),
    S03("S-03", "接続開始中"),
    S04("S-04", "接続中"),
    S05("S-05", "切断処理中"),
    S06("S-06", "通信断保持中"),
    S07("S-07", "自動再接続中"),
    S08("S-08", "5分経過による切断"),
    S09("S-09", "手動再接続待ち"),
    S10("S-10", "画面OFF"),
    S11("S-11", "PINロック中"),
    S12("S-12", "権限不足"),
    S13("S-13", "権限失効"),
    S14("S-14", "通知タップが必要"),
    S15("S-15", "電池最適化設定が必要"),
    S16("S-16", "接続不能"),
    S17("S-17", "対応条件外"),
    S18("S-18", "一部機能のみ非対応"),
    S19("S-19", "複数端末接続中"),
    S20("S-20", "操作対象端末切替中"),
    S21("S-21", "エラーからの復帰"),
}
