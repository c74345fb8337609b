package com.example.karma

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide

class MainActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer
    internal lateinit var channelsDb: ChannelsDatabase
    internal var macAddress = "00:00:00:00:00:00"
    internal var playlistName = ""
    internal var trialDaysLeft = ""
    internal var currentChannel: Channel? = null
    private var categoryFilter = "live"
    internal var currentPlaylistId = 0

    private var currentSeriesId = 0
    private var currentSeriesChannel: Channel? = null
    private var currentSeasons = emptyList<ChannelsDatabase.SeasonEntry>()
    private var currentEpisodes = emptyList<ChannelsDatabase.EpisodeEntry>()
    internal var currentSeasonIndex = 0
    private var currentEpisode: ChannelsDatabase.EpisodeEntry? = null
    private var currentSeriesEntry: ChannelsDatabase.SeriesEntry? = null
    private var inSeriesDetail = false

    internal val SERVER_URL = "https://portal.example"

    private var inMemoryAdapter: ArrayAdapter<Channel>? = null
    private var posterAdapter: PaginatedPosterAdapter? = null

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

    private fun playChannel(channel: Channel) {
        Log.e("KARMA_BUG", "playChannel START name=${channel.name} url=${channel.url}")
        logPlayerState("playChannel ENTRY")
        // This is set before playback is attempted, so it holds even when starting playback
        // throws.
        currentChannel = channel
        findViewById<TextView>(R.id.tvNowPlaying).text = channel.name
        // Failures here are logged only. The EPG, saved channel and list highlight below still
        // update.
        try {
            val mediaItem = MediaItem.fromUri(channel.url)
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
            Log.e("KARMA_BUG", "playChannel: player.play() called")
        } catch (e: Exception) {
            Log.e("KARMA_BUG", "playChannel EXCEPTION: ${e.message}", e)
        }
        updateEpgDisplay(channel)
        // The key includes categoryFilter, so each category remembers its own last channel URL.
        // Mode 0 is MODE_PRIVATE.
        getSharedPreferences("myplayer", 0).edit().putString("last_channel_$categoryFilter", channel.url).apply()
        // Only the poster adapter tracks the playing URL. The plain list adapter is just redrawn.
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
        if (channel.url.startsWith("xtream-series:")) {
            val seriesIdStr = channel.url.removePrefix("xtream-series:")
            val seriesId = seriesIdStr.toIntOrNull()
            // toIntOrNull gives null for an empty or non-numeric suffix or one outside the Int
            // range. The click is then dropped after logging.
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
        Log.i("KARMA_XTREAM", "showSeriesDetail: series_id=$seriesId name='${channel.name}'")
        currentSeriesId = seriesId
        currentSeriesChannel = channel
        inSeriesDetail = true

        // Only the series layout stays visible, and the player and movie detail layouts are
        // hidden.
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
        // An empty logo skips Glide and shows the placeholder directly.
        if (channel.logo.isNotEmpty()) {
            Glide.with(this).load(channel.logo)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .into(poster)
        } else {
            poster.setImageResource(R.drawable.ic_movie_placeholder)
        }

        setupSeriesDetailButtons()

        // Load data from DB; if no episodes are stored, fetch from Xtream API
        Thread {
            val hasEps = channelsDb.hasEpisodesForSeries(currentPlaylistId, seriesId)
            val needsFetch = !hasEps
            Log.i("KARMA_XTREAM", "showSeriesDetail: hasEps=$hasEps needsFetch=$needsFetch")
            if (needsFetch) {
                Log.i("KARMA_XTREAM", "Fetching series_info for id=$seriesId")
                val (seasons, episodes) = XtreamApi.fetchSeriesInfo(SERVER_URL, macAddress, currentPlaylistId, seriesId)
                // Only a non-empty result is saved. An empty fetch stores nothing, so the next
                // open of this series fetches again.
                if (seasons.isNotEmpty()) {
                    channelsDb.saveSeasonsAndEpisodes(currentPlaylistId, seriesId, seasons, episodes)
                    Log.i("KARMA_XTREAM", "Saved ${seasons.size} seasons + ${episodes.size} episodes")
                }
            }

            val seasons = channelsDb.getSeasonsForSeries(currentPlaylistId, seriesId)
            val seriesEntry = channelsDb.getSeriesById(currentPlaylistId, seriesId)
            currentSeasons = seasons
            currentSeriesEntry = seriesEntry

            runOnUiThread {
                bindSeriesMetadata(seriesEntry)
                bindSeasonsList(seasons)

                // Metadata and the (empty) season list are still bound before returning, and no
                // episode is selected.
                if (seasons.isEmpty()) {
                    Toast.makeText(this, "No episodes available for this series", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }

                // Restore last watched episode or start from the first episode
                val lastWatched = channelsDb.getLastWatchedEpisode(currentPlaylistId, seriesId)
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
        // With no series entry, the title stays as the channel name and the cleared fields stay
        // blank.
        if (s == null) return
        findViewById<TextView>(R.id.tvSeriesTitle).text = s.name

        val tvRelease = findViewById<TextView>(R.id.tvSeriesReleaseDate)
        // Empty fields are GONE rather than blank, so no empty labelled rows take up space.
        tvRelease.text = if (s.releaseDate.isNotEmpty()) "Release date: ${s.releaseDate}" else ""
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

        // An empty cover keeps the poster that was loaded from the channel logo.
        if (s.cover.isNotEmpty()) {
            Glide.with(this).load(s.cover)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .into(findViewById<ImageView>(R.id.ivSeriesPoster))
        }
    }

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

                // Rows take focus and clicks themselves, which works together with itemsCanFocus
                // on the list.
                view.isClickable = true
                view.isFocusableInTouchMode = true
                view.isFocusable = true
                view.setOnClickListener {
                    // Clicking the season that is already selected replays its first episode. Any
                    // other season loads its episodes and autoplays the first.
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
        // This lets focus reach the rows, so their focus listeners recolour the labels.
        lv.itemsCanFocus = true
    }

    internal fun loadEpisodesForSeasonAt(seasonIndex: Int, autoPlay: Boolean) {
        // Out-of-range indices are ignored, and so is a call made while currentSeasons is still
        // empty.
        if (seasonIndex < 0 || seasonIndex >= currentSeasons.size) return
        val season = currentSeasons[seasonIndex]

        Thread {
            val eps = channelsDb.getEpisodesForSeason(season.seasonId)
            // This is assigned on the worker thread before binding, so click handlers index into
            // this same list.
            currentEpisodes = eps
            runOnUiThread {
                bindEpisodesList(eps)
                if (autoPlay && eps.isNotEmpty()) {
                    selectEpisode(eps[0], 0)
                }
            }
        }.start()
    }

    private fun bindEpisodesList(episodes: List<ChannelsDatabase.EpisodeEntry>) {
        val lv = findViewById<ListView>(R.id.lvSeriesEpisodes)
        // This is read once per bind, so the tick marks the episode that was current when the list
        // was bound. -1 stands for no current episode.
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
                    // A stored position of 5 seconds or less counts as not started, so no status
                    // is shown.
                    posMs > 5000L -> {
                        // The Double keeps the division from truncating to zero. For example,
                        // durMs 3,000,000 and posMs 900,000 give (2,100,000 / 3,000,000) * 100 =
                        // 70, shown as "70% rem".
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

                // The click reads currentEpisodes at this index rather than ep. The bounds check
                // drops the click when a later season load has replaced currentEpisodes with a
                // shorter list.
                val epIdx = position
                view.setOnFocusChangeListener { _, hasFocus ->
                    view.findViewById<TextView>(R.id.tvEpisodeLabel).setTextColor(
                        if (hasFocus) 0xFFFBBF24.toInt() else 0xFFBDBDBD.toInt()
                    )
                }

                view.isClickable = true
                view.isFocusableInTouchMode = true
                view.isFocusable = true
                view.setOnClickListener {
                    if (epIdx in currentEpisodes.indices) selectEpisode(currentEpisodes[epIdx], 0)
                }

                return view
            }
        }
        lv.adapter = adapter
        lv.itemsCanFocus = true
    }

    private fun selectEpisodeBySeasonId(seasonId: Int, episodeId: Int, startPositionMs: Long) {
        // A season id not in currentSeasons leaves the selection and playback unchanged.
        val idx = currentSeasons.indexOfFirst { it.seasonId == seasonId }
        if (idx < 0) return
        // The index is set before notifyDataSetChanged so that the redraw moves the season tick.
        currentSeasonIndex = idx
        (findViewById<ListView>(R.id.lvSeriesSeasons).adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        // Load the season's episodes, then select the requested one
        Thread {
            val eps = channelsDb.getEpisodesForSeason(seasonId)
            currentEpisodes = eps
            runOnUiThread {
                bindEpisodesList(eps)
                // If the requested episode is not in the loaded list, nothing is played.
                eps.firstOrNull { it.episodeId == episodeId }?.let {
                    selectEpisode(it, startPositionMs)
                }
            }
        }.start()
    }

}
