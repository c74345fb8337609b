package com.example.karma

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    internal var liveChannels: List<Channel> = emptyList()
    internal var radioChannels: List<Channel> = emptyList()
    internal var categories: List<Pair<String, Int>> = emptyList()
    internal var selectedCategory = "Toate"
    private var posterAdapter: PaginatedPosterAdapter? = null
    private var categoryFilter = "live" // "live", "movie", "series"
    internal var favoritesMode = false
    internal var favoriteIds: MutableSet<String> = mutableSetOf()
    private var inMemoryFilteredChannels: List<Channel> = emptyList()
    private var inMemoryAdapter: ArrayAdapter<Channel>? = null
    private var categoriesAdapter: ArrayAdapter<String>? = null
    private var savedChannelPos = 0

    // Multi-playlist
    private lateinit var availablePlaylists: List<AvailablePlaylist>
    internal var currentPlaylistId: Int = 0

    // Fullscreen & Back press
    private var isFullscreen = false
    private var backPressTime: Long = 0

    // Detail mode
    private var inSeriesDetail = false
    private var inMovieDetail = false

    private var isGuideOpen = false

    /**
     * Handles only the key-down of centre/enter while the category list itself has focus.
     * Returning true consumes the event, so the key-up and other keys fall through untouched.
     */
    private fun handleCategoryKey(listView: ListView, activity: MainActivity, v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false
        if (v != listView || !listView.hasFocus()) return false

        val sel = listView.selectedItemPosition
        // The selected position can be -1 (no selection) or past the end if categories changed, so
        // both bounds are checked before indexing.
        if (sel < 0 || sel >= activity.categories.size) return false

        // A new category starts the channel list from the top, not from the old saved position.
        activity.savedChannelPos = 0
        activity.onCategorySelected(activity.categories[sel].first)

        // Movies and series are shown in the grid, everything else in the channel list. Focus
        // moves there once the filter has refreshed the adapter.
        if (activity.categoryFilter == "movie" || activity.categoryFilter == "series") {
            val grid = activity.findViewById<GridView>(R.id.gridChannels)
            // Posted so the selection lands after the adapter update from onCategorySelected has
            // been laid out.
            grid.post { grid.setSelection(0); grid.requestFocus() }
        } else {
            val channels = activity.findViewById<ListView>(R.id.listChannels)
            channels.post { channels.setSelection(0); channels.requestFocus() }
        }
        return true
    }

    /**
     * Highlights are redrawn in a post so they read the list's selection and focus after the focus
     * change has settled.
     */
    private fun onCategoryFocusChanged(listView: ListView, activity: MainActivity, v: View, hasFocus: Boolean) {
        // On focus gain: refresh category and channel highlights
        // On focus loss: refresh category highlights only
        if (hasFocus) {
            listView!!.post {
                activity.refreshCategoryHighlights(listView!!)
                val listChannels = activity.findViewById<ListView>(R.id.listChannels)
                activity.refreshChannelHighlights(listChannels)
            }
        } else {
            listView!!.post {
                activity.refreshCategoryHighlights(listView!!)
            }
        }
    }

    /**
     * Only visible rows have child views. Child i maps to adapter position firstVisiblePosition +
     * i. For example, first visible 5 and child 2 means category 7.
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
            // The active category stays yellow even while focused. The focus border shows only on
            // other rows.
            when {
                isCatActive -> child.setBackgroundColor(android.graphics.Color.parseColor("#FFC107"))  // yellow — active selection
                isCatFocused -> child.setBackgroundResource(R.drawable.bg_item_focused_border)  // border only
                else -> child.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        }
    }

    private fun onCategorySelected(catName: String) {
        selectedCategory = catName
        val tvHeader = findViewById<TextView>(R.id.tvHeaderCategory)
        tvHeader.text = "  ▶  $catName"
        // The category list is notified after filtering so the active highlight follows
        // selectedCategory.
        applyCategoryFilter()
        // Refresh the category list so the active highlight updates
        categoriesAdapter?.notifyDataSetChanged()
    }

    private fun applyCategoryFilter() {
        if (posterAdapter != null) {
            // "Toate" means no category filter and is passed as null. The favourites label is
            // passed through unchanged for the adapter to match.
            val filter = if (selectedCategory == "Toate") null
                else if (selectedCategory == "❤️ Favorite") "❤️ Favorite"
                else selectedCategory
            posterAdapter?.setCategory(filter)
        } else {
            applySearch()
        }
    }

    private fun applySearch() {
        try {
        val query = findViewById<EditText>(R.id.etSearch).text.toString()
        if (posterAdapter != null) {
            val poster = posterAdapter!!
            poster.setSearch(if (query.isEmpty()) null else query)
        } else {
            // Any filter other than "live" searches the radio list.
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
            inMemoryAdapter?.clear()
            inMemoryAdapter?.addAll(inMemoryFilteredChannels)
            inMemoryAdapter?.notifyDataSetChanged()
        }
        } catch (e: Exception) {
            android.util.Log.e("KARMA", "applySearch error: ${e.message}")
        }
    }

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
     * Order matters: the guide closes first, then fullscreen inside a detail view, then the detail
     * view, then plain fullscreen. Each press undoes only one layer.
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
        // The player goes back to home rather than closing the activity.
        if (isPlayer) {
            showHome()
            return
        }
        if (isHome) {
            val now = System.currentTimeMillis()
            // Exits only on a second press within 2000 ms. A press at 0 ms shows the toast; one at
            // 1500 ms exits. One at 2500 ms shows the toast again and restarts the window.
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

        val names = availablePlaylists.map { if (it.id == currentPlaylistId) "✓ ${it.name}" else it.name }.toTypedArray()
        // This is -1 when the current id is not in the list, so no item starts checked.
        val currentIndex = availablePlaylists.indexOfFirst { it.id == currentPlaylistId }

        android.app.AlertDialog.Builder(this)
            .setTitle("Schimba lista")
            .setSingleChoiceItems(names, currentIndex) { dialog, which ->
                val selected = availablePlaylists[which]
                dialog.dismiss()
                // Picking the playlist already loaded only closes the dialog, with no reload.
                if (selected.id != currentPlaylistId) {
                    showSplash()
                    updateSplashStatus("Switching to ${selected.name}...")
                    loadPlaylistContent(selected.id)
                }
            }
            .setNegativeButton("Anuleaza", null)
            .show()
    }

    private fun checkForUpdate() {
        Thread {
        }.start()
    }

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
        // Defaults to "Player 1" when nothing is stored, matching the first option offered below.
        btnMediaCodec.text = prefs.getString("media_codec", "Player 1")

        val dialog = android.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // Row clicks
        dialogView.findViewById<View>(R.id.rowCalibrate).setOnClickListener {
            dialog.dismiss()
            showOverscanCalibration()
        }

        dialogView.findViewById<View>(R.id.rowSortCategories).setOnClickListener {
            val options = arrayOf("Implicit", "A-Z", "Z-A")
            android.app.AlertDialog.Builder(this)
                .setTitle("Sorteaza categoriile")
                .setItems(options) { _, which ->
                    btnSortCategories.text = options[which]
                    // The chosen label itself is stored, so these strings are the saved values.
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
                    // Only a 4-character entry is saved. Anything else leaves the stored PIN
                    // unchanged.
                    if (pin.length == 4) {
                        prefs.edit().putString("pin", pin).apply()
                        showToast("PIN schimbat!")
                    } else showToast("PIN-ul trebuie sa aiba 4 cifre!")
                }
                .setNegativeButton("Anuleaza", null)
                .show()
        }

        // Listeners are attached after the initial isChecked values are set, so loading the dialog
        // does not write back to prefs.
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
        // Posted so focus is requested after the dialog's view has been attached and shown.
        firstRow.post { firstRow.requestFocus() }
    }
}
