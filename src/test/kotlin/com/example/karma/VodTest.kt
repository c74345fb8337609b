/*
 * Robolectric tests that drive MainActivity through the movie and series screens and check the
 * data layer beneath them. VodTest opens a movie from the grid and checks the detail header, the
 * shared player, pause, favorites, fullscreen auto-hide, clamped 20 s seeks, aspect cycling and
 * back navigation. SeriesTest opens series, follows episode progress and the 95 % auto-advance,
 * and routes poster clicks. It also checks PaginatedPosterAdapter filtering,
 * XtreamApi.fetchSeriesInfo parsing and ChannelsDatabase ordering and progress. Each test launches
 * its own activity, and within a test the steps are ordered: the player is playing before it is
 * paused, and setDuration comes before each seek.
 */
package com.example.karma

import android.view.KeyEvent
import android.widget.GridView
import android.widget.ListView
import android.view.View
import android.widget.SeekBar
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VodTest {

    /**
     * Sends only an ACTION_DOWN, with no matching ACTION_UP, to the view with this id, and returns
     * whether that view consumed it.
     */
    private fun MainActivity.key(id: Int, code: Int) =
        findViewById<android.view.View>(id).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun movieGridOpensDetailWithPlaybackAndFullscreenControls() {
        val a = launchHome()
        a.click(R.id.btnMovies)
        // "Toate" counts every movie: 3 = 2 + 1 across the two real categories.
        assertEquals(listOf("Toate" to 3, "Filme Actiune" to 2, "Filme Comedie" to 1), a.categories)
        val grid = a.findViewById<GridView>(R.id.gridChannels)
        assertEquals(3, grid.adapter.count)
        // Position 0 is the first movie, which the assertions below expect to be "Viteza Maxima";
        // the null view and id 0 are not checked by the click path.
        grid.performItemClick(null, 0, 0)

        assertTrue(a.isShown(R.id.movieDetailLayout))
        assertEquals("Viteza Maxima", a.text(R.id.tvDetailTitle))
        assertEquals("Lista curenta: Lista Demo", a.text(R.id.tvDetailHeaderPlaylist))
        assertEquals("Expira la: 2027-12-31", a.text(R.id.tvDetailHeaderExpiry))
        assertEquals("380 zile", a.text(R.id.tvDetailHeaderTrial))
        assertEquals("${Portal.url}/stream/movie/1.mp4", a.playingUrl())
        // One player instance moves between screens; here it must be attached to the detail
        // PlayerView.
        assertEquals(a.player, a.findViewById<PlayerView>(R.id.detailPlayerView).player)
        // Waits for real playback so that the first toggle below has something to pause.
        waitUntil { a.player.isPlaying }

        // The first click pauses, and the icon shows ▶; the second click resumes, and the icon
        // shows ⏸.
        a.click(R.id.btnDetailPlayPause)
        assertFalse(a.player.playWhenReady)
        assertEquals("▶", a.text(R.id.tvDetailPlayPauseIcon))
        a.click(R.id.btnDetailPlayPause)
        assertEquals("⏸", a.text(R.id.tvDetailPlayPauseIcon))
        a.click(R.id.btnDetailFavorite)
        assertEquals("❤️", a.text(R.id.tvDetailFavoriteIcon))
        assertTrue(a.favoriteIds.contains("${Portal.url}/stream/movie/1.mp4"))

        a.click(R.id.btnDetailFullscreen)
        assertFalse(a.isShown(R.id.movieDetailHeader))
        assertFalse(a.isShown(R.id.movieDetailButtons))
        assertTrue(a.isShown(R.id.fullscreenControlsBar))
        assertEquals("Viteza Maxima", a.text(R.id.tvFsMovieTitle))
        // Five idle seconds with no input are enough for the fullscreen bar and the title to hide.
        idleFor(5_000)
        assertFalse(a.isShown(R.id.fullscreenControlsBar))
        assertFalse(a.isShown(R.id.tvFsMovieTitle))

        // Seeks of 20 s stay within the item.
        a.player.setDuration(60_000)
        // Traced with a 60 000 ms duration: 50 000 + 20 000 clamps to 60 000, two rewinds give 20
        // 000, and two DPAD_LEFT presses give 0 and then clamp at 0 rather than go negative.
        a.player.seekTo(50_000)
        // The keys go to the PlayerView while the bar is hidden, so seeking must not depend on the
        // bar being visible.
        a.key(R.id.detailPlayerView, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(60_000, a.player.currentPosition)
        a.click(R.id.btnFsRewind)
        a.click(R.id.btnFsRewind)
        assertEquals(20_000, a.player.currentPosition)
        a.key(R.id.detailPlayerView, KeyEvent.KEYCODE_DPAD_LEFT)
        a.key(R.id.detailPlayerView, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0, a.player.currentPosition)
        // Jumps from 0 to 20 000, which is one third of 60 000; on a 1000-step scale that
        // truncates to 333.
        a.click(R.id.btnFsSeekFwd)
        // Idles so that the seek bar and the time labels catch up with the seek before they are
        // read.
        idleFor(500)
        assertEquals(333, a.findViewById<SeekBar>(R.id.seekBarFs).progress)
        assertEquals("0:20", a.text(R.id.tvFsCurrentTime))
        assertEquals("1:00", a.text(R.id.tvFsTotalTime))

        assertEquals("Original", a.text(R.id.tvFsAspectLabel))
        // The cycle runs Original, then Fill, then one more mode, then back to Original, so the
        // two further clicks return to the start.
        a.click(R.id.btnFsAspect)
        assertEquals("Fill", a.text(R.id.tvFsAspectLabel))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, a.findViewById<PlayerView>(R.id.detailPlayerView).resizeMode)
        a.click(R.id.btnFsAspect)
        a.click(R.id.btnFsAspect)
        assertEquals("Original", a.text(R.id.tvFsAspectLabel))
        a.click(R.id.btnFsAudio)
        // The test player has no tracks, so the audio button only posts a toast; the wait allows
        // for it to appear later.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Nu exista piste audio/subtitrare" }

        // The first back leaves fullscreen and restores the header. The second leaves the detail
        // screen and clears the playing URL.
        a.onBackPressed()
        assertTrue(a.isShown(R.id.movieDetailHeader))
        assertFalse(a.isShown(R.id.fullscreenControlsBar))
        a.onBackPressed()
        assertTrue(a.isShown(R.id.playerLayout))
        assertFalse(a.isShown(R.id.movieDetailLayout))
        assertEquals(null, a.playingUrl())
    }
}

