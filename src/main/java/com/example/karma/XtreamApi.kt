/*
 * Fetches series categories, the series catalogue and the seasons and episodes of one series from
 * an Xtream-style server using blocking OkHttp GET requests, and builds the playback URL for an
 * episode. Each fetch method rewrites the MAC address, builds a query URL, times and logs the
 * call, then parses the JSON body into ChannelsDatabase entries. A non-success status, a missing
 * body or any exception, including a JSON parse error, returns an empty result instead of
 * throwing. The map from fetchSeriesCategories can be passed to fetchSeries to resolve category
 * names. fetchSeriesInfo parses one JSON root and passes it to both parseSeasons and
 * parseEpisodes, and both of those read its "episodes" map.
 */
package com.example.karma

import android.util.Log
import com.example.karma.ChannelsDatabase.EpisodeEntry
import com.example.karma.ChannelsDatabase.SeasonEntry
import com.example.karma.ChannelsDatabase.SeriesEntry
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Xtream-style API client for the series endpoints:
 *   - /api/series_categories
 *   - /api/series
 *   - /api/series_info
 *
 * All calls are blocking and intended to run off the Main dispatcher.
 */
object XtreamApi {

    private const val TAG = "KARMA_XTREAM"
    /**
     * All three fetch methods share this one client, so OkHttp can pool connections between calls.
     * The read timeout is four times the connect timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Returns category_id -> name map. Empty map on any failure. */
    fun fetchSeriesCategories(
        serverUrl: String,
        mac: String,
        playlistId: Int
    ): Map<String, String> {
        // The MAC address is sent with dashes instead of colons, so "AA:BB:CC" becomes "AA-BB-CC".
        val macParam = mac.replace(":", "-")
        val url = "$serverUrl/api/series_categories?mac=$macParam&playlist_id=$playlistId"
        Log.i(TAG, "fetchSeriesCategories: GET $url")
        return try {
            val req = Request.Builder().url(url).build()
            val t0 = System.currentTimeMillis()
            // use closes the response on every exit path, including the early returns inside the
            // lambda.
            client.newCall(req).execute().use { resp ->
                val ms = System.currentTimeMillis() - t0
                if (!resp.isSuccessful) {
                    Log.w(TAG, "fetchSeriesCategories HTTP ${resp.code} (${ms}ms)")
                    // use is inline, so this return leaves fetchSeriesCategories itself and not
                    // just the lambda.
                    return emptyMap()
                }
                val body = resp.body?.string() ?: return emptyMap()
                Log.i(TAG, "fetchSeriesCategories response: ${body.length} bytes in ${ms}ms")
                // If the body is not a top-level JSON array, this throws JSONException, and the
                // catch below turns it into an empty map.
                val arr = JSONArray(body)
                val out = HashMap<String, String>(arr.length())
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("category_id", "")
                    val name = o.optString("category_name", "")
                    // Entries that lack either an id or a name are dropped. If an id appears
                    // twice, the later name overwrites the earlier one.
                    if (id.isNotEmpty() && name.isNotEmpty()) out[id] = name
                }
                Log.i(TAG, "fetchSeriesCategories parsed ${out.size} categories")
                out
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchSeriesCategories failed: ${e.message}", e)
            emptyMap()
        }
    }

