/*
 * Turns a provider name from card data into one of a fixed set of networks, so other code can
 * branch on a constant instead of text.
 */
package im.arena.commons

/**
 * A social network; value is its name in the avatar service's path.
 */
enum class Provider(val value: String) {
    UNKNOWN("unknown"),
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    YOUTUBE("youtube"),
    INSTAGRAM("instagram");

    /**
     * For example "YouTube" gives YOUTUBE, while null or "Sport Daily" gives UNKNOWN.
     */
    companion object {
        /**
         * The constant whose value equals the name, ignoring case; UNKNOWN for anything else.
         */
        fun normalize(providerName: String?): Provider =
            values().firstOrNull { it.value.equals(providerName, ignoreCase = true) } ?: UNKNOWN
    }
}