@RunWith(RobolectricTestRunner::class)
class SeriesTest {

    /**
     * Episode labels read "S<season>E<number> - <title>".
     */
    private fun MainActivity.episode() = text(R.id.tvSeriesEpisodeName)
    /**
     * Builds a row view straight from the adapter and clicks it. This only works if the adapter's
     * rows carry their own click listeners, because the ListView's item listener is never called.
     */
    private fun MainActivity.clickRow(list: Int, index: Int) =
        findViewById<ListView>(list).let { it.adapter.getView(index, null, it).performClick() }
    /**
     * The episode label fills in after the series has loaded, so callers wait on the label they
     * expect rather than on the click.
     */
    private fun MainActivity.openSeries(index: Int, episode: String) {
        findViewById<GridView>(R.id.gridChannels).performItemClick(null, index, 0)
        waitUntil { episode() == episode }
    }
    private fun launchSeries(): MainActivity {
        val a = launchHome()
        // Waits until two series are stored for id 1, so the series grid is not empty when its tab
        // opens.
        waitUntil { a.channelsDb.getSeriesCount(1) == 2 }
        a.click(R.id.btnSeries)
        return a
    }

    @Test
    fun seriesGridOpensDetailAndPlaysEpisodes() {
        val a = launchSeries()
        // "Toate" holds both series: 2 = 1 + 1.
        assertEquals(listOf("Toate" to 2, "Comedie" to 1, "Drama" to 1), a.categories)
        // Series grid items use "xtream-series:<series id>" as their URL; 101 is the id passed to
        // hasEpisodesForSeries below.
        assertEquals("xtream-series:101", (a.findViewById<GridView>(R.id.gridChannels).adapter.getItem(0) as Channel).url)
        a.openSeries(0, "S1E01 - Plecarea")
        assertTrue(a.isShown(R.id.seriesDetailLayout))
        // Stream id 1001 and mp4 match the first episode that fetchSeriesInfo returns for series
        // 101.
        assertEquals(XtreamApi.buildEpisodeStreamUrl(Portal.url, "a1:b2:c3:d4:e5:f6", 1, 1001, "mp4"), a.playingUrl())
        assertEquals(a.player, a.findViewById<PlayerView>(R.id.seriesPlayerView).player)
        assertEquals("Drumul Lung", a.text(R.id.tvSeriesTitle))
        assertEquals("Acces: 380", a.text(R.id.tvSeriesTrialDays))
        assertEquals("Release date: 2021-03-01", a.text(R.id.tvSeriesReleaseDate))
        assertEquals("Director: Maria Dan", a.text(R.id.tvSeriesDirector))
        assertEquals("Actors: Ana Pop, Ion Ionescu", a.text(R.id.tvSeriesCast))
        // Series 101 has 2 seasons and 3 episodes in season 1, as the 1, 2, 3, 1, 2 numbering in
        // seriesInfoGivesSeasonsAndEpisodes shows.
        assertEquals(2, a.findViewById<ListView>(R.id.lvSeriesSeasons).adapter.count)
        assertEquals(3, a.findViewById<ListView>(R.id.lvSeriesEpisodes).adapter.count)
        // Opening a series leaves its episodes stored in channelsDb.
        assertTrue(a.channelsDb.hasEpisodesForSeries(1, 101))

        a.clickRow(R.id.lvSeriesEpisodes, 2)
        assertEquals("S1E03 - Furtuna", a.episode())
        // Picking season row 1 switches to season 2 and starts its first episode, stream 1004.
        a.clickRow(R.id.lvSeriesSeasons, 1)
        waitUntil { a.episode() == "S2E01 - Intoarcerea" }
        assertEquals(1, a.currentSeasonIndex)
        assertTrue(a.playingUrl()!!.endsWith("stream_id=1004&ext=mkv"))

        a.click(R.id.btnSeriesFavorite)
        // The series is favorited by its xtream-series URL, not by an episode URL.
        assertTrue(a.favoriteIds.contains("xtream-series:101"))

        waitUntil { a.player.isPlaying }
        a.click(R.id.btnSeriesFullscreen)
        idleFor(100)
        assertFalse(a.isShown(R.id.seriesColumn1))
        assertFalse(a.isShown(R.id.seriesMetadataScroll))
        val bar = a.findViewById<View>(R.id.seriesFullscreenControlsBar)
        assertTrue(bar.visibility == View.VISIBLE)
        // From any position of 0 or more, a DPAD_RIGHT plus a seek-forward add up to at least 40
        // 000, so the result must clamp to the 30 000 duration.
        a.player.setDuration(30_000)
        a.findViewById<View>(R.id.seriesPlayerView).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // btnFsSeekFwd appears in more than one layout, so the lookup is scoped to the series bar.
        bar.findViewById<View>(R.id.btnFsSeekFwd).performClick()
        assertEquals(30_000, a.player.currentPosition)
        idleFor(5_000)
        assertTrue(bar.visibility == View.GONE)
        a.onBackPressed()
        assertTrue(a.isShown(R.id.seriesColumn1))
        a.onBackPressed()
        assertTrue(a.isShown(R.id.playerLayout))
        assertFalse(a.isShown(R.id.seriesDetailLayout))
    }

