/*
 * Lists the reaction sets a card can offer; normalize looks each one up from incoming text by its
 * constant name.
 */
package im.arena.basiccard

enum class BasicCardReactionsType {
    CLAPS,
    THUMBS_UP,
    THUMBS_UP_DOWN;

    companion object {
        /**
         * The constant whose name equals the text, ignoring case; null for anything else.
         */
        fun normalize(reactionType: String?): BasicCardReactionsType? =
            values().firstOrNull { it.name.equals(reactionType, ignoreCase = true) }
    }
}
