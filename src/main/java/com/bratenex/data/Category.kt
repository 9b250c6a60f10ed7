/*
 * Category record; id defaults to empty, other labels may be null.
 */
package com.bratenex.data

data class Category(
    val id: String = "",
    val slug: String? = null,
    val title: String? = null,
    val name: String? = null,
)
