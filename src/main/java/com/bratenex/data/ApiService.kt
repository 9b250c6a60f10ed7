/*
 * Declares the Retrofit endpoints the app calls, all as suspend functions, so each must run in a
 * coroutine. Methods taking @Url send a URL built by the caller, resolved against the Retrofit
 * base URL. The rest target api.php and choose the server operation through an action query or
 * form field whose default names it. Most replies are parsed into ApiResponse wrappers; the
 * exceptions are a raw ResponseBody for HTML and a bare UpdateInfo for update checks.
 */
package com.bratenex.data

import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    @GET suspend fun getFromUrl(@Url url: String): ApiResponse<List<Movie>>
    /**
     * Returns the unparsed body so the caller can read HTML or other non-JSON text.
     */
    @GET suspend fun getHtmlFromUrl(@Url url: String): ResponseBody
    @GET("api.php") suspend fun getEpisodes(@Query("action") action: String = "episodes", @Query("url") url: String, @Query("source") source: String = ""): ApiResponse<EpisodesData>
    @GET("api.php") suspend fun getPlayUrl(@Query("action") action: String = "play", @Query("url") url: String, @Query("source") source: String = ""): ApiResponse<VideoSource>
    @GET suspend fun checkUpdate(@Url url: String): UpdateInfo

    /**
     * The payload stays an untyped map; MainActivityUpdateCheck reads its message key to decide
     * whether to show the dialog.
     */
    @GET suspend fun getAnnouncementFromUrl(@Url url: String): ApiResponse<Map<String, Any>>
    @FormUrlEncoded @POST("api.php") suspend fun registerEmail(
        @Field("action") action: String = "register_email",
        @Field("api_key") apiKey: String = "YOUR_API_KEY",
        @Field("device_id") deviceId: String,
        @Field("email") email: String,
        @Field("name") name: String = "",
        @Field("surname") surname: String = ""
    ): ApiResponse<Unit>
    @FormUrlEncoded @POST("api.php") suspend fun submitPremiumRequest(
        @Field("action") action: String = "submit_request",
        @Field("api_key") apiKey: String = "YOUR_API_KEY",
        @Field("device_id") deviceId: String,
        @Field("name") name: String,
        @Field("surname") surname: String,
        @Field("phone") phone: String,
        @Field("email") email: String,
        @Field("note") note: String
    ): ApiResponse<Unit>
    @GET suspend fun getUserStatsFromUrl(@Url url: String): ApiResponse<Map<String, Any>>
    @FormUrlEncoded @POST("api.php") suspend fun deleteAccount(
        @Field("action") action: String = "delete_account",
        @Field("api_key") apiKey: String = "YOUR_API_KEY",
        @Field("email") email: String,
        @Field("device_id") deviceId: String
    ): ApiResponse<Unit>
    @GET("api.php") suspend fun getMessages(
        @Query("action") action: String = "get_messages",
        @Query("api_key") apiKey: String = "YOUR_API_KEY",
        @Query("device_id") deviceId: String
    ): ApiResponse<List<Map<String, Any>>>
    @FormUrlEncoded @POST("api.php") suspend fun sendMessage(
        @Field("action") action: String = "send_message",
        @Field("api_key") apiKey: String = "YOUR_API_KEY",
        @Field("device_id") deviceId: String,
        @Field("message") message: String
    ): ApiResponse<Unit>
}
