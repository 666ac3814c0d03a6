/*
 * Validates device display names and reorders the device id list by swapping two entries.
 */
package jp.renrevio.poc.remote

object ManagedDeviceListPolicy {
    const val MAX_NAME_LENGTH = 32

    fun normalizeName(value: String): String? {
        val name = value
            .trim()
            .replace(Regex("[\\s　]+"), " ")

        if (name.isBlank() || name.length > MAX_NAME_LENGTH) return null
        return name
    }

    fun swap(order: List<String>, firstId: String, secondId: String): List<String> {
        if (firstId == secondId) return order

        val firstIndex = order.indexOf(firstId)
        val secondIndex = order.indexOf(secondId)
        // An id missing from the order returns it unchanged, and with repeated ids indexOf picks
        // the first.
        if (firstIndex < 0 || secondIndex < 0) return order

        return order.toMutableList().apply {
            this[firstIndex] = secondId
            this[secondIndex] = firstId
        }
    }
}
