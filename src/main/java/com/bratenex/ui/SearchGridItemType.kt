package com.bratenex.ui

/**
 * Content-type provider for grid items.
 */
internal class SearchGridItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // The item is looked up, but the content type is always null
    override fun invoke(index: Int): Any? {
        // The lookup still fails for an index outside items.
        items[index]
        return null
    }
}