    /** Fetches all series metadata. */
    fun fetchSeries(
        serverUrl: String,
        mac: String,
        playlistId: Int,
        categoryMap: Map<String, String> = emptyMap()
    ): List<SeriesEntry> {
        val macParam = mac.replace(":", "-")
        val url = "$serverUrl/api/series?mac=$macParam&playlist_id=$playlistId"
        Log.i(TAG, "fetchSeries: GET $url")
        return try {
            val req = Request.Builder().url(url).build()
            val t0 = System.currentTimeMillis()
            client.newCall(req).execute().use { resp ->
                val ms = System.currentTimeMillis() - t0
                if (!resp.isSuccessful) {
                    Log.w(TAG, "fetchSeries HTTP ${resp.code} (${ms}ms)")
                    return emptyList()
                }
                // The run block logs the missing body before it returns from fetchSeries.
                val body = resp.body?.string() ?: run {
                    Log.w(TAG, "fetchSeries empty body")
                    return emptyList()
                }
                Log.i(TAG, "fetchSeries response: ${body.length} bytes in ${ms}ms")
                val arr = JSONArray(body)
                val out = ArrayList<SeriesEntry>(arr.length())
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // A series with no series_id is kept with id 0.
                    val seriesId = o.optInt("series_id", 0)
                    val name = o.optString("name", "")
                    val cover = o.optString("cover", "")
                    val plot = o.optString("plot", "")
                    val cast = o.optString("cast", "")
                    val director = o.optString("director", "")
                    val genre = o.optString("genre", "")
                    // The camel-case key is tried first, then the snake-case key, and an empty
                    // string is used when both are absent.
                    val releaseDate = o.optString("releaseDate", o.optString("release_date", ""))
                    val backdrop = extractFirstBackdrop(o)
                    val trailer = o.optString("youtube_trailer", "")
                    val runtime = o.optString("episode_run_time", "")
                    val catId = o.optString("category_id", "")
                    // The name comes from the supplied map first, then from the item's own
                    // category_name, then falls back to the raw id. For example, catId "12" with
                    // no map entry and no category_name gives the name "12".
                    val catName = categoryMap[catId] ?: o.optString("category_name", catId)
                    val rating = o.optString("rating", "")
                    // If last_modified is absent, 0L is stored.
                    val lastModified = o.optLong("last_modified", 0L)
                    out.add(
                        SeriesEntry(
                            seriesId = seriesId,
                            playlistId = playlistId,
                            name = name,
                            cover = cover,
                            plot = plot,
                            cast = cast,
                            director = director,
                            genre = genre,
                            releaseDate = releaseDate,
                            backdropPath = backdrop,
                            youtubeTrailer = trailer,
                            episodeRunTime = runtime,
                            categoryName = catName,
                            rating = rating,
                            lastModified = lastModified
                        )
                    )
                }
                Log.i(TAG, "fetchSeries parsed ${out.size} series")
                out
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchSeries failed: ${e.message}", e)
            emptyList()
        }
    }

    /** Fetches full series_info payload for a single series and returns
     *  parsed seasons + episodes in one pass. */
    fun fetchSeriesInfo(
        serverUrl: String,
        mac: String,
        playlistId: Int,
        seriesId: Int
    ): Pair<List<SeasonEntry>, List<EpisodeEntry>> {
        val macParam = mac.replace(":", "-")
        val url = "$serverUrl/api/series_info?mac=$macParam&playlist_id=$playlistId&series_id=$seriesId"
        Log.i(TAG, "fetchSeriesInfo: GET $url")
        return try {
            val req = Request.Builder().url(url).build()
            val t0 = System.currentTimeMillis()
            client.newCall(req).execute().use { resp ->
                val ms = System.currentTimeMillis() - t0
                if (!resp.isSuccessful) {
                    Log.w(TAG, "fetchSeriesInfo HTTP ${resp.code} (${ms}ms)")
                    return Pair(emptyList(), emptyList())
                }
                val body = resp.body?.string() ?: return Pair(emptyList(), emptyList())
                Log.i(TAG, "fetchSeriesInfo response: ${body.length} bytes in ${ms}ms")
                // The series_info payload must be a JSON object. Anything else throws here and the
                // method returns two empty lists.
                val root = JSONObject(body)
                val seasons = parseSeasons(root, seriesId)
                val episodes = parseEpisodes(root, seriesId)
                Log.i(TAG, "fetchSeriesInfo parsed ${seasons.size} seasons, ${episodes.size} episodes")
                Pair(seasons, episodes)
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchSeriesInfo failed: ${e.message}", e)
            Pair(emptyList(), emptyList())
        }
    }

    /**
     * Seasons come from two sources. The seen set keeps each season number once, and because the
     * "seasons" array is read first, its names win over the generated "Season N" names.
     */
    private fun parseSeasons(root: JSONObject, seriesId: Int): List<SeasonEntry> {
        val out = ArrayList<SeasonEntry>()
        val seen = HashSet<Int>()
        // Seasons listed in the "seasons" array.
        val seasonsArr = root.optJSONArray("seasons")
        if (seasonsArr != null) {
            for (i in 0 until seasonsArr.length()) {
                val o = seasonsArr.optJSONObject(i) ?: continue
                val sn = o.optInt("season_number", -1)
                // A missing season_number reads as -1 and is skipped along with any other negative
                // value. seen.add returns false for a repeated number, so duplicates are skipped
                // too.
                if (sn < 0 || !seen.add(sn)) continue
                out.add(SeasonEntry(
                    seriesId = seriesId,
                    seasonNumber = sn,
                    name = o.optString("name", "Season $sn")
                ))
            }
        }
        // Fallback: derive seasons from the "episodes" map keys.
        val episodes = root.optJSONObject("episodes")
        if (episodes != null) {
            val keys = episodes.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys that are not integers cannot be season numbers and are ignored.
                val sn = key.toIntOrNull() ?: continue
                if (!seen.add(sn)) continue
                out.add(SeasonEntry(seriesId = seriesId, seasonNumber = sn, name = "Season $sn"))
            }
        }
        // Example: the array lists season 2 and the episode keys are "1" and "2". The output
        // builds as [2, 1] and sorts to [1, 2], and season 2 keeps its name from the array.
        return out.sortedBy { it.seasonNumber }
    }

