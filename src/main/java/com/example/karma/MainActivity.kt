/*
 * Runs a single-activity IPTV client for TV remotes and touch screens, driving one ExoPlayer
 * through several screens. Startup builds the player and wires the views, then checkMac asks the
 * server for the device's playlists and loadPlaylistContent fills the channel lists, from a
 * 24-hour database cache or a conditional download, before showHome. Home buttons set
 * categoryFilter and call showPlayer, which builds either an in-memory channel list for live and
 * radio or a poster grid for movies and series, with a category column and a search filter. Poster
 * clicks open movie or series detail screens, and activatePlayerView moves the one player between
 * three PlayerViews. Shared flags such as categoryFilter, selectedCategory, favoriteIds,
 * currentChannel, isFullscreen, inMovieDetail and inSeriesDetail tie the screens together, and
 * onBackPressed unwinds them in a fixed order.
 */
package com.example.karma

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The opt-in covers the media3 members marked unstable that the activity uses, such as
 * DefaultMediaSourceFactory, the PlayerView resize mode and keepContentOnPlayerReset, so the whole
 * class compiles without per-call annotations.
 */
@OptIn(UnstableApi::class)
class MainActivity : AppCompatActivity() {

    /**
     * The only player instance. It is built in onCreate and released in onDestroy, and at any time
     * it is attached to at most one of the main, movie-detail or series PlayerViews. Because it is
     * lateinit, reading it before onCreate runs throws.
     */
    private lateinit var player: ExoPlayer

    /**
     * Set by playChannel and read for list highlights, for resuming the channel in showPlayer and
     * for refreshing the EPG once loadEpg finishes. showHome stops playback but keeps this value,
     * which is how the channel is resumed when the same section is opened again.
     */
    internal var currentChannel: Channel? = null
    
    /**
     * Created in onCreate before any load path runs. Every playlist, series, episode and progress
     * query goes through it, some of them from worker threads.
     */
    internal lateinit var channelsDb: ChannelsDatabase
    
    /**
     * While true, a click on a channel or poster toggles it as a favorite instead of playing it.
     * The side button flips it and showPlayer resets it to false.
     */
    internal var favoritesMode = false
    /**
     * Stays false until setContentView has run, so the isFullscreen setter does not try to pad the
     * root view before the layout exists.
     */
    private var contentReady = false
    /**
     * True only while the overscan overlay is open. The key listener ignores keys once it is
     * false, and close() uses it so that saving or cancelling takes effect only once.
     */
    private var isCalibrating = false
    private var isFullscreen = false   // tine minte daca suntem in mod fullscreen
        set(value) {
            field = value
            // Every write goes through here, including setFullscreen. Fullscreen therefore drops
            // the overscan padding to zero, and leaving fullscreen restores the saved margins.
            if (contentReady) applyOverscan()
        }
    /**
     * onBackPressed checks this first, so Back closes the guide before anything else. buildEpgRows
     * also checks it, so a guide closed while its request was still running does not fill rows.
     */
    private var isGuideOpen = false
    /**
     * Shared by the movie and series fullscreen bars. The player key listeners use it to choose
     * between moving focus into a visible bar and showing the bar first, and a tap uses it to
     * toggle the bar.
     */
    private var fsControlsVisible = false
    /**
     * Cycles through 0, 1 and 2 on each press of the aspect button. applyAspectMode maps these to
     * FIT, FILL and ZOOM, and aspectModeLabel maps them to Original, Fill and Center. The value is
     * shared by the movie and series players.
     */
    private var aspectMode = 0
    /**
     * Time of the last Back press on the home screen. A second press within 2000 ms of it lets the
     * activity finish.
     */
    private var backPressTime = 0L
    /**
     * Partial CPU wake lock. It is acquired in onCreate and onRestart and released in onStop and
     * onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    internal var liveChannels: List<Channel> = emptyList()
    internal var radioChannels: List<Channel> = emptyList()

    /**
     * Main-thread handler for the 5-second auto-hide of the fullscreen bars. handlePlayerError
     * also posts its delayed retries here. removeCallbacks(hideControlsRunnable) removes only that
     * runnable and leaves any pending retry in place.
     */
    private val hideControlsHandler = Handler(Looper.getMainLooper())
    /**
     * Hides whichever fullscreen bar is showing: the series bar in the series detail, otherwise
     * the movie bar and its title, as exitMovieFullscreen does. Controls stay visible while paused
     * and are hidden only when playback is meant to run.
     */
    private val hideControlsRunnable = Runnable {
        if (player.playWhenReady) {
            if (inSeriesDetail) hideSeriesFullscreenControls() else {
                hideFullscreenControls()
                findViewById<View>(R.id.tvFsMovieTitle).visibility = View.GONE
            }
        }
    }
    // ── Seek bar real-time progress ─────────────────────────────────────────
    private val seekUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one repeating seek-bar updater. Both start methods stop the previous one
     * before posting, so two loops never update the bar at once.
     */
    private var seekUpdateRunnable: Runnable? = null

    /**
     * Category name paired with an item count. Positions match the rows of categoriesAdapter, and
     * the click and key handlers index into this list. The first entry is always the all-items
     * sentinel "Toate".
     */
    internal var categories: List<Pair<String, Int>> = emptyList()
    /**
     * "Toate" means no category filter, and "❤️ Favorite" means favorites only. Any other value is
     * compared by equality with Channel.category.
     */
    internal var selectedCategory = "Toate"
    /**
     * Rebuilt by setupCategoriesAdapter. onCategorySelected notifies it so the active-category
     * highlight is redrawn.
     */
    private var categoriesAdapter: ArrayAdapter<String>? = null
    /**
     * savedCategoryPos and savedChannelPos follow the D-pad selection in the two lists. showPlayer
     * resets both to 0 and sets them again when it resumes a saved channel.
     */
    private var savedCategoryPos = 0
    private var savedChannelPos = 0
    private var gridLastSelectedPosition = 0
    
    // EPG
    private var epgData: Map<String, List<EpgProgram>> = emptyMap()
    /**
     * Parses the EPG document that loadEpg downloads into epgData, keyed by channel id.
     */
    private val epgParser = EpgParser()
    // Tag pentru cererile EPG: raspunsurile cererilor mai vechi sunt ignorate
    private var epgRequestTag = 0

    /**
     * Used for the playlist list and playlist download calls, with 10-second connect and read
     * timeouts. The update, EPG and guide requests use HttpURLConnection with their own timeouts
     * instead.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    // MAC-ul dispozitivului; apelurile /api/* il transmit ca query param `mac`
    // (cu ":" inlocuit de "-").
    internal var macAddress: String = "00:00:00:00:00:00"

    // TV daca UI mode e televizor, are leanback sau nu are touchscreen
    private val isTvDevice by lazy {
        // The lazy delegate runs the checks once, on first access in showEpgGuide, and caches the
        // result. It decides only which hint text the guide shows.
        val um = getSystemService(UiModeManager::class.java)
        um?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature("android.software.leanback")
            || !packageManager.hasSystemFeature("android.hardware.touchscreen")
    }

    // Playlist and account data
    internal var playlistName: String = ""
    /**
     * Expiry and trial strings come from the playlists response, the cached metadata or the M3U
     * header, whichever wrote last. isUnlimited parses trialDaysLeft as a number.
     */
    internal var playlistExpiry: String = ""
    internal var trialDaysLeft: String = ""

    /**
     * Set by the home buttons just before showPlayer. Besides "live", "movie" and "series" it also
     * takes "radio". It picks the list source, the last_channel preference key and the EPG
     * visibility, and decides whether a retry seeks back into VOD.
     */
    private var categoryFilter = "live" // "live", "movie", "series"

    // Favorites management - folosim SharedPreferences pentru persistenta
    internal var favoriteIds: MutableSet<String> = LinkedHashSet()

    // Cuvinte cheie pentru filtrare categorii
    // Chei universale pentru clasificarea canalelor (din x-live / x-movie / x-series /
    // x-radio din antet).
    internal var liveKeywords: String=""
    /**
     * Each keyword field is a comma-separated list from the playlist header or cache. When a field
     * is empty, the classify* functions fall back to built-in defaults.
     */
    internal var movieKeywords: String=""
    internal var seriesKeywords: String=""
    internal var radioKeywords: String=""

    // Ordinea categoriilor Live (din x-live-order al playlist-ului).
    private var liveOrderList: List<String> = emptyList()
    // Channel list UI state
    private var inMemoryFilteredChannels = listOf<Channel>()
    /**
     * Its items mirror inMemoryFilteredChannels position by position, because the click and key
     * handlers read the channel from that list by the adapter position.
     */
    private var inMemoryAdapter: ArrayAdapter<Channel>? = null
    private var paginatedAdapter: PaginatedChannelsAdapter? = null

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. A cached playlist younger than this is
     * loaded without any network call.
     */
    private val DB_CACHE_TTL_MS = 86_400_000L   // 24h
    // Multi-playlist
    private var availablePlaylists: List<AvailablePlaylist> = emptyList()
    // Playlist-ul activ, trimis ca playlist_id in apelurile EPG.
    internal var currentPlaylistId = -1

    // ── Seriale si filme ─────────────────────────────────────────
    private var currentSeriesId = 0
    /**
     * The series entry, channel and id describe the open series detail. exitSeriesDetail clears
     * all three.
     */
    private var currentSeriesEntry: ChannelsDatabase.SeriesEntry? = null
    private var currentSeriesChannel: Channel? = null
    /**
     * True from showSeriesDetail until exitSeriesDetail. It routes Back and the auto-hide runnable
     * to the series variants, and it keeps the progress saver loop running.
     */
    private var inSeriesDetail = false
    /**
     * A non-null value means poster mode. applyCategoryFilter, applySearch, refreshChannelList and
     * playChannel all branch on it, which is why setupInMemoryMode sets it to null before building
     * the list adapter.
     */
    private var posterAdapter: PaginatedPosterAdapter? = null

    private var currentMovieChannel: Channel? = null
    /**
     * True while the movie detail screen is shown. Back and showHome check it to unwind that
     * screen first.
     */
    private var inMovieDetail = false
    // SERVER_URL = baza pentru apelurile /api/*.
    internal val SERVER_URL = BuildConfig.SERVER_URL

    /**
     * The seasons and episodes of the open series. They are assigned on worker threads and read on
     * the UI thread. Episode rows index into currentEpisodes by adapter position.
     */
    private var currentSeasons = listOf<ChannelsDatabase.SeasonEntry>()
    private var currentEpisodes = listOf<ChannelsDatabase.EpisodeEntry>()
    /**
     * Index into currentSeasons that marks the ticked season row. The episode title prefix uses
     * it, and it is also internal, so code outside this class can read it.
     */
    internal var currentSeasonIndex = 0         // sezonul selectat

    // Series player progress tracking
    private var seriesProgressSaver: Runnable? = null
    /**
     * The episode whose position the progress saver writes. It stays null outside the series
     * detail, so saving and finish checks do nothing there.
     */
    private var currentEpisode: ChannelsDatabase.EpisodeEntry? = null
    /**
     * Ensures the logging listener is added to the player once for the player's whole lifetime,
     * however many episodes are selected.
     */
    private var seriesPlayerListenerAttached = false
    // Reconnect resilience
    private var playerRetryCount = 0

    // Expirare "9999" sau peste 3650 de zile ramase = nelimitat
    private fun isUnlimited(): Boolean {
        // Any expiry string containing "9999" counts as unlimited. Otherwise trialDaysLeft must
        // parse as a number above 3650, so "4000" is unlimited while "30", an empty string or text
        // is not.
        if (playlistExpiry.contains("9999")) return true
        val d = trialDaysLeft.toLongOrNull()
        return d != null && d > 3650L
    }

    /**
     * Header text: "Nelimitat" when unlimited, otherwise for example "12 zile ramase" when
     * trialDaysLeft is "12".
     */
    private fun trialText(): String =
        if (isUnlimited()) "Nelimitat" else "$trialDaysLeft zile ramase"

    /**
     * Empty when unlimited, so the player header shows no expiry line.
     */
    private fun expiryHeaderText(): String =
        if (isUnlimited()) "" else "Expira: $playlistExpiry"

