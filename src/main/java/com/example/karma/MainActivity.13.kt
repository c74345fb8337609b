package com.example.karma

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

@OptIn(UnstableApi::class)
class MainActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer
    private val epgParser = EpgParser()
    private var epgData: Map<String, List<EpgProgram>> = emptyMap()

    private var categoryFilter = "live"
    internal var currentChannel: Channel? = null

    private var isFullscreen = false   // tine minte daca suntem in mod fullscreen
    private var wakeLock: PowerManager.WakeLock? = null

    // Tag pentru cererile EPG: raspunsurile cererilor mai vechi sunt ignorate
    private var epgRequestTag = 0



    // MAC-ul dispozitivului; apelurile /api/* il transmit ca query param `mac`
    // (cu ":" inlocuit de "-").
    internal var macAddress: String = "00:00:00:00:00:00"

    // SERVER_URL = baza pentru apelurile /api/*.
    internal val SERVER_URL = BuildConfig.SERVER_URL

    // Playlist-ul activ, trimis ca playlist_id in apelurile EPG.
    internal var currentPlaylistId: Int = 0

    // Favorites management - folosim SharedPreferences pentru persistenta
    internal var favoriteIds: MutableSet<String> = mutableSetOf()

    private fun loadFavorites() {
        val prefs = getSharedPreferences("karma_favorites", Context.MODE_PRIVATE)
        val saved = prefs.getStringSet("favorites", mutableSetOf()) ?: mutableSetOf()
        // Copied into a new set because the set SharedPreferences returns must not be modified in
        // place.
        favoriteIds = saved.toMutableSet()
    }

    private fun saveFavorites() {
        val prefs = getSharedPreferences("karma_favorites", Context.MODE_PRIVATE)
        // apply() writes in the background and does not report failure.
        prefs.edit().putStringSet("favorites", favoriteIds).apply()
    }

    // ===== FULLSCREEN =====
    private fun toggleFullscreen() {
        Log.e("KARMA_BUG", "toggleFullscreen: was=$isFullscreen categoryFilter=$categoryFilter")
        // The branch below reads isFullscreen after setFullscreen runs, so it follows the state
        // that call leaves.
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
                Log.e("KARMA_BUG", "toggleFullscreen: showing playerRightColumn for movie/series")
                val movieFrag = findViewById<View>(R.id.playerRightColumn)
                movieFrag.visibility = View.VISIBLE
                // focus pe PlayerView
                val pv = findViewById<PlayerView>(R.id.playerView)
                // Posted so the focus request runs after the visibility changes above are handled.
                pv.post { pv.requestFocus() }
            }
        } else {
            // IESIRE din fullscreen: restaureaza layout-ul
            findViewById<View>(R.id.headerLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.listCategories).visibility = View.VISIBLE
            findViewById<View>(R.id.channelsColumn).visibility = View.VISIBLE
            findViewById<View>(R.id.sideButtonsBar).visibility = View.VISIBLE

            if (categoryFilter == "live" || categoryFilter == "radio") {
                // live/radio: EPG-ul revine doar pentru live
                if (categoryFilter == "live") {
                    // The EPG panel comes back only for live; radio keeps it hidden.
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
                player.clearMediaItems()
                // focus pe grid
                val gridChannels = findViewById<GridView>(R.id.gridChannels)
                gridChannels.post { gridChannels.requestFocus() }
            }
            Log.e("KARMA_BUG", "toggleFullscreen: now=$isFullscreen")
        }
    }

    // ===== EPG (async pentru ecranul principal) =====
    private fun loadEpg(epgUrl: String) {
        // An empty EPG URL means nothing to load.
        if (epgUrl.isEmpty()) return
        // The download and parse run off the main thread; only the display refresh goes back to
        // the UI thread.
        Thread {
            try {
                // Timeout-uri: 5s connect / 15s read
                val conn = URL(epgUrl).openConnection()
                conn.connectTimeout = 5000
                conn.readTimeout    = 15000
                val content = conn.getInputStream().bufferedReader().readText()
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
        if (channel == null) return
        val channelId = channel.tvgId
        // Without a tvgId the server cannot be asked for this channel.
        if (channelId.isEmpty()) { showEpgUnavailable(); return }

        // Each call takes a new tag; a worker only touches the UI if its tag is still the latest,
        // so a slow reply for a channel left behind never overwrites the EPG of the one now shown.
        epgRequestTag++
        val myTag = epgRequestTag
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
                // The "epg" object is keyed by the same tvgId that was sent; a missing key leaves
                // the list empty, which renderEpg shows as unavailable.
                val arr = obj?.optJSONArray(channelId)
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        progs.add(EpgProgram(
                            channelId,
                            o.optString("t"),
                            o.optString("d"),
                            o.optLong("s") * 1000,
                            o.optLong("e") * 1000
                        ))
                    }
                }
                runOnUiThread { if (myTag == epgRequestTag) renderEpg(progs) }
            } catch (e: Exception) {
                // Any network or JSON failure ends here, subject to the same tag check as a
                // success.
                runOnUiThread { if (myTag == epgRequestTag) showEpgUnavailable() }
            }
        }.start()
    }

    private fun renderEpg(programs: List<EpgProgram>) {
        if (programs.isEmpty()) { showEpgUnavailable(); return }
        val tf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val now = System.currentTimeMillis()
        // If programs overlap, the first one in server order wins.
        val current = programs.firstOrNull { now >= it.startTime && now < it.endTime }
        if (current != null) {
            findViewById<TextView>(R.id.tvCurrentProgram).text = current.title
            findViewById<TextView>(R.id.tvCurrentDescription).text = current.description
            findViewById<TextView>(R.id.tvCurrentTime).text =
                tf.format(Date(current.startTime)) + " - " + tf.format(Date(current.endTime))
            // Percent of the current show elapsed: 900000 ms into a 3600000 ms show gives 25. A
            // zero or negative length yields 0 instead of dividing by zero.
            val p = if (current.endTime > current.startTime)
                ((now - current.startTime) * 100 / (current.endTime - current.startTime)).toInt() else 0
            // Clamped because a start or end time slightly off from the device clock can push the
            // value outside 0..100.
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
        // Only shows starting strictly after now are listed, so the current show never repeats
        // here; at most 20, earliest first.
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
                if (idx == 0) {
                    // Only the first row gets a generated id, since it is the only one used as a
                    // focus target.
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
        // Posting to the main looper lets this be called from worker threads.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    data class AvailablePlaylist(val id: Int, val name: String, val isDefault: Boolean)

    // ===== ADAPTERS =====
    private data class InMemHolder(val name: TextView, val number: TextView, val logo: ImageView)

    override fun onDestroy() {
        /**
         * Null-safe when no wake lock was ever acquired.
         */
        wakeLock?.release()
        super.onDestroy()
        player.release()
    }
}
