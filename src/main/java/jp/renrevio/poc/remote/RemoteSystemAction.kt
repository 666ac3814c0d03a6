package jp.renrevio.poc.remote

/**
 * Fixed set of system actions a remote side can request.
 */
enum class RemoteSystemAction {
    BACK,
    HOME,
    RECENTS,
    SCREEN_ON,
    SCREEN_OFF,
}
