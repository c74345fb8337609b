/*
 * Robolectric tests that drive the main activity's dialogs and overlays: player reconnects, the
 * settings dialog with its choice lists and PIN prompt, overscan calibration, the account info
 * texts, switching playlists, and the version check with its download and install. Each test
 * starts from launchHome or launch and acts through view clicks, key events or calls made by name.
 * It then checks views, shared preferences, toasts, the DownloadManager shadow or the requests a
 * MockWebServer received. Steps that depend on timers advance the looper with idleFor or wait with
 * waitUntil, so the asserted states come in the order the timers produce them.
 */
package com.example.karma

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * The newest AlertDialog that the shadow recorded, or null if none was shown.
     */
    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun playerErrorsRetryThreeTimesThenOfferTheButton() {
        val a = launchHome()
        a.click(R.id.btnLiveTV)
        // The channel points at a free local port where nothing listens, so every play attempt
        // fails.
        a.call("playChannel", Channel(99, "Cazut", "", "Stiri", "http://127.0.0.1:${freePort()}/x.ts", "live", ""))
        // Each of the three automatic attempts shows its count in the overlay while the manual
        // retry button stays hidden; 1.5 s of looper time passes before the next attempt.
        for (n in 1..3) {
            waitUntil { a.text(R.id.tvPlayerError) == "Se reconecteaza... ($n/3)" }
            assertTrue(a.isShown(R.id.playerErrorOverlay))
            assertFalse(a.isShown(R.id.btnPlayerRetry))
            idleFor(1_500)
        }
        // After the third failure the text turns into the final error and the retry button
        // appears.
        waitUntil { a.text(R.id.tvPlayerError).startsWith("Eroare la redare.") }
        assertTrue(a.isShown(R.id.btnPlayerRetry))
        // The manual retry hides the overlay and starts the count again from 1.
        a.click(R.id.btnPlayerRetry)
        assertFalse(a.isShown(R.id.playerErrorOverlay))
        waitUntil { a.text(R.id.tvPlayerError) == "Se reconecteaza... (1/3)" }
        // Leaving to home stops that playback, and its error goes with it.
        a.onBackPressed()
        assertFalse(a.isShown(R.id.playerErrorOverlay))
        a.click(R.id.btnLiveTV)

        // A stream that answers reaches READY, which hides the overlay and resets the count.
        a.call("playChannel", a.liveChannels[0])
        // Time is advanced so the working stream can start before its playing state is awaited.
        idleFor(1_500)
        waitUntil { a.player.isPlaying }
        assertFalse(a.isShown(R.id.playerErrorOverlay))
        assertEquals(0, a.field<Int>("playerRetryCount"))
    }

    @Test
    fun settingsSaveSwitchesChoicesAndPin() {
        val a = launchHome()
        val prefs = a.getSharedPreferences("karma_settings", Context.MODE_PRIVATE)
        a.click(R.id.btnHomeSettings)
        var settings = latest()
        // Toggle rows write to the preferences at once, before the dialog is closed;
        // search_category stays off because its row was not touched.
        settings.findViewById<View>(R.id.rowLastChannel).performClick()
        settings.findViewById<Switch>(R.id.switchLockMac).isChecked = true
        assertTrue(prefs.getBoolean("last_channel", false))
        assertTrue(prefs.getBoolean("lock_mac", false))
        assertFalse(prefs.getBoolean("search_category", false))
        settings.findViewById<View>(R.id.rowSortCategories).performClick()
        // Item 2 of the sort choice list is saved as Z-A, and the dialog's button text follows it.
        shadowOf(latest()).clickOnItem(2)
        assertEquals("Z-A", prefs.getString("sort_categories", ""))
        assertEquals("Z-A", settings.findViewById<TextView>(R.id.btnSortCategories).text.toString())
        settings.findViewById<View>(R.id.rowMediaCodec).performClick()
        // Item 1 of the codec list shows as Player 2 once the dialog is reopened.
        shadowOf(latest()).clickOnItem(1)
        settings.findViewById<View>(R.id.btnSettingsClose).performClick()
        assertFalse(settings.isShowing)

        // Reopening shows the saved choices, proving they were read back rather than kept in the
        // old views.
        a.click(R.id.btnHomeSettings)
        settings = latest()
        assertEquals("Player 2", settings.findViewById<TextView>(R.id.btnMediaCodec).text.toString())
        assertTrue(settings.findViewById<Switch>(R.id.switchLastChannel).isChecked)

        // Opens the PIN prompt, types the value and confirms; the looper is idled so the resulting
        // toast is posted.
        fun pin(value: String) {
            settings.findViewById<View>(R.id.btnChangePIN).performClick()
            val dialog = latest()
            (shadowOf(dialog).view as EditText).setText(value)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A two-digit PIN is refused with a toast and leaves no pin key in the preferences.
        pin("12")
        assertEquals("PIN-ul trebuie sa aiba 4 cifre!", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("pin", null))
        pin("4321")
        assertEquals("PIN schimbat!", ShadowToast.getTextOfLatestToast())
        assertEquals("4321", prefs.getString("pin", null))
    }

    @Test
    fun calibrationMovesMarginsSavesAndCancels() {
        val a = launchHome()
        val overlay = a.findViewById<View>(R.id.overscanCalibrationLayout)
        val root = a.findViewById<View>(R.id.rootLayout)
        // Opens calibration from settings, checks that the overlay has focus, and sends each key
        // as a down and up pair.
        fun calibrate(vararg keys: Int) {
            a.click(R.id.btnHomeSettings)
            latest().findViewById<View>(R.id.rowCalibrate).performClick()
            idleFor(100)
            assertTrue(overlay.hasFocus())
            for (k in keys) {
                overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
                overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k))
            }
        }
        // Two RIGHT presses give 12 px sides, and DOWN, UP, UP, DOWN leaves 6 px top and bottom,
        // which fits a 6 px step per press that stops at 0.
        calibrate(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Margini laterale: 12 px      Margini sus/jos: 6 px", a.text(R.id.tvOverscanValues))
        assertEquals(listOf(12, 6), listOf(root.paddingLeft, root.paddingTop))
        // CENTER saves the margins and closes the overlay.
        overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        idleFor(150)
        assertFalse(overlay.isShown)
        assertEquals("Calibrare salvata: 12 / 6 px", ShadowToast.getTextOfLatestToast())

        // Three LEFT presses from 12 px reach 0.
        calibrate(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0, root.paddingLeft)
        // BACK discards the change and restores the saved 12 and 6 px on all four sides.
        overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idleFor(150)
        assertEquals(listOf(12, 6, 12, 6), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))

        // A new activity instance reads the saved margins back.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(12, restarted.findViewById<View>(R.id.rootLayout).paddingLeft)
    }

    @Test
    fun infoDialogShowsAccountAndUnlimitedTexts() {
        val a = launchHome()
        a.click(R.id.btnHomeInfo)
        val info = latest()
        // The dialog shows the account values that the launched home loaded.
        assertEquals("a1:b2:c3:d4:e5:f6", info.findViewById<TextView>(R.id.tvInfoMac).text.toString())
        assertEquals("Lista Demo", info.findViewById<TextView>(R.id.tvInfoPlaylist).text.toString())
        assertEquals("2027-12-31", info.findViewById<TextView>(R.id.tvInfoExpiry).text.toString())
        assertEquals("380 zile ramase", info.findViewById<TextView>(R.id.tvInfoTrial).text.toString())
        info.findViewById<View>(R.id.btnInfoClose).performClick()
        assertFalse(info.isShowing)

        // Sets expiry and days left, redraws home, then collects isUnlimited, trialText,
        // expiryHeaderText and the home header text.
        fun texts(expiry: String, days: String): List<Any?> {
            a.playlistExpiry = expiry
            a.trialDaysLeft = days
            a.showHome()
            return listOf(a.call("isUnlimited"), a.call("trialText"), a.call("expiryHeaderText"), a.text(R.id.tvHomeExpiry))
        }
        // The far-future expiry literal counts as unlimited whatever the day count.
        assertEquals(listOf(true, "Nelimitat", "", "⏳ Acces nelimitat"), texts("31-12-9999", "10"))
        // More than 3650 days left also counts as unlimited; exactly 3650 does not.
        assertEquals(listOf(true, "Nelimitat", "", "⏳ Acces nelimitat"), texts("2030-01-01", "3651"))
        assertEquals(listOf(false, "3650 zile ramase", "Expira: 2030-01-01", "⏳ Expira la: 2030-01-01"), texts("2030-01-01", "3650"))
        // An empty day count is put into the text as is, leaving only the suffix.
        assertEquals(listOf(false, " zile ramase", "Expira: 2030-01-01", "⏳ Expira la: 2030-01-01"), texts("2030-01-01", ""))
    }

    @Test
    fun changePlaylistLoadsAnotherThroughTheSplash() {
        val a = launchHome()
        // availablePlaylists is private, so it is replaced through reflection with two entries,
        // the first marked current.
        val field = MainActivity::class.java.getDeclaredField("availablePlaylists").apply { isAccessible = true }
        field.set(a, listOf(MainActivity.AvailablePlaylist(1, "Lista Demo", true), MainActivity.AvailablePlaylist(2, "A doua", false)))
        a.click(R.id.btnHomeChangePlaylist)
        // The current playlist is listed with a check mark.
        assertEquals(listOf("✓ Lista Demo", "A doua"), shadowOf(latest()).items.map { it.toString() })
        // Picking the current playlist keeps home on screen without going through the splash.
        shadowOf(latest()).clickOnItem(0)
        assertTrue(a.isShown(R.id.homeLayout))
        a.click(R.id.btnMovies)
        a.showHome()

        // The portal stand-in has no playlist 2: a fresh copy of it is in the database.
        a.channelsDb.saveChannels(listOf(Channel(0, "Alt film", "", "Filme", "http://x/1", "movie", "")),
            ChannelsDatabase.M3uMeta(2, "A doua", "", "", "", "", "", "", "", System.currentTimeMillis(), 0))
        // Picking the other playlist shows the splash first, then home with its name in the
        // header, and the movie grid is filled from the rows saved above.
        a.click(R.id.btnHomeChangePlaylist)
        shadowOf(latest()).clickOnItem(1)
        assertTrue(a.isShown(R.id.splashLayout))
        waitUntil { a.isShown(R.id.homeLayout) }
        assertEquals("Lista curenta: A doua", a.text(R.id.tvHomePlaylsit))
        a.click(R.id.btnMovies)
        assertEquals("Alt film", (a.findViewById<android.widget.GridView>(R.id.gridChannels).adapter.getItem(0) as Channel).name)
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() {
        val a = launch()
        // The version check runs after start-up, so the looper is advanced before waiting for its
        // dialog.
        idleFor(4_000)
        waitUntil { latest()?.isShowing == true }
        val dialog = latest()
        // The dialog shows the new version name in parentheses and the release notes.
        assertEquals("Actualizare disponibila", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("(1.1)"))
        assertTrue(shadowOf(dialog).message.contains("Ghid TV mai rapid."))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dm = a.getSystemService(DownloadManager::class.java)
        // Accepting enqueues exactly one download, for the apk path under the portal address.
        assertEquals(1, shadowOf(dm).requestCount)
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(dm).getRequest(id)
        assertEquals("${Portal.url}/download/karma.apk", shadowOf(request).uri.toString())

        // The download completes with an APK of this app.
        File("target/karma.ap_").copyTo(File(shadowOf(request).destination.path!!), overwrite = true)
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        // The completion broadcast starts an ACTION_VIEW of the package-archive type through the
        // app's FileProvider content uri.
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.example.karma.fileprovider/updates/karma-update.apk", install.data.toString())
    }

    @Test
    fun sameVersionOffersNothing() {
        val server = MockWebServer()
        // Two queued replies: a 403 for the first request, then a version reply with version code
        // 1 for the second.
        server.enqueue(MockResponse().setResponseCode(403))
        server.enqueue(MockResponse().setBody("""{"versionCode": 1, "versionName": "1.0"}"""))
        server.start()
        // The base url is passed with its trailing slash trimmed, so appended paths start with a
        // single slash.
        launch(server.url("").toString().trimEnd('/'))
        idleFor(4_000)
        // The first request is taken without checking it; the second must be the version check.
        server.takeRequest()
        assertEquals("/api/app_version", server.takeRequest().path)
        // A short real-time wait lets the response arrive off the main thread before the looper is
        // idled, so a dialog posted from it would be seen.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing is offered: no alert dialog was ever shown.
        assertNull(latest())
        server.shutdown()
    }
}
