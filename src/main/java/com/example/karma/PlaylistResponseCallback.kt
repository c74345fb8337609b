/*
 * Handles the HTTP response for one playlist download and turns it into either the home screen or
 * an error screen on MainActivity. A 304 with cached metadata restores the playlist state from
 * channelsDb without reading the body. A 2xx M3U body is parsed, saved with its metadata, hashed
 * and split into live and radio lists, and a background series refresh is started. Both paths set
 * liveChannels and radioChannels before posting the UI work that stores the current playlist id
 * and calls showHome. Other outcomes show showNotActivated with an ErrorState.
 */
package com.example.karma

import android.content.Context
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.security.MessageDigest

/**
 * tStart is the request start time in epoch milliseconds; it is used only to log the download
 * duration.
 */
class PlaylistResponseCallback(
    private val activity: MainActivity,
    private val playlistId: Int,
    private val tStart: Long
) : Callback {

    /**
     * Any transport-level IOException shows the same TRIAL_EXPIRED state as an unexpected HTTP
     * status.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread { activity.showNotActivated(ErrorState.TRIAL_EXPIRED) }
    }

    /**
     * OkHttp calls this off the main thread, so every view change is posted through runOnUiThread.
     */
    override fun onResponse(call: Call, response: Response) {
        val statusCode = response.code

        // 304 Not Modified - use cache; without cached metadata fall through to the normal handling
        if (statusCode == 304) {
            Log.e("KARMA_PERF", "Server returned 304 - using cache")
            // With no stored metadata, the 304 drops into the when below; 304 is neither 403/404
            // nor in the 200..299 range that isSuccessful accepts, so it ends in TRIAL_EXPIRED.
            val meta = activity.channelsDb.getMetadata(playlistId)
            if (meta != null) {
                activity.playlistName = meta.playlistName
                activity.playlistExpiry = meta.playlistExpiry
                activity.trialDaysLeft = meta.trialDaysLeft
                activity.liveKeywords = meta.liveKeywords
                activity.movieKeywords = meta.movieKeywords
                activity.seriesKeywords = meta.seriesKeywords
                activity.radioKeywords = meta.radioKeywords
                activity.loadEpg(meta.epgUrl)
                // The body is never read on this path, so the response is closed here.
                response.close()

                // showHome is posted only once liveChannels and radioChannels hold this playlist.
                Thread {
                    val liveLoaded = activity.channelsDb.loadChannelsByType(playlistId, "live").toList()
                    val radioLoaded = activity.channelsDb.loadChannelsByType(playlistId, "radio").toList()
                    activity.liveChannels = liveLoaded
                    activity.radioChannels = radioLoaded
                    activity.runOnUiThread {
                        activity.currentPlaylistId = playlistId
                        activity.getSharedPreferences("myplayer", Context.MODE_PRIVATE).edit()
                            .putInt("current_playlist_id", playlistId).apply()
                        activity.showHome()
                    }
                }.start()
                return
            }
        }

        // string() reads the whole body into memory; a null body becomes "", which fails the
        // #EXTM3U check and shows INVALID_LIST.
        val body = response.body?.string() ?: ""

        when {
            // 403/404 - Forbidden or Not Found
            statusCode == 403 || statusCode == 404 -> {
                activity.runOnUiThread { activity.showNotActivated(ErrorState.INVALID_LIST) }
            }

            // 2xx - Success
            response.isSuccessful -> {
                // The marker may appear anywhere in the body, not only on the first line.
                if (body.contains("#EXTM3U")) {
                    Log.e("KARMA_PERF", "M3U downloaded in ${System.currentTimeMillis() - tStart}ms, size=${body.length}")
                    activity.updateSplashStatus("Parsing channels...")

                    val tParse = System.currentTimeMillis()
                    val channels = activity.parseM3UFromText(body)
                    Log.e("KARMA_PERF", "parseM3U DONE in ${System.currentTimeMillis() - tParse}ms, channels=${channels.size}")

                    activity.updateSplashStatus("Saving to cache...")
                    val tSave = System.currentTimeMillis()
                    val regex = Regex("(?:x-tvg-url|tvg-url|url-tvg)=\"([^\"]*)\"")
                    val tvgUrl = regex.find(body.substringBefore("\n"))?.groupValues?.get(1) ?: ""
                    // The activity's current values are stored with the channels, so the 304 path
                    // above can restore them later.
                    val m3uMeta = ChannelsDatabase.M3uMeta(
                        playlistId = playlistId,
                        playlistName = activity.playlistName,
                        playlistExpiry = activity.playlistExpiry,
                        trialDaysLeft = activity.trialDaysLeft,
                        liveKeywords = activity.liveKeywords,
                        movieKeywords = activity.movieKeywords,
                        seriesKeywords = activity.seriesKeywords,
                        radioKeywords = activity.radioKeywords,
                        epgUrl = tvgUrl,
                        lastFetch = System.currentTimeMillis(),
                        fileSize = body.length
                    )
                    activity.channelsDb.saveChannels(channels, m3uMeta)
                    activity.loadEpg(tvgUrl)

                    // Save M3U hash
                    val md5 = MessageDigest.getInstance("MD5")
                        .digest(body.toByteArray())
                        .joinToString("") { "%02x".format(it) }
                    activity.saveM3uHash(playlistId, md5)
                    Log.e("KARMA_PERF", "Saved M3U hash=$md5")

                    // KARMA_XTREAM: Hybrid series cache - daily refresh
                    Thread {
                        val lastFetch = activity.channelsDb.getSeriesLastFetch(playlistId)
                        val now = System.currentTimeMillis()
                        val ageMs = now - lastFetch
                        val count = activity.channelsDb.getSeriesCount(playlistId)
                        // 24 × 60 × 60 × 1000 = 86,400,000 ms. A cache that is 90,000 s old
                        // (90,000,000 ms) is refetched, and an empty cache is refetched whatever
                        // its age.
                        val ttlMs = 24 * 60 * 60 * 1000L // 24 hours TTL

                        if (count == 0 || ageMs > ttlMs) {
                            Log.i("KARMA_XTREAM", "Fetching series (count=$count, age=${ageMs / 1000}s)")
                            val categories = XtreamApi.fetchSeriesCategories(
                                activity.SERVER_URL,
                                activity.macAddress,
                                playlistId
                            )
                            val seriesList = XtreamApi.fetchSeries(
                                activity.SERVER_URL,
                                activity.macAddress,
                                playlistId,
                                categories
                            )
                            // An empty fetch leaves the existing series rows untouched.
                            if (seriesList.isNotEmpty()) {
                                activity.channelsDb.saveSeries(seriesList, playlistId)
                                Log.i("KARMA_XTREAM", "Saved ${seriesList.size} series to DB (${categories.size} categories)")
                            } else {
                                Log.w("KARMA_XTREAM", "fetchSeries returned 0 series")
                            }
                        } else {
                            Log.i("KARMA_XTREAM", "Series cache valid (count=$count, age=${ageMs / 1000}s) - skip fetch")
                        }
                    }.start()
                    // The timing starts at tSave, so it also covers the EPG regex, loadEpg,
                    // hashing and starting the thread.
                    Log.e("KARMA_PERF", "channelsDb.saveChannels DONE in ${System.currentTimeMillis() - tSave}ms")

                    val tFilter = System.currentTimeMillis()
                    // Only live and radio channels are kept in memory here; other types stay only
                    // in what saveChannels stored.
                    activity.liveChannels = channels.filter { it.type == "live" }
                    activity.radioChannels = channels.filter { it.type == "radio" }
                    Log.e("KARMA_PERF", "Filter live+radio in ${System.currentTimeMillis() - tFilter}ms - live=${activity.liveChannels.size}, radio=${activity.radioChannels.size}")

                    // The lists are assigned before this post, so showHome sees the freshly parsed
                    // channels.
                    activity.runOnUiThread {
                        activity.currentPlaylistId = playlistId
                        activity.getSharedPreferences("myplayer", Context.MODE_PRIVATE).edit()
                            .putInt("current_playlist_id", playlistId).apply()
                        activity.showHome()
                    }
                } else {
                    activity.runOnUiThread { activity.showNotActivated(ErrorState.INVALID_LIST) }
                }
            }

            // Other errors
            else -> {
                // This branch covers every status other than 2xx, 403 and 404, including 3xx and
                // 5xx.
                activity.runOnUiThread { activity.showNotActivated(ErrorState.TRIAL_EXPIRED) }
            }
        }
    }
}
