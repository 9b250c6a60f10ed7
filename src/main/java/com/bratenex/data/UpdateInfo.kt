/*
 * Holds update data that Gson reads from snake_case JSON. Since every parameter has a default,
 * absent fields keep those defaults.
 */
package com.bratenex.data

import com.google.gson.annotations.SerializedName

data class UpdateInfo(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("update_url") val updateUrl: String = "",
    @SerializedName("update_message") val updateMessage: String? = null,
    @SerializedName("is_force") val isForce: Boolean = false
)
