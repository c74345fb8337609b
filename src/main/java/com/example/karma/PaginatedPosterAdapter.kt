/*
 * Backs a grid with a lazily filled prefix of query results. recalculateCount asks the database
 * for the filtered total, and getItem pulls PAGE_SIZE rows at a time until the requested position
 * is loaded. setCategory and setSearch recount. setFilter, setUseXtreamSeries and setFavoriteIds
 * only store values and need an explicit recalculateCount before the grid reflects them. getView
 * binds poster, title, heart and highlight from the loaded row and leaves favourite toggling to
 * the caller's listener.
 */
package com.example.karma

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * Adapter of the poster grid (movies and series). Rows come from the database a page at a time, as
 * the grid scrolls to them, filtered by type, category and search; the "❤️ Favorite" category keeps
 * only the favourites. After setUseXtreamSeries(true) the rows are the series table, as channels whose
 * url is "xtream-series:<series_id>". The playing channel is marked, and in favourites mode every
 * poster shows its heart.
 */
class PaginatedPosterAdapter(
    private val activity: Activity,
    private val db: ChannelsDatabase,
    val playlistId: Int,
    private var type: String,
    private var category: String?,
    private var search: String?
) : BaseAdapter() {

    /**
     * Rows 0 until loaded.size of the current result, in id order; cleared on every recount.
     */
    private val loaded = ArrayList<Channel>()
    /**
     * The filtered row count from the database, returned by getCount before the rows themselves
     * are loaded.
     */
    private var total = 0
    private var useXtreamSeries = false
    private var currentChannelUrl: String? = null
    private var favoritesMode = false
    private var favoriteIds: Set<String> = emptySet()
    private var onFavoriteToggle: ((Channel) -> Unit)? = null

    fun setFilter(type: String, category: String?, search: String?) {
        this.type = type
        this.category = category
        this.search = search
    }

    fun setUseXtreamSeries(use: Boolean) { useXtreamSeries = use }

    fun setCurrentChannelUrl(url: String?) { currentChannelUrl = url }

    fun setFavoritesMode(enabled: Boolean) { favoritesMode = enabled }

    /**
     * Stored as a copy, so later changes to the caller's set do not affect the hearts or the
     * favourites filter.
     */
    fun setFavoriteIds(ids: Set<String>) { favoriteIds = ids.toSet() }

    fun setOnFavoriteToggle(listener: (Channel) -> Unit) { onFavoriteToggle = listener }

    fun setCategory(category: String?) {
        this.category = category
        recalculateCount()
    }

    fun setSearch(query: String?) {
        search = query
        recalculateCount()
    }

    // Counts the rows the filters give and drops the pages loaded so far.
    fun recalculateCount() {
        // Cleared before counting, so getItem reloads pages under the new filters instead of
        // mixing in rows from the old ones.
        loaded.clear()
        total = db.countPosters(playlistId, type, useXtreamSeries, dbCategory(), search, dbFavorites())
        notifyDataSetChanged()
    }

    /**
     * The favourites pseudo-category is not a stored category, so it passes no category filter.
     */
    private fun dbCategory() = category.takeIf { it != FAVORITES }

    /**
     * The favourites category becomes a url IN filter over the favourite urls; any other category
     * passes null here.
     */
    private fun dbFavorites() = favoriteIds.takeIf { category == FAVORITES }

    override fun getCount() = total

    override fun getItem(position: Int): Channel? {
        // Loads pages from the current end until the position is covered: for position 130 with
        // nothing loaded, it fetches offsets 0, 60 and 120, leaving 180 rows. An empty page stops
        // the loop when the table now has fewer rows than total.
        while (position >= loaded.size && loaded.size < total) {
            val page = db.loadPosterPage(playlistId, type, useXtreamSeries, dbCategory(), search, dbFavorites(), loaded.size, PAGE_SIZE)
            if (page.isEmpty()) break
            loaded.addAll(page)
        }
        // Null for a position still beyond the loaded rows.
        return loaded.getOrNull(position)
    }

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.item_poster, parent, false)
        // With no row, the view is returned as it came, unbound.
        val channel = getItem(position) ?: return view
        view.findViewById<TextView>(R.id.tvPosterTitle).text = channel.name
        val poster = view.findViewById<ImageView>(R.id.ivPoster)
        if (channel.logo.isNotEmpty()) {
            Glide.with(activity).load(channel.logo)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .into(poster)
        } else {
            // Clearing cancels any load still pending for a recycled view before the placeholder
            // is set, so an earlier poster cannot land on it later.
            Glide.with(activity).clear(poster)
            poster.setImageResource(R.drawable.ic_movie_placeholder)
        }
        val heart = view.findViewById<TextView>(R.id.tvPosterFavorite)
        val isFavorite = favoriteIds.contains(channel.url)
        heart.text = if (isFavorite) "❤️" else "♡"
        // Non-favourites show the empty heart only in favourites mode.
        heart.visibility = if (isFavorite || favoritesMode) View.VISIBLE else View.GONE
        // The adapter only reports the click; favoriteIds changes only through setFavoriteIds.
        heart.setOnClickListener { onFavoriteToggle?.invoke(channel) }
        // Highlights the poster whose url equals the playing one.
        view.setBackgroundColor(if (channel.url == currentChannelUrl) Color.parseColor("#FFC107") else Color.TRANSPARENT)
        return view
    }

    private companion object {
        const val PAGE_SIZE = 60
        const val FAVORITES = "❤️ Favorite"
    }
}
