/*
 * Stores each playlist's channels and header in SQLite, keyed by playlist id, and serves them back
 * as Channel lists, counts and category tallies for the channel lists and the paged poster grid.
 * Series, seasons and episodes form a second hierarchy. saveSeries replaces a playlist's
 * catalogue. saveSeasonsAndEpisodes replaces one series' seasons and episodes and links each
 * episode to the new season row id. The episode queries walk them in season, episode and row-id
 * order. Progress is one row per episode id, which the last-watched and completion queries join
 * back to the episodes. Every replace deletes and inserts inside one transaction, and the private
 * helpers read cursor columns by position, so each query's column order must match its helper.
 */
package com.example.karma

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite cache of each playlist: its channels and header metadata, the series catalogue with
 * seasons and episodes fetched from the Xtream endpoints, and the watch progress of episodes.
 */
class ChannelsDatabase(context: Context) : SQLiteOpenHelper(context, "karma_channels.db", null, 1) {

    /**
     * One m3u_meta row; playlistId is that table's primary key, so saving the same playlist again
     * overwrites the previous header.
     */
    data class M3uMeta(
        val playlistId: Int,
        val playlistName: String,
        val playlistExpiry: String,
        val trialDaysLeft: String,
        val liveKeywords: String,
        val movieKeywords: String,
        val seriesKeywords: String,
        val radioKeywords: String,
        val epgUrl: String,
        val lastFetch: Long,
        val fileSize: Int
    )

    /**
     * One series row; cast is stored in the cast_names column, and getSeriesById fills playlistId
     * from its argument rather than from the row.
     */
    data class SeriesEntry(
        val seriesId: Int,
        val playlistId: Int,
        val name: String,
        val cover: String,
        val plot: String,
        val cast: String,
        val director: String,
        val genre: String,
        val releaseDate: String,
        val backdropPath: String,
        val youtubeTrailer: String,
        val episodeRunTime: String,
        val categoryName: String,
        val rating: String,
        val lastModified: Long
    )

    // seasonId is the row id, known once the season is saved.
    data class SeasonEntry(
        val seriesId: Int,
        val seasonNumber: Int,
        val name: String,
        val seasonId: Int = 0
    ) {
        /**
         * The season's stored name, used as is.
         */
        val label: String get() = name
    }

    // episodeId and seasonId are row ids, known once the episode is saved.
    data class EpisodeEntry(
        val seasonNumber: Int,
        val seriesId: Int,
        val episodeNumber: Int,
        val title: String,
        val plot: String,
        val streamId: Int,
        val containerExtension: String,
        val duration: String,
        val rawInfoJson: String,
        val episodeId: Int = 0,
        val seasonId: Int = 0
    ) {
        /**
         * Episode number and title, e.g. episode 3 titled Pilot gives "3. Pilot".
         */
        val label: String get() = "$episodeNumber. $title"
    }

