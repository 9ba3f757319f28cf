/*
 * Names the display modes a card can be built in.
 */
package im.arena.basiccard

/**
 * Saved as its ordinal, so the order stays; NORMAL is the fallback when the saved state lacks the key.
 */
enum class BasicCardState {
    PINNED,
    NORMAL,
    SUMMARY
}
