package com.example.karma

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class MainActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer

    internal var currentChannel: Channel? = null
    
    internal lateinit var channelsDb: ChannelsDatabase
    
    internal var favoritesMode = false
    private var contentReady = false
    private var isCalibrating = false
    private var isFullscreen = false
        set(value) {
            field = value
            // Skipped until setContentView has run; onCreate calls applyOverscan itself once
            // contentReady is set.
            if (contentReady) applyOverscan()
        }
    private var isGuideOpen = false
    private var fsControlsVisible = false
    private var aspectMode = 0
    private var backPressTime = 0L
    private var wakeLock: PowerManager.WakeLock? = null

    internal var liveChannels: List<Channel> = emptyList()
    internal var radioChannels: List<Channel> = emptyList()

    private val hideControlsHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable {
        // Controls stay visible while paused and are hidden only when playback is meant to run.
        if (player.playWhenReady) {
            hideFullscreenControls()
        }
    }
    private val seekUpdateHandler = Handler(Looper.getMainLooper())
    private var seekUpdateRunnable: Runnable? = null

    internal var categories: List<Pair<String, Int>> = emptyList()
    internal var selectedCategory = "Toate"
    private var categoriesAdapter: ArrayAdapter<String>? = null
    private var savedCategoryPos = 0
    private var savedChannelPos = 0
    private var gridLastSelectedPosition = 0
    
    // EPG
    private var epgData: Map<String, List<EpgProgram>> = emptyMap()
    private val epgParser = EpgParser()
    private var epgRequestTag = 0

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    internal var macAddress: String = "00:00:00:00:00:00"

    // TV daca UI mode e televizor, are leanback sau nu are touchscreen
    private val isTvDevice by lazy {
        val um = getSystemService(UiModeManager::class.java)
        // A null UiModeManager counts as not being a TV here, but the feature checks can still
        // return true.
        um?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature("android.software.leanback")
            || !packageManager.hasSystemFeature("android.hardware.touchscreen")
    }

    internal var playlistName: String = ""
    internal var playlistExpiry: String = ""
    internal var trialDaysLeft: String = ""

    private var categoryFilter = "live"

    internal var favoriteIds: Set<String> = mutableSetOf()

    // Cuvinte cheie pentru filtrare categorii
    internal var liveKeywords: String=""
    internal var movieKeywords: String=""
    internal var seriesKeywords: String=""
    internal var radioKeywords: String=""

    private var liveOrderList: List<String> = emptyList()
    private var inMemoryFilteredChannels = listOf<Channel>()
    private var inMemoryAdapter: ArrayAdapter<Channel>? = null
    private var paginatedAdapter: PaginatedChannelsAdapter? = null

    /**
     * 24 h = 24 × 60 × 60 × 1000 = 86 400 000 ms.
     */
    private val DB_CACHE_TTL_MS = 86_400_000L   // 24h
    private var availablePlaylists: List<AvailablePlaylist> = emptyList()
    internal var currentPlaylistId = -1

    // ── Seriale si filme ─────────────────────────────────────────
    private var currentSeriesId = 0
    private var currentSeriesEntry: ChannelsDatabase.SeriesEntry? = null
    private var currentSeriesChannel: Channel? = null
    private var inSeriesDetail = false
    private var posterAdapter: PaginatedPosterAdapter? = null

    private var currentMovieChannel: Channel? = null
    private var inMovieDetail = false
    internal val SERVER_URL = "https://media-server.example"

    private var currentSeasons = listOf<ChannelsDatabase.SeasonEntry>()
    private var currentEpisodes = listOf<ChannelsDatabase.EpisodeEntry>()
    internal var currentSeasonIndex = 0         // sezonul selectat

    // Series player progress tracking
    private var seriesProgressSaver: Runnable? = null
    private var currentEpisode: ChannelsDatabase.EpisodeEntry? = null
    private var seriesPlayerListenerAttached = false
    private var playerRetryCount = 0

    // Expirare "9999" sau peste 3650 de zile ramase = nelimitat
    private fun isUnlimited(): Boolean {
        // Any expiry string that contains "9999" anywhere counts as unlimited, whatever the rest
        // of the date is.
        if (playlistExpiry.contains("9999")) return true
        // A non-numeric or empty trialDaysLeft gives null here, so only the "9999" check can make
        // it unlimited.
        val d = trialDaysLeft.toLongOrNull()
        return d != null && d > 3650L
    }

    private fun trialText(): String =
        if (isUnlimited()) "Nelimitat" else "$trialDaysLeft zile ramase"

    private fun expiryHeaderText(): String =
        if (isUnlimited()) "" else "Expira: $playlistExpiry"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("KARMA_PERF", "APP STARTED")
        setContentView(R.layout.activity_main)
        contentReady = true
        applyOverscan()
        // Verifica update-uri la 4 secunde dupa pornire
        window.decorView.postDelayed({ checkForUpdate() }, 4000)

        channelsDb = ChannelsDatabase(this)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )

        // Data source factory cu timeout-uri pentru streamuri IPTV
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setUserAgent("KarmaPlayer/1.0")

        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        val playerView = findViewById<PlayerView>(R.id.playerView)
        playerView.player = player

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                handlePlayerError(error)
            }
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    // Reaching READY clears the retry counter, so later errors start retrying from
                    // zero again.
                    playerRetryCount = 0
                    hidePlayerError()
                }
            }
        })

        findViewById<Button>(R.id.btnPlayerRetry).setOnClickListener {
            // A manual retry also resets the counter before preparing again.
            playerRetryCount = 0
            hidePlayerError()
            // Exceptions from prepare are dropped; later failures arrive through onPlayerError
            // instead.
            try { player.prepare(); player.playWhenReady = true } catch (_: Exception) {}
        }

        // Double-tap pe player → toggle fullscreen
        var lastClickTime = 0L
        findViewById<PlayerView>(R.id.playerView).setOnClickListener {
            val now = System.currentTimeMillis()
            // lastClickTime is updated on every click, so three taps 200 ms apart toggle
            // fullscreen twice.
            if (now - lastClickTime < 300L) {
                toggleFullscreen()
            }
            lastClickTime = now
        }

        // Partial wake lock (CPU)
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KarmaIPTV::WakeLock")
        // Acquired with no timeout, so the CPU stays awake until release() is called.
        wakeLock?.acquire()

        macAddress = getMacAddress()
        val tvMacAddress = findViewById<TextView>(R.id.tvMacAddress)
        tvMacAddress.text = "MAC-ul tau: $macAddress"

        val btnReload = findViewById<Button>(R.id.btnReload)
        btnReload.setOnClickListener {
            forceRefresh()
        }

        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            showChangePlaylistDialog()
        }
        findViewById<Button>(R.id.btnNotActivatedPower).setOnClickListener {
            finishAffinity()
        }

        findViewById<LinearLayout>(R.id.btnSideHome).setOnClickListener { showHome() }

        findViewById<LinearLayout>(R.id.btnSideFullscreen).setOnClickListener {
            toggleFullscreen()
        }

        findViewById<LinearLayout>(R.id.btnSideGuide).setOnClickListener {
            showEpgGuide()
        }

        // Zoom pe focus TV pentru toate butoanele din sidebar stanga
        listOf(
            R.id.btnSideHome,
            R.id.btnSideFullscreen,
            R.id.btnSideFavorites,
            R.id.btnSideGuide
        ).forEach { id ->
            zoomOnFocus(findViewById<View>(id), 1.12f)
        }

        findViewById<LinearLayout>( R.id.btnSideFavorites).setOnClickListener {
            favoritesMode = !favoritesMode

            val icon  = findViewById<TextView>(R.id.tvSideFavoritesIcon)

            if (favoritesMode) {
                icon.text  = "❤️"
                icon.setTextColor(0xFFFF0000.toInt())   // rosu
            } else {
                icon.text  = "♡"
                icon.setTextColor(0xFFFFFFFF.toInt())   // alb
            }
            refreshChannelList()
        }

        // Campul de cautare nu primeste focus la pornire
        val etSearch = findViewById<EditText>(R.id.etSearch)
        // Keeps D-pad focus from landing on the search field when the screen first appears.
        etSearch.isFocusable = false
        etSearch.isFocusableInTouchMode = false
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // applySearch runs on every edit, one character at a time.
            override fun afterTextChanged(s: Editable?) { applySearch() }
        })

        loadFavorites()
        checkMac()
    }

    // ── Overscan calibration ─────────────────────────────────────────────────
    // Padding aplicat pe rootLayout; pasul de calibrare e de 6 px.
    private fun applyOverscan() {
        val root = findViewById<View>(R.id.rootLayout) ?: return
        // Fullscreen drops the padding so the video fills the screen. The calibrated values stay
        // in prefs and come back when fullscreen ends.
        if (isFullscreen) { root.setPadding(0, 0, 0, 0); return }
        val p = getSharedPreferences("karma_settings", MODE_PRIVATE)
        val h = p.getInt("overscan_h", 0)
        val v = p.getInt("overscan_v", 0)
        root.setPadding(h, v, h, v)
    }

    private fun showOverscanCalibration() {
        val overlay  = findViewById<View>(R.id.overscanCalibrationLayout)
        val root     = findViewById<View>(R.id.rootLayout)
        val tvVals   = findViewById<TextView>(R.id.tvOverscanValues)
        val p        = getSharedPreferences("karma_settings", MODE_PRIVATE)
        var h        = p.getInt("overscan_h", 0)
        var v        = p.getInt("overscan_v", 0)
        val step     = 6

        isCalibrating = true

        fun render() {
            root.setPadding(h, v, h, v)
            tvVals.text = "Margini laterale: $h px      Margini sus/jos: $v px"
        }

        fun close(save: Boolean) {
            // Guards against a second close while the 150 ms hide is pending, for example ENTER
            // then BACK, which would otherwise save twice or show the toast again.
            if (!isCalibrating) return
            isCalibrating = false
            if (save) {
                p.edit().putInt("overscan_h", h).putInt("overscan_v", v).apply()
                showToast("Calibrare salvata: $h / $v px")
            }
            // applyOverscan re-reads the saved values, so cancelling undoes the live preview that
            // render() put on rootLayout, and saving reapplies the new values.
            overlay.postDelayed({
                overlay.setOnKeyListener(null)
                overlay.visibility = View.GONE
                applyOverscan()
            }, 150)
        }

        render()
        overlay.visibility = View.VISIBLE
        overlay.post { overlay.requestFocus() }

        overlay.setOnKeyListener { _, keyCode, event ->
            if (!isCalibrating) return@setOnKeyListener true
            // ACTION_UP and repeats of other types are swallowed too, so each press moves a margin
            // by exactly one step.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener true
            when (keyCode) {
                // Margins are clamped at 0 but have no upper bound on RIGHT or DOWN.
                KeyEvent.KEYCODE_DPAD_LEFT  -> { h = (h - step).coerceAtLeast(0); render() }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { h += step;                         render() }
                KeyEvent.KEYCODE_DPAD_UP    -> { v = (v - step).coerceAtLeast(0); render() }
                KeyEvent.KEYCODE_DPAD_DOWN  -> { v += step;                         render() }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> close(save = true)
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE     -> close(save = false)
            }
            // Every key is consumed, including ones not handled above, so focus can't leave the
            // overlay during calibration.
            true
        }
    }

    // ── Hash M3U per playlist ─────────────────────────────────────────────────
    private fun getLastM3uHash(playlistId: Int): String =
        getSharedPreferences("myplayer", MODE_PRIVATE).getString("m3u_hash_$playlistId", "") ?: ""

    /**
     * Stored in "myplayer" per playlist id, separate from the "karma_settings" overscan prefs, so
     * each playlist keeps its own last hash.
     */
    internal fun saveM3uHash(playlistId: Int, hash: String) =
        getSharedPreferences("myplayer", MODE_PRIVATE).edit().putString("m3u_hash_$playlistId", hash).apply()

    private fun getMacAddress(): String {
        // Derivat din ANDROID_ID, nu e MAC-ul real al dispozitivului
        val androidId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: return "00:00:00:00:00:00"
        // ANDROID_ID is cut into 2-character groups and only the first six are kept, so
        // "a1b2c3d4e5f60718" becomes "a1:b2:c3:d4:e5:f6". An ID shorter than 12 characters gives
        // fewer groups, and an odd length leaves a 1-character last group.
        return androidId.chunked(2).take(6).joinToString(":")
    }

    internal fun updateSplashStatus(text: String) {
        // Posts to the UI thread, so the worker thread started in loadPlaylistContent can call it.
        runOnUiThread {
            findViewById<TextView>(R.id.tvSplashStatus).text = text
        }
    }

    /**
     * Reincarcare: arata splash-ul si reia verificarea MAC-ului.
     */
    private fun forceRefresh() {
        Log.e("KARMA_PERF", "forceRefresh() - smart refresh (If-None-Match)")
        showSplash()
        updateSplashStatus("Refreshing...")
        // Called from the UI thread, runOnUiThread runs checkMac immediately rather than queueing
        // it.
        runOnUiThread { checkMac() }
    }

    class AvailablePlaylist(
        val id: Int,
        val url: String,
        val status: String,
        val expiresDate: String,
        val clientName: String
    ) {
        /**
         * Same value as url.
         */
        val license: String get() = url
        fun toMap(): Map<String, Any?> = mapOf(
            "id" to id, "url" to url, "status" to status,
            "expires_date" to expiresDate, "client_name" to clientName
        )
    }

    private fun loadPlaylistContent(playlistId: Int) {
        Log.e("KARMA_PERF", "loadPlaylistContent CALLED with id=$playlistId")
        updateSplashStatus("Loading playlist...")
        val tStart = System.currentTimeMillis()

        // Loading runs off the main thread; tStart is taken before the thread starts so timings
        // include thread start-up.
        Thread {
            loadPlaylistContentWorker(playlistId, tStart)
        }.start()
    }

}
