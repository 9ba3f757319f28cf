package im.arena.basiccard

/**
 * Saved as its ordinal: NORMAL stays at index 1, the fallback when the saved state lacks the key.
 */
enum class BasicCardState {
    PINNED,
    NORMAL,
    SUMMARY
}