    /**
     * Episodes are read only from the "episodes" map of season number to array. They come out in
     * key-iteration order and are not sorted.
     */
    private fun parseEpisodes(root: JSONObject, seriesId: Int): List<EpisodeEntry> {
        val out = ArrayList<EpisodeEntry>()
        val episodes = root.optJSONObject("episodes") ?: return out
        val seasonKeys = episodes.keys()
        while (seasonKeys.hasNext()) {
            val seasonKey = seasonKeys.next()
            val sn = seasonKey.toIntOrNull() ?: continue
            // A season key whose value is not an array adds no episodes.
            val arr = episodes.optJSONArray(seasonKey) ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val info = o.optJSONObject("info")
                // episode_num may arrive as a string or a number. If its string form is not a
                // plain integer, optInt is tried, and it gives 0 when the field is absent.
                val episodeNumInt = o.optString("episode_num").toIntOrNull()
                    ?: o.optInt("episode_num", 0)
                // The title falls back to "name", then to the literal "Episode".
                val title = o.optString("title", o.optString("name", "Episode"))
                val plot = info?.optString("plot", "") ?: ""
                // The stream id is parsed the same way as episode_num, and 0 is used when it is
                // absent. buildEpisodeStreamUrl later uses this value as stream_id.
                val streamId = o.optString("id").toIntOrNull() ?: o.optInt("id", 0)
                val ext = o.optString("container_extension", "mkv")
                val duration = info?.optString("duration", "") ?: ""
                // The whole info object is stored as JSON text, or as an empty string when the
                // episode has no info.
                val rawInfo = info?.toString() ?: ""
                out.add(
                    EpisodeEntry(
                        seasonNumber = sn,
                        seriesId = seriesId,
                        episodeNumber = episodeNumInt,
                        title = title,
                        plot = plot,
                        streamId = streamId,
                        containerExtension = ext,
                        duration = duration,
                        rawInfoJson = rawInfo
                    )
                )
            }
        }
        return out
    }

    /**
     * backdrop_path may be either an array or a single string. The first element of a non-empty
     * array is used; otherwise the field is read as a plain string.
     */
    private fun extractFirstBackdrop(o: JSONObject): String {
        val arr = o.optJSONArray("backdrop_path")
        if (arr != null && arr.length() > 0) return arr.optString(0, "")
        return o.optString("backdrop_path", "")
    }

    /**
     * Build the playback URL for a single episode.
     * Format: {server}/api/episode_stream?mac=...&playlist_id=...&stream_id=...&ext=...
     */
    fun buildEpisodeStreamUrl(
        serverUrl: String,
        mac: String,
        playlistId: Int,
        streamId: Int,
        containerExtension: String
    ): String {
        // An empty extension defaults to "mkv", the same default parseEpisodes uses when
        // container_extension is missing.
        val ext = containerExtension.ifEmpty { "mkv" }
        val macParam = mac.replace(":", "-")
        // This only builds a string and makes no request. The MAC address gets the same dash form
        // the fetch methods use.
        return "$serverUrl/api/episode_stream?mac=$macParam&playlist_id=$playlistId&stream_id=$streamId&ext=$ext"
    }
}
