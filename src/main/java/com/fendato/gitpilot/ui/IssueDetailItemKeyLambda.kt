package com.fendato.gitpilot.ui

// Maps a list index to the key of the item at that index.
class IssueDetailItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws when index is outside items. The key function decides key uniqueness.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
