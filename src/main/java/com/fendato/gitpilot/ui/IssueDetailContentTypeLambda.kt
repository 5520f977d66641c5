package com.fendato.gitpilot.ui

// Content type for list items: none is set.
object IssueDetailContentTypeLambda : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so items are not told apart for reuse.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