    /**
     * channels has no key, so rows of different playlists are told apart only by playlist_id, and
     * the (playlist_id, type) index serves the type filter that every list query uses.
     * AUTOINCREMENT keeps season and episode row ids from being reused after rows are deleted.
     * episode_progress is keyed by episode_id alone, with no playlist or series column.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE channels (playlist_id INTEGER, id INTEGER, name TEXT, logo TEXT, category TEXT, url TEXT, type TEXT, tvg_id TEXT)")
        db.execSQL("CREATE INDEX channels_type ON channels (playlist_id, type)")
        db.execSQL("CREATE TABLE m3u_meta (playlist_id INTEGER PRIMARY KEY, playlist_name TEXT, playlist_expiry TEXT, trial_days_left TEXT, live_keywords TEXT, movie_keywords TEXT, series_keywords TEXT, radio_keywords TEXT, epg_url TEXT, last_fetch INTEGER, file_size INTEGER)")
        db.execSQL("CREATE TABLE series (playlist_id INTEGER, series_id INTEGER, name TEXT, cover TEXT, plot TEXT, cast_names TEXT, director TEXT, genre TEXT, release_date TEXT, backdrop_path TEXT, youtube_trailer TEXT, episode_run_time TEXT, category_name TEXT, rating TEXT, last_modified INTEGER, fetched_at INTEGER, PRIMARY KEY (playlist_id, series_id))")
        db.execSQL("CREATE TABLE seasons (season_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, series_id INTEGER, season_number INTEGER, name TEXT)")
        db.execSQL("CREATE TABLE episodes (episode_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, series_id INTEGER, season_id INTEGER, season_number INTEGER, episode_number INTEGER, title TEXT, plot TEXT, stream_id INTEGER, container_extension TEXT, duration TEXT, raw_info TEXT)")
        db.execSQL("CREATE TABLE episode_progress (episode_id INTEGER PRIMARY KEY, position_ms INTEGER, duration_ms INTEGER, completed INTEGER, updated_at INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // ── Channels and metadata ────────────────────────────────────────────────
    fun saveChannels(channels: List<Channel>, meta: M3uMeta) {
        val db = writableDatabase
        // The whole playlist is replaced in one transaction: if any step throws, endTransaction
        // without setTransactionSuccessful rolls back, leaving the old channels and header in
        // place, and readers never see a half-written list.
        db.beginTransaction()
        try {
            // Only this playlist's rows are deleted; channels of other playlists stay.
            db.delete("channels", "playlist_id = ?", arrayOf(meta.playlistId.toString()))
            // One compiled statement is reused for every channel, with its eight parameters
            // rebound each time instead of building a new insert per row.
            val insert = db.compileStatement("INSERT INTO channels (playlist_id, id, name, logo, category, url, type, tvg_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")
            for (ch in channels) {
                // Drops the previous row's values before binding the next.
                insert.clearBindings()
                // Parameter indexes are 1-based and follow the column list of the INSERT above.
                insert.bindLong(1, meta.playlistId.toLong())
                insert.bindLong(2, ch.id.toLong())
                insert.bindString(3, ch.name)
                insert.bindString(4, ch.logo)
                insert.bindString(5, ch.category)
                insert.bindString(6, ch.url)
                insert.bindString(7, ch.type)
                insert.bindString(8, ch.tvgId)
                insert.executeInsert()
            }
            // CONFLICT_REPLACE on the playlist_id key turns this into an upsert of the header.
            db.insertWithOnConflict("m3u_meta", null, ContentValues().apply {
                put("playlist_id", meta.playlistId)
                put("playlist_name", meta.playlistName)
                put("playlist_expiry", meta.playlistExpiry)
                put("trial_days_left", meta.trialDaysLeft)
                put("live_keywords", meta.liveKeywords)
                put("movie_keywords", meta.movieKeywords)
                put("series_keywords", meta.seriesKeywords)
                put("radio_keywords", meta.radioKeywords)
                put("epg_url", meta.epgUrl)
                put("last_fetch", meta.lastFetch)
                put("file_size", meta.fileSize)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // Must stay the last step in the try: anything thrown before it makes endTransaction
            // roll everything back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Null when the playlist was never saved; cursor indexes 0 to 9 follow the SELECT list, and
     * playlistId comes from the argument.
     */
    fun getMetadata(playlistId: Int): M3uMeta? =
        readableDatabase.rawQuery("SELECT playlist_name, playlist_expiry, trial_days_left, live_keywords, movie_keywords, series_keywords, radio_keywords, epg_url, last_fetch, file_size FROM m3u_meta WHERE playlist_id = ?", arrayOf(playlistId.toString())).use { c ->
            if (!c.moveToFirst()) null
            else M3uMeta(playlistId, c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), c.getString(7), c.getLong(8), c.getInt(9))
        }

    /**
     * Ascending id; rows go through channels(), which reads the CHANNEL_COLUMNS order by position.
     */
    fun loadChannelsByType(playlistId: Int, type: String): List<Channel> =
        channels("SELECT $CHANNEL_COLUMNS FROM channels WHERE playlist_id = ? AND type = ? ORDER BY id", playlistId.toString(), type)

    /**
     * Exact url match, first row only; null when no channel of this playlist has that url.
     */
    fun findChannelByUrl(playlistId: Int, url: String): Channel? =
        channels("SELECT $CHANNEL_COLUMNS FROM channels WHERE playlist_id = ? AND url = ? LIMIT 1", playlistId.toString(), url).firstOrNull()

    /**
     * 0 for an unknown playlist or type, since COUNT(*) still returns one row.
     */
    fun getCountByType(playlistId: Int, type: String): Int =
        count("SELECT COUNT(*) FROM channels WHERE playlist_id = ? AND type = ?", playlistId.toString(), type)

    // Categories in playlist order, with their channel counts.
    fun getCategoriesForType(playlistId: Int, type: String): List<Pair<String, Int>> =
        pairs("SELECT category, COUNT(*) FROM channels WHERE playlist_id = ? AND type = ? GROUP BY category ORDER BY MIN(id)", playlistId.toString(), type)

    /**
     * One page of the poster grid: channels of a type, or with series = true the series table as
     * channels whose url is "xtream-series:<series_id>". A null category, search or favourites set
     * filters nothing.
     */
    fun loadPosterPage(playlistId: Int, type: String, series: Boolean, category: String?, search: String?,
                       favorites: Set<String>?, offset: Int, limit: Int): List<Channel> {
        // The same filtered query as countPosters, so the page rows and the grid's total agree.
        val (sql, args) = posterQuery(playlistId, type, series, category, search, favorites)
        // The page is cut after the filters, e.g. limit 60 with offset 60 yields rows 61 to 120 in
        // id order. The spread args come first because their placeholders precede LIMIT and OFFSET
        // in the text.
        return channels("SELECT * FROM ($sql) ORDER BY id LIMIT ? OFFSET ?", *args, limit.toString(), offset.toString())
    }

    fun countPosters(playlistId: Int, type: String, series: Boolean, category: String?, search: String?,
                     favorites: Set<String>?): Int {
        val (sql, args) = posterQuery(playlistId, type, series, category, search, favorites)
        // Counting the wrapped query gives the total that the poster adapter reports as its count.
        return count("SELECT COUNT(*) FROM ($sql)", *args)
    }

    /**
     * Builds the SQL and its argument array together. Arguments are appended in exactly the order
     * their ? marks appear: playlist id, type (channels only), category, search pattern, then one
     * per favourite url.
     */
    private fun posterQuery(playlistId: Int, type: String, series: Boolean, category: String?, search: String?,
                            favorites: Set<String>?): Pair<String, Array<String>> {
        val args = mutableListOf(playlistId.toString())
        // The series branch aliases its columns to the CHANNEL_COLUMNS names and order, so the
        // same filters and the positional reader in channels() work on both sources. It has no
        // type placeholder, so the type parameter is ignored when series is true.
        val source = if (series) {
            "SELECT series_id AS id, name, cover AS logo, category_name AS category, 'xtream-series:' || series_id AS url, 'series' AS type, '' AS tvg_id FROM series WHERE playlist_id = ?"
        } else {
            // Only the channels source has a second ? for type, so its argument is added only on
            // this branch.
            args.add(type)
            "SELECT $CHANNEL_COLUMNS FROM channels WHERE playlist_id = ? AND type = ?"
        }
        val where = mutableListOf<String>()
        // Filters refer to the aliased column names, which is why the source is wrapped in an
        // outer SELECT below.
        if (category != null) { where.add("category = ?"); args.add(category) }
        // The search text is wrapped in % for a substring match; a % or _ typed inside it also
        // acts as a LIKE wildcard.
        if (search != null) { where.add("name LIKE ?"); args.add("%$search%") }
        if (favorites != null) {
            where.add("url IN (${favorites.joinToString(",") { "?" }})")
            args.addAll(favorites)
        }
        // With no filters the source is only wrapped, as SELECT * FROM (source).
        val sql = "SELECT * FROM ($source)" + if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")
        return Pair(sql, args.toTypedArray())
    }

    // ── Series catalogue ─────────────────────────────────────────────────────
    fun saveSeries(seriesList: List<SeriesEntry>, playlistId: Int) {
        val db = writableDatabase
        // One timestamp for the whole batch, stored as fetched_at on every row, which
        // getSeriesLastFetch later reads back with MAX.
        val now = System.currentTimeMillis()
        // The playlist's catalogue is replaced atomically, as in saveChannels.
        db.beginTransaction()
        try {
            db.delete("series", "playlist_id = ?", arrayOf(playlistId.toString()))
            for (s in seriesList) {
                // CONFLICT_REPLACE on (playlist_id, series_id) means a series id listed twice
                // keeps only its last entry.
                db.insertWithOnConflict("series", null, ContentValues().apply {
                    put("playlist_id", playlistId)
                    put("series_id", s.seriesId)
                    put("name", s.name)
                    put("cover", s.cover)
                    put("plot", s.plot)
                    put("cast_names", s.cast)
                    put("director", s.director)
                    put("genre", s.genre)
                    put("release_date", s.releaseDate)
                    put("backdrop_path", s.backdropPath)
                    put("youtube_trailer", s.youtubeTrailer)
                    put("episode_run_time", s.episodeRunTime)
                    put("category_name", s.categoryName)
                    put("rating", s.rating)
                    put("last_modified", s.lastModified)
                    put("fetched_at", now)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * 0 when the catalogue was never saved for this playlist.
     */
    fun getSeriesCount(playlistId: Int): Int =
        count("SELECT COUNT(*) FROM series WHERE playlist_id = ?", playlistId.toString())

    // 0 when the series were never fetched for this playlist.
    fun getSeriesLastFetch(playlistId: Int): Long =
        readableDatabase.rawQuery("SELECT MAX(fetched_at) FROM series WHERE playlist_id = ?", arrayOf(playlistId.toString())).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
        }

    /**
     * Sorted by category name, not by first appearance as getCategoriesForType sorts.
     */
    fun getSeriesCategories(playlistId: Int): List<Pair<String, Int>> =
        pairs("SELECT category_name, COUNT(*) FROM series WHERE playlist_id = ? GROUP BY category_name ORDER BY category_name", playlistId.toString())

    /**
     * Null when the series is not in this playlist; indexes 0 to 13 follow the SELECT list.
     */
    fun getSeriesById(playlistId: Int, seriesId: Int): SeriesEntry? =
        readableDatabase.rawQuery("SELECT series_id, name, cover, plot, cast_names, director, genre, release_date, backdrop_path, youtube_trailer, episode_run_time, category_name, rating, last_modified FROM series WHERE playlist_id = ? AND series_id = ?", arrayOf(playlistId.toString(), seriesId.toString())).use { c ->
            if (!c.moveToFirst()) null
            else SeriesEntry(c.getInt(0), playlistId, c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10),
                c.getString(11), c.getString(12), c.getLong(13))
        }

    // ── Seasons and episodes ─────────────────────────────────────────────────
    fun hasEpisodesForSeries(playlistId: Int, seriesId: Int): Boolean =
        count("SELECT COUNT(*) FROM episodes WHERE playlist_id = ? AND series_id = ?", playlistId.toString(), seriesId.toString()) > 0

    // Replaces the series' seasons and episodes; each episode joins the season of its number.
    fun saveSeasonsAndEpisodes(playlistId: Int, seriesId: Int, seasons: List<SeasonEntry>, episodes: List<EpisodeEntry>) {
        val db = writableDatabase
        val where = arrayOf(playlistId.toString(), seriesId.toString())
        // Delete and reinsert run in one transaction, so a failure leaves the previous seasons and
        // episodes intact.
        db.beginTransaction()
        try {
            db.delete("episodes", "playlist_id = ? AND series_id = ?", where)
            db.delete("seasons", "playlist_id = ? AND series_id = ?", where)
            // Maps season number to the row id just inserted, so each episode can point at its
            // season row.
            val seasonIds = HashMap<Int, Long>()
            for (s in seasons) {
                // A repeated season number overwrites the map entry, so episodes with that number
                // attach to the last such season row.
                seasonIds[s.seasonNumber] = db.insert("seasons", null, ContentValues().apply {
                    put("playlist_id", playlistId)
                    put("series_id", seriesId)
                    put("season_number", s.seasonNumber)
                    put("name", s.name)
                })
            }
            for (e in episodes) {
                db.insert("episodes", null, ContentValues().apply {
                    put("playlist_id", playlistId)
                    put("series_id", seriesId)
                    // An episode whose season number matches no saved season gets a null
                    // season_id: getEpisodesForSeason never returns it, while the series-wide
                    // queries still do.
                    put("season_id", seasonIds[e.seasonNumber])
                    put("season_number", e.seasonNumber)
                    put("episode_number", e.episodeNumber)
                    put("title", e.title)
                    put("plot", e.plot)
                    put("stream_id", e.streamId)
                    put("container_extension", e.containerExtension)
                    put("duration", e.duration)
                    put("raw_info", e.rawInfoJson)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Ordered by season number; the row id goes into seasonId, which getEpisodesForSeason and
     * getSeasonCompletion take.
     */
    fun getSeasonsForSeries(playlistId: Int, seriesId: Int): List<SeasonEntry> =
        readableDatabase.rawQuery("SELECT season_id, season_number, name FROM seasons WHERE playlist_id = ? AND series_id = ? ORDER BY season_number", arrayOf(playlistId.toString(), seriesId.toString())).use { c ->
            val out = ArrayList<SeasonEntry>()
            // The constructor order differs from the SELECT order: season_number is column 1 and
            // season_id is column 0.
            while (c.moveToNext()) out.add(SeasonEntry(seriesId, c.getInt(1), c.getString(2), c.getInt(0)))
            out
        }

    /**
     * episode_id breaks ties between equal episode numbers, keeping insertion order because row
     * ids only grow.
     */
    fun getEpisodesForSeason(seasonId: Int): List<EpisodeEntry> =
        episodes("WHERE season_id = ? ORDER BY episode_number, episode_id", seasonId.toString())

    /**
     * Lowest season, then lowest episode number, then earliest row; null when the series has no
     * episodes.
     */
    fun getFirstEpisode(playlistId: Int, seriesId: Int): EpisodeEntry? =
        episodes("WHERE playlist_id = ? AND series_id = ? ORDER BY season_number, episode_number, episode_id LIMIT 1",
            playlistId.toString(), seriesId.toString()).firstOrNull()

    // The episode after this one in season and episode order, across seasons; null after the last.
    fun getNextEpisode(playlistId: Int, seriesId: Int, episodeId: Int): EpisodeEntry? {
        // An unknown episode id yields null before the second query runs.
        val cur = episodes("WHERE episode_id = ?", episodeId.toString()).firstOrNull() ?: return null
        val s = cur.seasonNumber.toString()
        val e = cur.episodeNumber.toString()
        // The WHERE is a lexicographic greater-than on (season, episode, id). From season 2
        // episode 5 with id 40 it matches season 2 episode 6, season 2 episode 5 with a higher id,
        // or anything in season 3 and later, and ORDER BY with LIMIT 1 takes the smallest. s and e
        // are passed twice because each appears twice in the text.
        return episodes("WHERE playlist_id = ? AND series_id = ? AND (season_number > ? OR (season_number = ? AND (episode_number > ? OR (episode_number = ? AND episode_id > ?)))) ORDER BY season_number, episode_number, episode_id LIMIT 1",
            playlistId.toString(), seriesId.toString(), s, s, e, e, episodeId.toString()).firstOrNull()
    }

    // The episode of this series whose progress was saved last.
    fun getLastWatchedEpisode(playlistId: Int, seriesId: Int): EpisodeEntry? =
        episodes("WHERE playlist_id = ? AND series_id = ? AND episode_id IN (SELECT episode_id FROM episode_progress) ORDER BY (SELECT updated_at FROM episode_progress p WHERE p.episode_id = episodes.episode_id) DESC LIMIT 1",
            playlistId.toString(), seriesId.toString()).firstOrNull()

    // Position and duration in ms, and whether 95 % of it was watched.
    fun saveEpisodeProgress(episodeId: Int, positionMs: Long, durationMs: Long) {
        // A zero or negative duration never counts as completed, which also keeps the division
        // from getting a zero divisor. With integer division, 5_700_000 of 6_000_000 ms gives 95
        // and counts as completed, while 5_699_999 gives 94 and does not.
        val completed = durationMs > 0 && positionMs * 100 / durationMs >= 95
        // CONFLICT_REPLACE keeps one row per episode, and the fresh updated_at is what makes
        // getLastWatchedEpisode pick this episode.
        writableDatabase.insertWithOnConflict("episode_progress", null, ContentValues().apply {
            put("episode_id", episodeId)
            put("position_ms", positionMs)
            put("duration_ms", durationMs)
            put("completed", if (completed) 1 else 0)
            put("updated_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * An episode with no saved progress reads as (0, 0, false).
     */
    fun getEpisodeProgress(episodeId: Int): Triple<Long, Long, Boolean> =
        readableDatabase.rawQuery("SELECT position_ms, duration_ms, completed FROM episode_progress WHERE episode_id = ?", arrayOf(episodeId.toString())).use { c ->
            if (c.moveToFirst()) Triple(c.getLong(0), c.getLong(1), c.getInt(2) == 1) else Triple(0L, 0L, false)
        }

    // (episodes, episodes started, episodes completed) of a season.
    fun getSeasonCompletion(seasonId: Int): Triple<Int, Int, Int> =
        readableDatabase.rawQuery("SELECT COUNT(*), COUNT(p.episode_id), IFNULL(SUM(p.completed), 0) FROM episodes e LEFT JOIN episode_progress p ON p.episode_id = e.episode_id WHERE e.season_id = ?", arrayOf(seasonId.toString())).use { c ->
            c.moveToFirst()
            // An aggregate without GROUP BY always yields one row, so moveToFirst needs no check.
            // COUNT(p.episode_id) counts only joined progress rows. E.g. 10 episodes, 3 with
            // progress and 2 of them completed, give (10, 3, 2), and a season with no progress
            // gives (n, 0, 0) through IFNULL.
            Triple(c.getInt(0), c.getInt(1), c.getInt(2))
        }

    // ── Helpers ──────────────────────────────────────────────────────────────
    private fun channels(sql: String, vararg args: String): List<Channel> =
        readableDatabase.rawQuery(sql, args).use { c ->
            val out = ArrayList<Channel>(c.count)
            // Columns are read by position, so every query passed here must select id, name, logo,
            // category, url, type and tvg_id in that order, as CHANNEL_COLUMNS and the series
            // aliases do.
            while (c.moveToNext()) {
                out.add(Channel(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6)))
            }
            out
        }

    /**
     * where is appended after FROM episodes and may also carry ORDER BY and LIMIT; the column list
     * order must match the EpisodeEntry constructor below.
     */
    private fun episodes(where: String, vararg args: String): List<EpisodeEntry> =
        readableDatabase.rawQuery("SELECT season_number, series_id, episode_number, title, plot, stream_id, container_extension, duration, raw_info, episode_id, season_id FROM episodes $where", args).use { c ->
            val out = ArrayList<EpisodeEntry>()
            while (c.moveToNext()) {
                out.add(EpisodeEntry(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                    c.getInt(5), c.getString(6), c.getString(7), c.getString(8), c.getInt(9), c.getInt(10)))
            }
            out
        }

    /**
     * 0 when the query yields no row; COUNT queries always yield one.
     */
    private fun count(sql: String, vararg args: String): Int =
        readableDatabase.rawQuery(sql, args).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * Reads the first two columns as a label and a number, one pair per row, in the query's own
     * order.
     */
    private fun pairs(sql: String, vararg args: String): List<Pair<String, Int>> =
        readableDatabase.rawQuery(sql, args).use { c ->
            val out = ArrayList<Pair<String, Int>>()
            while (c.moveToNext()) out.add(Pair(c.getString(0), c.getInt(1)))
            out
        }

    private companion object {
        /**
         * This order is the index order that channels() relies on.
         */
        const val CHANNEL_COLUMNS = "id, name, logo, category, url, type, tvg_id"
    }
}