    @Test
    fun episodesResumeAndAdvanceAt95Percent() {
        val a = launchSeries()
        val db = a.channelsDb
        a.openSeries(0, "S1E01 - Plecarea")
        val first = db.getFirstEpisode(1, 101)!!
        a.player.setDuration(100_000)
        a.player.seekTo(30_000)
        // Ten idle seconds let the progress save run. 30 % is under the 95 % mark, so the episode
        // is not marked as completed.
        idleFor(10_000)
        waitUntil { db.getEpisodeProgress(first.episodeId) == Triple(30_000L, 100_000L, false) }

        // Leaving and opening the series again resumes the episode at its position.
        a.onBackPressed()
        a.openSeries(0, "S1E01 - Plecarea")
        // Reopening resumes the saved 30 000 ms position instead of starting at 0.
        assertEquals(30_000, a.player.currentPosition)

        // At 95 % the next episode starts, and the finished one is marked.
        a.player.setDuration(100_000)
        // 96 000 of 100 000 is 96 %, which reaches the 95 % mark, so S1E02 starts and S1E01 is
        // marked as finished.
        a.player.seekTo(96_000)
        idleFor(10_000)
        waitUntil { a.episode() == "S1E02 - Popasul" }
        assertTrue(db.getEpisodeProgress(first.episodeId).third)
        a.onBackPressed()
        // Reopening now lands on S1E02, the episode that was watched last.
        a.openSeries(0, "S1E02 - Popasul")

        // The next episode may be in the next season; after the last one playback pauses.
        a.clickRow(R.id.lvSeriesEpisodes, 2)
        a.player.setDuration(100_000)
        a.player.seekTo(99_000)
        idleFor(10_000)
        waitUntil { a.episode() == "S2E01 - Intoarcerea" }
        assertEquals(1, a.currentSeasonIndex)
        // Row 1 of season 2 is S2E02, the final episode. At 97 % there is no next episode, so
        // playback pauses and the label stays the same.
        a.clickRow(R.id.lvSeriesEpisodes, 1)
        assertEquals("S2E02 - Sfarsitul", a.episode())
        a.player.setDuration(100_000)
        a.player.seekTo(97_000)
        idleFor(10_000)
        assertFalse(a.player.playWhenReady)
        assertEquals("S2E02 - Sfarsitul", a.episode())
    }

