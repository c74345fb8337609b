/*
 * Checks the playlist path from download to screen and storage. launchHome loads playlist 1 from
 * the local portal, and the tests then compare the home texts, channel lists, ChannelsDatabase
 * rows and shared preferences. Other tests call loadPlaylistContent directly, either against rows
 * written into the database beforehand or against a MockWebServer whose answer changes between
 * calls, and check the error title each case shows. Two tests bypass the network: one feeds text
 * to parseM3UFromText to pin header attributes and type classification, and one exercises
 * ChannelsDatabase save, lookup, counts and replacement per playlist id.
 */
package com.example.karma

import android.content.Context
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {

    @Test
    fun downloadEndsOnHomeWithPlaylistSaved() {
        val a = launchHome()
        // Home shows the playlist name, its expiry and the device MAC, which launchController
        // derives from the ANDROID_ID it sets.
        assertEquals("Lista curenta: Lista Demo", a.text(R.id.tvHomePlaylsit))
        assertEquals("⏳ Expira la: 2027-12-31", a.text(R.id.tvHomeExpiry))
        assertEquals("MAC-ul tau: a1:b2:c3:d4:e5:f6", a.text(R.id.tvHomeMAC))
        assertEquals(listOf("Stiri Unu", "Stiri Doi", "Sport Unu", "Docu Unu", "Natura Fara Ghid"), a.liveChannels.map { it.name })
        assertEquals(listOf("Radio Unu", "Radio Doi"), a.radioChannels.map { it.name })
        val meta = a.channelsDb.getMetadata(1)!!
        assertEquals("${Portal.url}/epg.xml", meta.epgUrl)
        assertEquals("380", meta.trialDaysLeft)
        // Movie entries are stored in the database even though they are not part of liveChannels.
        assertEquals(3, a.channelsDb.getCountByType(1, "movie"))
        assertEquals(1, a.getSharedPreferences("myplayer", Context.MODE_PRIVATE).getInt("current_playlist_id", -1))
        // The saved playlist hash is 32 characters, the length of an MD5 digest written as hex.
        assertEquals(32, a.getSharedPreferences("myplayer", Context.MODE_PRIVATE).getString("m3u_hash_1", "")!!.length)
    }

    @Test
    fun freshCopyComesFromDatabaseAndOlderOneIsRevalidatedWith304() {
        val a = launchHome()
        val db = a.channelsDb
        // Reads back every stored type so the extra channels can be added on top of a complete
        // copy.
        val channels = listOf("live", "movie", "series", "radio").flatMap { db.loadChannelsByType(1, it) }
        val meta = db.getMetadata(1)!!
        // A long list takes a while to read back; home shows only once the lists hold it.
        val stored = channels + (1..20000).map { Channel(100 + it, "Extra $it", "", "Extra", "http://x/$it", "live", "") }

        // Within 24 h nothing is asked: what the database holds is shown.
        db.saveChannels(stored, meta.copy(playlistName = "Din cache"))
        // Empties the list first so the size check below can only pass through a new load.
        a.liveChannels = emptyList()
        a.call("loadPlaylistContent", 1)
        waitUntil { a.text(R.id.tvHomePlaylsit) == "Lista curenta: Din cache" }
        assertEquals(20005, a.liveChannels.size)

        // An older copy sends the body's MD5; the unchanged playlist answers 304 and the stored one stays.
        db.saveChannels(stored, meta.copy(playlistName = "Neschimbata", lastFetch = System.currentTimeMillis() - 25 * 3600_000L))
        a.liveChannels = emptyList()
        a.call("loadPlaylistContent", 1)
        waitUntil { a.text(R.id.tvHomePlaylsit) == "Lista curenta: Neschimbata" }
        assertEquals(20005, a.liveChannels.size)
        // The stored radio channels come back as well, not only live ones.
        assertEquals(2, a.radioChannels.size)
    }

    @Test
    fun seriesCatalogueIsSyncedAfterDownload() {
        val a = launchHome()
        // The series catalogue is synced after the playlist in the background, so the test waits
        // until both series are stored.
        waitUntil { a.channelsDb.getSeriesCount(1) == 2 }
        // Categories come back as name and series count pairs.
        assertEquals(listOf(Pair("Comedie", 1), Pair("Drama", 1)), a.channelsDb.getSeriesCategories(1))
        val drama = a.channelsDb.getSeriesById(1, 101)!!
        assertEquals("Drumul Lung", drama.name)
        assertEquals("2021-03-01", drama.releaseDate)
        // The backdrop path is stored as a full URL on the portal.
        assertEquals("${Portal.url}/logo/serie101-bg.jpg", drama.backdropPath)
        assertEquals("2019-09-15", a.channelsDb.getSeriesById(1, 102)!!.releaseDate)
        assertTrue(a.channelsDb.getSeriesLastFetch(1) > System.currentTimeMillis() - 60_000)
    }

    @Test
    fun homeTilesAndButtons() {
        val a = launchHome()
        // Each home tile opens the player screen with its own section title, and showHome returns
        // to home before the next tile.
        for ((tile, section) in listOf(R.id.btnLiveTV to "Direct", R.id.btnMovies to "Filme", R.id.btnSeries to "Seriale", R.id.btnRadios to "Radio")) {
            a.click(tile)
            assertTrue(a.isShown(R.id.playerLayout))
            assertEquals(section, a.text(R.id.tvHeaderSection))
            a.call("showHome")
            assertTrue(a.isShown(R.id.homeLayout))
        }
        a.click(R.id.btnHomeLanguage)
        // The language button only shows a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Limba — in curand!" }
        a.click(R.id.btnHomeRefresh)
        // Refresh goes back to the splash screen and repeats the activation check, which the
        // portal refuses with the expired-playlist screen.
        assertTrue(a.isShown(R.id.splashLayout))
        waitUntil { a.isShown(R.id.notActivatedLayout) }
        assertEquals("Lista incarcata este expirata", a.text(R.id.tvErrorTitle))
        a.click(R.id.btnHomePower)
        assertTrue(a.isFinishing)
    }

    @Test
    fun failedDownloadsShowTheirScreens() {
        val server = MockWebServer()
        var playlist = MockResponse()
        // Only playlist downloads get the current playlist answer; every other request, including
        // the activation check, gets 403, which leaves the app on the error screen.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/api/playlist?")) playlist else MockResponse().setResponseCode(403)
        }
        server.start()
        val a = launch(server.url("").toString().trimEnd('/'))
        waitUntil { a.isShown(R.id.notActivatedLayout) }
        // Swaps the playlist answer, or stops the server when given null, then clears the title so
        // the wait can only end on the title this load sets.
        fun load(answer: MockResponse?): String {
            if (answer != null) playlist = answer else server.shutdown()
            a.findViewById<android.widget.TextView>(R.id.tvErrorTitle).text = ""
            a.call("loadPlaylistContent", 1)
            waitUntil { a.text(R.id.tvErrorTitle).isNotEmpty() }
            return a.text(R.id.tvErrorTitle)
        }
        // A refusal (403), a missing list (404) or a body that is not a playlist all give the
        // invalid-playlist title.
        assertEquals("Lista ta nu este valida", load(MockResponse().setResponseCode(403)))
        assertEquals("Lista ta nu este valida", load(MockResponse().setResponseCode(404)))
        assertEquals("Lista ta nu este valida", load(MockResponse().setBody("<html>not a playlist</html>")))
        // A server error (500) and a failed connection after shutdown both give the
        // expired-playlist title.
        assertEquals("Lista incarcata este expirata", load(MockResponse().setResponseCode(500)))
        assertEquals("Lista incarcata este expirata", load(null))
    }

    @Test
    fun m3uParserReadsHeaderAndClassifiesChannels() {
        val a = launch()
        // Lines end in CRLF or LF, and the last entry has no trailing newline yet is still kept.
        val text = "#EXTM3U x-playlist-name=\"P\" x-expiry=\"9999-01-01\" x-trial-days=\"5\" x-live-order=\" Stiri, ,Sport\"\r\n" +
            "#EXTINF:-1 tvg-id=\"a\" tvg-logo=\"L\" group-title=\"Filme ᴿᴼ\",Canal, cu virgula\r\n" +
            "http://x/1\r\n" +
            "#EXTINF:-1 group-title=\"Cinema 24/7\",C247\nhttp://x/2\n" +
            "#EXTINF:-1 group-title=\"Emisiuni 24/7\",E247\nhttp://x/3\n" +
            "#EXTINF:-1 group-title=\"Filme Seriale\",Serie\nhttp://x/4\n" +
            "#EXTINF:-1 group-title=\"VOD Actiune\",Film\nhttp://x/5\n" +
            "#EXTINF:-1 group-title=\"Radio FM\",Radio\nhttp://x/6\n" +
            "#EXTINF:-1,Fara grup\n#EXTVLCOPT:x\nhttp://x/7\n" +
            "#EXTINF:-1 group-title=\"Orphan\",Fara url\n#EXTINF:-1 group-title=\"Sport\",Ultimul\nhttp://x/8"
        val ch = a.parseM3UFromText(text)
        assertEquals("P", a.playlistName)
        assertEquals("9999-01-01", a.playlistExpiry)
        assertEquals("5", a.trialDaysLeft)
        // x-live-order is saved exactly as written, spaces and empty items included.
        assertEquals(" Stiri, ,Sport", a.getSharedPreferences("karma_settings", Context.MODE_PRIVATE).getString("live_order", ""))
        // The name is the text after the last comma, and an EXTINF with no URL, like Orphan, is
        // dropped, so Ultimul is the last of eight entries.
        assertEquals(listOf("cu virgula", "C247", "E247", "Serie", "Film", "Radio", "Fara grup", "Ultimul"), ch.map { it.name })
        // Under the default keywords the 24/7 groups and Filme ᴿᴼ stay live, Filme Seriale is
        // series, VOD is movie and Radio FM is radio.
        assertEquals(listOf("live", "live", "live", "series", "movie", "radio", "live", "live"), ch.map { it.type })
        // Ids count only the kept entries, from 0 upward.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 7), ch.map { it.id })
        assertEquals(Channel(0, "cu virgula", "L", "Filme ᴿᴼ", "http://x/1", "live", "a"), ch[0])
        // An entry with no group-title gets the category General, and the EXTVLCOPT line before
        // its URL is skipped.
        assertEquals("General", ch[6].category)

        // Keywords from the header replace the defaults.
        val custom = a.parseM3UFromText("#EXTM3U x-movie=\"cinema\" x-series=\"show\" x-radio=\"fm\"\n" +
            "#EXTINF:-1 group-title=\"VOD\",A\nhttp://x/1\n#EXTINF:-1 group-title=\"Cinema Mare\",B\nhttp://x/2\n" +
            "#EXTINF:-1 group-title=\"TV Show\",C\nhttp://x/3\n#EXTINF:-1 group-title=\"Kiss FM\",D\nhttp://x/4")
        // With header keywords VOD is no longer a movie group, so A becomes live.
        assertEquals(listOf("live", "movie", "series", "radio"), custom.map { it.type })
    }

    @Test
    fun databaseSavesAndLoadsChannelsAndMetadata() {
        // Takes only the launched activity as a context; the tests use playlist ids 7 and 8.
        val db = ChannelsDatabase(launch())
        val meta = ChannelsDatabase.M3uMeta(7, "N", "E", "3", "l", "m", "s", "r", "http://e", 123L, 456)
        val first = listOf(
            Channel(0, "A", "", "Stiri", "http://a", "live", "ta"),
            Channel(1, "F", "logo", "Filme", "http://f", "movie", ""),
            Channel(2, "G", "", "Filme Noi", "http://g", "movie", ""),
            Channel(3, "H", "", "Filme", "http://h", "movie", ""))
        db.saveChannels(first, meta)
        // Metadata round-trips unchanged, and an id that was never saved gives null.
        assertEquals(meta, db.getMetadata(7))
        assertEquals(null, db.getMetadata(8))
        assertEquals(listOf(first[0]), db.loadChannelsByType(7, "live"))
        // findChannelByUrl returns the channel of the given playlist whose URL matches.
        assertEquals(first[1], db.findChannelByUrl(7, "http://f"))
        assertEquals(3, db.getCountByType(7, "movie"))
        // Categories come with their counts per type, here two movies in Filme and one in Filme
        // Noi.
        assertEquals(listOf(Pair("Filme", 2), Pair("Filme Noi", 1)), db.getCategoriesForType(7, "movie"))
        // Saving again replaces the playlist's channels and metadata.
        db.saveChannels(first.take(1), meta.copy(playlistName = "N2"))
        // Saving again removes the earlier movie rows and overwrites the metadata.
        assertEquals(0, db.getCountByType(7, "movie"))
        assertEquals("N2", db.getMetadata(7)!!.playlistName)
    }
}
