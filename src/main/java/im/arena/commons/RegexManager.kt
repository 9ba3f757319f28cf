/*
 * Applies a pattern to text that may be null, compiling the pattern anew on every call.
 */
package im.arena.commons

object RegexManager {
    /**
     * The given group of the first match; null when text is null or nothing matches.
     */
    fun extractItem(regex: String, text: String?, group: Int): String? =
        text?.let { Regex(regex).find(it)?.groups?.get(group)?.value }

    /**
     * Null text gives false; a match anywhere in the text counts, not only a whole-text match.
     */
    fun hasValue(regex: String, text: String?): Boolean =
        text != null && Regex(regex).containsMatchIn(text)
}
