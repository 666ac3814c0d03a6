package jp.renrevio.transport

object RemoteLinkEndpoint {
    /**
     * Trims the base URL and drops trailing slashes, since callers append paths that begin with
     * "/".
     */
    fun normalize(baseUrl: String): String = baseUrl.trim().trimEnd('/')
}
