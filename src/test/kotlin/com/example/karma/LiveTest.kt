/*
 * Drives the running app under Robolectric against the local portal, checking section browsing,
 * playback, favourites, search, back-key layers, the EPG panel, the guide and category order. Each
 * test starts on the home screen through launchHome and opens a section with clicks. The private
 * extensions read names from the activity's categories list and from the channel ListView adapter.
 * They pick an item by looking up the index of its name and calling performItemClick, so a name
 * that is not listed gives index -1. Work that finishes later, such as EPG replies and toasts, is
 * awaited with waitUntil, and private methods like renderEpg and buildEpgRows are called through
 * reflection with made-up input.
 */
package com.example.karma

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveTest {

    /**
     * Each entry of categories is a pair whose first element is the shown name, and pickCategory
     * relies on this order matching the rows of listCategories.
     */
    private fun MainActivity.categoryNames() = categories.map { it.first }
    private fun MainActivity.channelNames(): List<String> {
        // Reads through the adapter, so the result is the filtered list as shown, and every item
        // must be a Channel or the cast fails.
        val adapter = findViewById<ListView>(R.id.listChannels).adapter
        return (0 until adapter.count).map { (adapter.getItem(it) as Channel).name }
    }
    /**
     * A null view is passed, so only the list's item-click listener runs, at the position of the
     * name.
     */
    private fun MainActivity.pickCategory(name: String) =
        findViewById<ListView>(R.id.listCategories).performItemClick(null, categoryNames().indexOf(name), 0)
    private fun MainActivity.pickChannel(name: String) =
        findViewById<ListView>(R.id.listChannels).performItemClick(null, channelNames().indexOf(name), 0)

    @Test
    fun browsePlayAndResumeEachSection() {
        // launchHome leaves the app on home with playlist 1 loaded, so Live TV opens on Toate with
        // all five live channels.
        val a = launchHome()
        a.click(R.id.btnLiveTV)
        assertEquals(listOf("Toate", "Stiri", "Sport", "Documentare"), a.categoryNames())
        assertEquals(5, a.channelNames().size)
        a.pickCategory("Sport")
        assertEquals("  ▶  Sport", a.text(R.id.tvHeaderCategory))
        assertEquals(listOf("Sport Unu"), a.channelNames())
        a.pickChannel("Sport Unu")
        assertEquals("Sport Unu", a.text(R.id.tvNowPlaying))
        // Live streams are played from the portal's /stream/live/ path with the channel id and a
        // .ts suffix; Sport Unu is id 3.
        assertEquals("${Portal.url}/stream/live/3.ts", a.playingUrl())
        // ExoPlayer prepares asynchronously, so the test waits until it reports playing before it
        // leaves the section.
        waitUntil { a.player.isPlaying }

        // The playing channel comes back with its category.
        a.click(R.id.btnSideHome)
        assertTrue(a.isShown(R.id.homeLayout))
        // Going home stops playback, so the player has no current media item.
        assertEquals(null, a.playingUrl())
        a.click(R.id.btnLiveTV)
        assertEquals("  ▶  Sport", a.text(R.id.tvHeaderCategory))
        assertEquals(listOf("Sport Unu"), a.channelNames())
        // Reopening Live TV restores the Sport filter and starts the last channel again without a
        // new pick.
        assertEquals("${Portal.url}/stream/live/3.ts", a.playingUrl())

        a.showHome()
        a.click(R.id.btnRadios)
        // Radio shows no category header, so the header text is empty.
        assertEquals("", a.text(R.id.tvHeaderCategory))
        assertEquals(listOf("Radio Unu", "Radio Doi"), a.channelNames())
        a.pickChannel("Radio Doi")
        // Radio streams use the /stream/radio/ path with an .mp3 suffix.
        assertEquals("${Portal.url}/stream/radio/2.mp3", a.playingUrl())

        // Each section plays its own last channel again.
        a.showHome()
        a.click(R.id.btnLiveTV)
        // Live TV remembers Sport Unu even though Radio Doi was played after it.
        assertEquals("Sport Unu", a.text(R.id.tvNowPlaying))
        a.showHome()
        a.click(R.id.btnRadios)
        assertEquals("${Portal.url}/stream/radio/2.mp3", a.playingUrl())
    }

    @Test
    fun favouritesAreToggledKeptAndListed() {
        // Declared var because a fresh activity replaces it after the simulated restart.
        var a = launchHome()
        a.click(R.id.btnLiveTV)
        // In favourites mode a pick toggles the channel instead of playing it, which is why the
        // player stays empty.
        a.click(R.id.btnSideFavorites)
        assertEquals("❤️", a.text(R.id.tvSideFavoritesIcon))
        a.pickChannel("Stiri Doi")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Adaugat la favorite" }
        assertEquals(null, a.playingUrl())
        a.pickChannel("Docu Unu")
        // The second pick of the same channel removes it again, so only Stiri Doi remains stored.
        a.pickChannel("Docu Unu")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Eliminat din favorite" }

        // Kept across a restart, and listed under their own category.
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(setOf("${Portal.url}/stream/live/2.ts"), a.favoriteIds)
        // The new activity has not loaded a playlist yet, so the same call launchHome makes is
        // repeated here.
        a.call("loadPlaylistContent", 1)
        waitUntil { a.isShown(R.id.homeLayout) && a.liveChannels.isNotEmpty() }
        a.click(R.id.btnLiveTV)
        // Once a favourite exists, a favourites category is inserted right after Toate and before
        // the ordered live categories.
        assertEquals(listOf("Toate", "❤️ Favorite", "Stiri", "Sport", "Documentare"), a.categoryNames())
        a.pickCategory("❤️ Favorite")
        assertEquals(listOf("Stiri Doi"), a.channelNames())
        a.pickChannel("Stiri Doi")
        assertEquals("${Portal.url}/stream/live/2.ts", a.playingUrl())
    }

    @Test
    fun searchFiltersByNameWithinTheCategory() {
        val a = launchHome()
        a.click(R.id.btnLiveTV)
        val search = a.findViewById<EditText>(R.id.etSearch)
        // Clicking the search field must give it focus, so typing reaches it.
        search.performClick()
        assertTrue(search.hasFocus())
        // Matching ignores case: UNU finds the three Unu channels across all categories while
        // Toate is selected.
        search.setText("UNU")
        assertEquals(listOf("Stiri Unu", "Sport Unu", "Docu Unu"), a.channelNames())
        a.pickCategory("Stiri")
        // The text filter combines with the category, so only Stiri channels that match remain.
        assertEquals(listOf("Stiri Unu"), a.channelNames())
        search.setText("")
        // Clearing the text brings back the whole Stiri category.
        assertEquals(listOf("Stiri Unu", "Stiri Doi"), a.channelNames())
    }

    @Test
    fun fullscreenAndBackKeysGoOneLayerAtATime() {
        val a = launchHome()
        a.click(R.id.btnLiveTV)
        a.pickChannel("Stiri Unu")
        // Picking the channel that is already playing switches to fullscreen, which hides the
        // header and the channel column.
        a.pickChannel("Stiri Unu")
        assertFalse(a.isShown(R.id.headerLayout))
        assertFalse(a.isShown(R.id.channelsColumn))
        assertTrue(a.isShown(R.id.playerView))
        // One back press only leaves fullscreen, restoring the header and the EPG panel.
        a.onBackPressed()
        assertTrue(a.isShown(R.id.headerLayout))
        assertTrue(a.isShown(R.id.epgLayout))

        a.click(R.id.btnSideFullscreen)
        // The fullscreen button hides the side buttons bar, and clicks on the player bring it
        // back.
        assertFalse(a.isShown(R.id.sideButtonsBar))
        a.click(R.id.playerView)
        a.click(R.id.playerView)
        assertTrue(a.isShown(R.id.sideButtonsBar))

        a.click(R.id.btnSideGuide)
        assertTrue(a.isShown(R.id.epgGuideLayout))
        // Back closes only the guide and leaves the player screen in place.
        a.onBackPressed()
        assertFalse(a.isShown(R.id.epgGuideLayout))
        assertTrue(a.isShown(R.id.playerLayout))
        a.onBackPressed()
        assertTrue(a.isShown(R.id.homeLayout))
        // On home the first back press only shows a toast, and the activity finishes only on the
        // second press.
        a.onBackPressed()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Apasa din nou pentru a iesi" }
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun epgPanelShowsNowAndNextOfThePlayingChannel() {
        val a = launchHome()
        a.click(R.id.btnLiveTV)
        a.pickChannel("Sport Unu")
        // epgData is filled in the background from the playlist's EPG, so the test waits for it
        // before reading Sport Unu's entries.
        waitUntil { a.field<Map<String, List<EpgProgram>>>("epgData").isNotEmpty() }
        val programmes = a.field<Map<String, List<EpgProgram>>>("epgData")["sport1"]!!
        // Finds the programme whose half-open time range contains now; the regenerated EPG must
        // cover now, or i is -1 and the lookup throws.
        val i = programmes.indexOfFirst { System.currentTimeMillis() in it.startTime until it.endTime }
        val current = programmes[i]
        waitUntil { a.text(R.id.tvCurrentProgram) == current.title }
        val hour = 3_600_000L
        // Floors now to the whole hour, e.g. 10:37 gives a start of 10:00 and an expected time of
        // "10:00 - 11:00", since the portal's programmes are one-hour slots on the hour.
        val start = System.currentTimeMillis() / hour * hour
        val hm = SimpleDateFormat("HH:mm", Locale.getDefault())
        assertEquals(hm.format(Date(start)) + " - " + hm.format(Date(start + hour)), a.text(R.id.tvCurrentTime))
        assertEquals(current.description, a.text(R.id.tvCurrentDescription))
        // Progress is the elapsed share of the slot in percent: at 10:37 that is 37 of 60 minutes,
        // about 61.7, and the tolerance of 1 absorbs rounding and the time passed.
        assertEquals((System.currentTimeMillis() - start) * 100.0 / hour, a.findViewById<ProgressBar>(R.id.epgProgress).progress.toDouble(), 1.0)
        val next = a.findViewById<LinearLayout>(R.id.nextProgramsContainer)
        // The panel lists twelve upcoming programmes, the first being the one right after the
        // current programme.
        assertEquals(12, next.childCount)
        assertEquals(programmes[i + 1].title, next.getChildAt(0).findViewById<android.widget.TextView>(R.id.tvNextTitle).text.toString())

        a.pickChannel("Natura Fara Ghid")
        // A channel with no EPG entries shows the unavailable text and empties the upcoming list.
        waitUntil { a.text(R.id.tvCurrentProgram) == "EPG indisponibil" }
        assertEquals(0, next.childCount)

        // The reply for a channel left at once arrives late and does not replace the new panel.
        a.pickChannel("Sport Unu")
        a.pickChannel("Natura Fara Ghid")
        // Gives the background fetch for Sport Unu time to finish, and idle then delivers whatever
        // it posted to the main thread.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("EPG indisponibil", a.text(R.id.tvCurrentProgram))
    }

    @Test
    fun panelPicksTheCurrentProgrammeAndItsProgress() {
        val a = launchHome()
        a.click(R.id.btnLiveTV)
        val now = System.currentTimeMillis()
        val min = 60_000L
        // The input is unsorted and Dublura overlaps Stirile, to show which entry the panel
        // chooses.
        a.call("renderEpg", listOf(
            EpgProgram("x", "Stirile", "d", now - 15 * min, now + 45 * min),
            EpgProgram("x", "Dublura", "", now - 5 * min, now + 5 * min),
            EpgProgram("x", "Mai tarziu", "", now + 90 * min, now + 120 * min),
            EpgProgram("x", "Urmeaza", "", now + 45 * min, now + 90 * min)))
        // Stirile runs from 15 minutes ago to 45 minutes ahead, so 15 of its 60 minutes have
        // passed: 15 * 100 / 60 = 25.
        assertEquals("Stirile", a.text(R.id.tvCurrentProgram))
        assertEquals(25, a.findViewById<ProgressBar>(R.id.epgProgress).progress)
        val next = a.findViewById<LinearLayout>(R.id.nextProgramsContainer)
        // Upcoming entries are ordered by start time, Urmeaza at +45 before Mai tarziu at +90, and
        // Dublura is left out because it started before now.
        assertEquals(listOf("Urmeaza", "Mai tarziu"), (0 until next.childCount).map {
            next.getChildAt(it).findViewById<android.widget.TextView>(R.id.tvNextTitle).text.toString() })

        a.call("renderEpg", listOf(EpgProgram("x", "Ieri", "", now - 120 * min, now - 60 * min)))
        // When no programme contains now, the title shows a dash and the progress is 0.
        assertEquals("—", a.text(R.id.tvCurrentProgram))
        assertEquals(0, a.findViewById<ProgressBar>(R.id.epgProgress).progress)
    }

    /**
     * Opens the guide from Live TV and waits for its four rows, one for each channel the portal
     * gives EPG for; Natura Fara Ghid has none.
     */
    private fun openGuide(): Pair<MainActivity, LinearLayout> {
        val a = launchHome()
        a.click(R.id.btnLiveTV)
        a.click(R.id.btnSideGuide)
        val rows = a.findViewById<LinearLayout>(R.id.epgGuideRows)
        waitUntil { rows.childCount == 4 }
        return Pair(a, rows)
    }

    @Test
    fun guideListsChannelsWithEpgAndPlaysAProgramme() {
        val (a, rows) = openGuide()
        // Row index 2 is Sport Unu, the third live channel that has EPG.
        val sportRow = rows.getChildAt(2)
        assertEquals("Sport Unu", sportRow.findViewById<android.widget.TextView>(R.id.tvGuideChannel).text.toString())
        val programmes = sportRow.findViewById<LinearLayout>(R.id.guideProgRow)
        assertEquals(13, programmes.childCount)
        // Clicking a programme block plays its channel and closes the guide.
        programmes.getChildAt(1).performClick()
        assertFalse(a.isShown(R.id.epgGuideLayout))
        assertEquals("Sport Unu", a.text(R.id.tvNowPlaying))
    }

    @Test
    fun guideMovesVerticallyToTheNearestStart() {
        val (a, rows) = openGuide()
        // Clears the built rows so buildEpgRows starts from nothing; in the JSON, s and e are
        // start and end times and t is the title, and 1500 is passed as the current time.
        rows.removeAllViews()
        val epg = JSONObject("""{"stiri1": [{"s": 1000, "e": 2000, "t": "A"}, {"s": 2000, "e": 3000, "t": "B"}],
            "sport1": [{"s": 900, "e": 1900, "t": "C"}, {"s": 1900, "e": 2600, "t": "D"}, {"s": 2600, "e": 3000, "t": "E"}]}""")
        a.call("buildEpgRows", a.liveChannels.filter { it.tvgId in setOf("stiri1", "stiri2", "sport1") }, rows, epg, 1500L)
        // Runs the tasks posted while the rows are built, so the blocks exist and can take focus
        // before keys are sent.
        idleFor(100)
        fun block(row: Int, col: Int) = rows.getChildAt(row).findViewById<LinearLayout>(R.id.guideProgRow).getChildAt(col)
        // Focuses the block in touch mode, then sends a key-down event to it the way a remote
        // would.
        fun press(from: View, key: Int) { from.requestFocusFromTouch(); from.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)) }
        // stiri2 has no programmes and is skipped; from B (2000) the nearest start in sport1 is D (1900).
        press(block(0, 1), KeyEvent.KEYCODE_DPAD_DOWN)
        // Row index 1 is stiri2, so focus lands on row 2: from B's start of 2000, D is 100 away, E
        // 600 and C 1100.
        assertTrue(block(2, 1).hasFocus())
        // From E (2600) up: A starts at 1000, B at 2000, B is nearer.
        press(block(2, 2), KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(block(0, 1).hasFocus())
        press(block(0, 1), KeyEvent.KEYCODE_DPAD_LEFT)
        // Left moves to the previous block within the same row.
        assertTrue(block(0, 0).hasFocus())
    }

    @Test
    fun categoriesFollowTheLiveOrderThenAlphabet() {
        val a = launchHome()
        val names = listOf("Filme", "Știri", "Sport", "Copii")
        // The order given by the demo playlist.
        assertEquals(listOf("Stiri", "Sport"), a.field<List<String>>("liveOrderList"))
        // Parsing a header with x-live-order replaces the order and, as the M3U parser test shows,
        // saves it as live_order.
        a.parseM3UFromText("#EXTM3U x-live-order=\"Sport,Știri\"\n")
        // Categories named in the order come first in that order, and the rest follow from A to Z:
        // Copii, then Filme.
        assertEquals(listOf("Sport", "Știri", "Copii", "Filme"), a.call("orderedLiveCategories", names))
        // Without an order in the playlist the saved one is used; without either, A-Z.
        a.parseM3UFromText("#EXTM3U\n")
        assertEquals(listOf("Sport", "Știri", "Copii", "Filme"), a.call("orderedLiveCategories", names))
        // commit writes synchronously, so the next call already sees no saved order.
        a.getSharedPreferences("karma_settings", Context.MODE_PRIVATE).edit().remove("live_order").commit()
        assertEquals(listOf("Copii", "Filme", "Sport", "Știri"), a.call("orderedLiveCategories", names))
    }

    @Test
    fun playlistEpgIsLoadedThroughTheParser() {
        val a = launchHome()
        // The playlist's EPG covers four channels; Sport Unu has 26 programmes of one hour,
        // 3,600,000 ms, each.
        waitUntil { a.field<Map<String, List<EpgProgram>>>("epgData").size == 4 }
        val sport = a.field<Map<String, List<EpgProgram>>>("epgData")["sport1"]!!
        assertEquals(26, sport.size)
        assertEquals(3_600_000L, sport[0].endTime - sport[0].startTime)
    }

    @Test
    fun epgParserReadsProgrammesByChannel() {
        // Programmes are grouped by their channel attribute, and a programme without desc gets an
        // empty description.
        val epg = EpgParser().parse("""<?xml version="1.0"?><tv>
            <programme start="20240101120000 +0200" stop="20240101130000 +0200" channel="b"><title>Doi</title></programme>
            <programme start="20240101090000 +0000" stop="20240101093000 +0000" channel="a"><title>Unu &amp; ceva</title><desc>Desc</desc></programme>
            <programme start="20240101080000" stop="20240101090000" channel="a"><title>Zero</title></programme>
            </tv>""")
        assertEquals(setOf("a", "b"), epg.keys)
        // Zero comes first although it is listed later, because each channel's list is ordered by
        // start time; the entity &amp; is read as &.
        assertEquals(listOf("Zero", "Unu & ceva"), epg["a"]!!.map { it.title })
        // 09:00 at +0000 is 9 h after midnight UTC, 32,400,000 ms past the base, and the 30-minute
        // stop adds 1,800,000.
        assertEquals(EpgProgram("a", "Unu & ceva", "Desc", 1704099600000L, 1704101400000L), epg["a"]!![1])
        // A time without an offset is read as UTC: 08:00 gives 1,800,000 ms less than the 09:00
        // entry above it.
        assertEquals(1704096000000L, epg["a"]!![0].startTime)
        // 12:00 at +0200 is 10:00 UTC, 7,200,000 ms after the 08:00 entry.
        assertEquals(EpgProgram("b", "Doi", "", 1704103200000L, 1704106800000L), epg["b"]!![0])
    }
}