    @Test
    fun posterClickRoutesBySeriesId() {
        val a = launchSeries()
        // An id part that is not numeric ("abc") opens no series detail, so the home player layout
        // stays shown.
        a.call("routePosterClick", Channel(0, "X", "", "c", "xtream-series:abc", "series", ""))
        assertTrue(a.isShown(R.id.playerLayout))
        // Series 999 has a numeric id but no episodes: the detail screen still opens, then shows a
        // toast and an empty season list.
        a.call("routePosterClick", Channel(0, "Fara episoade", "", "c", "xtream-series:999", "series", ""))
        assertTrue(a.isShown(R.id.seriesDetailLayout))
        waitUntil { ShadowToast.getTextOfLatestToast() == "No episodes available for this series" }
        assertEquals(0, a.findViewById<ListView>(R.id.lvSeriesSeasons).adapter.count)
        a.onBackPressed()
        // A movie-typed channel routes to the movie detail, and its poster view is given a
        // drawable.
        a.call("routePosterClick", Channel(9, "Film", "", "c", "${Portal.url}/stream/movie/2.mp4", "movie", ""))
        assertTrue(a.isShown(R.id.movieDetailLayout))
        assertTrue(a.findViewById<android.widget.ImageView>(R.id.imgDetailPoster).drawable != null)
    }

