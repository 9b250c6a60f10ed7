/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.bratenex.ui

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
