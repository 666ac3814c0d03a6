package jp.renrevio.poc.remote

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object PairingInput {
    // Accepts an invitation link for the given endpoint, an RL1 code or a short RL2 code; null if invalid.
    fun normalize(raw: String, endpoint: String): String? = runCatching {
        var value = raw.trim()
        if (value.startsWith("https://")) {
            val link = URI(value)
            val service = URI(endpoint)
            // The link must match the endpoint's scheme and authority, with root path and no
            // query; any failure returns null.
            require(
                link.scheme == service.scheme &&
                    link.authority == service.authority &&
                    link.path == "/" &&
                    link.query == null,
            )
            val fragment = link.rawFragment ?: error("Missing invitation")
            // The fragment must hold a single pair parameter.
            require(fragment.startsWith("pair=") && '&' !in fragment)
            value = URLDecoder.decode(fragment.removePrefix("pair="), "UTF-8")
        }
        if (value.startsWith("RL1-")) {
            // RL1 codes keep their case and dashes; only the length is capped.
            value.takeIf { it.length <= 1_000 }
        } else {
            // Short codes ignore case, spaces and dashes.
            value = value
                .uppercase(Locale.ROOT)
                .replace(Regex("[\\s-]"), "")
            // Short code alphabet leaves out I, L, O and U.
            value.takeIf { it.matches(Regex("RL2[0-9A-HJKMNP-TV-Z]{12}")) }
        }
    }.getOrNull()
}
