package com.example.karma

import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView

class MainActivity : AppCompatActivity() {

    // ── Data ──────────────────────────────────────────────────────────────────
    private var categoriesAdapter: ArrayAdapter<String>? = null
    lateinit var channelsDb: ChannelsDatabase
    var currentChannel: Channel? = null

    private var savedCategoryPos = 0
    private var savedChannelPos = 0

    var liveChannels: List<Channel> = emptyList()      // tipul "live"
    var radioChannels: List<Channel> = emptyList()  // tipul "radio"

    var categories: List<Pair<String, Int>> = emptyList()
    var selectedCategory = "Toate"
    var playlistName = ""
    /**
     * When empty, the built-in movie keywords are used. Otherwise entries are split on commas,
     * trimmed and lowercased.
     */
    var movieKeywords = ""
    // Cuvinte-cheie pentru detectarea tipurilor
    private fun classifyMovieKw(): List<String> =
        if (movieKeywords.isNotEmpty()) movieKeywords.split(",").map { it.trim().lowercase() } else listOf("movie", "film", "vod", "cinema")


    private var categoryFilter = "live"
    var currentPlaylistId = 0
    var seriesKeywords = ""
    private fun classifySeriesKw(): List<String> =
        if (seriesKeywords.isNotEmpty()) seriesKeywords.split(",").map { it.trim().lowercase() } else listOf("series", "serial", "seriale")

    var radioKeywords = ""
    private fun classifyRadioKw(): List<String> =
        if (radioKeywords.isNotEmpty()) radioKeywords.split(",").map { it.trim().lowercase() } else listOf("radio")

    // Clasifică un canal după numele categoriei
    private fun classifyChannel(category: String, movieKw: List<String>, seriesKw: List<String>, radioKw: List<String>): String {
        // The keyword helpers lowercase their entries, so matching against the lowercased name
        // ignores case.
        val cat = category.lowercase()
        // Categoriile cu ᴿᴼ sunt totdeauna direct
        if (category.contains("ᴿᴼ")) return "live"
        // Canalele 24/7 (Cinema 24/7, Emisiuni 24/7) — totdeauna direct
        if (cat.contains("cinema 24/7")) return "live"
        if (cat.contains("emisiuni 24/7")) return "live"
        // Series is tested before movie, so a category matching both lists counts as series. The
        // 24/7 checks above run first, so "Cinema 24/7" stays live even though "cinema" is a
        // default movie keyword.
        if (seriesKw.any { cat.contains(it) }) return "series"
        if (movieKw.any { cat.contains(it) }) return "movie"
        if (radioKw.any { cat.contains(it) }) return "radio"
        return "live"
    }
    var favoritesMode = false
    private var liveOrderList = listOf<String>()
    private var inMemoryFilteredChannels = listOf<Channel>()


