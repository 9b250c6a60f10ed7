package com.bratenex.ui

/**
 * Key provider for grid items: passes the index and the item at that index to [key].
 */
internal class SearchGridItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws when index falls outside items, so the grid and the list must match in size.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