    @Test
    fun posterAdapterPagesAndFiltersTheDatabase() {
        val a = launch()
        val db = a.channelsDb
        // 130 movies, with even ids in "Actiune" and odd ids in "Comedie", plus one series row
        // that the "movie" filter must leave out.
        val movies = (0 until 130).map { Channel(it, "Film $it", "", if (it % 2 == 0) "Actiune" else "Comedie", "http://m/$it", "movie", "") }
        db.saveChannels(movies + Channel(130, "Serial S01E01", "", "Seriale", "http://s/1", "series", ""),
            ChannelsDatabase.M3uMeta(1, "", "", "", "", "", "", "", "", 0L, 0))
        val adapter = PaginatedPosterAdapter(a, db, 1, "movie", null, null)
        adapter.recalculateCount()
        // 130 means the series row is excluded. Index 125 checks that positions follow the saved
        // order across the whole set.
        assertEquals(130, adapter.count)
        assertEquals("Film 125", adapter.getItem(125)!!.name)
        adapter.setCategory("Comedie")
        assertEquals(65, adapter.count)
        // 65 odd ids; position 64 holds the 65th odd id, 2 × 64 + 1 = 129.
        assertEquals("Film 129", adapter.getItem(64)!!.name)
        adapter.setSearch("film 12")
        // The search ignores case and combines with "Comedie": Film 12 and the even 120s fail the
        // category, leaving 121 to 129 in odd steps.
        assertEquals(listOf(121, 123, 125, 127, 129), (0 until adapter.count).map { adapter.getItem(it)!!.id })
        adapter.setSearch(null)
        adapter.setFavoriteIds(setOf("http://m/3", "http://m/4"))
        adapter.setCategory("❤️ Favorite")
        // Favorites match by URL, and the favorites category replaces the category filter, so the
        // even Film 4 is also listed.
        assertEquals(listOf("Film 3", "Film 4"), (0 until adapter.count).map { adapter.getItem(it)!!.name })

        adapter.setFilter("series", null, null)
        // The count is recalculated explicitly after setFilter, before it is read.
        adapter.recalculateCount()
        assertEquals(listOf("Serial S01E01"), (0 until adapter.count).map { adapter.getItem(it)!!.name })
        db.saveSeries(listOf(101, 102).map { ChannelsDatabase.SeriesEntry(it, 1, "S$it", "", "", "", "", "", "", "", "", "", if (it == 101) "Drama" else "Comedie", "", 0L) }, 1)
        // The adapter switches to the saved series table, and rows come back as Channels with
        // "xtream-series:<id>" URLs and type "series".
        adapter.setUseXtreamSeries(true)
        adapter.setCategory("Drama")
        assertEquals(listOf(Channel(101, "S101", "", "Drama", "xtream-series:101", "series", "")), listOf(adapter.getItem(0)))
        adapter.setCategory(null)
        adapter.setCurrentChannelUrl("xtream-series:102")
        val parent = android.widget.FrameLayout(a)
        // Row 1 is series 102, whose URL is the current one, so it gets the highlight color; the
        // other rows get color 0.
        assertEquals(0xFFFFC107.toInt(), (adapter.getView(1, null, parent).background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(0, (adapter.getView(0, null, parent).background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun seriesInfoGivesSeasonsAndEpisodes() {
        val (seasons, episodes) = XtreamApi.fetchSeriesInfo(Portal.url, "m", 1, 101)
        assertEquals(listOf("Sezonul 1", "Sezonul 2"), seasons.map { it.name })
        // Episodes of all seasons are flattened in season order: season 1 gives 1, 2, 3 and season
        // 2 gives 1, 2.
        assertEquals(listOf(1, 2, 3, 1, 2), episodes.map { it.episodeNumber })
        // The final field keeps the episode's info object as raw JSON text.
        assertEquals(ChannelsDatabase.EpisodeEntry(1, 101, 1, "Plecarea", "Inceputul drumului.", 1001, "mp4", "00:42:00",
            "{\"plot\":\"Inceputul drumului.\",\"duration\":\"00:42:00\"}"), episodes[0])
        // Seasons only in the episodes map, numbers as numbers.
        val (seasons102, episodes102) = XtreamApi.fetchSeriesInfo(Portal.url, "m", 1, 102)
        // Seasons found only as keys of the episodes map are named "Season <n>".
        assertEquals(listOf("Season 1", "Season 2"), seasons102.map { it.name })
        assertEquals(listOf(2001, 2002, 2003, 2004), episodes102.map { it.streamId })
        // An unknown series gives two empty lists rather than an error.
        assertEquals(Pair(emptyList<Any>(), emptyList<Any>()), XtreamApi.fetchSeriesInfo(Portal.url, "m", 1, 999))

        val server = okhttp3.mockwebserver.MockWebServer()
        // One mixed reply: a season without a number, an "x" key that is not a number, ids given
        // as a string and as a number, "3.0" as a string, and "title" in place of "name".
        server.enqueue(okhttp3.mockwebserver.MockResponse().setBody("""{"seasons": [{"season_number": 2, "name": "Doi"}, {"name": "fara numar"}],
            "episodes": {"1": [{"id": "7", "episode_num": "3.0", "name": "Numit"}], "2": [{"id": 8, "title": "T"}], "x": [{"id": 9}]}}"""))
        server.start()
        // Drops the trailing slash that server.url("") returns, so the base URL has the same form
        // as Portal.url in the other calls.
        val (mixedSeasons, mixedEpisodes) = XtreamApi.fetchSeriesInfo(server.url("").toString().trimEnd('/'), "m", 1, 5)
        server.shutdown()
        // The season without a number is dropped, season 1 gets its default name, and the list is
        // ordered by number.
        assertEquals(listOf(1 to "Season 1", 2 to "Doi"), mixedSeasons.map { it.seasonNumber to it.name })
        // "3.0" parses to 3, a missing episode_num gives 0, "title" serves as the name, and the
        // episode under "x" is skipped.
        assertEquals(listOf(Triple(3, "Numit", 7), Triple(0, "T", 8)), mixedEpisodes.map { Triple(it.episodeNumber, it.title, it.streamId) })
    }

    @Test
    fun databaseKeepsEpisodeOrderProgressAndCompletion() {
        val db = ChannelsDatabase(launch())
        // The stream id is season × 10 + number, so ep(2, 1) has stream 21 and the title "E21".
        fun ep(season: Int, number: Int) = ChannelsDatabase.EpisodeEntry(season, 7, number, "E$season$number", "", season * 10 + number, "mp4", "", "")
        // Seasons and episodes are saved out of order, so that sorting on read is tested.
        db.saveSeasonsAndEpisodes(1, 7, listOf(ChannelsDatabase.SeasonEntry(7, 2, "B"), ChannelsDatabase.SeasonEntry(7, 1, "A")),
            listOf(ep(2, 1), ep(1, 2), ep(1, 1)))
        val seasons = db.getSeasonsForSeries(1, 7)
        assertEquals(listOf("A", "B"), seasons.map { it.label })
        val s1 = db.getEpisodesForSeason(seasons[0].seasonId)
        assertEquals(listOf("E11", "E12"), s1.map { it.title })
        val s2e1 = db.getEpisodesForSeason(seasons[1].seasonId).single()
        assertEquals(s1[0], db.getFirstEpisode(1, 7))
        assertEquals(s1[1], db.getNextEpisode(1, 7, s1[0].episodeId))
        // getNextEpisode crosses from the end of season 1 into season 2, and gives null after the
        // last episode.
        assertEquals(s2e1, db.getNextEpisode(1, 7, s1[1].episodeId))
        assertEquals(null, db.getNextEpisode(1, 7, s2e1.episodeId))

        // An episode with no saved progress reads as (0, 0, false).
        assertEquals(Triple(0L, 0L, false), db.getEpisodeProgress(s1[0].episodeId))
        // 94 % stays incomplete and 95 % counts as completed, so the mark is inclusive at 95 %.
        db.saveEpisodeProgress(s1[0].episodeId, 94_000, 100_000)
        assertEquals(Triple(94_000L, 100_000L, false), db.getEpisodeProgress(s1[0].episodeId))
        db.saveEpisodeProgress(s1[0].episodeId, 95_000, 100_000)
        assertTrue(db.getEpisodeProgress(s1[0].episodeId).third)
        // Sleeps so that the next save is stamped later and counts as the most recent.
        Thread.sleep(5)
        // A duration of 0 is still saved and still counts as watched.
        db.saveEpisodeProgress(s1[1].episodeId, 10_000, 0)
        assertEquals(s1[1], db.getLastWatchedEpisode(1, 7))
        // Season 1 has 2 episodes, 2 with progress and 1 completed. Season 2 has 1 episode with no
        // progress.
        assertEquals(Triple(2, 2, 1), db.getSeasonCompletion(seasons[0].seasonId))
        assertEquals(Triple(1, 0, 0), db.getSeasonCompletion(seasons[1].seasonId))
    }
}
