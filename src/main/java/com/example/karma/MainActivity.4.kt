package com.example.karma

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    lateinit var channelsDb: ChannelsDatabase

    var liveChannels: List<Channel> = emptyList()
    var radioChannels: List<Channel> = emptyList()
    var categories: List<Pair<String, Int>> = emptyList()
    private var categoryFilter = "live"
    var currentChannel: Channel? = null
    var favoritesMode = false
    var favoriteIds: MutableSet<String> = LinkedHashSet()
    // Channel list UI state
    private var inMemoryFilteredChannels: List<Channel> = emptyList()
    private var inMemoryAdapter: ArrayAdapter<Channel>? = null
    private var paginatedAdapter: PaginatedChannelsAdapter? = null
    private var posterAdapter: PaginatedPosterAdapter? = null
    private var categoriesAdapter: ArrayAdapter<String>? = null
    private var savedCategoryPos: Int = 0
    private var savedChannelPos: Int = 0
    var currentPlaylistId: Int = 0

    private fun setupInMemoryMode() {
        // Every filter other than "live" falls back to the radio list.
        val source = if (categoryFilter == "live") liveChannels else radioChannels
        inMemoryFilteredChannels = source.toList()

        android.util.Log.e("KARMA_BUG", "setupInMemoryMode: filter=$categoryFilter, source.size=${source.size}, first=${source.firstOrNull()?.name}")

        val orderedCats = mutableListOf("Toate")
        // The favorites entry appears only when at least one favorite exists, so category
        // positions shift by one depending on favorites.
        if (favoriteIds.isNotEmpty()) orderedCats.add("❤️ Favorite")
        orderedCats.addAll(orderedLiveCategories(source.map { it.category }.distinct()))

        categories = orderedCats.map { cat -> 
            Pair(cat, source.count { it.category == cat })
        }

        // Only the in-memory adapter stays live; the paginated and poster adapters are dropped so
        // a later poster setup builds a fresh one.
        paginatedAdapter = null
        posterAdapter = null
        setupInMemoryAdapter()
        setupCategoriesAdapter()
    }

    private fun setupPosterMode() {
        val tCat = System.currentTimeMillis()
        // Series use the series table when the playlist has any series in it
        val hasXtream = (categoryFilter == "series") && channelsDb.getSeriesCount(currentPlaylistId) > 0
        android.util.Log.e("KARMA_PERF", "setupPosterMode: filter=$categoryFilter useXtreamSeries=$hasXtream seriesInDb=${channelsDb.getSeriesCount(currentPlaylistId)}")
        categories = buildList {
            if (hasXtream) {
                add(Pair("Toate", channelsDb.getSeriesCount(currentPlaylistId)))
                if (favoriteIds.isNotEmpty()) {
                    // In series mode only favorites carrying the series prefix are counted, while
                    // the else branch counts every favorite id.
                    val favCount = favoriteIds.count { it.startsWith("xtream-series:") }
                    if (favCount > 0) add(Pair("❤️ Favorite", favCount))
                }
                addAll(channelsDb.getSeriesCategories(currentPlaylistId))
            } else {
                add(Pair("Toate", channelsDb.getCountByType(currentPlaylistId, categoryFilter)))
                if (favoriteIds.isNotEmpty()) add(Pair("❤️ Favorite", favoriteIds.size))
                addAll(channelsDb.getCategoriesForType(currentPlaylistId, categoryFilter))
            }
        }
        android.util.Log.e("KARMA_PERF", "getCategories $categoryFilter took ${System.currentTimeMillis() - tCat}ms, count=${categories.size}")

        inMemoryFilteredChannels = emptyList()
        inMemoryAdapter = null
        paginatedAdapter = null
        // Create once; afterwards only update the filter on mode switch
        if (posterAdapter == null) {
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
        // Recounting comes last so the count reflects the series flag, favorites mode and favorite
        // ids set just above.
        posterAdapter?.recalculateCount()

        setupPosterGridView()
        setupCategoriesAdapter()
    }

    private fun setupPosterGridView() {
        val gridView = findViewById<GridView>(R.id.gridChannels)
        gridView.adapter = posterAdapter

        gridView.isFocusable = true
        gridView.isFocusableInTouchMode = false
        gridView.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS

        // Touch: GridView delivers the proper adapter item; use its position
        gridView.setOnItemClickListener { _, _, position, _ ->
            android.util.Log.e("KARMA_BUG", "GRID ITEM CLICK position=$position")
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
                            // The key is consumed only when an item was handled; otherwise false
                            // leaves default D-pad handling in place.
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            false
        }

        // Refresh the category highlights once the grid gains focus
        gridView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Posting defers the refresh until the focus change has been applied, so
                // hasFocus() reads the new state.
                gridView.post {
                    refreshCategoryHighlights(findViewById(R.id.listCategories))
                }
            }
        }
    }

    private fun setupInMemoryAdapter() {
        android.util.Log.e("KARMA_BUG", "setupInMemoryAdapter: inMemoryFilteredChannels.size=${inMemoryFilteredChannels.size}, first=${inMemoryFilteredChannels.firstOrNull()?.name}")
        val channelsListView = findViewById<ListView>(R.id.listChannels)
        // The adapter gets its own ArrayList copy, while clicks and keys index
        // inMemoryFilteredChannels. Both must keep the same order, or a position would resolve to
        // the wrong channel.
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
                // The selected row is remembered so it can be restored, and both lists are
                // repainted because the highlights depend on each other's state.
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
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // UP on the first row is consumed, so focus never leaves the channel list upward.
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
     * Children cover only the visible rows, so position is firstVisiblePosition plus the child
     * index: with first=10, child 2 is row 12. The playing channel's amber fill takes precedence
     * over the focus border.
     */
    private fun refreshChannelHighlights(listView: ListView) {
        val sel = listView.selectedItemPosition
        val first = listView.firstVisiblePosition
        for (i in 0 until listView.childCount) {
            val child = listView.getChildAt(i)
            val pos = first + i
            // The focus border is drawn only while the list holds focus, so a stale selection
            // never stays outlined.
            val isSel = pos == sel && listView.hasFocus()
            // The bound check matters because in poster mode this list is empty, so no row is
            // marked as playing.
            val isCur = pos < inMemoryFilteredChannels.size && inMemoryFilteredChannels[pos].url == currentChannel?.url
            when {
                isCur -> child.setBackgroundColor(android.graphics.Color.parseColor("#FFC107"))
                isSel -> child.setBackgroundResource(R.drawable.bg_item_focused_border)
                else -> child.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        }
    }

    private fun setupCategoriesAdapter() {
        val categoriesListView = findViewById<ListView>(R.id.listCategories)
        categoriesAdapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories.map { it.first }) {}
        categoriesListView.adapter = categoriesAdapter
        // Touch click listener: navigate to selected category
        categoriesListView.setOnItemClickListener { _, _, position, _ ->
            if (position in categories.indices) {
                // Only touch resets the saved channel position; the D-pad path at the key listener
                // leaves it unchanged.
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

}