    /**
     * The order matters here. setContentView comes before contentReady and applyOverscan so
     * rootLayout exists, the player is built before the listeners that use it, and favorites load
     * before checkMac so category lists built later can include the favorites entry.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("KARMA_PERF", "APP STARTED")
        setContentView(R.layout.activity_main)
        // From here on, changes to isFullscreen may pad rootLayout.
        contentReady = true
        applyOverscan()
        // Verifica update-uri la 4 secunde dupa pornire
        window.decorView.postDelayed({ checkForUpdate() }, 4000)

        // Created before checkMac starts any load, since both the cache path and the series
        // screens depend on it.
        channelsDb = ChannelsDatabase(this)
        // Immersive sticky mode hides the status and navigation bars. A swipe shows them only
        // briefly.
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

        // Feeds every stream through the HTTP factory above, which allows redirects between http
        // and https and waits up to 15 s to connect and 30 s per read.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        val playerView = findViewById<PlayerView>(R.id.playerView)
        playerView.player = player

        // Errors go to handlePlayerError for up to three retries. Reaching READY resets the
        // counter, so each new failure streak gets three fresh attempts, and it also hides any
        // error overlay.
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                handlePlayerError(error)
            }
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    playerRetryCount = 0
                    hidePlayerError()
                }
            }
        })

        // Manual retry after the automatic attempts run out. It resets the counter and re-prepares
        // whatever media item is still loaded.
        findViewById<Button>(R.id.btnPlayerRetry).setOnClickListener {
            playerRetryCount = 0
            hidePlayerError()
            try { player.prepare(); player.playWhenReady = true } catch (_: Exception) {}
        }

        // Double-tap pe player → toggle fullscreen
        var lastClickTime = 0L
        // Double-tap detection through a captured timestamp. Taps at 1000 ms and 1250 ms are 250
        // ms apart, under 300, so fullscreen toggles. A third tap at 1600 ms is 350 ms later and
        // does not toggle.
        findViewById<PlayerView>(R.id.playerView).setOnClickListener {
            val now = System.currentTimeMillis()
            if (now - lastClickTime < 300L) {
                toggleFullscreen()
            }
            lastClickTime = now
        }

        // Partial wake lock (CPU)
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KarmaIPTV::WakeLock")
        // Not reference-counted: onStop and onDestroy let it go, onRestart takes it again.
        wakeLock?.setReferenceCounted(false)
        // Because the lock is not reference-counted, repeated acquire calls need only one release.
        wakeLock?.acquire()

        // Computed before any request, because every /api call carries it as the mac parameter.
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

        // Toggling the mode changes only how clicks behave and the heart icon. refreshChannelList
        // just redraws; it does not filter the list down to favorites.
        findViewById<LinearLayout>( R.id.btnSideFavorites).setOnClickListener {
            favoritesMode = !favoritesMode

            val icon  = findViewById<TextView>(R.id.tvSideFavoritesIcon)

            if (favoritesMode) {
                icon.text  = "❤️"
                icon.setTextColor(Color.RED)
            } else {
                icon.text  = "♡"
                icon.setTextColor(Color.WHITE)
            }
            refreshChannelList()
        }

        // Campul de cautare nu primeste focus la pornire
        val etSearch = findViewById<EditText>(R.id.etSearch)
        // Keeping the field unfocusable stops D-pad navigation from landing on it at startup. A
        // tap then makes it focusable on demand.
        etSearch.isFocusable = false
        etSearch.isFocusableInTouchMode = false
        // A tap gives it focus, so the user can type.
        etSearch.setOnClickListener { etSearch.isFocusableInTouchMode = true; etSearch.requestFocus() }
        // Each edit reruns applySearch. In poster mode the query goes to the adapter, and
        // otherwise the in-memory list is filtered again together with the selected category.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { applySearch() }
        })

        // Favorites must be loaded before checkMac so categories built later include the favorites
        // entry.
        loadFavorites()
        checkMac()
    }

    // ── Overscan calibration ─────────────────────────────────────────────────
    // Padding aplicat pe rootLayout; pasul de calibrare e de 6 px.
    private fun applyOverscan() {
        // Returns quietly when rootLayout is missing from the current content view.
        val root = findViewById<View>(R.id.rootLayout) ?: return
        // Fullscreen always uses zero padding, whatever was calibrated.
        if (isFullscreen) { root.setPadding(0, 0, 0, 0); return }
        val p = getSharedPreferences("karma_settings", MODE_PRIVATE)
        val h = p.getInt("overscan_h", 0)
        val v = p.getInt("overscan_v", 0)
        // The horizontal margin is applied to both left and right, and the vertical margin to top
        // and bottom. For example, h = 12 and v = 6 give padding (12, 6, 12, 6).
        root.setPadding(h, v, h, v)
    }

    /**
     * Live calibration. The D-pad edits the padding directly on rootLayout, OK saves to
     * karma_settings and Back cancels. On cancel, the delayed applyOverscan re-reads the saved
     * values, so the on-screen padding reverts.
     */
    private fun showOverscanCalibration() {
        val overlay  = findViewById<View>(R.id.overscanCalibrationLayout)
        val root     = findViewById<View>(R.id.rootLayout)
        val tvVals   = findViewById<TextView>(R.id.tvOverscanValues)
        val p        = getSharedPreferences("karma_settings", MODE_PRIVATE)
        var h        = p.getInt("overscan_h", 0)
        var v        = p.getInt("overscan_v", 0)
        val step     = 6

        // The key listener keeps consuming keys only while this is true.
        isCalibrating = true

        fun render() {
            root.setPadding(h, v, h, v)
            tvVals.text = "Margini laterale: $h px      Margini sus/jos: $v px"
        }

        // Runs once per opening. After 150 ms it removes the key listener, hides the overlay and
        // reapplies the stored padding, which after a save equals the new values.
        fun close(save: Boolean) {
            if (!isCalibrating) return
            isCalibrating = false
            if (save) {
                p.edit().putInt("overscan_h", h).putInt("overscan_v", v).apply()
                showToast("Calibrare salvata: $h / $v px")
            }
            overlay.postDelayed({
                overlay.setOnKeyListener(null)
                overlay.visibility = View.GONE
                applyOverscan()
            }, 150)
        }

        render()
        overlay.visibility = View.VISIBLE
        // Focus is requested after the next layout pass so the overlay's key listener receives the
        // D-pad events.
        overlay.post { overlay.requestFocus() }

        overlay.setOnKeyListener { _, keyCode, event ->
            if (!isCalibrating) return@setOnKeyListener true
            // Key-up events are consumed without acting, so each press changes a margin by exactly
            // one step.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener true
            when (keyCode) {
                // LEFT and UP are clamped at zero, while RIGHT and DOWN have no upper limit.
                // Starting from 0, two RIGHT presses give 12, and three LEFT presses after that
                // give 0, not -6.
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
            // Every key is consumed, including unmapped ones, so nothing reaches the screen
            // underneath while the overlay is open.
            true
        }
    }

    // ── Hash M3U per playlist ─────────────────────────────────────────────────
    private fun getLastM3uHash(playlistId: Int): String =
        getSharedPreferences("myplayer", MODE_PRIVATE).getString("m3u_hash_$playlistId", "") ?: ""

    /**
     * Stores the hash under m3u_hash_<playlistId>. The next download of that playlist sends it as
     * If-None-Match, and an empty value means no conditional request.
     */
    internal fun saveM3uHash(playlistId: Int, hash: String) =
        getSharedPreferences("myplayer", MODE_PRIVATE).edit().putString("m3u_hash_$playlistId", hash).apply()

    private fun getMacAddress(): String {
        // Derivat din ANDROID_ID, nu e MAC-ul real al dispozitivului
        val androidId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: return "00:00:00:00:00:00"
        // Takes the first six two-character chunks of ANDROID_ID and joins them with colons. For
        // example, "a1b2c3d4e5f60718" gives "a1:b2:c3:d4:e5:f6". A shorter id gives fewer groups.
        return androidId.chunked(2).take(6).joinToString(":")
    }

    /**
     * Wraps the update in runOnUiThread, so worker threads and OkHttp callbacks may call it
     * directly.
     */
    internal fun updateSplashStatus(text: String) {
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
        // When already on the UI thread, runOnUiThread runs checkMac at once, after the splash
        // text is set.
        runOnUiThread { checkMac() }
    }

    /**
     * One entry from the /api/playlists response. checkMac fills only id, name and isDefault, and
     * the other fields keep their empty defaults.
     */
    data class AvailablePlaylist(
        val id: Int,
        val name: String,
        val isDefault: Boolean,
        val url: String = "",
        val status: String = "",
        val expiresDate: String = "",
        val clientName: String = ""
    ) {
        /**
         * Alias that returns the same string as url.
         */
        val license: String get() = url
        /**
         * Uses the server's snake_case field names as the map keys.
         */
        fun toMap(): Map<String, Any?> = mapOf(
            "id" to id, "name" to name, "is_default" to isDefault, "url" to url, "status" to status,
            "expires_date" to expiresDate, "client_name" to clientName
        )
    }

    /**
     * Moves the work to a new thread because the first step reads playlist metadata from the
     * database. tStart travels along for the timing logs.
     */
    private fun loadPlaylistContent(playlistId: Int) {
        Log.e("KARMA_PERF", "loadPlaylistContent CALLED with id=$playlistId")
        updateSplashStatus("Loading playlist...")
        val tStart = System.currentTimeMillis()

        Thread {
            loadPlaylistContentBody(playlistId, tStart)
        }.start()
    }

    /**
     * Chooses between two paths. A fresh cache entry loads both lists from the database and shows
     * home. Otherwise the playlist is requested from the server, conditionally when a hash is
     * stored, and the response goes to PlaylistResponseCallback.
     */
    private fun loadPlaylistContentBody(playlistId: Int, tStart: Long) {
        val meta = channelsDb.getMetadata(playlistId)
        val now = System.currentTimeMillis()
        // Missing metadata gives Long.MAX_VALUE so the cache check fails. A cache fetched 3 h ago
        // has an age of 10,800,000 ms, below the 86,400,000 ms TTL, so it is used.
        val cacheAge = if (meta != null) now - meta.lastFetch else Long.MAX_VALUE
        val cacheValid = meta != null && cacheAge < DB_CACHE_TTL_MS

        if (cacheValid) {
            Log.e("KARMA_PERF", "DB cache HIT (age=${cacheAge / 1000}s) - lazy loading")
            updateSplashStatus("Loading from cache...")
            // cacheValid is true only when meta is non-null, which is what the !! relies on.
            playlistName = meta!!.playlistName
            playlistExpiry = meta.playlistExpiry
            trialDaysLeft = meta.trialDaysLeft
            liveKeywords = meta.liveKeywords
            movieKeywords = meta.movieKeywords
            seriesKeywords = meta.seriesKeywords
            radioKeywords = meta.radioKeywords
            // The EPG download runs on its own thread. loadEpg returns at once when the stored URL
            // is empty.
            loadEpg(meta.epgUrl)

            // The lists are read off the UI thread and then replaced whole, never mutated in
            // place; live is assigned before radio, so a reader may briefly see the new live list
            // with the old radio list. The home screen is shown only once both are loaded.
            Thread {
                val tLoad = System.currentTimeMillis()
                // toList gives this class its own list values, so readers never see a list being
                // filled.
                val liveLoaded = channelsDb.loadChannelsByType(playlistId, "live").toList()
                val radioLoaded = channelsDb.loadChannelsByType(playlistId, "radio").toList()
                Log.e("KARMA_PERF", "BG load DONE in ${System.currentTimeMillis() - tLoad}ms - live=${liveLoaded.size}, radio=${radioLoaded.size}")
                liveChannels = liveLoaded
                radioChannels = radioLoaded
                runOnUiThread {
                    // The playlist id and the remembered current_playlist_id change only after
                    // both lists are loaded, and only on the UI thread, just before the home
                    // screen appears.
                    currentPlaylistId = playlistId
                    getSharedPreferences("myplayer", MODE_PRIVATE).edit().putInt("current_playlist_id", playlistId).apply()
                    showHome()
                }
            }.start()
            // A cache hit makes no network call, so server-side changes show only after the TTL
            // runs out or a different playlist is loaded.
            return
        }

        val lastHash = getLastM3uHash(playlistId)
        // The hash is sent only when one was saved for this playlist, so the first download is
        // always unconditional.
        val sendConditional = lastHash.isNotEmpty()
        if (sendConditional) {
            Log.e("KARMA_PERF", "Sending If-None-Match=$lastHash")
            runOnUiThread { updateSplashStatus("Checking for updates...") }
        } else {
            Log.e("KARMA_PERF", "DB cache MISS - first download")
            runOnUiThread { updateSplashStatus("Downloading playlist...") }
        }
        // The server expects the MAC with dashes, for example a1-b2-c3-d4-e5-f6.
        val url = "$SERVER_URL/api/playlist?mac=${macAddress.replace(":", "-")}&playlist_id=$playlistId"

        // Request.Builder.url throws on a malformed URL. That case is shown as the trial-expired
        // screen, and no request is made.
        val request = try {
            val builder = Request.Builder().url(url)
            if (sendConditional) builder.header("If-None-Match", lastHash)
            builder.build()
        } catch (e: Exception) {
            runOnUiThread { showNotActivated(ErrorState.TRIAL_EXPIRED) }
            return
        }

        // OkHttp runs the callback on its own thread. The callback gets this activity, the
        // playlist id and the start time.
        client.newCall(request).enqueue(PlaylistResponseCallback(this, playlistId, tStart))
    }

    /**
     * Entry point of every (re)load. It asks which playlists this MAC may use, maps the HTTP
     * status and user status to error screens, stores the list and the account fields, and then
     * loads the saved, default or first playlist.
     */
    private fun checkMac() {
        val tCheckMac = System.currentTimeMillis()
        Log.e("KARMA_PERF", "checkMac() START")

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
                // A transport failure such as no connection or a timeout shows the network error
                // screen.
                runOnUiThread { showNotActivated(ErrorState.NETWORK_ERROR) }
            }
            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // The body is read on the OkHttp thread before switching to the UI thread, since
                // reading it is blocking I/O. A null body becomes an empty string, which fails
                // JSON parsing later.
                val body = response.body?.string() ?: ""
                Log.e("KARMA_PERF", "checkMac() HTTP response received in ${System.currentTimeMillis() - tCheckMac}ms, code=$code, body_size=${body.length}")
                runOnUiThread {
                    // Specific codes are checked before isSuccessful: 404 means no list, 403 means
                    // expired, and any other non-2xx code means a network error.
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
                        // Missing "playlists" or malformed JSON throws, and the catch below shows
                        // the invalid-list screen.
                        val json = JSONObject(body)
                        val playlistsArray = json.getJSONArray("playlists")
                        val user = json.optJSONObject("user")
                        val status = user?.optString("status", "") ?: ""

                        // An expired user is rejected before the playlist count is checked, so it
                        // sees the expiry message even when it has lists.
                        if (status == "expired") {
                            showNotActivated(ErrorState.TRIAL_EXPIRED)
                            return@runOnUiThread
                        }

                        if (playlistsArray.length() == 0) {
                            showNotActivated(ErrorState.NO_LIST_UPLOADED)
                            return@runOnUiThread
                        }

                        val parsedList = mutableListOf<AvailablePlaylist>()
                        for (i in 0 until playlistsArray.length()) {
                            val p = playlistsArray.getJSONObject(i)
                            // getInt and getString throw when id or name is missing, which turns
                            // the whole response into INVALID_LIST.
                            parsedList.add(AvailablePlaylist(
                                p.getInt("id"),
                                p.getString("name"),
                                p.optBoolean("is_default", false)
                            ))
                        }
                        availablePlaylists = parsedList

                        // Save user data
                        if (user != null) {
                            // These values replace whatever the cache or an earlier header set. A
                            // later M3U parse or cache load may replace them again.
                            playlistName = user.optString("display_name", "")
                            playlistExpiry = user.optString("expiry", "")
                            // A missing trial_days_left becomes "0", which isUnlimited treats as
                            // limited.
                            trialDaysLeft = user.optInt("trial_days_left", 0).toString()
                        }

                        val savedId = getSharedPreferences("myplayer", MODE_PRIVATE).getInt("current_playlist_id", -1)
                        // Prefers the saved playlist if it is still offered, then
                        // default_playlist_id, then the first entry. For example, with saved id 7
                        // and offered ids 3 and 5 with no default, the choice is 3.
                        val targetId = if (savedId != -1 && parsedList.any { it.id == savedId }) savedId
                                       else json.optInt("default_playlist_id", parsedList.first().id)

                        // Called on the UI thread, but the load itself moves to a worker thread at
                        // once.
                        loadPlaylistContent(targetId)

                    } catch (e: Exception) {
                        showNotActivated(ErrorState.INVALID_LIST)
                    }
                }
            }
        })
    }

    /**
     * Shows only the splash of the four top-level layouts. The detail screens are not touched
     * here.
     */
    private fun showSplash() {
        findViewById<View>(R.id.splashLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.notActivatedLayout).visibility = View.GONE
        findViewById<View>(R.id.homeLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.GONE
    }

    /**
     * Public entry to the error screen, defaulting to the trial-expired message. Only the texts
     * change with the state, and the three buttons keep the listeners set in onCreate.
     */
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
        btnSettings.setOnFocusChangeListener { _, hasFocus ->
            Log.e("KARMA_BUG", "btnSettings focus=$hasFocus")
        }
        btnPower.setOnFocusChangeListener { _, hasFocus ->
            Log.e("KARMA_BUG", "btnPower focus=$hasFocus")
        }

        // Set focus on reload
        btnReload.post { btnReload.requestFocus() }

        // Each ErrorState value used in this class has its own title, subtitle and web text.
        // NETWORK_ERROR clears the web text.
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
                tvWebsite.text = ""
            }
        }
    }

    /**
     * Common exit to the home screen. It closes any open series or movie detail, stops and clears
     * the player, shows account data and rebinds the home buttons. currentChannel is kept, which
     * showPlayer uses to resume.
     */
    fun showHome() {
        // exitSeriesDetail stops the player and moves it back to the main PlayerView itself, so
        // only the movie case needs a manual swap below.
        if (inSeriesDetail) exitSeriesDetail()

        // If detail movie was open, close it and reset fullscreen
        if (inMovieDetail) {
            inMovieDetail = false
            setFullscreen(false)
            findViewById<View>(R.id.movieDetailLayout).visibility = View.GONE
            val detailPV = findViewById<PlayerView>(R.id.detailPlayerView)
            val mainPV = findViewById<PlayerView>(R.id.playerView)
            // The player is detached from the detail view before being attached to the main one,
            // so only one view holds it.
            detailPV.player = null
            mainPV.player = player
        }

        findViewById<View>(R.id.splashLayout).visibility = View.GONE
        findViewById<View>(R.id.notActivatedLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.GONE
        findViewById<View>(R.id.homeLayout).visibility = View.VISIBLE

        // Stop and clear mean no audio keeps playing behind the home screen. They also drop the
        // media item that a later retry would re-prepare.
        player.stop()
        player.clearMediaItems()
        hidePlayerError()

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
            zoomOnFocus(v, 1.10f)
        }
        listOf(R.id.btnHomeRefresh, R.id.btnHomeChangePlaylist, R.id.btnHomeLanguage,
               R.id.btnHomeSettings, R.id.btnHomeInfo, R.id.btnHomePower).forEach { id ->
            zoomOnFocus(findViewById<View>(id), 1.06f)
        }

        // Focus on first item
        findViewById<View>(R.id.btnLiveTV).post { findViewById<View>(R.id.btnLiveTV).requestFocus() }
    }

    // Cuvinte-cheie pentru detectarea tipurilor
    private fun classifyMovieKw(): List<String> =
        if (movieKeywords.isNotEmpty()) movieKeywords.split(",").map { it.trim().lowercase() } else listOf("movie", "film", "vod", "cinema")

    private fun classifySeriesKw(): List<String> =
        if (seriesKeywords.isNotEmpty()) seriesKeywords.split(",").map { it.trim().lowercase() } else listOf("series", "serial", "seriale")

    private fun classifyRadioKw(): List<String> =
        if (radioKeywords.isNotEmpty()) radioKeywords.split(",").map { it.trim().lowercase() } else listOf("radio")

    // Clasifică un canal după numele categoriei
    private fun classifyChannel(category: String, movieKw: List<String>, seriesKw: List<String>, radioKw: List<String>): String {
        // Only the keyword checks use the lowercased name. The marker check below reads the
        // original text, since lowercasing would change those characters.
        val cat = category.lowercase()
        // Categoriile cu ᴿᴼ sunt totdeauna direct
        if (category.contains("ᴿᴼ")) return "live"
        // Canalele 24/7 (Cinema 24/7, Emisiuni 24/7) — totdeauna direct
        if (cat.contains("cinema 24/7")) return "live"
        if (cat.contains("emisiuni 24/7")) return "live"
        if (seriesKw.any { cat.contains(it) }) return "series"
        if (movieKw.any { cat.contains(it) }) return "movie"
        if (radioKw.any { cat.contains(it) }) return "radio"
        return "live"
    }

    /**
     * Opens one section, chosen by categoryFilter. It resets favorites mode, search and category,
     * lays out either the list with EPG or the full-width poster grid, builds the matching
     * adapters, resumes or restores a channel for live and radio, sets the initial focus and
     * configures the PlayerView for TV devices.
     */
    private fun showPlayer() {
        val tStart = System.currentTimeMillis()
        android.util.Log.e("KARMA_PERF", "showPlayer() START categoryFilter=$categoryFilter")
        selectedCategory = "Toate"
        favoritesMode    = false
        savedCategoryPos = 0
        savedChannelPos  = 0
        findViewById<TextView>(R.id.tvSideFavoritesIcon).apply { text = "♡"; setTextColor(Color.WHITE) }
        findViewById<EditText>(R.id.etSearch).setText("")
        findViewById<TextView>(R.id.tvHeaderCategory).text = ""
        findViewById<View>(R.id.notActivatedLayout).visibility  = View.GONE
        findViewById<View>(R.id.homeLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE

        findViewById<TextView>(R.id.tvHeaderPlaylist).text  = playlistName
        findViewById<TextView>(R.id.tvHeaderExpiry).text    = expiryHeaderText()
        findViewById<TextView>(R.id.tvHeaderTrial).text     = trialText()

        findViewById<TextView>(R.id.tvHeaderSection).text = when(categoryFilter) {
            "live" -> "Direct"; "movie" -> "Filme"; "series" -> "Seriale"; "radio" -> "Radio"; else -> ""
        }

        val listView = findViewById<ListView>(R.id.listChannels)
        val gridView = findViewById<GridView>(R.id.gridChannels)
        val channelsColumn = findViewById<LinearLayout>(R.id.channelsColumn)
        val playerRightColumn = findViewById<LinearLayout>(R.id.playerRightColumn)
        val listCategories = findViewById<ListView>(R.id.listCategories)

        // Poster mode gives the channel column all spare width through weight 1 and hides the
        // player column and the EPG.
        val isPosterMode = categoryFilter == "movie" || categoryFilter == "series"
        if (isPosterMode) {
            listView.visibility = View.GONE
            gridView.visibility = View.VISIBLE
            playerRightColumn.visibility = View.GONE
            val lp = channelsColumn.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = 1f
            channelsColumn.layoutParams = lp
            findViewById<LinearLayout>(R.id.epgLayout).visibility = View.GONE
            listCategories.nextFocusRightId = gridView.id
            gridView.nextFocusLeftId = listCategories.id
        } else {
            listView.visibility = View.VISIBLE
            gridView.visibility = View.GONE
            playerRightColumn.visibility = View.VISIBLE
            val lp = channelsColumn.layoutParams as LinearLayout.LayoutParams
            // 280 dp converted to pixels. At a density of 2.0 the column is 560 px wide.
            lp.width = (280 * resources.displayMetrics.density).toInt()
            lp.weight = 0f
            channelsColumn.layoutParams = lp
            // EPG doar pe direct, nu pe radio
            if (categoryFilter == "live") {
                findViewById<LinearLayout>(R.id.epgLayout).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.epgLayout).visibility = View.GONE
            }
            listCategories.nextFocusRightId = listView.id
            listView.nextFocusLeftId = listCategories.id
        }

        val tBeforeCats = System.currentTimeMillis()
        // Only the four known section names build adapters. Any other value would leave the
        // previous adapters in place.
        when (categoryFilter) {
            "live", "radio" -> setupInMemoryMode()
            "movie", "series" -> setupPosterMode()
        }
        android.util.Log.e("KARMA_PERF", "setup mode + categories took ${System.currentTimeMillis()-tBeforeCats}ms")

        // Reia canalul curent dacă e de tipul secțiunii (doar direct/radio)
        val savedChannel = if ((categoryFilter == "live" || categoryFilter == "radio") && currentChannel != null)
            currentChannel?.let { if (it.type == categoryFilter) it else null }
        else null

        if (savedChannel != null) {
            selectedCategory = savedChannel.category
            findViewById<TextView>(R.id.tvHeaderCategory).text = "  ▶  $selectedCategory"

            // The category filter runs first so inMemoryFilteredChannels holds only that category
            // before the channel index is searched.
            applyCategoryFilter()
            categoriesAdapter?.notifyDataSetChanged()

            val catIdx = categories.indexOfFirst { it.first == selectedCategory }
            if (catIdx >= 0) {
                savedCategoryPos = catIdx
                findViewById<ListView>(R.id.listCategories).setSelection(catIdx)
            }

            // Channels are matched by URL, because the lists are rebuilt and the objects may
            // differ.
            val chIdx = inMemoryFilteredChannels.indexOfFirst { it.url == savedChannel.url }
            if (chIdx >= 0) {
                savedChannelPos = chIdx
                // Posting waits for the adapter's new rows to be laid out before the selection is
                // set and highlighted.
                listView.post {
                    listView.setSelection(chIdx)
                    listView.requestFocus()
                    refreshChannelHighlights(listView)
                }
            }

            playChannel(savedChannel)
        } else {
            // Ultimul canal salvat pentru secțiunea curentă; pornește doar pe direct/radio
            val savedChannelUrl = getSharedPreferences("myplayer", MODE_PRIVATE)
                .getString("last_channel_$categoryFilter", null)
            // The saved URL is per section through the last_channel_<filter> key. Movie and series
            // look it up in the database, but the check below plays it back only for live and
            // radio.
            if (savedChannelUrl != null) {
                val lastChannel = when (categoryFilter) {
                    "live" -> liveChannels.firstOrNull { it.url == savedChannelUrl }
                    "radio" -> radioChannels.firstOrNull { it.url == savedChannelUrl }
                    else -> channelsDb.findChannelByUrl(currentPlaylistId, savedChannelUrl)
                }
                if (lastChannel != null && (categoryFilter == "live" || categoryFilter == "radio")) {
                    playChannel(lastChannel)
                }
            }
        }

        // Poster sections focus the grid at its first item, and list sections focus the channel
        // list.
        if (categoryFilter == "movie" || categoryFilter == "series") {
            // movie/series: focusul e pe grid
            gridView.post {
                gridView.requestFocus()
                gridView.setSelection(0)
            }
        } else {
            // live/radio: focusul pe listChannels
            listView.post {
                listView.requestFocus()
            }
        }

        // ── PlayerView setup ──────────────────────────────────────────────────
        val playerViewEl = findViewById<PlayerView>(R.id.playerView)

        // On devices that isFireTV does not match, the PlayerView keeps whatever controller and
        // key settings it already had.
        if (isFireTV()) {
            // live/radio: fără controller și fără focus pe player
            // movie/series: controller + setOnKeyListener pentru fullscreen
            if (categoryFilter == "live" || categoryFilter == "radio") {
                playerViewEl.useController  = false
                playerViewEl.isFocusable    = false
                playerViewEl.isFocusableInTouchMode = false
                playerViewEl.setOnKeyListener(null)
            } else {
                // Fire TV film/serial: controlerul e activ
                // Fullscreen doar cu OK apăsat pe playerView (nu pe butoanele din controller)
                playerViewEl.useController = true
                // The controller auto-hides after 3 s, and touches do not hide it early.
                playerViewEl.controllerShowTimeoutMs = 3000
                playerViewEl.controllerHideOnTouch = false
                playerViewEl.isFocusable = true
                playerViewEl.isFocusableInTouchMode = false
                playerViewEl.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                        toggleFullscreen()
                        true
                    } else false
                }
            }
        }
    }

    // Ordonează categoriile: cele cu ordin salvat primele, restul alfabetic
    private fun orderedLiveCategories(names: List<String>): List<String> {
        // The playlist's own order wins. Otherwise the order saved by an earlier parse is split
        // from its comma list.
        val order = if (liveOrderList.isNotEmpty()) liveOrderList else {
            val saved = getSharedPreferences("karma_settings", MODE_PRIVATE)
                .getString("live_order", "") ?: ""
            saved.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
        // With no order at all, categories are simply sorted alphabetically.
        if (order.isEmpty()) return names.sorted()
        val idx = order.withIndex().associate { it.value to it.index }
        // Listed names come first in list order, and the rest follow alphabetically. For example,
        // order [Sport, Stiri] and names [Filme, Stiri, Sport, Anime] give Sport, Stiri, Anime,
        // Filme.
        return names.sortedWith(compareBy({ idx[it] ?: Int.MAX_VALUE }, { it }))
    }

    /**
     * Builds the live or radio view fully in memory: a copy of the source list, categories with
     * counts in playlist order, and the list and category adapters.
     */
    private fun setupInMemoryMode() {
        val source = if (categoryFilter == "live") liveChannels else radioChannels
        // Copied so later filtering replaces this field without touching liveChannels or
        // radioChannels.
        inMemoryFilteredChannels = source.toList()

        android.util.Log.e("KARMA_BUG", "setupInMemoryMode: filter=$categoryFilter, source.size=${source.size}, first=${source.firstOrNull()?.name}")

        val orderedCats = mutableListOf("Toate")
        // The favorites row appears when any favorite exists, even when none of them belong to
        // this section.
        if (favoriteIds.isNotEmpty()) orderedCats.add("❤️ Favorite")
        orderedCats.addAll(orderedLiveCategories(source.map { it.category }.distinct()))

        categories = orderedCats.map { cat -> 
            Pair(cat, source.count { it.category == cat })
        }

        // Clearing posterAdapter switches applySearch, applyCategoryFilter, refreshChannelList and
        // playChannel to their in-memory branches, so it must happen before the adapters are
        // built.
        paginatedAdapter = null
        posterAdapter = null
        setupInMemoryAdapter()
        setupCategoriesAdapter()
    }

    /**
     * Builds the grid view for movies or series. Categories and counts come from the database, and
     * the poster adapter is reused when the playlist is unchanged.
     */
    private fun setupPosterMode() {
        val tCat = System.currentTimeMillis()
        // Series use the series table when the playlist has any series in it
        val hasXtream = (categoryFilter == "series") && channelsDb.getSeriesCount(currentPlaylistId) > 0
        android.util.Log.e("KARMA_PERF", "setupPosterMode: filter=$categoryFilter useXtreamSeries=$hasXtream seriesInDb=${channelsDb.getSeriesCount(currentPlaylistId)}")
        categories = buildList {
            if (hasXtream) {
                add(Pair("Toate", channelsDb.getSeriesCount(currentPlaylistId)))
                if (favoriteIds.isNotEmpty()) {
                    // In the series table branch, only favorites whose URL has the series prefix
                    // are counted.
                    val favCount = favoriteIds.count { it.startsWith("xtream-series:") }
                    if (favCount > 0) add(Pair("❤️ Favorite", favCount))
                }
                addAll(channelsDb.getSeriesCategories(currentPlaylistId))
            } else {
                add(Pair("Toate", channelsDb.getCountByType(currentPlaylistId, categoryFilter)))
                // Outside the series table, the favorites row shows the total size of favoriteIds,
                // for every section.
                if (favoriteIds.isNotEmpty()) add(Pair("❤️ Favorite", favoriteIds.size))
                addAll(channelsDb.getCategoriesForType(currentPlaylistId, categoryFilter))
            }
        }
        android.util.Log.e("KARMA_PERF", "getCategories $categoryFilter took ${System.currentTimeMillis() - tCat}ms, count=${categories.size}")

        // Clears the in-memory state so no list handler acts on stale channels while the grid is
        // shown.
        inMemoryFilteredChannels = emptyList()
        inMemoryAdapter = null
        paginatedAdapter = null
        // Create once per playlist; afterwards only update the filter on mode switch
        if (posterAdapter?.playlistId != currentPlaylistId) {
            posterAdapter = PaginatedPosterAdapter(
                this,
                channelsDb,
                currentPlaylistId,
                categoryFilter,
                null,
                null
            )
        } else {
            posterAdapter?.setFilter(categoryFilter, null, null)
        }
        posterAdapter?.setUseXtreamSeries(hasXtream)
        posterAdapter?.setCurrentChannelUrl(currentChannel?.url)
        posterAdapter?.setFavoritesMode(favoritesMode)
        posterAdapter?.setFavoriteIds(favoriteIds)
        posterAdapter?.setOnFavoriteToggle { ch -> toggleFavorite(ch) }
        // Called after all the setters so the count reflects the final type, series mode and
        // favorites state.
        posterAdapter?.recalculateCount()

        setupPosterGridView()
        setupCategoriesAdapter()
    }

    /**
     * Binds the poster adapter to the grid. Touch and OK both open or favorite the chosen poster.
     */
    private fun setupPosterGridView() {
        val gridView = findViewById<GridView>(R.id.gridChannels)
        gridView.adapter = posterAdapter

        gridView.isFocusable = true
        gridView.isFocusableInTouchMode = false
        // Blocking descendant focus keeps focus on the GridView itself, so the D-pad moves the
        // grid's selection instead of focusing the poster views.
        gridView.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS

        // Touch: GridView delivers the proper adapter item; use its position
        gridView.setOnItemClickListener { _, _, position, _ ->
            android.util.Log.e("KARMA_BUG", "GRID ITEM CLICK position=$position")
            // The adapter resolves the position to a Channel. A null item is ignored.
            posterAdapter?.getItem(position)?.let { channel ->
                if (favoritesMode) toggleFavorite(channel) else routePosterClick(channel)
            }
        }

        // D-pad / TV remote: center or enter opens (or toggles as favorite) the selected poster
        gridView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                if (gridView.hasFocus()) {
                    val selectedPos = gridView.selectedItemPosition
                    // Fallback: derive the position from the focused child when nothing is selected
                    val pos = if (selectedPos >= 0) selectedPos else {
                        gridView.focusedChild?.let { gridView.getPositionForView(it) } ?: -1
                    }
                    if (pos >= 0) {
                        posterAdapter?.getItem(pos)?.let { channel ->
                            if (favoritesMode) toggleFavorite(channel) else routePosterClick(channel)
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            // Keys not handled here fall through to the GridView's own D-pad navigation.
            false
        }

        // Refresh the category highlights once the grid gains focus
        gridView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                gridView.post {
                    refreshCategoryHighlights(findViewById(R.id.listCategories))
                }
            }
        }
    }

    /**
     * Simple text list for live and radio channels. Click and OK play a channel, toggle it as a
     * favorite or toggle fullscreen when it is already playing.
     */
    private fun setupInMemoryAdapter() {
        android.util.Log.e("KARMA_BUG", "setupInMemoryAdapter: inMemoryFilteredChannels.size=${inMemoryFilteredChannels.size}, first=${inMemoryFilteredChannels.firstOrNull()?.name}")
        val channelsListView = findViewById<ListView>(R.id.listChannels)
        // The adapter gets its own ArrayList, so its clear and addAll calls in applySearch never
        // modify inMemoryFilteredChannels itself.
        inMemoryAdapter = object : ArrayAdapter<Channel>(this, android.R.layout.simple_list_item_1, ArrayList(inMemoryFilteredChannels)) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as TextView).text = getItem(position)?.name
                return view
            }
        }
        channelsListView.adapter = inMemoryAdapter

        channelsListView.setOnItemClickListener { _, _, position, _ ->
            if (position in inMemoryFilteredChannels.indices) {
                val channel = inMemoryFilteredChannels[position]
                if (favoritesMode) {
                    toggleFavorite(channel)
                } else if (channel.url == currentChannel?.url) {
                    toggleFullscreen()
                } else {
                    playChannel(channel)
                }
            }
        }

        channelsListView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                savedChannelPos = position
                refreshChannelHighlights(channelsListView)
                refreshCategoryHighlights(findViewById(R.id.listCategories))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        channelsListView.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (v == channelsListView && channelsListView.hasFocus()) {
                    val selPos = channelsListView.selectedItemPosition
                    if (selPos >= 0 && selPos < inMemoryFilteredChannels.size) {
                        val channel = inMemoryFilteredChannels[selPos]
                        if (favoritesMode) {
                            toggleFavorite(channel)
                        } else if (channel.url == currentChannel?.url) {
                            toggleFullscreen()
                        } else {
                            playChannel(channel)
                        }
                        return@setOnKeyListener true
                    }
                }
            }
            // UP on the first row is consumed, so focus does not leave the list upward.
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (channelsListView.selectedItemPosition == 0) return@setOnKeyListener true
            }
            false
        }
        channelsListView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) channelsListView.post {
                refreshChannelHighlights(channelsListView)
                refreshCategoryHighlights(findViewById(R.id.listCategories))
            }
        }
    }

    /**
     * Colors only the rows currently on screen. Row i sits at position firstVisible + i, so with
     * firstVisible 10, child 2 is position 12. The playing channel is yellow whether or not it is
     * focused, the focused row gets a border, and the rest are transparent.
     */
    private fun refreshChannelHighlights(listView: ListView) {
        val sel = listView.selectedItemPosition
        val first = listView.firstVisiblePosition
        for (i in 0 until listView.childCount) {
            val child = listView.getChildAt(i)
            val pos = first + i
            val isSel = pos == sel && listView.hasFocus()
            val isCur = pos < inMemoryFilteredChannels.size && inMemoryFilteredChannels[pos].url == currentChannel?.url
            when {
                isCur -> child.setBackgroundColor(android.graphics.Color.parseColor("#FFC107"))
                isSel -> child.setBackgroundResource(R.drawable.bg_item_focused_border)
                else -> child.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        }
    }

    /**
     * Lists category names in the order of categories. Touch and OK both call onCategorySelected.
     */
    private fun setupCategoriesAdapter() {
        val categoriesListView = findViewById<ListView>(R.id.listCategories)
        categoriesAdapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories.map { it.first }) {}
        categoriesListView.adapter = categoriesAdapter
        // Touch click listener: navigate to selected category
        categoriesListView.setOnItemClickListener { _, _, position, _ ->
            if (position in categories.indices) {
                // Switching category starts the channel selection at the top.
                savedChannelPos = 0 // reset channel pos when switching category
                onCategorySelected(categories[position].first)
            }
        }

        categoriesListView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                savedCategoryPos = position
                refreshCategoryHighlights(categoriesListView)
                refreshChannelHighlights(findViewById(R.id.listChannels))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // D-pad / remote: center or enter opens the selected category
        categoriesListView.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (v == categoriesListView && categoriesListView.hasFocus()) {
                    val selPos = categoriesListView.selectedItemPosition
                    if (selPos >= 0 && selPos < categories.size) {
                        onCategorySelected(categories[selPos].first)
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
        // Highlight refresh on focus change
        categoriesListView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) categoriesListView.post {
                refreshCategoryHighlights(categoriesListView)
                refreshChannelHighlights(findViewById(R.id.listChannels))
            }
        }
    }

    /**
     * Helper for OK on a category list. It applies the category, then moves focus to position 0 of
     * the grid or the channel list. It returns false for any other key, for a view that is not the
     * list, or for an invalid selection.
     */
    private fun handleCategoryKey(listView: ListView, activity: MainActivity, v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false
        if (v != listView || !listView.hasFocus()) return false

        val sel = listView.selectedItemPosition
        if (sel < 0 || sel >= activity.categories.size) return false

        activity.savedChannelPos = 0
        activity.onCategorySelected(activity.categories[sel].first)

        if (activity.categoryFilter == "movie" || activity.categoryFilter == "series") {
            val grid = activity.findViewById<GridView>(R.id.gridChannels)
            grid.post { grid.setSelection(0); grid.requestFocus() }
        } else {
            val channels = activity.findViewById<ListView>(R.id.listChannels)
            channels.post { channels.setSelection(0); channels.requestFocus() }
        }
        return true
    }

    /**
     * Focus helper for a category list. On gain it redraws both the category and channel
     * highlights, and on loss only the category highlights, each after a post so the rows have
     * their new state.
     */
    private fun onCategoryFocusChanged(listView: ListView, activity: MainActivity, v: View, hasFocus: Boolean) {
        // On focus gain: refresh category and channel highlights
        // On focus loss: refresh category highlights only
        if (hasFocus) {
            listView.post {
                activity.refreshCategoryHighlights(listView)
                val listChannels = activity.findViewById<ListView>(R.id.listChannels)
                activity.refreshChannelHighlights(listChannels)
            }
        } else {
            listView.post {
                activity.refreshCategoryHighlights(listView)
            }
        }
    }

    /**
     * The active category, meaning the one equal to selectedCategory, is yellow and wins over the
     * focus border. Only visible children are recolored, by absolute position.
     */
    private fun refreshCategoryHighlights(listView: ListView) {
        val selectedPos = listView.selectedItemPosition
        val visibleFirst = listView.firstVisiblePosition
        val visibleCount = listView.childCount

        for (i in 0 until visibleCount) {
            val child = listView.getChildAt(i)
            val absPos = visibleFirst + i
            val isCatFocused = (absPos == selectedPos && listView.hasFocus())
            val isCatActive = (absPos < categories.size && categories[absPos].first == selectedCategory)
            when {
                isCatActive -> child.setBackgroundColor(android.graphics.Color.parseColor("#FFC107"))  // yellow — active selection
                isCatFocused -> child.setBackgroundResource(R.drawable.bg_item_focused_border)  // border only
                else -> child.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        }
    }

    /**
     * Sets the filter and the header, then notifies the category adapter so the rows redraw and
     * pick up the new active highlight.
     */
    private fun onCategorySelected(catName: String) {
        selectedCategory = catName
        val tvHeader = findViewById<TextView>(R.id.tvHeaderCategory)
        tvHeader.text = "  ▶  $catName"
        applyCategoryFilter()
        // Refresh the category list so the active highlight updates
        categoriesAdapter?.notifyDataSetChanged()
    }

    /**
     * In poster mode the category goes to the adapter, with "Toate" becoming null for no filter.
     * In list mode the category is applied together with the current search text.
     */
    private fun applyCategoryFilter() {
        if (posterAdapter != null) {
            val filter = if (selectedCategory == "Toate") null
                else if (selectedCategory == "❤️ Favorite") "❤️ Favorite"
                else selectedCategory
            posterAdapter?.setCategory(filter)
        } else {
            applySearch()
        }
    }

    /**
     * Applies the search text. In list mode it filters the section source by a case-insensitive
     * name match and by the selected category, where favorites compare channel URLs. For example,
     * "pro" matches "ProTV HD". Any exception is logged and dropped.
     */
    private fun applySearch() {
        try {
        val query = findViewById<EditText>(R.id.etSearch).text.toString()
        if (posterAdapter != null) {
            val poster = posterAdapter!!
            poster.setSearch(if (query.isEmpty()) null else query)
        } else {
            val source = if (categoryFilter == "live") liveChannels else radioChannels
            inMemoryFilteredChannels = source.filter { channel ->
                val nameMatch = query.isEmpty() || channel.name.lowercase().contains(query.lowercase())
                val catMatch = when (selectedCategory) {
                    "Toate" -> true
                    "❤️ Favorite" -> favoriteIds.contains(channel.url)
                    else -> channel.category == selectedCategory
                }
                nameMatch && catMatch
            }
            // The adapter is refilled in place, so its positions again line up with
            // inMemoryFilteredChannels.
            inMemoryAdapter?.clear()
            inMemoryAdapter?.addAll(inMemoryFilteredChannels)
            inMemoryAdapter?.notifyDataSetChanged()
        }
        } catch (e: Exception) {
            android.util.Log.e("KARMA", "applySearch error: ${e.message}")
        }
    }

    /**
     * Redraws without refiltering. Poster mode also pushes the current favorites mode and ids to
     * the adapter.
     */
    private fun refreshChannelList() {
        if (posterAdapter != null) {
            val poster = posterAdapter!!
            poster.setFavoritesMode(favoritesMode)
            poster.setFavoriteIds(favoriteIds)
            poster.notifyDataSetChanged()
        } else {
            inMemoryAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Back unwinds one layer at a time, in this order: guide, series fullscreen, series detail,
     * movie fullscreen, movie detail, list fullscreen, player to home, and then the double-press
     * exit on home.
     */
    override fun onBackPressed() {
        if (isGuideOpen) {
            hideEpgGuide()
            return
        }
        if (inSeriesDetail && isFullscreen) {
            exitSeriesFullscreen()
            return
        }
        if (inSeriesDetail) {
            exitSeriesDetail()
            return
        }
        if (inMovieDetail && isFullscreen) {
            exitMovieFullscreen()
            return
        }
        if (inMovieDetail) {
            exitMovieDetail()
            return
        }
        if (isFullscreen) {
            toggleFullscreen()
            return
        }
        val isHome = findViewById<View>(R.id.homeLayout).visibility == View.VISIBLE
        val isPlayer = findViewById<View>(R.id.playerLayout).visibility == View.VISIBLE
        if (isPlayer) {
            showHome()
            return
        }
        if (isHome) {
            val now = System.currentTimeMillis()
            // Presses at 0 ms and 1500 ms exit. A press at 2500 ms after one at 0 ms only shows
            // the toast again and restarts the window.
            if (now - backPressTime < 2000) {
                super.onBackPressed()
            } else {
                backPressTime = now
                showToast("Apasa din nou pentru a iesi")
            }
            return
        }
        super.onBackPressed()
    }

    private fun showChangePlaylistDialog() {
        if (availablePlaylists.isEmpty()) {
            showToast("Nicio lista disponibila")
            return
        }

        // The current playlist is marked with a check. If it is not in the list, the index is -1
        // and no item is preselected.
        val names = availablePlaylists.map { if (it.id == currentPlaylistId) "✓ ${it.name}" else it.name }.toTypedArray()
        val currentIndex = availablePlaylists.indexOfFirst { it.id == currentPlaylistId }

        android.app.AlertDialog.Builder(this)
            .setTitle("Schimba lista")
            .setSingleChoiceItems(names, currentIndex) { dialog, which ->
                val selected = availablePlaylists[which]
                dialog.dismiss()
                // Choosing the playlist already loaded only closes the dialog.
                if (selected.id != currentPlaylistId) {
                    showSplash()
                    updateSplashStatus("Switching to ${selected.name}...")
                    loadPlaylistContent(selected.id)
                }
            }
            .setNegativeButton("Anuleaza", null)
            .show()
    }

    /**
     * Shows the settings dialog and writes each choice straight to karma_settings when it changes.
     * The dialog has no save step.
     */
    private fun showSettingsDialog() {
        val prefs = getSharedPreferences("karma_settings", Context.MODE_PRIVATE)
        val dialogView = layoutInflater.inflate(R.layout.dialog_settings, null)

        val switchLastChannel = dialogView.findViewById<Switch>(R.id.switchLastChannel)
        val switchSearchCategory = dialogView.findViewById<Switch>(R.id.switchSearchCategory)
        val switchLockMac = dialogView.findViewById<Switch>(R.id.switchLockMac)
        val btnSortCategories = dialogView.findViewById<Button>(R.id.btnSortCategories)
        val btnSortContent = dialogView.findViewById<Button>(R.id.btnSortContent)
        val btnMediaCodec = dialogView.findViewById<Button>(R.id.btnMediaCodec)
        val btnChangePIN = dialogView.findViewById<Button>(R.id.btnChangePIN)
        val btnClose = dialogView.findViewById<Button>(R.id.btnSettingsClose)

        switchLastChannel.isChecked = prefs.getBoolean("last_channel", false)
        switchSearchCategory.isChecked = prefs.getBoolean("search_category", false)
        switchLockMac.isChecked = prefs.getBoolean("lock_mac", false)
        // Shows "Player 1" when no codec choice was stored.
        btnMediaCodec.text = prefs.getString("media_codec", "Player 1")

        val dialog = android.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // Row clicks
        dialogView.findViewById<View>(R.id.rowCalibrate).setOnClickListener {
            // The dialog closes first so the calibration overlay can take focus.
            dialog.dismiss()
            showOverscanCalibration()
        }

        dialogView.findViewById<View>(R.id.rowSortCategories).setOnClickListener {
            val options = arrayOf("Implicit", "A-Z", "Z-A")
            android.app.AlertDialog.Builder(this)
                .setTitle("Sorteaza categoriile")
                .setItems(options) { _, which ->
                    btnSortCategories.text = options[which]
                    prefs.edit().putString("sort_categories", options[which]).apply()
                }.show()
        }

        dialogView.findViewById<View>(R.id.rowSortContent).setOnClickListener {
            val options = arrayOf("Implicit", "A-Z", "Z-A")
            android.app.AlertDialog.Builder(this)
                .setTitle("Sorteaza continutul")
                .setItems(options) { _, which ->
                    btnSortContent.text = options[which]
                    prefs.edit().putString("sort_content", options[which]).apply()
                }.show()
        }

        dialogView.findViewById<View>(R.id.rowMediaCodec).setOnClickListener {
            val options = arrayOf("Player 1", "Player 2")
            android.app.AlertDialog.Builder(this)
                .setTitle("Biblioteca codec media")
                .setItems(options) { _, which ->
                    btnMediaCodec.text = options[which]
                    prefs.edit().putString("media_codec", options[which]).apply()
                }.show()
        }

        btnChangePIN.setOnClickListener {
            val pinInput = EditText(this)
            pinInput.hint = "Introdu noul PIN"
            pinInput.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            pinInput.setTextColor(android.graphics.Color.WHITE)
            pinInput.setBackgroundColor(android.graphics.Color.DKGRAY)
            android.app.AlertDialog.Builder(this)
                .setTitle("Schimba PIN-ul")
                .setView(pinInput)
                .setPositiveButton("Salveaza") { _, _ ->
                    val pin = pinInput.text.toString()
                    // The PIN must be exactly four characters. The numeric input type limits what
                    // can be typed.
                    if (pin.length == 4) {
                        prefs.edit().putString("pin", pin).apply()
                        showToast("PIN schimbat!")
                    } else showToast("PIN-ul trebuie sa aiba 4 cifre!")
                }
                .setNegativeButton("Anuleaza", null)
                .show()
        }

        // Row clicks below flip the switch, and the flip fires these listeners, so both paths
        // write the preference.
        switchLastChannel.setOnCheckedChangeListener { _, isChecked -> prefs.edit().putBoolean("last_channel", isChecked).apply() }
        switchSearchCategory.setOnCheckedChangeListener { _, isChecked -> prefs.edit().putBoolean("search_category", isChecked).apply() }
        switchLockMac.setOnCheckedChangeListener { _, isChecked -> prefs.edit().putBoolean("lock_mac", isChecked).apply() }

        // Rows overlay: clicking row also toggles
        dialogView.findViewById<View>(R.id.rowLastChannel).setOnClickListener { switchLastChannel.isChecked = !switchLastChannel.isChecked }
        dialogView.findViewById<View>(R.id.rowSearchCategory).setOnClickListener { switchSearchCategory.isChecked = !switchSearchCategory.isChecked }
        dialogView.findViewById<View>(R.id.rowLockMac).setOnClickListener { switchLockMac.isChecked = !switchLockMac.isChecked }

        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()

        // Focus on first row
        val firstRow = dialogView.findViewById<View>(R.id.rowLastChannel)
        firstRow.post { firstRow.requestFocus() }
    }

    /**
     * Checks the server for a newer build on a background thread. A missing versionCode counts as
     * 0, so it never triggers the dialog. All failures are only logged.
     */
    private fun checkForUpdate() {
        Thread {
            try {
                val conn = URL("$SERVER_URL/api/app_version").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("User-Agent", "KarmaPlayer")
                val txt = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                conn.disconnect()
                val json = JSONObject(txt)
                var localCode = 0
                val remoteCode = json.optInt("versionCode", 0)
                try {
                    @Suppress("DEPRECATION")
                    localCode = packageManager.getPackageInfo(packageName, 0).versionCode
                } catch (_: Exception) {}
                if (remoteCode > localCode) {
                    val verName = json.optString("versionName", "")
                    val changelog = json.optString("changelog", "")
                    // When the response has no url, the server's /download path is used.
                    val apkUrl = json.optString("url", "$SERVER_URL/download")
                    runOnUiThread { showUpdateDialog(verName, changelog, apkUrl) }
                }
            } catch (e: Exception) {
                Log.w("KARMA_UPDATE", "checkForUpdate failed: ${e.message}")
            }
        }.start()
    }

    private fun showUpdateDialog(verName: String, changelog: String, apkUrl: String) {
        // Skips the dialog if the activity is already finishing by the time the background check
        // returns.
        if (isFinishing) return
        val msg = buildString {
            append("A aparut o versiune noua")
            if (verName.isNotEmpty()) append(" ($verName)")
            append(".")
            if (changelog.isNotEmpty()) {
                append("\n\n")
                append(changelog)
            }
            append("\n\nVrei sa actualizezi acum?")
        }
        AlertDialog.Builder(this)
            .setTitle("Actualizare disponibila")
            .setMessage(msg)
            .setPositiveButton("Actualizeaza") { _, _ -> downloadAndInstallUpdate(apkUrl) }
            .setNegativeButton("Mai tarziu", null)
            .show()
    }

    /**
     * Deletes any earlier download, enqueues the APK into the app's external files directory and
     * registers a receiver. The receiver waits for this download's final status, unregisters
     * itself and installs only a successful APK whose package name matches this app.
     */
    private fun downloadAndInstallUpdate(apkUrl: String) {
        try {
            showToast("Se descarca actualizarea...")
            val dir = File(getExternalFilesDir(null), "updates")
            dir.mkdirs()
            val apkFile = File(dir, "karma-update.apk")
            if (apkFile.exists()) apkFile.delete()
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle("Karma Player")
                .setDescription("Se descarca actualizarea")
                .setDestinationUri(Uri.fromFile(apkFile))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val id = dm.enqueue(req)
            // Installs the APK once this particular download has finished
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val doneId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                    // Completion broadcasts for other downloads are ignored.
                    if (doneId != id) return
                    val status = downloadStatus(dm, id)
                    // A non-final status leaves the receiver registered so it can handle a later
                    // broadcast for the same id.
                    if (status == DownloadManager.STATUS_PENDING ||
                        status == DownloadManager.STATUS_RUNNING ||
                        status == DownloadManager.STATUS_PAUSED) return
                    try { unregisterReceiver(this) } catch (_: Exception) {}
                    if (status == DownloadManager.STATUS_SUCCESSFUL && isUpdateForThisApp(apkFile)) {
                        installApk(apkFile)
                    } else {
                        Log.e("KARMA_UPDATE", "download not usable, status=$status")
                        showToast("Instalare esuata")
                    }
                }
            }
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // From Android 13 a runtime receiver must declare an export flag. It is exported here
            // so the system download service's broadcast can reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            Log.e("KARMA_UPDATE", "download failed: ${e.message}")
            showToast("Descarcare esuata. Incearca manual din Downloader.")
        }
    }

    /**
     * Returns the COLUMN_STATUS of the download. A query that finds no row is reported as
     * STATUS_FAILED.
     */
    private fun downloadStatus(dm: DownloadManager, id: Long): Int {
        dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (c.moveToFirst()) return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        }
        return DownloadManager.STATUS_FAILED
    }

    /**
     * An APK the package manager cannot parse returns false, and so does one with a different
     * package name.
     */
    private fun isUpdateForThisApp(apkFile: File): Boolean {
        val info = packageManager.getPackageArchiveInfo(apkFile.path, 0) ?: return false
        return info.packageName == packageName
    }

    fun installApk(apkFile: File) {
        try {
            // FileProvider needs the authority "<package>.fileprovider" to match a provider
            // declared for this app. The read grant lets the installer open the content URI.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("KARMA_UPDATE", "install failed: ${e.message}")
            showToast("Instalare esuata: ${e.message}")
        }
    }

    /**
     * Retries up to three times, 1.5 s apart, with the count shown in the overlay. For example,
     * errors one to three show 1/3 to 3/3, and a fourth shows the final message with a Retry
     * button. READY or the button resets the count.
     */
    private fun handlePlayerError(error: androidx.media3.common.PlaybackException) {
        Log.e("KARMA_PLAYER", "onPlayerError ${error.errorCodeName}: ${error.message}")
        // The position is captured before prepare resets it, so a VOD retry can seek back to the
        // same place.
        val startPos = player.currentPosition.coerceAtLeast(0)

        if (playerRetryCount < 3) {
            playerRetryCount++
            showPlayerError("Se reconecteaza... ($playerRetryCount/3)", false)
            hideControlsHandler.postDelayed({
                try {
                    player.prepare()
                    // Resume VOD from where it stopped; live and radio start over.
                    if (startPos > 0 && categoryFilter != "live" && categoryFilter != "radio") player.seekTo(startPos)
                    player.playWhenReady = true
                } catch (_: Exception) {}
            }, 1500)
        } else {
            showPlayerError("Eroare la redare. Verifica conexiunea sau incearca din nou.", true)
        }
    }

    private fun showPlayerError(msg: String, showRetry: Boolean) {
        findViewById<TextView>(R.id.tvPlayerError).text = msg
        val btn = findViewById<View>(R.id.btnPlayerRetry)
        btn.visibility = if (showRetry) View.VISIBLE else View.GONE
        findViewById<View>(R.id.playerErrorOverlay).visibility = View.VISIBLE
        // Focus goes to the Retry button only for the final error, so a remote can press it
        // directly.
        if (showRetry) btn.post { btn.requestFocus() }
    }

    private fun hidePlayerError() {
        findViewById<View>(R.id.playerErrorOverlay).visibility = View.GONE
    }

    /**
     * Builds parallel lists in which options[i] is run by actions[i]. Audio tracks come first,
     * then a "subtitles off" entry when any text group exists, then each supported subtitle track.
     * Each track is labeled by its label, then its language, then a numbered fallback.
     */
    private fun showTrackDialog() {
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        val tracks = player.currentTracks

        for (group in tracks.groups) {
            if (group.type == androidx.media3.common.C.TRACK_TYPE_AUDIO && group.isSupported) {
                for (i in 0 until group.length) {
                    val fmt = group.getTrackFormat(i)
                    val label = fmt.label ?: fmt.language ?: "Audio ${i+1}"
                    val selected = group.isTrackSelected(i)
                    options += "🔊 $label${if (selected) "  ✓" else ""}"
                    // Each action captures its own group and index and overrides the track
                    // selection for that track type.
                    actions += {
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setOverrideForType(androidx.media3.common.TrackSelectionOverride(group.mediaTrackGroup, i))
                            .build()
                    }
                }
            }
        }
        val hasSubs = tracks.groups.any { it.type == androidx.media3.common.C.TRACK_TYPE_TEXT }
        if (hasSubs) {
            options += "💬 Subtitrare: Oprit"
            actions += {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, true)
                    .build()
            }
            for (group in tracks.groups) {
                if (group.type == androidx.media3.common.C.TRACK_TYPE_TEXT && group.isSupported) {
                    for (i in 0 until group.length) {
                        val fmt = group.getTrackFormat(i)
                        val label = fmt.label ?: fmt.language ?: "Sub ${i+1}"
                        val selected = group.isTrackSelected(i)
                        options += "💬 $label${if (selected) "  ✓" else ""}"
                        actions += {
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(androidx.media3.common.TrackSelectionOverride(group.mediaTrackGroup, i))
                                .build()
                        }
                    }
                }
            }
        }

        if (options.isEmpty()) { showToast("Nu exista piste audio/subtitrare"); return }

        android.app.AlertDialog.Builder(this)
            .setTitle("Audio si subtitrare")
            .setItems(options.toTypedArray()) { _, which -> actions[which].invoke() }
            .show()
    }

    // ─── Interactive EPG Guide ───

    private fun showEpgGuide() {
        // On live, the guide uses the currently filtered list; elsewhere it uses all live
        // channels. Only channels with a tvg id are kept, capped at 80 rows.
        val channels = (if (categoryFilter == "live") inMemoryFilteredChannels else liveChannels)
            .filter { it.tvgId.isNotEmpty() }.take(80)
        if (channels.isEmpty()) { showToast("Niciun canal cu program (EPG)"); return }

        val rowsContainer = findViewById<android.widget.LinearLayout>(R.id.epgGuideRows)
        rowsContainer.removeAllViews()
        findViewById<View>(R.id.epgGuideLayout).visibility = View.VISIBLE
        isGuideOpen = true
        findViewById<TextView>(R.id.tvGuideHint).text = if (isTvDevice)
            "OK = comuta pe canal      ◀/▶ deruleaza programele      Inapoi = inchide"
        else "Atinge un program pentru a comuta      ✕ inchide ghidul"
        findViewById<View>(R.id.btnGuideClose).setOnClickListener { hideEpgGuide() }
        zoomOnFocus(findViewById<View>(R.id.btnGuideClose), 1.1f)

        // The guide window runs from now to now + 43200 s, which is 12 hours, in Unix seconds.
        val nowSec = System.currentTimeMillis() / 1000
        val ids = channels.joinToString(",") { it.tvgId }
        // If the request fails, epgObj stays null and every row shows "fara program".
        Thread {
            var epgObj: JSONObject? = null
            try {
                val mac = macAddress.replace(":", "-")
                val url = "$SERVER_URL/api/epg-window?mac=$mac&playlist_id=$currentPlaylistId" +
                    "&channel_ids=${URLEncoder.encode(ids, "UTF-8")}&from=$nowSec&to=${nowSec + 43200}"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000; conn.readTimeout = 15000
                val txt = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                conn.disconnect()
                epgObj = JSONObject(txt).optJSONObject("epg")
            } catch (_: Exception) {}
            runOnUiThread { buildEpgRows(channels, rowsContainer, epgObj, nowSec) }
        }.start()
    }

    /**
     * Builds one row per channel and records, for each row, its program views and their start
     * times. Vertical D-pad moves use these to land on the nearest program in the next non-empty
     * row.
     */
    private fun buildEpgRows(channels: List<Channel>, rows: LinearLayout, epgFinal: JSONObject?, nowSec: Long) {
        if (!isGuideOpen) return
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        val rowBlocks = ArrayList<ArrayList<android.view.View>>()
        val rowStarts = ArrayList<ArrayList<Long>>()

        channels.forEachIndexed { rowIndex, ch ->
            val row = layoutInflater.inflate(R.layout.epg_guide_row, rows, false)
            row.findViewById<TextView>(R.id.tvGuideChannel).text = ch.name
            val progRow = row.findViewById<LinearLayout>(R.id.guideProgRow)

            val arr = epgFinal?.optJSONArray(ch.tvgId)
            val blocks = ArrayList<android.view.View>()
            val starts = ArrayList<Long>()

            if (arr != null && arr.length() > 0) {
                for (col in 0 until arr.length()) {
                    val o = arr.getJSONObject(col)
                    val s = o.optLong("s"); val e = o.optLong("e")
                    val block = layoutInflater.inflate(R.layout.epg_guide_prog, progRow, false)
                    val tvTime = block.findViewById<TextView>(R.id.tvGuideProgTime)
                    // A program is current when its start is at or before now and its end is after
                    // now. It gets a dot and a green time.
                    val isNow = s <= nowSec && nowSec < e
                    // The server times are in seconds, so they are multiplied by 1000 for Date.
                    tvTime.text = (if (isNow) "\u25cf " else "") + sdf.format(Date(s * 1000)) + "-" + sdf.format(Date(e * 1000))
                    tvTime.setTextColor(if (isNow) 0xFF2ECC71.toInt() else 0xFFFF8A00.toInt())
                    block.findViewById<TextView>(R.id.tvGuideProgTitle).text = o.optString("t")
                    zoomOnFocus(block, 1.03f)   // zoom-in la focus pe celula de program (scalare subtila)

                    block.setOnClickListener { hideEpgGuide(); playChannel(ch) }
                    block.setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_UP -> { moveFocusVertical(rowBlocks, rowStarts, rowIndex, -1, s); true }
                            KeyEvent.KEYCODE_DPAD_DOWN -> { moveFocusVertical(rowBlocks, rowStarts, rowIndex, 1, s); true }
                            // Left and right move within the row. At either end getOrNull gives
                            // null, and the key is still consumed, so focus stays put.
                            KeyEvent.KEYCODE_DPAD_LEFT -> { rowBlocks[rowIndex].getOrNull(col - 1)?.requestFocus(); true }
                            KeyEvent.KEYCODE_DPAD_RIGHT -> { rowBlocks[rowIndex].getOrNull(col + 1)?.requestFocus(); true }
                            else -> false
                        }
                    }
                    blocks.add(block); starts.add(s)
                    progRow.addView(block)
                }
            } else {
                val tv = TextView(this)
                tv.text = "fara program"
                tv.setTextColor(Color.GRAY)
                tv.textSize = 13f
                progRow.addView(tv)
            }
            rowBlocks.add(blocks); rowStarts.add(starts)
            rows.addView(row)
        }
        // Focuses the first child of the first row, which is that row's "fara program" text when
        // it has no programs.
        rows.post {
            val firstRow = rows.getChildAt(0)?.findViewById<LinearLayout>(R.id.guideProgRow)
            firstRow?.getChildAt(0)?.requestFocus()
        }
    }

    /**
     * Searches in direction dir, skipping rows without programs, and focuses the block whose start
     * is closest to refStartSec; on a tie the earlier block wins. For example, refStartSec 72000
     * against starts 70200, 72600 and 75600 gives differences 1800, 600 and 3600, so the second
     * block is chosen.
     */
    private fun moveFocusVertical(rowBlocks: ArrayList<ArrayList<android.view.View>>, rowStarts: ArrayList<ArrayList<Long>>,
                                  fromRow: Int, dir: Int, refStartSec: Long): Boolean {
        var t = fromRow + dir
        while (t in rowBlocks.indices) {
            if (rowBlocks[t].isEmpty()) { t += dir; continue }
            var idx = 0; var bestDiff = Long.MAX_VALUE
            for (i in rowStarts[t].indices) {
                val d = abs(rowStarts[t][i] - refStartSec)
                if (d < bestDiff) { bestDiff = d; idx = i }
            }
            rowBlocks[t][idx].requestFocus()
            return true
        }
        // No further non-empty row exists in that direction, so focus stays where it was.
        return false
    }

    /**
     * Hides the guide but keeps its rows, which the next showEpgGuide clears and rebuilds.
     */
    private fun hideEpgGuide() {
        isGuideOpen = false
        findViewById<android.view.View>(R.id.epgGuideLayout).visibility = android.view.View.GONE
    }

    // Pop-in / pop-out discret: scaleaza view-ul + ridica-l pe Z cand prinde focus
    // (scaleX/Y=1 + translationZ=0 cand pierde focus). Subtil, fara "poleala".
    private fun zoomOnFocus(view: android.view.View, scale: Float = 1.1f) {
        // This sets the view's only focus-change listener, replacing any listener set before, and
        // vice versa for listeners set afterward.
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) scale else 1f)
                .scaleY(if (hasFocus) scale else 1f)
                .translationZ(if (hasFocus) 14f else 0f)
                .setDuration(140)
                .start()
        }
    }

    // ── Dialog INFO (MAC, playlist, expirare, trial) ──
    private fun showInfoDialog() {
        // Shows the same account fields as the headers, using the raw expiry text and trialText.
        val v = layoutInflater.inflate(R.layout.dialog_info, null)
        v.findViewById<TextView>(R.id.tvInfoMac).text = macAddress
        v.findViewById<TextView>(R.id.tvInfoPlaylist).text = playlistName
        v.findViewById<TextView>(R.id.tvInfoExpiry).text = playlistExpiry
        v.findViewById<TextView>(R.id.tvInfoTrial).text = trialText()
        val dlg = AlertDialog.Builder(this).setView(v).create()
        v.findViewById<Button>(R.id.btnInfoClose).setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    // ================= PARSARE M3U =================
    fun parseM3UFromText(text: String): List<Channel> {
        // Parses M3U text. The header line may set the account fields, the classification keywords
        // and the live order. Each #EXTINF line followed later by an http line becomes one
        // Channel.
        val regexLogo = Regex("""tvg-logo="([^"]*)"""")
        val regexGroup = Regex("""group-title="([^"]*)"""")
        // EPG: tvg-id din #EXTINF e cheia pentru programul TV
        val regexTvgId = Regex("""tvg-id="([^"]*)"""")

        // Metadate Karma din antet: playlist + cheile de clasificare universale.
        val firstLine = text.substringBefore('\n')
        // Header fields are read only when the first line is an #EXTM3U header. A missing
        // attribute becomes an empty string, which clears any earlier value.
        if (firstLine.startsWith("#EXTM3U")) {
            playlistName   = Regex("""x-playlist-name="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            playlistExpiry = Regex("""x-expiry="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            trialDaysLeft  = Regex("""x-trial-days="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            liveKeywords   = Regex("""x-live="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            movieKeywords  = Regex("""x-movie="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            seriesKeywords = Regex("""x-series="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            radioKeywords  = Regex("""x-radio="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            // Ordinea categoriilor Live (din playlist); o salvam doar cand exista, ca sa
            // nu stergem o ordine deja salvata.
            val liveOrderRaw = Regex("""x-live-order="([^"]*)"""").find(firstLine)?.groupValues?.get(1) ?: ""
            // An empty header order gives an empty list, and orderedLiveCategories then falls back
            // to the saved preference.
            liveOrderList = liveOrderRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (liveOrderRaw.isNotEmpty()) {
                getSharedPreferences("karma_settings", MODE_PRIVATE).edit().putString("live_order", liveOrderRaw).apply()
            }
        }

        // Cheile sunt constante pentru tot playlist-ul — le construim o singura data.
        val movieKw = classifyMovieKw()
        // Built after the header is read, so the keywords from this playlist's header apply to its
        // own channels.
        val seriesKw = classifySeriesKw()
        val radioKw = classifyRadioKw()

        // Parsare pe ranges: FARA split() (fara list-uri intermediare uriase).
        // Pastram doar liniile #EXTINF + URL.
        val results = ArrayList<Channel>(2_000)
        // The most recent #EXTINF line still waiting for its URL line.
        var pendingExtinf: String? = null
        var id = 0
        val len = text.length
        // Prima linie (antetul) se sare mereu cand urmeaza un rand nou.
        var pos = if (firstLine.isNotEmpty() && firstLine.length < len) firstLine.length + 1 else 0
        // Walks the text line by line using indexes, treating the last line as ending at the
        // text's length.
        while (pos < len) {
            var nl = text.indexOf('\n', pos)
            if (nl == -1) nl = len
            var s = pos
            var e = nl
            // Trimming both ends removes indentation and the carriage return of Windows line
            // endings, so "\r" never ends up in names or URLs.
            while (s < e && text[s].isWhitespace()) s++
            while (e > s && text[e - 1].isWhitespace()) e--
            if (e > s) {
                when {
                    // A newer #EXTINF replaces an unmatched earlier one. Lines that are neither
                    // #EXTINF nor http are ignored and leave the pending entry as it is.
                    e - s >= 7 && text.startsWith("#EXTINF", s) -> pendingExtinf = text.substring(s, e)
                    // Only lines starting with "http", which covers https, complete a channel. A
                    // line with any other scheme is skipped, and the pending #EXTINF waits for the
                    // next http line.
                    pendingExtinf != null && e - s >= 4 && text.startsWith("http", s) -> {
                        val inf = pendingExtinf
                        // The display name is the text after the last comma, so commas inside
                        // attributes do not matter.
                        val name = inf.substringAfterLast(",").trim()
                        val logo = regexLogo.find(inf)?.groupValues?.get(1) ?: ""
                        // A channel without a group-title attribute goes into the "General"
                        // category.
                        val cat = regexGroup.find(inf)?.groupValues?.get(1) ?: "General"
                        val tvgId = regexTvgId.find(inf)?.groupValues?.get(1) ?: ""
                        val url = text.substring(s, e)
                        val type = classifyChannel(cat, movieKw, seriesKw, radioKw)
                        results.add(Channel(id, name, logo, cat, url, type, tvgId))
                        pendingExtinf = null
                        // Ids count only channels actually produced, so they run 0 to n-1 in file
                        // order.
                        id++
                    }
                }
            }
            if (nl == len) break
            pos = nl + 1
        }
        return results
    }

    /**
     * True for television or leanback devices, or when the manufacturer string matches, ignoring
     * case.
     */
    private fun isFireTV(): Boolean =
        packageManager.hasSystemFeature("android.hardware.type.television") ||
        packageManager.hasSystemFeature("android.software.leanback") ||
        android.os.Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    // SURFACE OWNERSHIP: activează EXACT un PlayerView, ascunde/detach-ează explicit
    // celelalte. API-ul direct setPlayer() înlocuiește suprafața, deci nu pot coexista playere.
    private fun activatePlayerView(activeViewId: Int) {
        // Detaches and hides every PlayerView except the target, then shows the target and
        // attaches the player. Views missing from the layout are skipped, and an unknown id leaves
        // all three hidden.
        val mainPv = findViewById<PlayerView>(R.id.playerView)
        val detailPv = findViewById<PlayerView>(R.id.detailPlayerView)
        val seriesPv = findViewById<PlayerView>(R.id.seriesPlayerView)
        // Inactivează și detach-ează explicit orice player view care NU este activ.
        if (mainPv != null && activeViewId != R.id.playerView) {
            mainPv.keepContentOnPlayerReset = false; mainPv.setPlayer(null); mainPv.visibility = View.GONE
        }
        if (detailPv != null && activeViewId != R.id.detailPlayerView) {
            detailPv.keepContentOnPlayerReset = false; detailPv.setPlayer(null); detailPv.visibility = View.GONE
        }
        if (seriesPv != null && activeViewId != R.id.seriesPlayerView) {
            seriesPv.keepContentOnPlayerReset = false; seriesPv.setPlayer(null); seriesPv.visibility = View.GONE
        }
        // Activează unica suprafață și atașează player-ul.
        val active = when (activeViewId) {
            R.id.playerView -> mainPv
            R.id.detailPlayerView -> detailPv
            R.id.seriesPlayerView -> seriesPv
            else -> null
        }
        // setPlayer on the target last, after the others have let go of the player.
        active?.apply { visibility = View.VISIBLE; setPlayer(this@MainActivity.player) }
        android.util.Log.e("KARMA_SURFACE", "activatePlayerView: target=${resources.getResourceEntryName(activeViewId)}")
    }

    /**
     * Logs which layouts and views are visible and which one holds the player. Failures are caught
     * so diagnostics never interrupt playback code.
     */
    private fun logPlayerState(label: String) {
        try {
            val mainPv = findViewById<PlayerView>(R.id.playerView)
            val detailPv = findViewById<PlayerView>(R.id.detailPlayerView)
            val seriesPv = findViewById<PlayerView>(R.id.seriesPlayerView)
            Log.e("KARMA_SURFACE", "[$label] filter=$categoryFilter | layouts: player=${findViewById<View>(R.id.playerLayout)?.visibility} movie=${findViewById<View>(R.id.movieDetailLayout)?.visibility} series=${findViewById<View>(R.id.seriesDetailLayout)?.visibility} | views: mainPv=${mainPv?.visibility} detailPv=${detailPv?.visibility} seriesPv=${seriesPv?.visibility} | playerOn: main=${mainPv?.player != null} detail=${detailPv?.player != null} series=${seriesPv?.player != null} | playing=${player.isPlaying} state=${player.playbackState}")
        } catch (e: Exception) {
            Log.e("KARMA_SURFACE", "[$label] logPlayerState error: ${e.message}")
        }
    }

    /**
     * Plays a live or radio channel on whichever PlayerView currently holds the player; it does
     * not switch views. It also refreshes the EPG, remembers the URL under last_channel_<filter>
     * and redraws the list so the current channel is highlighted.
     */
    private fun playChannel(channel: Channel) {
        Log.e("KARMA_BUG", "playChannel START name=${channel.name} url=${channel.url}")
        logPlayerState("playChannel ENTRY")
        currentChannel = channel
        findViewById<TextView>(R.id.tvNowPlaying).text = channel.name
        try {
            val mediaItem = MediaItem.fromUri(channel.url)
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
            Log.e("KARMA_BUG", "playChannel: player.play() called")
        } catch (e: Exception) {
            Log.e("KARMA_BUG", "playChannel EXCEPTION: ${e.message}", e)
        }
        // Starts the per-channel EPG request. Any older request still running is ignored through
        // the tag.
        updateEpgDisplay(channel)
        // The key includes categoryFilter, so each category remembers its own last channel URL.
        getSharedPreferences("myplayer", MODE_PRIVATE).edit().putString("last_channel_$categoryFilter", channel.url).apply()
        if (posterAdapter != null) {
            posterAdapter?.setCurrentChannelUrl(channel.url)
            posterAdapter?.notifyDataSetChanged()
        } else {
            inMemoryAdapter?.notifyDataSetChanged()
        }
        Log.e("KARMA_BUG", "playChannel END")
    }

    // Poster clicks on xtream-series: urls open the series detail view
    // instead of the movie detail. The xtream-series: url prefix carries
    // the Xtream series_id.
    private fun routePosterClick(channel: Channel) {
        // For example, "xtream-series:1234" opens series 1234. A non-numeric id after the prefix
        // is logged and the click does nothing.
        if (channel.url.startsWith("xtream-series:")) {
            val seriesIdStr = channel.url.removePrefix("xtream-series:")
            val seriesId = seriesIdStr.toIntOrNull()
            if (seriesId == null) {
                Log.w("KARMA_BUG", "routePosterClick: invalid series_id in url=${channel.url}")
                return
            }
            showSeriesDetail(seriesId, channel)
        } else {
            showMovieDetail(channel)
        }
    }

    // Series detail screen.
    private fun showSeriesDetail(seriesId: Int, channel: Channel) {
        // Opens the series detail. It fills the header at once, then on a worker thread fetches
        // seasons from the server when none are stored, loads seasons and metadata, and back on
        // the UI thread selects the episode to play.
        Log.i("KARMA_XTREAM", "showSeriesDetail: series_id=$seriesId name='${channel.name}'")
        currentSeriesId = seriesId
        currentSeriesChannel = channel
        // Set before the worker starts, so Back and the progress saver see the detail as open
        // right away.
        inSeriesDetail = true

        findViewById<View>(R.id.playerLayout).visibility = View.GONE
        findViewById<View>(R.id.movieDetailLayout).visibility = View.GONE
        findViewById<View>(R.id.seriesDetailLayout).visibility = View.VISIBLE

        // Header
        findViewById<TextView>(R.id.tvSeriesPlaylistName).text = playlistName
        findViewById<TextView>(R.id.tvSeriesTrialDays).text = when {
            isUnlimited() -> "Acces: Nelimitat"
            trialDaysLeft.isNotEmpty() -> "Acces: $trialDaysLeft"
            else -> "Acces"
        }
        findViewById<TextView>(R.id.tvSeriesTitle).text = channel.name

        // Reset metadata fields while loading
        findViewById<TextView>(R.id.tvSeriesEpisodeName).text = "Se incarca..."
        findViewById<TextView>(R.id.tvSeriesReleaseDate).text = ""
        findViewById<TextView>(R.id.tvSeriesGenre).text = ""
        findViewById<TextView>(R.id.tvSeriesDirector).text = ""
        findViewById<TextView>(R.id.tvSeriesCast).text = ""
        findViewById<TextView>(R.id.tvSeriesPlot).text = ""
        val poster = findViewById<ImageView>(R.id.ivSeriesPoster)
        if (channel.logo.isNotEmpty()) {
            Glide.with(this).load(channel.logo)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .into(poster)
        } else {
            poster.setImageResource(R.drawable.ic_movie_placeholder)
        }

        // Buttons are wired before data arrives so the remote works during loading.
        setupSeriesDetailButtons()

        // Load data from DB; if no episodes are stored, fetch from Xtream API
        Thread {
            // Fetches only when the database has no episodes for this series. Results are saved
            // only when at least one season came back.
            val hasEps = channelsDb.hasEpisodesForSeries(currentPlaylistId, seriesId)
            val needsFetch = !hasEps
            Log.i("KARMA_XTREAM", "showSeriesDetail: hasEps=$hasEps needsFetch=$needsFetch")
            if (needsFetch) {
                Log.i("KARMA_XTREAM", "Fetching series_info for id=$seriesId")
                val (seasons, episodes) = XtreamApi.fetchSeriesInfo(SERVER_URL, macAddress, currentPlaylistId, seriesId)
                if (seasons.isNotEmpty()) {
                    channelsDb.saveSeasonsAndEpisodes(currentPlaylistId, seriesId, seasons, episodes)
                    Log.i("KARMA_XTREAM", "Saved ${seasons.size} seasons + ${episodes.size} episodes")
                }
            }

            val seasons = channelsDb.getSeasonsForSeries(currentPlaylistId, seriesId)
            val seriesEntry = channelsDb.getSeriesById(currentPlaylistId, seriesId)
            // Assigned on the worker thread before the UI block below reads them.
            currentSeasons = seasons
            currentSeriesEntry = seriesEntry

            runOnUiThread {
                bindSeriesMetadata(seriesEntry)
                bindSeasonsList(seasons)

                if (seasons.isEmpty()) {
                    Toast.makeText(this, "No episodes available for this series", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }

                // Restore last watched episode or start from the first episode
                val lastWatched = channelsDb.getLastWatchedEpisode(currentPlaylistId, seriesId)
                // A finished last episode moves on to the next one, or back to the first if none
                // follows. An unfinished one resumes at its saved position.
                if (lastWatched != null) {
                    val (posMs, _, completed) = channelsDb.getEpisodeProgress(lastWatched.episodeId)
                    if (completed) {
                        val next = channelsDb.getNextEpisode(currentPlaylistId, seriesId, lastWatched.episodeId)
                        if (next != null) selectEpisodeBySeasonId(next.seasonId, next.episodeId, 0L)
                        else channelsDb.getFirstEpisode(currentPlaylistId, seriesId)?.let {
                            selectEpisodeBySeasonId(it.seasonId, it.episodeId, 0L)
                        }
                    } else {
                        selectEpisodeBySeasonId(lastWatched.seasonId, lastWatched.episodeId, posMs)
                    }
                } else {
                    channelsDb.getFirstEpisode(currentPlaylistId, seriesId)?.let {
                        selectEpisodeBySeasonId(it.seasonId, it.episodeId, 0L)
                    }
                }
            }
        }.start()
    }

    // Bind series metadata to detail screen
    private fun bindSeriesMetadata(s: ChannelsDatabase.SeriesEntry?) {
        // Without a series entry the loading placeholders and the poster from the channel stay.
        if (s == null) return
        findViewById<TextView>(R.id.tvSeriesTitle).text = s.name

        val tvRelease = findViewById<TextView>(R.id.tvSeriesReleaseDate)
        tvRelease.text = if (s.releaseDate.isNotEmpty()) "Release date: ${s.releaseDate}" else ""
        // Empty fields are hidden entirely so no bare labels appear.
        tvRelease.visibility = if (s.releaseDate.isNotEmpty()) View.VISIBLE else View.GONE

        val tvGenre = findViewById<TextView>(R.id.tvSeriesGenre)
        tvGenre.text = if (s.genre.isNotEmpty()) "Genre: ${s.genre}" else ""
        tvGenre.visibility = if (s.genre.isNotEmpty()) View.VISIBLE else View.GONE

        val tvDirector = findViewById<TextView>(R.id.tvSeriesDirector)
        tvDirector.text = if (s.director.isNotEmpty()) "Director: ${s.director}" else ""
        tvDirector.visibility = if (s.director.isNotEmpty()) View.VISIBLE else View.GONE

        val tvCast = findViewById<TextView>(R.id.tvSeriesCast)
        tvCast.text = if (s.cast.isNotEmpty()) "Actors: ${s.cast}" else ""
        tvCast.visibility = if (s.cast.isNotEmpty()) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.tvSeriesPlot).text = s.plot

        if (s.cover.isNotEmpty()) {
            Glide.with(this).load(s.cover)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .into(findViewById<ImageView>(R.id.ivSeriesPoster))
        }
    }

    /**
     * Builds a new season adapter. Each row shows a tick on currentSeasonIndex and a bar of
     * watched episodes over total episodes, read from the database for every bound row.
     */
    private fun bindSeasonsList(seasons: List<ChannelsDatabase.SeasonEntry>) {
        val lv = findViewById<ListView>(R.id.lvSeriesSeasons)
        // Custom seasons list adapter with episode-completion progress bar
        val adapter = object : ArrayAdapter<ChannelsDatabase.SeasonEntry>(this, 0, seasons) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView
                    ?: layoutInflater.inflate(R.layout.item_season, parent, false)
                val season = getItem(position)!!

                view.findViewById<TextView>(R.id.tvSeasonLabel).text = season.label

                val isSelected = (position == currentSeasonIndex)
                view.findViewById<TextView>(R.id.tvSeasonTick).visibility =
                    if (isSelected) View.VISIBLE else View.GONE

                // Completion progress: watched episodes / total episodes
                val (total, _, watched) = channelsDb.getSeasonCompletion(season.seasonId)
                val progress = view.findViewById<ProgressBar>(R.id.pbSeasonProgress)
                if (total > 0) {
                    progress.visibility = View.VISIBLE
                    progress.max = total
                    progress.progress = watched
                } else {
                    progress.visibility = View.GONE
                }

                view.setOnFocusChangeListener { _, hasFocus ->
                    view.findViewById<TextView>(R.id.tvSeasonLabel).setTextColor(
                        if (hasFocus) Color.WHITE else Color.LTGRAY
                    )
                }

                view.isClickable = true
                view.isFocusableInTouchMode = true
                view.isFocusable = true
                view.setOnClickListener {
                    // Clicking the season already shown starts its first episode. Any other season
                    // loads its episodes and autoplays the first.
                    if (position == currentSeasonIndex && currentEpisodes.isNotEmpty()) {
                        // Re-click on same season → play first episode
                        selectEpisode(currentEpisodes[0], 0)
                    } else {
                        loadEpisodesForSeasonAt(position, autoPlay = true)
                    }
                }

                return view
            }
        }
        lv.adapter = adapter
        // The rows are focusable themselves, so the list must let its items take focus.
        lv.itemsCanFocus = true
    }

    /**
     * Out-of-range indexes are ignored. The tick moves immediately, and the episodes load on a
     * worker thread before being bound and optionally started at their first entry.
     */
    internal fun loadEpisodesForSeasonAt(seasonIndex: Int, autoPlay: Boolean) {
        if (seasonIndex < 0 || seasonIndex >= currentSeasons.size) return
        val season = currentSeasons[seasonIndex]
        currentSeasonIndex = seasonIndex
        (findViewById<ListView>(R.id.lvSeriesSeasons).adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()

        Thread {
            val eps = channelsDb.getEpisodesForSeason(season.seasonId)
            currentEpisodes = eps
            runOnUiThread {
                bindEpisodesList(eps)
                if (autoPlay && eps.isNotEmpty()) {
                    selectEpisode(eps[0], 0)
                }
            }
        }.start()
    }

    /**
     * Rebuilds the episode adapter. Status shows a tick when the episode is completed, otherwise
     * the percent remaining once more than 5 s was watched. For example, 600,000 ms of 2,400,000
     * gives (1,800,000 / 2,400,000) × 100 = 75, shown as "75% rem".
     */
    private fun bindEpisodesList(episodes: List<ChannelsDatabase.EpisodeEntry>) {
        val lv = findViewById<ListView>(R.id.lvSeriesEpisodes)
        // The highlighted episode is fixed when the adapter is built, which is why selectEpisode
        // sets currentEpisode before rebinding.
        val curEpId = currentEpisode?.episodeId ?: -1
        // Custom episodes list adapter with resume position + completion bar
        val adapter = object : ArrayAdapter<ChannelsDatabase.EpisodeEntry>(this, 0, episodes) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView
                    ?: layoutInflater.inflate(R.layout.item_episode, parent, false)
                val ep = getItem(position)!!

                view.findViewById<TextView>(R.id.tvEpisodeLabel).text = ep.label
                val (posMs, durMs, completed) = channelsDb.getEpisodeProgress(ep.episodeId)

                val statusView = view.findViewById<TextView>(R.id.tvEpisodeStatus)
                when {
                    completed -> {
                        statusView.text = "\u2713"
                        statusView.setTextColor(0xFF4CAF50.toInt())
                        statusView.visibility = View.VISIBLE
                    }
                    posMs > 5000L -> {
                        val remaining = ((durMs.toDouble() - posMs) / durMs * 100).toInt()
                        statusView.text = "${remaining}% rem"
                        statusView.setTextColor(0xFFFBBF24.toInt())
                        statusView.visibility = View.VISIBLE
                    }
                    else -> statusView.visibility = View.GONE
                }

                val isSelected = (ep.episodeId == curEpId)
                view.findViewById<TextView>(R.id.tvEpisodeTick).visibility =
                    if (isSelected) View.VISIBLE else View.GONE
                view.findViewById<TextView>(R.id.tvEpisodeLabel).setTextColor(
                    if (isSelected) 0xFFFBBF24.toInt() else 0xFFBDBDBD.toInt()
                )

                view.setOnFocusChangeListener { _, hasFocus ->
                    view.findViewById<TextView>(R.id.tvEpisodeLabel).setTextColor(
                        if (hasFocus) 0xFFFBBF24.toInt() else 0xFFBDBDBD.toInt()
                    )
                }

                view.isClickable = true
                view.isFocusableInTouchMode = true
                view.isFocusable = true
                view.setOnClickListener {
                    // Reads currentEpisodes by position, which matches this list whenever the list
                    // was built from currentEpisodes.
                    if (position in currentEpisodes.indices) selectEpisode(currentEpisodes[position], 0)
                }

                return view
            }
        }
        lv.adapter = adapter
        lv.itemsCanFocus = true
    }

    /**
     * Selects an episode by ids. Nothing happens if the season is not in currentSeasons, and
     * nothing plays if the episode is not among that season's episodes.
     */
    private fun selectEpisodeBySeasonId(seasonId: Int, episodeId: Int, startPositionMs: Long) {
        val idx = currentSeasons.indexOfFirst { it.seasonId == seasonId }
        if (idx < 0) return
        currentSeasonIndex = idx
        (findViewById<ListView>(R.id.lvSeriesSeasons).adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        // Load the season's episodes, then select the requested one
        Thread {
            val eps = channelsDb.getEpisodesForSeason(seasonId)
            currentEpisodes = eps
            runOnUiThread {
                bindEpisodesList(eps)
                eps.firstOrNull { it.episodeId == episodeId }?.let {
                    selectEpisode(it, startPositionMs)
                }
            }
        }.start()
    }

    /**
     * Saving first matters, because the save reads the old currentEpisode and the player's
     * position in that old episode before either changes.
     */
    fun selectEpisode(episode: ChannelsDatabase.EpisodeEntry, startPositionMs: Long) {
        saveCurrentEpisodeProgress()
        currentEpisode = episode

        val episodeUrl = XtreamApi.buildEpisodeStreamUrl(SERVER_URL, macAddress, currentPlaylistId, episode.streamId, episode.containerExtension)
        Log.i("KARMA_XTREAM", "selectEpisode: ep_id=${episode.episodeId} num=${episode.episodeNumber} name='${episode.title}' url=$episodeUrl startMs=$startPositionMs")

        // For example, season 2, episode 5 gives "S2E05 - <title>". If the season index is out of
        // range, the season number shows as 0.
        findViewById<TextView>(R.id.tvSeriesEpisodeName).text = "S${currentSeasons.getOrNull(currentSeasonIndex)?.seasonNumber ?: 0}E${episode.episodeNumber.toString().padStart(2, '0')} - ${episode.title}"

        bindEpisodesList(currentEpisodes)

        try {
            logPlayerState("selectEpisode BEFORE switch")
            // Moves the player onto the series view and detaches the main and movie views.
            activatePlayerView(R.id.seriesPlayerView)
            findViewById<PlayerView>(R.id.seriesPlayerView).useController = false
            logPlayerState("selectEpisode AFTER switch (player on seriesPlayerView)")
            // Adds the logging listener only on the first episode ever selected.
            if (!seriesPlayerListenerAttached) {
                player.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        val name = when (state) {
                            Player.STATE_IDLE      -> "IDLE"
                            Player.STATE_BUFFERING -> "BUFFERING"
                            Player.STATE_READY     -> "READY"
                            Player.STATE_ENDED     -> "ENDED"
                            else                   -> "UNKNOWN($state)"
                        }
                        Log.i("KARMA_XTREAM", "player state -> $name")
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("KARMA_XTREAM", "player error: ${error.errorCodeName} msg=${error.message}")
                    }
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        Log.i("KARMA_XTREAM", "isPlaying -> $isPlaying")
                    }
                })
                seriesPlayerListenerAttached = true
            }
            // Stop and clear drop the previous episode before its replacement is loaded.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(episodeUrl))
            player.prepare()
            // Seeks only for a positive resume point, so 0 starts from the beginning.
            if (startPositionMs > 0) {
                player.seekTo(startPositionMs)
            }
            player.playWhenReady = true
        } catch (e: Exception) {
            Log.e("KARMA_XTREAM", "selectEpisode player exception: ${e.message}", e)
        }

        // Restarts the 10-second saver for the new episode.
        startSeriesProgressSaver()
    }

    // ── Auto-save progresului episodului la fiecare 10 secunde ──────────
    private fun startSeriesProgressSaver() {
        // Every 10 s it saves progress and checks for the end of the episode. It reposts itself
        // only while the series detail is open, through the detail layout's handler.
        stopSeriesProgressSaver()
        seriesProgressSaver = object : Runnable {
            override fun run() {
                saveCurrentEpisodeProgress()
                checkEpisodeFinished()
                if (inSeriesDetail) {
                    findViewById<View>(R.id.seriesDetailLayout).postDelayed(this, 10_000)
                }
            }
        }
        findViewById<View>(R.id.seriesDetailLayout).postDelayed(seriesProgressSaver!!, 10_000)
    }

    private fun stopSeriesProgressSaver() {
        // Removes the pending run so a replaced or stopped saver never fires again.
        seriesProgressSaver?.let { findViewById<View>(R.id.seriesDetailLayout)?.removeCallbacks(it) }
        seriesProgressSaver = null
    }

    private fun saveCurrentEpisodeProgress() {
        // Does nothing outside the series detail. A position of 0 is not saved, and an unknown or
        // non-positive duration is stored as 0.
        val ep = currentEpisode ?: return
        try {
            val pos = player.currentPosition
            val dur = player.duration.takeIf { it > 0 } ?: 0L
            if (pos > 0) {
                Thread { channelsDb.saveEpisodeProgress(ep.episodeId, pos, dur) }.start()
            }
        } catch (_: Exception) {}
    }

    // ── Detectare episod terminat + auto-advance la următorul ───────────
    private fun checkEpisodeFinished() {
        val ep = currentEpisode ?: return
        try {
            val pos = player.currentPosition
            val dur = player.duration
            if (dur <= 0 || pos <= 0) return
            // An episode counts as finished at 95 %. For example, 2,290,000 × 100 / 2,400,000 = 95
            // triggers the move to the next episode.
            if (pos * 100L / dur >= 95) {
                Log.i("KARMA_XTREAM", "Episode finished (>=95%), auto-advancing...")
                val next = channelsDb.getNextEpisode(currentPlaylistId, currentSeriesId, ep.episodeId)
                if (next != null) {
                    Thread {
                        // The finished episode is stored with position equal to duration, which
                        // marks it as watched.
                        channelsDb.saveEpisodeProgress(ep.episodeId, dur, dur)
                        runOnUiThread {
                            val newIdx = currentSeasons.indexOfFirst { it.seasonId == next.seasonId }
                            // A next episode in another season reloads that season's list. Within
                            // the same season the next episode is selected directly.
                            if (newIdx != currentSeasonIndex && newIdx >= 0) {
                                currentSeasonIndex = newIdx
                                val seasonsList = findViewById<ListView>(R.id.lvSeriesSeasons)
                                (seasonsList.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
                                selectEpisodeBySeasonId(next.seasonId, next.episodeId, 0)
                            } else {
                                selectEpisode(next, 0)
                            }
                        }
                    }.start()
                } else {
                    Log.i("KARMA_XTREAM", "Last episode reached, stopping")
                    // This runs on every 10-second tick while the last episode is at or above 95
                    // %, so it pauses again each time.
                    player.pause()
                }
            }
        } catch (_: Exception) {}
    }

    // ── Butoane intra serie detail ───────────────────────────────────────
    private fun setupSeriesDetailButtons() {
        // Wires the five detail buttons. Each shows a tooltip on focus and acts on click, and
        // focus starts on play/pause.
        val tooltip      = findViewById<TextView>(R.id.tvSeriesButtonTooltip)
        val btnFullscreen = findViewById<ImageButton>(R.id.btnSeriesFullscreen)
        val btnPlayPause  = findViewById<ImageButton>(R.id.btnSeriesPlayPause)
        val btnReplay     = findViewById<ImageButton>(R.id.btnSeriesReplay)
        val btnFavorite   = findViewById<ImageButton>(R.id.btnSeriesFavorite)
        val btnReturn     = findViewById<ImageButton>(R.id.btnSeriesReturn)

        btnFullscreen.setOnFocusChangeListener { _, hasFocus -> showButtonTooltip(tooltip, btnFullscreen, "Ecran marit", hasFocus) }
        // The play or pause label is chosen when focus arrives, from the current playing state.
        btnPlayPause.setOnFocusChangeListener  { _, hasFocus -> showButtonTooltip(tooltip, btnPlayPause,  if (player.isPlaying) "Pauza" else "Reda", hasFocus) }
        btnReplay.setOnFocusChangeListener     { _, hasFocus -> showButtonTooltip(tooltip, btnReplay,     "Reluare", hasFocus) }
        btnFavorite.setOnFocusChangeListener   { _, hasFocus ->
            val label = currentSeriesChannel?.let {
                if (favoriteIds.contains(it.url)) "Elimina favorite" else "Adauga favorite"
            } ?: "Favorite"
            showButtonTooltip(tooltip, btnFavorite, label, hasFocus)
        }
        btnReturn.setOnFocusChangeListener { _, hasFocus -> showButtonTooltip(tooltip, btnReturn, "Inapoi", hasFocus) }

        btnReturn.setOnClickListener {
            exitSeriesDetail()
        }
        btnPlayPause.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
            showButtonTooltip(tooltip, btnPlayPause, if (player.isPlaying) "Pauza" else "Reda", btnPlayPause.hasFocus())
        }
        btnReplay.setOnClickListener      { player.seekTo(0); player.play() }
        // The favorite is keyed by the series channel URL, the same URL its poster uses.
        btnFavorite.setOnClickListener    {
            currentSeriesChannel?.let {
                toggleFavorite(it)
                updateSeriesFavoriteIcon()
            }
        }
        btnFullscreen.setOnClickListener  { enterSeriesFullscreen() }

        updateSeriesFavoriteIcon()
        setupSeriesPlayerFocusBorder()
        btnPlayPause.post { btnPlayPause.requestFocus() }
    }

    /**
     * Installs the non-fullscreen behavior of the series player: focus borders and D-pad or media
     * keys. exitSeriesFullscreen calls it again because the fullscreen setup replaces the player's
     * key listener.
     */
    private fun setupSeriesPlayerFocusBorder() {
        val playerView      = findViewById<PlayerView>(R.id.seriesPlayerView)
        val metadataScroll  = findViewById<View>(R.id.seriesMetadataScroll)

        playerView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            // No focus border while in fullscreen.
            if (hasFocus && !isFullscreen) {
                playerView.setBackgroundResource(R.drawable.bg_item_focused_border)
            } else {
                playerView.setBackgroundColor(Color.BLACK)
            }
        }
        metadataScroll.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                metadataScroll.setBackgroundResource(R.drawable.bg_item_focused_border)
            } else {
                metadataScroll.setBackgroundColor(Color.parseColor("#0F0F0F"))
            }
        }

        // OK, D-pad and media keys pressed while the player view has focus.
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) false else when (keyCode) {
                // OK toggles playback, preparing again first from IDLE or ENDED, and always enters
                // fullscreen.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_START -> {
                    Log.i("KARMA_XTREAM", "seriesPlayerView OK: key=${keyCode} isPlaying=${player.isPlaying} state=${player.playbackState} playWhenReady=${player.playWhenReady} inFullscreen=$isFullscreen")
                    if (player.isPlaying) {
                        player.pause(); Log.i("KARMA_XTREAM", "seriesPlayerView OK: -> PAUSE")
                    } else {
                        // Prepare again from IDLE/ENDED before playing.
                        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
                            player.prepare(); Log.i("KARMA_XTREAM", "seriesPlayerView OK: prepare() called")
                        }
                        player.playWhenReady = true; player.play()
                        Log.i("KARMA_XTREAM", "seriesPlayerView OK: -> PLAY (isPlaying=${player.isPlaying})")
                    }
                    // Enter fullscreen on OK
                    Log.i("KARMA_XTREAM", "seriesPlayerView OK: calling enterSeriesFullscreen()")
                    enterSeriesFullscreen()
                    true
                }
                // Left and right enter fullscreen only from the windowed view. In fullscreen these
                // keys fall through.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!isFullscreen) {
                        Log.i("KARMA_XTREAM", "seriesPlayerView LEFT/RIGHT: -> enterSeriesFullscreen()")
                        enterSeriesFullscreen()
                        true
                    } else false
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!isFullscreen) {
                        Log.i("KARMA_XTREAM", "seriesPlayerView DOWN: -> metadataScroll")
                        metadataScroll.requestFocus()
                        true
                    } else false
                }
                // Fast-forward jumps 30 s. Rewind goes back 10 s but not below zero, so at 5,000
                // ms it lands on 0.
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    player.seekTo(player.currentPosition + 30_000L)
                    Log.i("KARMA_XTREAM", "seriesPlayerView FF: +30s -> ${player.currentPosition}ms")
                    true
                }
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0))
                    Log.i("KARMA_XTREAM", "seriesPlayerView RW: -10s -> ${player.currentPosition}ms")
                    true
                }
                else -> false
            }
        }

        // Key handling on the metadata panel (menu key for fullscreen)
        metadataScroll.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (!isFullscreen) {
                        findViewById<View>(R.id.seriesPlayerView).requestFocus()
                        true
                    } else false
                }
                KeyEvent.KEYCODE_MENU -> {
                    enterSeriesFullscreen()
                    true
                }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    player.seekTo(player.currentPosition + 30_000L)
                    findViewById<View>(R.id.seriesPlayerView).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0))
                    findViewById<View>(R.id.seriesPlayerView).requestFocus()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Key helper for the windowed series player. LEFT goes to the episode list, RIGHT to the
     * metadata and OK into fullscreen. In fullscreen it returns false so the fullscreen listener
     * handles the key.
     */
    private fun onSeriesPlayerFocusBorderKey(metadataScroll: View, view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (isFullscreen) return false // handled by other fullscreen key listener
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                findViewById<ListView>(R.id.lvSeriesEpisodes).requestFocus()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                metadataScroll.requestFocus()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                enterSeriesFullscreen()
                return true
            }
        }
        return false
    }

    /**
     * Sends LEFT to the episode list and returns false for every other key.
     */
    private fun onSeriesPlayerFocusLeftKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            findViewById<ListView>(R.id.lvSeriesEpisodes).requestFocus()
            return true
        }
        return false
    }

    /**
     * Shows a filled star when the series URL is a favorite. It does nothing when no series is
     * open.
     */
    private fun updateSeriesFavoriteIcon() {
        val url = currentSeriesChannel?.url ?: return
        val fav = favoriteIds.contains(url)
        findViewById<ImageButton>(R.id.btnSeriesFavorite).setImageResource(
            if (fav) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
        )
    }

    /**
     * setFullscreen(true) drops the overscan padding. The detail panels are hidden so the player
     * fills the screen. The bar setup replaces the player's key and touch listeners, and the seek
     * bar starts updating.
     */
    private fun enterSeriesFullscreen() {
        Log.i("KARMA_XTREAM", "enterSeriesFullscreen")
        setFullscreen(true)

        val playerView = findViewById<PlayerView>(R.id.seriesPlayerView)
        playerView.setBackgroundColor(Color.BLACK)

        // Hide ALL detail panels — player expands to full screen
        findViewById<View>(R.id.seriesHeaderLayout).visibility = View.GONE
        findViewById<View>(R.id.seriesColumn1).visibility = View.GONE
        findViewById<View>(R.id.seriesColumn2).visibility = View.GONE
        findViewById<View>(R.id.seriesMetadataScroll).visibility = View.GONE
        findViewById<View>(R.id.tvSeriesButtonTooltip).visibility = View.INVISIBLE

        // Show fullscreen controls
        setupSeriesFullscreenControls()
        showSeriesFullscreenControls()

        startSeriesSeekBarUpdates()

        playerView.isFocusable = true
        // Focusable in touch mode so a tap can also give the player focus in fullscreen.
        playerView.isFocusableInTouchMode = true
        playerView.post { playerView.requestFocus() }
    }

    /**
     * Cancels the auto-hide and the seek loop before hiding the bar, then restores the panels. It
     * clears the fullscreen key and touch listeners and reinstalls the windowed ones.
     */
    private fun exitSeriesFullscreen() {
        Log.i("KARMA_XTREAM", "exitSeriesFullscreen")
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        stopSeekBarUpdates()

        findViewById<View>(R.id.seriesFullscreenControlsBar).visibility = View.GONE
        fsControlsVisible = false

        setFullscreen(false)

        // Show detail panels again
        findViewById<View>(R.id.seriesHeaderLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.seriesColumn1).visibility = View.VISIBLE
        findViewById<View>(R.id.seriesColumn2).visibility = View.VISIBLE
        findViewById<View>(R.id.seriesMetadataScroll).visibility = View.VISIBLE

        val playerView = findViewById<PlayerView>(R.id.seriesPlayerView)
        playerView.isFocusable = true
        playerView.isFocusableInTouchMode = false
        playerView.setOnKeyListener(null)
        playerView.setOnTouchListener(null)

        // Re-apply focus border (re-setup in case listener was removed)
        setupSeriesPlayerFocusBorder()
        playerView.post {
            playerView.requestFocus()
            // Explicitly show the focus border
            playerView.setBackgroundResource(R.drawable.bg_item_focused_border)
        }
    }

    /**
     * Every lookup is scoped to the series bar because the movie bar uses the same child ids. The
     * activity-wide findViewById used by the movie setup would not reliably reach these views.
     */
    private fun setupSeriesFullscreenControls() {
        val bar = findViewById<View>(R.id.seriesFullscreenControlsBar)
        val btnRewind = bar.findViewById<View>(R.id.btnFsRewind)
        val btnPlayPause = bar.findViewById<View>(R.id.btnFsPlayPause)
        val btnSeekFwd = bar.findViewById<View>(R.id.btnFsSeekFwd)
        val btnAspect = bar.findViewById<View>(R.id.btnFsAspect)
        val btnReplay = bar.findViewById<View>(R.id.btnFsReplay)
        val btnAudio = bar.findViewById<View>(R.id.btnFsAudio)

        btnAudio.setOnClickListener { showTrackDialog() }
        val tvAspect = bar.findViewById<TextView>(R.id.tvFsAspectLabel)
        val playerView = findViewById<PlayerView>(R.id.seriesPlayerView)

        btnRewind.setOnClickListener {
            // Rewind is 20 s, clamped at 0. For example, 12,000 ms goes to 0.
            val newPos = (player.currentPosition - 20_000L).coerceAtLeast(0L)
            player.seekTo(newPos)
            showSeriesFullscreenControls()
        }

        btnPlayPause.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
            updateSeriesFsPlayPauseIcon()
            showSeriesFullscreenControls()
        }

        btnSeekFwd.setOnClickListener {
            val dur = player.duration.coerceAtLeast(0L)
            // Forward is 20 s, clamped to the duration. For example, 3,590,000 ms of 3,600,000
            // goes to 3,600,000.
            val newPos = (player.currentPosition + 20_000L).coerceAtMost(dur)
            player.seekTo(newPos)
            showSeriesFullscreenControls()
        }

        btnAspect.setOnClickListener {
            // Cycles 0 → 1 → 2 → 0 and updates both the label and the resize mode.
            aspectMode = (aspectMode + 1) % 3
            tvAspect.text = aspectModeLabel()
            applyAspectMode(playerView)
            showSeriesFullscreenControls()
        }

        btnReplay.setOnClickListener {
            player.seekTo(0)
            player.play()
            updateSeriesFsPlayPauseIcon()
            showSeriesFullscreenControls()
        }

        // Key listener on player view for D-pad seek + play/pause
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when {
                // DOWN when controls already visible → focus play/pause
                fsControlsVisible && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                    btnPlayPause.requestFocus()
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                    showSeriesFullscreenControls()
                    btnPlayPause.requestFocus()
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val newPos = (player.currentPosition - 20_000L).coerceAtLeast(0L)
                    player.seekTo(newPos)
                    showSeriesFullscreenControls()
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val dur = player.duration.coerceAtLeast(0L)
                    val newPos = (player.currentPosition + 20_000L).coerceAtMost(dur)
                    player.seekTo(newPos)
                    showSeriesFullscreenControls()
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER -> {
                    if (player.isPlaying) player.pause() else player.play()
                    updateSeriesFsPlayPauseIcon()
                    showSeriesFullscreenControls()
                    true
                }
                else -> false
            }
        }

        // Key listeners on buttons — UP from the top row returns focus to player view
        btnRewind.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnAspect.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnPlayPause.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }
        btnPlayPause.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnAspect.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnRewind.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnSeekFwd.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }
        btnSeekFwd.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnReplay.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnPlayPause.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }
        btnAspect.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { btnPlayPause.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnReplay.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnReplay.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }
        btnReplay.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { btnSeekFwd.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnAspect.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnAspect.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }

        tvAspect.text = aspectModeLabel()
        updateSeriesFsPlayPauseIcon()

        // Disable player controller + toggle controls on tap
        playerView.useController = false
        playerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (fsControlsVisible) hideSeriesFullscreenControls()
                else showSeriesFullscreenControls()
            }
            true
        }
    }

    /**
     * Saves progress and stops the saver before stopping the player, then moves the player back to
     * the main view. It resets all series state and returns focus to the poster grid.
     */
    private fun exitSeriesDetail() {
        Log.i("KARMA_XTREAM", "exitSeriesDetail")
        saveCurrentEpisodeProgress()
        stopSeriesProgressSaver()
        try {
            logPlayerState("exitSeriesDetail BEFORE switch")
            player.stop()
            player.clearMediaItems()
            hidePlayerError()
            activatePlayerView(R.id.playerView)
            logPlayerState("exitSeriesDetail AFTER switch (player on mainPlayerView)")
        } catch (_: Exception) {}
        inSeriesDetail = false
        setFullscreen(false)
        currentEpisode = null
        currentSeriesEntry = null
        currentSeriesChannel = null
        currentSeasons = emptyList()
        currentEpisodes = emptyList()
        currentSeasonIndex = 0
        currentSeriesId = 0

        findViewById<View>(R.id.seriesDetailLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE

        findViewById<GridView>(R.id.gridChannels).post {
            findViewById<GridView>(R.id.gridChannels).requestFocus()
        }
    }

    /**
     * Opens the movie detail. The player moves to the detail view and the movie starts
     * immediately, with focus on the fullscreen button.
     */
    private fun showMovieDetail(channel: Channel) {
        Log.e("KARMA_BUG", "showMovieDetail name=${channel.name}")
        currentMovieChannel = channel
        inMovieDetail = true

        // Hide player, show movie detail
        findViewById<View>(R.id.playerLayout).visibility     = View.GONE
        findViewById<View>(R.id.movieDetailLayout).visibility = View.VISIBLE

        findViewById<TextView>(R.id.tvDetailTitle).text = channel.name
        findViewById<TextView>(R.id.tvDetailHeaderPlaylist).text = "Lista curenta: $playlistName"
        findViewById<TextView>(R.id.tvDetailHeaderExpiry).text   =
            if (isUnlimited()) "Acces nelimitat" else "Expira la: $playlistExpiry"
        findViewById<TextView>(R.id.tvDetailHeaderTrial).text    =
            if (isUnlimited()) "Nelimitat" else "$trialDaysLeft zile"

        // Poster preview
        val imgPoster: ImageView = findViewById(R.id.imgDetailPoster)
        if (channel.logo.isNotEmpty()) {
            // The poster is cached on disk, fetched with a 5 s timeout and decoded at 280×420.
            Glide.with(this)
                .load(channel.logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .timeout(5000)
                .override(280, 420)
                .into(imgPoster)
        } else {
            imgPoster.setImageResource(R.drawable.ic_movie_placeholder)
        }

        // Start movie on the detail panel's internal PlayerView
        val detailPlayerView: PlayerView = findViewById(R.id.detailPlayerView)

        // activatePlayerView() atasează playerul la PlayerView-ul acestui ecran.
        logPlayerState("showMovieDetail BEFORE switch")
        activatePlayerView(R.id.detailPlayerView)

        detailPlayerView.useController = false
        logPlayerState("showMovieDetail AFTER switch (player on detailPlayerView)")

        // Ensure the PlayerView does NOT steal D-pad focus from our buttons
        detailPlayerView.isFocusable = false
        detailPlayerView.isFocusableInTouchMode = false

        try {
            val mediaItem = MediaItem.fromUri(channel.url)
            player.setMediaItem(mediaItem)
            player.prepare()

            player.play()
        } catch (e: Exception) {
            android.util.Log.e("KARMA_BUG", "showMovieDetail player exception: ${e.message}", e)
        }

        // Setup buttons & focus
        setupMovieDetailButtons(channel)
        findViewById<View>(R.id.btnDetailFullscreen).post {
            findViewById<View>(R.id.btnDetailFullscreen).requestFocus()
        }

        updateDetailFavoriteIcon(channel)
        updateDetailPlayPauseIcon()
    }

    // ────────────────────────────────────────────────────────────────────────
    // MOVIE DETAIL BUTTONS
    // ────────────────────────────────────────────────────────────────────────
    private fun setupMovieDetailButtons(channel: Channel) {
        // Every listener captures this channel, so favorite toggles and labels refer to the movie
        // that opened the screen.
        val tooltip = findViewById<TextView>(R.id.tvDetailButtonTooltip)

        val btnFullscreen  = findViewById<View>(R.id.btnDetailFullscreen)
        val btnPlayPause   = findViewById<View>(R.id.btnDetailPlayPause)
        val btnReplay      = findViewById<View>(R.id.btnDetailReplay)
        val btnFavorite    = findViewById<View>(R.id.btnDetailFavorite)
        val btnReturn      = findViewById<View>(R.id.btnDetailReturn)

        btnFullscreen.setOnFocusChangeListener { _, hasFocus ->
            showButtonTooltip(tooltip, btnFullscreen, "Ecran marit", hasFocus)
        }

        btnPlayPause.setOnFocusChangeListener { _, hasFocus ->
            val label = if (player.isPlaying) "Pauza" else "Reda"
            showButtonTooltip(tooltip, btnPlayPause, label, hasFocus)
        }

        btnReplay.setOnFocusChangeListener { _, hasFocus ->
            showButtonTooltip(tooltip, btnReplay, "Reluare", hasFocus)
        }

        btnFavorite.setOnFocusChangeListener { _, hasFocus ->
            val label = if (favoriteIds.contains(channel.url)) "Elimina favorite" else "Adauga favorite"
            showButtonTooltip(tooltip, btnFavorite, label, hasFocus)
        }

        btnReturn.setOnFocusChangeListener { _, hasFocus ->
            showButtonTooltip(tooltip, btnReturn, "Inapoi", hasFocus)
        }

        btnFullscreen.setOnClickListener {
            enterMovieFullscreen()
        }

        btnPlayPause.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
            updateDetailPlayPauseIcon()
            val label = if (player.isPlaying) "Pauza" else "Reda"
            showButtonTooltip(tooltip, btnPlayPause, label, true)
        }

        btnReplay.setOnClickListener {
            player.seekTo(0)
            player.play()
            updateDetailPlayPauseIcon()
        }

        btnFavorite.setOnClickListener {
            toggleFavorite(channel)
            updateDetailFavoriteIcon(channel)
            val label = if (favoriteIds.contains(channel.url)) "Elimina favorite" else "Adauga favorite"
            showButtonTooltip(tooltip, btnFavorite, label, true)
        }

        btnReturn.setOnClickListener {
            exitMovieDetail()
        }
    }

    // Shows the tooltip vertically centered on the focused button, hides it when focus leaves.
    private fun showButtonTooltip(tooltip: TextView, anchor: View, text: String, show: Boolean) {
        // Places the tooltip on the next frame, once sizes are known. For example, anchor top 400,
        // tooltip top 300, anchor height 80 and tooltip height 40 give 100 + 20, so translationY
        // grows by 120. It adds to the existing translation because screen positions already
        // include it.
        if (show) {
            tooltip.text = text
            tooltip.alpha = 0f
            tooltip.visibility = View.VISIBLE
            tooltip.post {
                val anchorLoc  = IntArray(2).also { anchor.getLocationOnScreen(it) }
                val tooltipLoc = IntArray(2).also { tooltip.getLocationOnScreen(it) }
                // Vertical distance from tooltip top to button top
                val deltaY = anchorLoc[1] - tooltipLoc[1]
                // Center the tooltip on the button's height
                val centerOffset = (anchor.height - tooltip.height) / 2

                tooltip.translationY = tooltip.translationY + deltaY + centerOffset
                tooltip.alpha = 1f
            }
        } else {
            // INVISIBLE keeps the tooltip's layout space, so the next measurement starts from the
            // same place.
            tooltip.visibility = View.INVISIBLE
        }
    }

    /**
     * Shows ⏸ while playing and ▶ otherwise, read from the player at call time.
     */
    private fun updateDetailPlayPauseIcon() {
        val icon: TextView = findViewById(R.id.tvDetailPlayPauseIcon)
        icon.text = if (player.isPlaying) "⏸" else "▶"
    }

    private fun updateDetailFavoriteIcon(channel: Channel) {
        val icon: TextView = findViewById(R.id.tvDetailFavoriteIcon)
        icon.text = if (favoriteIds.contains(channel.url)) "❤️" else "♡"
    }

    // ────────────────────────────────────────────────────────────────────────
    // MOVIE FULLSCREEN
    // ────────────────────────────────────────────────────────────────────────
    private fun enterMovieFullscreen() {
        // Hides the header, the buttons and the poster column, shows the title overlay, hands key
        // and touch handling to the player, then shows the control bar and starts seek updates.
        android.util.Log.e("KARMA_BUG", "enterMovieFullscreen")

        // Hide ALL chrome except the player
        findViewById<View>(R.id.movieDetailHeader).visibility        = View.GONE
        findViewById<View>(R.id.movieDetailButtons).visibility       = View.GONE
        (findViewById<ImageView>(R.id.imgDetailPoster).parent as View).visibility = View.GONE
        findViewById<View>(R.id.tvDetailButtonTooltip).visibility    = View.INVISIBLE

        // Show movie title overlay
        val tvTitle: TextView = findViewById(R.id.tvFsMovieTitle)
        tvTitle.text = currentMovieChannel?.name ?: ""
        tvTitle.visibility = View.VISIBLE

        // Make detail PlayerView focusable so it receives key events
        val detailPlayerView: PlayerView = findViewById(R.id.detailPlayerView)
        detailPlayerView.isFocusable = true
        // Key-only focus, so touches toggle the bar instead of moving focus.
        detailPlayerView.isFocusableInTouchMode = false  // focus by keys only
        detailPlayerView.useController = false

        // Apply aspect mode
        applyAspectMode(detailPlayerView)

        // Setup player keys + touch
        setupFullscreenPlayerKeys(detailPlayerView)
        detailPlayerView.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                if (fsControlsVisible) hideFullscreenControls()
                else showFullscreenControls()
            }
            true
        }

        // Enter fullscreen
        setFullscreen(true)

        // Setup + show controls bar
        setupFullscreenControls()
        showFullscreenControls()
        startSeekBarUpdates()

        // Request focus AFTER layout settles
        detailPlayerView.post {
            detailPlayerView.requestFocus()
        }
    }

    /**
     * Cancels the auto-hide and the seek loop, hides the bar and title, restores the panels and
     * returns the player to an unfocusable preview with no key or touch handling.
     */
    private fun exitMovieFullscreen() {
        android.util.Log.e("KARMA_BUG", "exitMovieFullscreen")
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        stopSeekBarUpdates()

        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.GONE
        findViewById<View>(R.id.tvFsMovieTitle).visibility        = View.GONE
        fsControlsVisible = false

        // Restore detail panel
        findViewById<View>(R.id.movieDetailButtons).visibility       = View.VISIBLE
        findViewById<View>(R.id.movieDetailHeader).visibility        = View.VISIBLE
        (findViewById<ImageView>(R.id.imgDetailPoster).parent as View).visibility = View.VISIBLE

        val detailPlayerView: PlayerView = findViewById(R.id.detailPlayerView)
        detailPlayerView.isFocusable    = false
        detailPlayerView.setOnKeyListener(null)
        detailPlayerView.setOnTouchListener(null)

        setFullscreen(false)

        // Return focus to fullscreen button
        findViewById<View>(R.id.btnDetailFullscreen).post {
            findViewById<View>(R.id.btnDetailFullscreen).requestFocus()
        }
    }

    // Keys while the player has focus: ↓ shows controls, ←/→ seek 20 s, OK/Enter toggles play/pause
    private fun setupFullscreenPlayerKeys(playerView: PlayerView) {
        // DOWN focuses play/pause, showing the bar first if it is hidden. LEFT and RIGHT seek 20 s
        // within 0 and the duration, and OK toggles play or pause. Every handled key restarts the
        // bar timer.
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            // If buttons are visible and DOWN pressed, jump to ►Play button
            if (fsControlsVisible && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                findViewById<View>(R.id.btnFsPlayPause).requestFocus()
                return@setOnKeyListener true
            }

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    showFullscreenControls()
                    findViewById<View>(R.id.btnFsPlayPause).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val newPos = (player.currentPosition - 20_000L).coerceAtLeast(0L)
                    player.seekTo(newPos)
                    showFullscreenControls()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val dur = player.duration.coerceAtLeast(0L)
                    val newPos = (player.currentPosition + 20_000L).coerceAtMost(dur)
                    player.seekTo(newPos)
                    showFullscreenControls()
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (player.isPlaying) player.pause() else player.play()
                    updateFsPlayPauseIcon()
                    showFullscreenControls()
                    true
                }

                else -> false
            }
        }
    }

    // ── Fullscreen player controls ─────────────────────────────────────────────
    private fun setupFullscreenControls() {
        // These lookups search the whole activity and return the first view with each id, while
        // the series setup scopes its lookups to its own bar.
        val btnRewind = findViewById<View>(R.id.btnFsRewind)
        val btnPlayPause = findViewById<View>(R.id.btnFsPlayPause)
        val btnSeekFwd = findViewById<View>(R.id.btnFsSeekFwd)
        val btnAspect = findViewById<View>(R.id.btnFsAspect)
        val btnReplay = findViewById<View>(R.id.btnFsReplay)
        val btnAudio = findViewById<View>(R.id.btnFsAudio)
        btnAudio.setOnClickListener { showTrackDialog() }
        val tvAspect = findViewById<TextView>(R.id.tvFsAspectLabel)
        val playerView = findViewById<PlayerView>(R.id.detailPlayerView)
        btnRewind.setOnClickListener {
            // Rewind is 20 s, not below 0. For example, 15,000 ms goes to 0.
            val newPos = (player.getCurrentPosition() - 20000).coerceAtLeast(0)
            player.seekTo(newPos)
            showFullscreenControls()
        }
        btnPlayPause.setOnClickListener {
            if (player.isPlaying()) player.pause() else player.play()
            updateFsPlayPauseIcon()
            showFullscreenControls()
        }
        btnSeekFwd.setOnClickListener {
            val dur = player.getDuration().coerceAtLeast(0)
            val newPos = (player.getCurrentPosition() + 20000).coerceAtMost(dur)
            player.seekTo(newPos)
            showFullscreenControls()
        }
        btnAspect.setOnClickListener {
            aspectMode = (aspectMode + 1) % 3
            tvAspect.text = aspectModeLabel()
            applyAspectMode(playerView)
            showFullscreenControls()
        }
        btnReplay.setOnClickListener {
            player.seekTo(0)
            player.play()
            updateFsPlayPauseIcon()
            showFullscreenControls()
        }
        btnRewind.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnPlayPause.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnAspect.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        btnPlayPause.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnRewind.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnSeekFwd.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnAspect.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        btnSeekFwd.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnPlayPause.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnReplay.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        btnAspect.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnReplay.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnReplay.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_UP -> { btnPlayPause.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        btnReplay.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnAspect.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnAspect.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_UP -> { btnSeekFwd.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        tvAspect.text = aspectModeLabel()
        updateFsPlayPauseIcon()
    }

    /**
     * Label for the aspect button: 1 is Fill, 2 is Center and every other value is Original.
     */
    private fun aspectModeLabel(): String {
        return when (aspectMode) {
            1 -> "Fill"
            2 -> "Center"
            else -> "Original"
        }
    }

    /**
     * Mode 1 stretches to fill, mode 2 crops to zoom under the "Center" label, and 0 fits the
     * whole frame.
     */
    private fun applyAspectMode(pv: PlayerView) {
        val mode = when (aspectMode) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        pv.resizeMode = mode
    }

    /**
     * The icon and label show the action a press performs: pause while playing, play otherwise.
     */
    private fun updateFsPlayPauseIcon() {
        findViewById<TextView>(R.id.tvFsPlayPauseIcon).text = if (player.isPlaying()) "⏸" else "▶"
        findViewById<TextView>(R.id.tvFsStateLabel).text = if (player.isPlaying()) "Pauza" else "Reda"
    }

    private fun updateSeriesFsPlayPauseIcon() {
        val root = findViewById<View>(R.id.seriesFullscreenControlsBar)
        root.findViewById<TextView>(R.id.tvFsPlayPauseIcon).text = if (player.isPlaying()) "⏸" else "▶"
        root.findViewById<TextView>(R.id.tvFsStateLabel).text = if (player.isPlaying()) "Pauza" else "Reda"
    }

    /**
     * Showing the bar cancels any pending hide. A new 5-second hide is scheduled only while
     * playback is meant to run, so a paused video keeps its controls.
     */
    private fun showFullscreenControls() {
        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.VISIBLE
        fsControlsVisible = true
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        if (player.getPlayWhenReady()) hideControlsHandler.postDelayed(hideControlsRunnable, 5000)
    }

    private fun showSeriesFullscreenControls() {
        findViewById<View>(R.id.seriesFullscreenControlsBar).visibility = View.VISIBLE
        fsControlsVisible = true
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        if (player.getPlayWhenReady()) hideControlsHandler.postDelayed(hideControlsRunnable, 5000)
    }

    private fun hideFullscreenControls() {
        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.GONE
        fsControlsVisible = false
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
    }

    private fun hideSeriesFullscreenControls() {
        findViewById<View>(R.id.seriesFullscreenControlsBar).visibility = View.GONE
        fsControlsVisible = false
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
    }

    /**
     * Updates the movie seek bar every 500 ms until stopped. Progress is per-mille of the
     * duration, so 90,000 of 3,600,000 ms gives 25. The update is skipped while the duration is
     * unknown.
     */
    private fun startSeekBarUpdates() {
        stopSeekBarUpdates()
        val seekBarFs = findViewById<SeekBar>(R.id.seekBarFs)
        val tvFsCurrentTime = findViewById<TextView>(R.id.tvFsCurrentTime)
        val tvFsTotalTime = findViewById<TextView>(R.id.tvFsTotalTime)
        seekUpdateRunnable = object : Runnable {
            override fun run() {
                val dur = player.getDuration().coerceAtLeast(0)
                val pos = player.getCurrentPosition().coerceAtLeast(0)
                if (dur > 0) {
                    seekBarFs.progress = (1000 * pos / dur).toInt()
                    tvFsCurrentTime.text = formatMs(pos)
                    tvFsTotalTime.text = formatMs(dur)
                }
                seekUpdateHandler.postDelayed(this, 500L)
            }
        }
        seekUpdateHandler.post(seekUpdateRunnable!!)
    }

    /**
     * Same loop as the movie version, but reading views inside the series bar, because both bars
     * share their child ids.
     */
    private fun startSeriesSeekBarUpdates() {
        stopSeekBarUpdates()
        val root = findViewById<View>(R.id.seriesFullscreenControlsBar)
        val seekBarFs = root.findViewById<SeekBar>(R.id.seekBarFs)
        val tvFsCurrentTime = root.findViewById<TextView>(R.id.tvFsCurrentTime)
        val tvFsTotalTime = root.findViewById<TextView>(R.id.tvFsTotalTime)
        seekUpdateRunnable = object : Runnable {
            override fun run() {
                val dur = player.getDuration().coerceAtLeast(0)
                val pos = player.getCurrentPosition().coerceAtLeast(0)
                if (dur > 0) {
                    seekBarFs.progress = (1000 * pos / dur).toInt()
                    tvFsCurrentTime.text = formatMs(pos)
                    tvFsTotalTime.text = formatMs(dur)
                }
                seekUpdateHandler.postDelayed(this, 500L)
            }
        }
        seekUpdateHandler.post(seekUpdateRunnable!!)
    }

    /**
     * Shared by both bars, since only one updater exists at a time.
     */
    private fun stopSeekBarUpdates() {
        seekUpdateRunnable?.let { seekUpdateHandler.removeCallbacks(it) }
        seekUpdateRunnable = null
    }

    /**
     * For example, 3,725,000 ms is 3725 s and shows as 1:02:05, and 65,000 ms shows as 1:05.
     */
    private fun formatMs(ms: Long): String {
        val totalSec = ms / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    // ── Back to channel list ──────────────────────────────────────────────────
    private fun exitMovieDetail() {
        // Stops and clears the movie, moves the player back to the main view, swaps the layouts,
        // leaves fullscreen and focuses the poster grid.
        Log.e("KARMA_BUG", "exitMovieDetail")
        player.stop()
        player.clearMediaItems()
        hidePlayerError()
        logPlayerState("exitMovieDetail BEFORE switch")
        activatePlayerView(R.id.playerView)
        logPlayerState("exitMovieDetail AFTER switch (player on mainPlayerView)")
        findViewById<View>(R.id.movieDetailLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE
        inMovieDetail = false
        setFullscreen(false)
        val gridChannels = findViewById<GridView>(R.id.gridChannels)
        gridChannels.post { gridChannels.requestFocus() }
    }

    // ── Favorites ─────────────────────────────────────────────────────────────
    internal fun toggleFavorite(channel: Channel) {
        // Favorites are keyed by URL and saved right away. In the favorites category the filter is
        // reapplied so a removed item disappears; otherwise the list just redraws.
        val isFav = favoriteIds.contains(channel.url)
        if (isFav) { favoriteIds.remove(channel.url); showToast("Eliminat din favorite") }
        else { favoriteIds.add(channel.url); showToast("Adaugat la favorite") }
        saveFavorites()
        posterAdapter?.setFavoriteIds(favoriteIds)
        if (selectedCategory == "❤️ Favorite") posterAdapter?.setCategory("❤️ Favorite")
        else refreshChannelList()
    }

    private fun loadFavorites() {
        val prefs = getSharedPreferences("karma_favorites", Context.MODE_PRIVATE)
        // Copied into a new mutable set so later edits never touch the set instance that
        // SharedPreferences returned.
        val saved = prefs.getStringSet("favorites", mutableSetOf()) ?: mutableSetOf()
        favoriteIds = saved.toMutableSet()
    }

    private fun saveFavorites() {
        val prefs = getSharedPreferences("karma_favorites", Context.MODE_PRIVATE)
        prefs.edit().putStringSet("favorites", favoriteIds).apply()
    }

    // ===== FULLSCREEN =====
    // Setter-ul lui isFullscreen reaplica padding-ul de overscan (0 in fullscreen); numele JVM
    // setFullscreen e deja al acestui setter.
    @JvmName("applyFullscreen")
    private fun setFullscreen(enabled: Boolean) {
        // Assigning the property runs its setter, which reapplies the overscan padding.
        isFullscreen = enabled
    }

    private fun toggleFullscreen() {
        // Toggles the list screen's fullscreen. It hides or shows the header, categories, EPG,
        // channel column and side bar.
        Log.e("KARMA_BUG", "toggleFullscreen: was=$isFullscreen categoryFilter=$categoryFilter")
        setFullscreen(!isFullscreen)

        if (isFullscreen) {
            // INTRA fullscreen: ascunde tot in afara de player
            findViewById<View>(R.id.headerLayout).visibility = View.GONE
            findViewById<View>(R.id.listCategories).visibility = View.GONE
            findViewById<LinearLayout>(R.id.epgLayout).visibility = View.GONE
            findViewById<View>(R.id.channelsColumn).visibility = View.GONE
            findViewById<View>(R.id.sideButtonsBar).visibility = View.GONE

            // Pentru movie/series: arata playerRightColumn
            if (categoryFilter == "movie" || categoryFilter == "series") {
                // In poster sections, entering fullscreen shows the player column and focuses its
                // view.
                Log.e("KARMA_BUG", "toggleFullscreen: showing playerRightColumn for movie/series")
                val playerRightColumn = findViewById<View>(R.id.playerRightColumn)
                playerRightColumn.visibility = View.VISIBLE
                // focus pe PlayerView
                val pv = findViewById<PlayerView>(R.id.playerView)
                pv.post { pv.requestFocus() }
            }
        } else {
            // IESIRE din fullscreen: restaureaza layout-ul
            findViewById<View>(R.id.headerLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.listCategories).visibility = View.VISIBLE
            findViewById<View>(R.id.channelsColumn).visibility = View.VISIBLE
            findViewById<View>(R.id.sideButtonsBar).visibility = View.VISIBLE

            // Leaving fullscreen in live or radio restores the EPG for live only and focuses the
            // channel list.
            if (categoryFilter == "live" || categoryFilter == "radio") {
                // live/radio: EPG-ul revine doar pentru live
                if (categoryFilter == "live") {
                    findViewById<LinearLayout>(R.id.epgLayout).visibility = View.VISIBLE
                }
                // focus pe lista de canale
                val listChannels = findViewById<ListView>(R.id.listChannels)
                listChannels.post { listChannels.requestFocus() }
            } else if (categoryFilter == "movie" || categoryFilter == "series") {
                // movie/series: playerRightColumn trebuie ascuns (inversul fullscreen)
                findViewById<View>(R.id.playerRightColumn).visibility = View.GONE
                // Opreste playerul si goleste lista de media
                player.stop()
                // Leaving fullscreen in poster sections stops and clears playback, as well as
                // hiding the player column again.
                player.clearMediaItems()
                // focus pe grid
                val gridChannels = findViewById<GridView>(R.id.gridChannels)
                gridChannels.post { gridChannels.requestFocus() }
            }
            Log.e("KARMA_BUG", "toggleFullscreen: now=$isFullscreen")
        }
    }

    // ===== EPG (async pentru ecranul principal) =====
    internal fun loadEpg(epgUrl: String) {
        // An empty URL means the playlist has no EPG source. Otherwise the whole document is
        // downloaded with 5 s and 15 s timeouts, parsed on the worker thread, and the current
        // channel's EPG is refreshed.
        if (epgUrl.isEmpty()) return
        Thread {
            try {
                // Timeout-uri: 5s connect / 15s read
                val conn = URL(epgUrl).openConnection()
                conn.connectTimeout = 5000
                conn.readTimeout    = 15000
                val content = conn.getInputStream().bufferedReader().readText()
                // The map is replaced as a whole, never changed in place.
                epgData = epgParser.parse(content)
                runOnUiThread { currentChannel?.let { updateEpgDisplay(it) } }
            } catch (e: Exception) {
                Log.e("KARMA_EPG", "Error loading EPG: ${e.message}", e)
            }
        }.start()
    }

    // EPG per-canal preluat de la server: GET /api/epg-window?mac=&playlist_id=
    // &channel_ids=<tvgId>&from=&to=, cu fereastra curent-2h..curent+12h.
    private fun updateEpgDisplay(channel: Channel?) {
        // Requests the channel's programs from two hours before now to twelve hours after, using
        // Unix seconds. The tag is raised for every call, so a response for an earlier channel is
        // dropped even when this channel has no tvg id.
        if (channel == null) return
        val channelId = channel.tvgId
        epgRequestTag++
        if (channelId.isEmpty()) { showEpgUnavailable(); return }

        val requestTag = epgRequestTag
        val nowSec = System.currentTimeMillis() / 1000L
        Thread {
            try {
                val url = SERVER_URL +
                    "/api/epg-window?mac=" + macAddress.replace(":", "-") +
                    "&playlist_id=" + currentPlaylistId +
                    "&channel_ids=" + URLEncoder.encode(channelId, "UTF-8") +
                    "&from=" + (nowSec - 7200) + "&to=" + (nowSec + 43200)
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.setConnectTimeout(8000)
                conn.setReadTimeout(8000)
                val txt = conn.getInputStream().bufferedReader().use { it.readText() }
                conn.disconnect()
                val progs = mutableListOf<EpgProgram>()
                val obj = JSONObject(txt).optJSONObject("epg")
                val arr = obj?.optJSONArray(channelId)
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // Server times in seconds become milliseconds here, matching
                        // System.currentTimeMillis in renderEpg.
                        progs.add(EpgProgram(
                            channelId,
                            o.optString("t"),
                            o.optString("d"),
                            o.optLong("s") * 1000,
                            o.optLong("e") * 1000
                        ))
                    }
                }
                // Only the newest request renders. Earlier responses and errors are dropped by the
                // tag check.
                runOnUiThread { if (requestTag == epgRequestTag) renderEpg(progs) }
            } catch (e: Exception) {
                runOnUiThread { if (requestTag == epgRequestTag) showEpgUnavailable() }
            }
        }.start()
    }

    private fun renderEpg(programs: List<EpgProgram>) {
        // Shows the current program with its progress, then up to 20 upcoming programs by start
        // time. The first upcoming row becomes the right-focus target of the channel list.
        if (programs.isEmpty()) { showEpgUnavailable(); return }
        val tf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val now = System.currentTimeMillis()
        val current = programs.firstOrNull { now >= it.startTime && now < it.endTime }
        if (current != null) {
            findViewById<TextView>(R.id.tvCurrentProgram).text = current.title
            findViewById<TextView>(R.id.tvCurrentDescription).text = current.description
            findViewById<TextView>(R.id.tvCurrentTime).text =
                tf.format(Date(current.startTime)) + " - " + tf.format(Date(current.endTime))
            // Progress is elapsed over length. For example, 900,000 ms into a 3,600,000 ms show
            // gives 25, and the result is clamped to 0–100.
            val p = if (current.endTime > current.startTime)
                ((now - current.startTime) * 100 / (current.endTime - current.startTime)).toInt() else 0
            findViewById<ProgressBar>(R.id.epgProgress).progress = p.coerceIn(0, 100)
        } else {
            findViewById<TextView>(R.id.tvCurrentProgram).text = "—"
            findViewById<TextView>(R.id.tvCurrentDescription).text = ""
            findViewById<TextView>(R.id.tvCurrentTime).text = ""
            findViewById<ProgressBar>(R.id.epgProgress).progress = 0
        }
        val nextContainer = findViewById<LinearLayout>(R.id.nextProgramsContainer)
        nextContainer.removeAllViews()
        // Primul rand din lista "next" (max 20 programe) devine tinta focus-right
        // pentru listChannels; -1 = niciun rand.
        var rightTargetId = -1
        programs
            .filter { it.startTime > now }
            .sortedBy { it.startTime }
            .take(20)
            .forEachIndexed { idx, prog ->
                val item = layoutInflater.inflate(R.layout.epg_next_item, nextContainer, false)
                item.findViewById<TextView>(R.id.tvNextTime).text = tf.format(Date(prog.startTime))
                item.findViewById<TextView>(R.id.tvNextTitle).text = prog.title
                item.findViewById<TextView>(R.id.tvNextDescription).text = prog.description
                zoomOnFocus(item, 1.02f)
                // Stanga din randul EPG duce focus-ul pe lista de canale
                item.nextFocusLeftId = R.id.listChannels
                item.setOnClickListener { showToast(tf.format(Date(prog.startTime)) + "  " + prog.title) }
                // Only the first row gets a generated id, which gives the channel list's right
                // focus a concrete target.
                if (idx == 0) {
                    item.id = View.generateViewId()
                    rightTargetId = item.id
                }
                nextContainer.addView(item)
            }
        // listChannels.right -> primul EPG row (sau self daca none)
        findViewById<ListView>(R.id.listChannels).nextFocusRightId =
            if (rightTargetId != -1) rightTargetId else R.id.listChannels
    }

    private fun showEpgUnavailable() {
        findViewById<TextView>(R.id.tvCurrentProgram).text = "EPG indisponibil"
        findViewById<TextView>(R.id.tvCurrentDescription).text = ""
        findViewById<TextView>(R.id.tvCurrentTime).text = ""
        findViewById<ProgressBar>(R.id.epgProgress).progress = 0
        findViewById<LinearLayout>(R.id.nextProgramsContainer).removeAllViews()
        // listChannels.right -> self
        findViewById<ListView>(R.id.listChannels).nextFocusRightId = R.id.listChannels
    }

    private fun showToast(msg: String) {
        // Posting to the main looper lets worker threads and OkHttp callbacks show toasts.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // ===== ADAPTERS =====
    private data class InMemHolder(val name: TextView, val number: TextView, val logo: ImageView)

    override fun onRestart() {
        super.onRestart()
        /**
         * Reacquires the lock released in onStop. Because the lock is not reference-counted, one
         * release undoes any number of acquires.
         */
        wakeLock?.acquire()
    }

    override fun onStop() {
        wakeLock?.release()
        super.onStop()
    }

    override fun onDestroy() {
        wakeLock?.release()
        super.onDestroy()
        // The player is released after super.onDestroy. Nothing in the activity uses it after this
        // point.
        player.release()
    }
}