    private fun showPlayer() {
        val tStart = System.currentTimeMillis()
        android.util.Log.e("KARMA_PERF", "showPlayer() START categoryFilter=$categoryFilter")
        // Every entry into the player starts on "Toate", with favourites and search cleared.
        selectedCategory = "Toate"
        favoritesMode    = false
        savedCategoryPos = 0
        savedChannelPos  = 0
        findViewById<TextView>(R.id.tvSideFavoritesIcon).apply { text = "♡"; setTextColor(0xFFFFFFFF.toInt()) }
        findViewById<EditText>(R.id.etSearch).setText("")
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

        // Movies and series use a poster grid that takes over the hidden right column. Live and
        // radio keep the list beside the player.
        val isPosterMode = categoryFilter == "movie" || categoryFilter == "series"
        if (isPosterMode) {
            listView.visibility = View.GONE
            gridView.visibility = View.VISIBLE
            playerRightColumn.visibility = View.GONE
            val lp = channelsColumn.layoutParams as LinearLayout.LayoutParams
            // Width 0 with weight 1 lets the column fill all remaining width.
            lp.width = 0
            lp.weight = 1f
            channelsColumn.layoutParams = lp
            findViewById<LinearLayout>(R.id.epgLayout).visibility = View.GONE
            // Explicit focus links keep D-pad left/right moving between the categories and
            // whichever channel view is visible.
            listCategories.nextFocusRightId = gridView.id
            gridView.nextFocusLeftId = listCategories.id
        } else {
            listView.visibility = View.VISIBLE
            gridView.visibility = View.GONE
            playerRightColumn.visibility = View.VISIBLE
            val lp = channelsColumn.layoutParams as LinearLayout.LayoutParams
            // This is 280 dp in pixels, e.g. 560 px at density 2.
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
        // Categories and channel lists must be built here, before the resume logic below looks
        // channels up in them.
        when (categoryFilter) {
            "live", "radio" -> setupInMemoryMode()
            "movie", "series" -> setupPosterMode()
        }
        android.util.Log.e("KARMA_PERF", "setup mode + categories took ${System.currentTimeMillis()-tBeforeCats}ms")

        // Reia canalul curent dacă e de tipul secțiunii (doar direct/radio)
        val savedChannel = if ((categoryFilter == "live" || categoryFilter == "radio") && currentChannel != null)
            // A channel is resumed only if its type matches the section, so a radio channel is
            // never restored under live.
            currentChannel?.let { if (it.type == categoryFilter) it else null }
        else null

        if (savedChannel != null) {
            val saved = savedChannel ?: return

            selectedCategory = saved.category
            findViewById<TextView>(R.id.tvHeaderCategory).text = "  ▶  $selectedCategory"

            // The filtered list must be rebuilt for the restored category before the channel's
            // index is searched in it.
            applyCategoryFilter()
            categoriesAdapter?.notifyDataSetChanged()

            val catIdx = categories.indexOfFirst { it.first == selectedCategory }
            if (catIdx >= 0) {
                savedCategoryPos = catIdx
                findViewById<ListView>(R.id.listCategories).setSelection(catIdx)
            }

            val chIdx = inMemoryFilteredChannels.indexOfFirst { it.url == saved.url }
            if (chIdx >= 0) {
                savedChannelPos = chIdx
                // Posted so the selection applies after the list has laid out the new data.
                listView.post {
                    listView.setSelection(chIdx)
                    listView.requestFocus()
                    refreshChannelHighlights(listView)
                }
            }

            playChannel(saved)
        } else {
            // Ultimul canal salvat pentru secțiunea curentă; pornește doar pe direct/radio
            val savedChannelUrl = getSharedPreferences("myplayer", MODE_PRIVATE)
                .getString("last_channel_$categoryFilter", null)
            // The key is per section, e.g. "last_channel_radio", so each section remembers its own
            // last channel.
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

        if (isFireTV()) {
            // live/radio: fără controller și fără focus pe player
            // movie/series: controller + setOnKeyListener pentru fullscreen
            if (categoryFilter == "live" || categoryFilter == "radio") {
                // On live and radio the player takes no focus, so the D-pad stays on the channel
                // list.
                playerViewEl.useController  = false
                playerViewEl.isFocusable    = false
                playerViewEl.isFocusableInTouchMode = false
                playerViewEl.setOnKeyListener(null)
            } else {
                // Fire TV film/serial: controlerul e activ
                // Fullscreen doar cu OK apăsat pe playerView (nu pe butoanele din controller)
                playerViewEl.useController = true
                playerViewEl.controllerShowTimeoutMs = 3000
                playerViewEl.controllerHideOnTouch = false
                playerViewEl.isFocusable = true
                playerViewEl.isFocusableInTouchMode = false
                // Only ACTION_DOWN toggles, so one press does not toggle again on key-up.
                // Returning true consumes the key.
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
        // The in-memory order wins over the saved setting. Blank entries are dropped, so an empty
        // setting gives a plain alphabetical sort.
        val order = if (liveOrderList.isNotEmpty()) liveOrderList else {
            val saved = getSharedPreferences("karma_settings", MODE_PRIVATE)
                .getString("live_order", "") ?: ""
            saved.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
        if (order.isEmpty()) return names.sorted()
        // If a name appears twice in the order, associate keeps its last index.
        val idx = order.withIndex().associate { it.value to it.index }
        // Names missing from the order get Int.MAX_VALUE, so they follow the ordered ones,
        // alphabetically. For example, order "Sport,Știri" with names Filme, Știri, Sport gives
        // Sport, Știri, Filme.
        return names.sortedWith(compareBy({ idx[it] ?: Int.MAX_VALUE }, { it }))
    }
}
