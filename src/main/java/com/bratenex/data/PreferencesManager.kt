/*
 * Persists the profile, premium and live TV flags, watch history, per-URL playback positions and
 * titles, favorite channels, the last seen announcement and a timed cache of movie lists in one
 * private SharedPreferences file. Every write goes through apply(), so the change shows in memory
 * at once while the disk write happens in the background. Lists are stored as Gson JSON strings
 * and read back through a TypeToken. Per-URL values put the URL itself inside the key.
 */
package com.bratenex.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class PreferencesManager(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("bratenex_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveProfile(name: String, surname: String, email: String) {
        sharedPreferences.edit()
            .putString("profile_name", name)
            .putString("profile_surname", surname)
            .putString("profile_email", email)
            .apply()
    }

    /**
     * Unset fields come back as empty strings, never null.
     */
    fun getProfile(): Triple<String, String, String> {
        val name = sharedPreferences.getString("profile_name", "") ?: ""
        val surname = sharedPreferences.getString("profile_surname", "") ?: ""
        val email = sharedPreferences.getString("profile_email", "") ?: ""
        return Triple(name, surname, email)
    }

    fun isPremium(): Boolean {
        return sharedPreferences.getBoolean("is_premium", false)
    }

    fun setPremium(status: Boolean) {
        sharedPreferences.edit().putBoolean("is_premium", status).apply()
    }

    fun saveWatchHistory(history: List<WatchHistoryItem>) {
        val json = gson.toJson(history)
        sharedPreferences.edit().putString("watch_history", json).apply()
    }

    fun getWatchHistory(): List<WatchHistoryItem> {
        val json = sharedPreferences.getString("watch_history", null) ?: return emptyList()
        val type: Type = object : TypeToken<List<WatchHistoryItem>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Moves an item to the front after dropping any entry with the same url. Example: a stored
     * list of 20 with no match grows to 21 and loses its last, oldest entry; with a match it stays
     * at 20. Only one entry is trimmed, which is enough while saved lists hold 20 or fewer.
     */
    fun addToHistory(item: WatchHistoryItem) {
        val currentHistory = getWatchHistory().toMutableList()
        currentHistory.removeAll { it.url == item.url } // Remove any duplicates
        currentHistory.add(0, item) // Add to top
        if (currentHistory.size > 20) { // Keep max 20 items
            currentHistory.removeAt(currentHistory.size - 1)
        }
        saveWatchHistory(currentHistory)
    }

    fun savePlaybackPosition(url: String, position: Long) {
        sharedPreferences.edit().putLong("pos_$url", position).apply()
    }

    fun getPlaybackPosition(url: String): Long {
        return sharedPreferences.getLong("pos_$url", 0L)
    }

    fun saveTitleForUrl(url: String, title: String) {
        sharedPreferences.edit().putString("title_$url", title).apply()
    }

    fun getTitleForUrl(url: String): String? {
        return sharedPreferences.getString("title_$url", null)
    }

    fun getFavoriteChannels(): Set<String> {
        return sharedPreferences.getStringSet("favorite_channels", emptySet()) ?: emptySet()
    }

    fun toggleFavoriteChannel(url: String) {
        // Works on a copy because Android does not allow changing the set instance returned by
        // getStringSet; the copy is then written back whole.
        val favs = getFavoriteChannels().toMutableSet()
        if (favs.contains(url)) {
            favs.remove(url)
        } else {
            favs.add(url)
        }
        sharedPreferences.edit().putStringSet("favorite_channels", favs).apply()
    }

    fun isAutoStartLiveTv(): Boolean {
        return sharedPreferences.getBoolean("auto_start_live_tv", false)
    }

    fun setAutoStartLiveTv(status: Boolean) {
        sharedPreferences.edit().putBoolean("auto_start_live_tv", status).apply()
    }

    fun getLastLiveTvUrl(): String? {
        return sharedPreferences.getString("last_live_tv_url", null)
    }

    fun setLastLiveTvUrl(url: String) {
        sharedPreferences.edit().putString("last_live_tv_url", url).apply()
    }

    // ANNOUNCEMENT TRACKING
    fun saveLastViewedAnnouncement(message: String) {
        sharedPreferences.edit().putString("last_announcement", message).apply()
    }

    fun getLastViewedAnnouncement(): String {
        return sharedPreferences.getString("last_announcement", "") ?: ""
    }

    // API CACHE
    companion object {
        private const val CACHE_TTL_MS = 15 * 60 * 1000L // 15 dakika TTL
    }

    fun saveApiCache(action: String, movies: List<Movie>) {
        val json = gson.toJson(movies)
        // Example: action "search?q=a b" becomes key api_cache_search_q_a_b. Only the first 100
        // characters count, so actions differing past that or only in replaced characters share
        // one entry. Its timestamp lives under the same key plus _time.
        val safeKey = "api_cache_" + action.take(100).replace(Regex("[^a-zA-Z0-9_]"), "_")
        sharedPreferences.edit()
            .putString(safeKey, json)
            .putLong("${safeKey}_time", System.currentTimeMillis())
            .apply()
    }

    fun getApiCache(action: String): List<Movie>? {
        val safeKey = "api_cache_" + action.take(100).replace(Regex("[^a-zA-Z0-9_]"), "_")
        val savedAt = sharedPreferences.getLong("${safeKey}_time", 0L)
        // CACHE_TTL_MS is 900,000 ms, and an entry exactly that old still counts. A missing
        // timestamp reads as 0 and misses. Expired entries stay stored until they are overwritten.
        if (savedAt == 0L || System.currentTimeMillis() - savedAt > CACHE_TTL_MS) return null
        val json = sharedPreferences.getString(safeKey, null) ?: return null
        // JSON that Gson cannot parse into the list is treated as a cache miss.
        return try {
            val type: Type = object : TypeToken<List<Movie>>() {}.type
            gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
    }
}
