/*
 * Generic server reply envelope: status, typed payload, message and paging, with JSON total_items
 * read into totalItems.
 */
package com.bratenex.data

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    val status: String = "",
    val data: T? = null,
    val message: String? = null,
    val page: Int? = null,
    @SerializedName("total_items") val totalItems: Int? = null,
)
