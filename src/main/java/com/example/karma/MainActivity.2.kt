package com.example.karma

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    lateinit var channelsDb: ChannelsDatabase
    private var inMovieDetail = false
    private var inSeriesDetail = false
    private lateinit var player: ExoPlayer
    var liveChannels: List<Channel> = emptyList()
    var radioChannels: List<Channel> = emptyList()

    /**
     * A connect or read that exceeds 10 seconds surfaces as an IOException in onFailure.
     */
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()

    var macAddress = "00:00:00:00:00:00"

    // Playlist and account data
    var playlistName = ""
    var playlistExpiry = ""
    var trialDaysLeft = ""
    private var categoryFilter = "live"
    var liveKeywords = ""
    var movieKeywords = ""
    var seriesKeywords = ""
    var radioKeywords = ""

    // How long the playlist stored in the DB counts as fresh
    private val DB_CACHE_TTL_MS: Long

        private var availablePlaylists: List<AvailablePlaylist>? = null
    var currentPlaylistId: Int = 0
    val SERVER_URL: String

    private fun loadPlaylistContentBody(playlistId: Int, tStart: Long) {
        val meta = channelsDb.getMetadata(playlistId)
        val now = System.currentTimeMillis()
        // With no stored metadata the age is Long.MAX_VALUE, so the cache can never count as valid
        // and the code falls through to the network path.
        val cacheAge = if (meta != null) now - meta.savedAt else Long.MAX_VALUE
        val cacheValid = meta != null && cacheAge < DB_CACHE_TTL_MS

        if (cacheValid) {
            Log.e("KARMA_PERF", "DB cache HIT (age=${cacheAge / 1000}s) - lazy loading")
            updateSplashStatus("Loading from cache...")
            // cacheValid is only true when meta is non-null, so the !! here cannot throw.
            playlistName = meta!!.playlistName
            playlistExpiry = meta.playlistExpiry
            trialDaysLeft = meta.trialDaysLeft
            liveKeywords = meta.liveKeywords
            movieKeywords = meta.movieKeywords
            seriesKeywords = meta.seriesKeywords
            radioKeywords = meta.radioKeywords

            // The home screen is shown before the channel lists are loaded; until the thread below
            // finishes, liveChannels and radioChannels keep their previous values.
            runOnUiThread {
                currentPlaylistId = playlistId
                getSharedPreferences("myplayer", MODE_PRIVATE).edit().putInt("current_playlist_id", playlistId).apply()
                showHome()
            }

            // The lists are read off the UI thread and then replaced whole, never mutated in
            // place; live is assigned before radio, so a reader may briefly see the new live list
            // with the old radio list.
            Thread {
                val tLoad = System.currentTimeMillis()
                val liveLoaded = channelsDb.loadChannelsByType(playlistId, "live").toList()
                val radioLoaded = channelsDb.loadChannelsByType(playlistId, "radio").toList()
                Log.e("KARMA_PERF", "BG load DONE in ${System.currentTimeMillis() - tLoad}ms - live=${liveLoaded.size}, radio=${radioLoaded.size}")
                liveChannels = liveLoaded
                radioChannels = radioLoaded
            }.start()
            return
        }

        val lastHash = getLastM3uHash(playlistId)
        // An empty hash means nothing was downloaded before, so no If-None-Match header is sent
        // and the server is asked for the full playlist.
        val sendConditional = lastHash.isNotEmpty()
        if (sendConditional) {
            Log.e("KARMA_PERF", "Sending If-None-Match=$lastHash")
            runOnUiThread { updateSplashStatus("Checking for updates...") }
        } else {
            Log.e("KARMA_PERF", "DB cache MISS - first download")
            runOnUiThread { updateSplashStatus("Downloading playlist...") }
        }
        // Colons become dashes in the query, e.g. 01:23:45:67:89:AB becomes 01-23-45-67-89-AB.
        val url = "$SERVER_URL/api/playlist?mac=${macAddress.replace(":", "-")}&playlist_id=$playlistId"

        // Request.Builder.url throws IllegalArgumentException on a malformed URL; that case ends
        // here without any network call.
        val request = try {
            val builder = Request.Builder().url(url)
            if (sendConditional) builder.header("If-None-Match", lastHash)
            builder.build()
        } catch (e: Exception) {
            runOnUiThread { showNotActivated(ErrorState.TRIAL_EXPIRED) }
            return
        }

        client.newCall(request).enqueue(onPlaylistContentResponse(playlistId, tStart))
    }

    private fun checkMac() {
        val tCheckMac = System.currentTimeMillis()
        Log.e("KARMA_PERF", "checkMac() START")

        // The views are touched directly, so this method has to be called on the UI thread; the
        // same holds for the showNotActivated call in the catch below.
        showSplash()
        updateSplashStatus("Se verifica activarea...")

        val url = "$SERVER_URL/api/playlists?mac=${macAddress.replace(":", "-")}"

        val request = try {
            Request.Builder().url(url).build()
        } catch (e: Exception) {
            showNotActivated(ErrorState.TRIAL_EXPIRED)
            return
        }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showNotActivated(ErrorState.NETWORK_ERROR) }
            }
            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // The body is read here on the OkHttp thread, because string() does I/O and can
                // only be consumed once; only the resulting text crosses to the UI thread.
                val body = response.body?.string() ?: ""
                Log.e("KARMA_PERF", "checkMac() HTTP response received in ${System.currentTimeMillis() - tCheckMac}ms, code=$code, body_size=${body.length}")
                runOnUiThread {
                    // 404 and 403 are checked before isSuccessful so they get their own states;
                    // any other non-2xx code is reported as a network error.
                    if (code == 404) {
                        showNotActivated(ErrorState.NO_LIST_UPLOADED)
                        return@runOnUiThread
                    }
                    if (code == 403) {
                        showNotActivated(ErrorState.TRIAL_EXPIRED)
                        return@runOnUiThread
                    }
                    if (!response.isSuccessful) {
                        showNotActivated(ErrorState.NETWORK_ERROR)
                        return@runOnUiThread
                    }
                    try {
                        val json = JSONObject(body)
                        val playlistsArray = json.getJSONArray("playlists")
                        val user = json.optJSONObject("user")
                        val status = user?.optString("status", "") ?: ""

                        // An expired status wins even when playlists are present.
                        if (status == "expired") {
                            showNotActivated(ErrorState.TRIAL_EXPIRED)
                            return@runOnUiThread
                        }

                        if (playlistsArray.length() == 0) {
                            showNotActivated(ErrorState.NO_LIST_UPLOADED)
                            return@runOnUiThread
                        }

                        val parsedList = mutableListOf<AvailablePlaylist>()
                        // getInt and getString throw on a missing id or name, so one bad entry
                        // rejects the whole response through the INVALID_LIST catch.
                        for (i in 0 until playlistsArray.length()) {
                            val p = playlistsArray.getJSONObject(i)
                            parsedList.add(AvailablePlaylist(
                                p.getInt("id"),
                                p.getString("name"),
                                p.optBoolean("is_default", false)
                            ))
                        }
                        availablePlaylists = parsedList

                        // Save user data
                        if (user != null) {
                            playlistName = user.optString("display_name", "")
                            playlistExpiry = user.optString("expiry", "")
                            // A missing trial_days_left is stored as "0".
                            trialDaysLeft = user.optInt("trial_days_left", 0).toString()
                        }

                        val savedId = getSharedPreferences("myplayer", MODE_PRIVATE).getInt("current_playlist_id", -1)
                        // The saved id is reused only if it is still in the server list; otherwise
                        // default_playlist_id is used, falling back to the first entry, which
                        // exists because an empty array returned above.
                        val targetId = if (savedId != -1 && parsedList.any { it.id == savedId }) savedId
                                       else json.optInt("default_playlist_id", parsedList.first().id)

                        loadPlaylistContent(targetId)

                    } catch (e: Exception) {
                        showNotActivated(ErrorState.INVALID_LIST)
                    }
                }
            }
        })
    }

    private fun showSplash() {
        findViewById<View>(R.id.splashLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.notActivatedLayout).visibility = View.GONE
        findViewById<View>(R.id.homeLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.GONE
    }

    fun showNotActivated(state: ErrorState = ErrorState.TRIAL_EXPIRED) {
        findViewById<View>(R.id.splashLayout).visibility = View.GONE
        findViewById<View>(R.id.notActivatedLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.homeLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.GONE

        // Set focus on the reload button when NotActivated appears
        findViewById<View>(R.id.btnReload).post {
            findViewById<View>(R.id.btnReload).requestFocus()
        }

        val tvTitle = findViewById<TextView>(R.id.tvErrorTitle)
        val tvSubtitle = findViewById<TextView>(R.id.tvErrorSubtitle)
        val tvWebsite = findViewById<TextView>(R.id.tvErrorWebsite)
        val btnReload = findViewById<Button>(R.id.btnReload)
        val btnSettings = findViewById<Button>(R.id.btnSettings)
        val btnPower = findViewById<Button>(R.id.btnNotActivatedPower)

        // Debug focus on buttons
        btnReload.setOnFocusChangeListener { _, hasFocus ->
            Log.e("KARMA_BUG", "btnReload focus=$hasFocus")
        }
        // setOnFocusChangeListener replaces the previous listener, so repeated calls do not stack
        // handlers.
        btnSettings.setOnFocusChangeListener { _, hasFocus ->
            Log.e("KARMA_BUG", "btnSettings focus=$hasFocus")
        }
        btnPower.setOnFocusChangeListener { _, hasFocus ->
            Log.e("KARMA_BUG", "btnPower focus=$hasFocus")
        }

        // Set focus on reload
        btnReload.post { btnReload.requestFocus() }

        when (state) {
            ErrorState.TRIAL_EXPIRED -> {
                tvTitle.text = "Lista incarcata este expirata"
                tvSubtitle.text = "Anunta providerul"
                tvWebsite.text = "https://iptv-app.example/activation"
            }
            ErrorState.INVALID_LIST -> {
                tvTitle.text = "Lista ta nu este valida"
                tvSubtitle.text = "Reincarca o lista IPTV valida"
                tvWebsite.text = "https://iptv-app.example/upload"
            }
            ErrorState.NO_LIST_UPLOADED -> {
                tvTitle.text = "Nu ai nicio lista incarcata"
                tvSubtitle.text = "Incarca lista IPTV pentru a incepe"
                tvWebsite.text = "https://iptv-app.example/upload"
            }
            ErrorState.NETWORK_ERROR -> {
                tvTitle.text = "Nu ma pot conecta la server"
                tvSubtitle.text = "Verifica conexiunea la internet si incearca din nou"
                // A network error has no link to show, so the website line is cleared instead of
                // keeping the text from an earlier state.
                tvWebsite.text = ""
            }
        }
    }

    fun showHome() {
        if (inSeriesDetail) exitSeriesDetail()

        // If detail movie was open, close it and reset fullscreen
        if (inMovieDetail) {
            inMovieDetail = false
            setFullscreen(false)
            findViewById<View>(R.id.movieDetailLayout).visibility = View.GONE
            val detailPV = findViewById<PlayerView>(R.id.detailPlayerView)
            val mainPV = findViewById<PlayerView>(R.id.playerView)
            // The single player is detached from the detail view before it is attached to the main
            // view, so only one view renders it.
            detailPV.player = null
            mainPV.player = player
        }

        findViewById<View>(R.id.splashLayout).visibility = View.GONE
        findViewById<View>(R.id.notActivatedLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.GONE
        findViewById<View>(R.id.homeLayout).visibility = View.VISIBLE

        // Returning home ends playback and empties the queue, so the player screen always starts
        // from a clean state.
        player.stop()
        player.clearMediaItems()

        findViewById<TextView>(R.id.tvNowPlaying).text = "Niciun canal selectat"
        findViewById<TextView>(R.id.tvHomePlaylsit).text = "Lista curenta: $playlistName"
        // Check if unlimited license
        findViewById<TextView>(R.id.tvHomeExpiry).text = if (isUnlimited()) "⏳ Acces nelimitat" else "⏳ Expira la: $playlistExpiry"
        findViewById<TextView>(R.id.tvHomeMAC).text = "MAC-ul tau: $macAddress"

        // Navigation buttons
        findViewById<LinearLayout>(R.id.btnLiveTV).setOnClickListener { categoryFilter = "live"; showPlayer() }
        findViewById<LinearLayout>(R.id.btnMovies).setOnClickListener { categoryFilter = "movie"; showPlayer() }
        findViewById<LinearLayout>(R.id.btnSeries).setOnClickListener { categoryFilter = "series"; showPlayer() }
        findViewById<LinearLayout>(R.id.btnRadios).setOnClickListener { categoryFilter = "radio"; showPlayer() }

        // Top buttons
        findViewById<Button>(R.id.btnHomeRefresh).setOnClickListener { forceRefresh() }
        findViewById<Button>(R.id.btnHomeChangePlaylist).setOnClickListener { showChangePlaylistDialog() }
        findViewById<Button>(R.id.btnHomeLanguage).setOnClickListener { showToast("Limba — in curand!") }
        findViewById<Button>(R.id.btnHomeSettings).setOnClickListener { showSettingsDialog() }
        findViewById<Button>(R.id.btnHomeInfo).setOnClickListener { showInfoDialog() }
        findViewById<Button>(R.id.btnHomePower).setOnClickListener { finishAffinity() }

        // Global zoom for all elements in home
        listOf(R.id.btnLiveTV, R.id.btnMovies, R.id.btnSeries, R.id.btnRadios).forEach { id ->
            val v = findViewById<View>(id)
            // Category tiles grow by 10% on focus and the top buttons by 6%.
            zoomOnFocus(v, 1.10f)
        }
        listOf(R.id.btnHomeRefresh, R.id.btnHomeChangePlaylist, R.id.btnHomeLanguage,
               R.id.btnHomeSettings, R.id.btnHomeInfo, R.id.btnHomePower).forEach { id ->
            zoomOnFocus(findViewById<View>(id), 1.06f)
        }

        // Focus on first item
        findViewById<View>(R.id.btnLiveTV).post { findViewById<View>(R.id.btnLiveTV).requestFocus() }
    }

}
