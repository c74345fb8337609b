/*
 * Covers start-up before any playlist loads: the activation check against a closed port, the local
 * portal and a MockWebServer with queued answers. Each case must end on the not-activated screen
 * with its own title, while the MAC from the set ANDROID_ID stays on show. The first test also
 * follows the CPU wake lock through pause, stop, restart and destroy on the controller from
 * launchController.
 */
package com.example.karma

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startWithoutServerShowsMacAndNetworkError() {
        // freePort yields a port that nothing listens on, so the connection fails.
        val app = launchController("http://127.0.0.1:${freePort()}")
        val a = app.get()
        assertEquals("MAC-ul tau: a1:b2:c3:d4:e5:f6", a.text(R.id.tvMacAddress))
        waitUntil { a.isShown(R.id.notActivatedLayout) }
        assertEquals("Nu ma pot conecta la server", a.text(R.id.tvErrorTitle))
        // A connection failure shows no website text.
        assertEquals("", a.text(R.id.tvErrorWebsite))

        // The CPU wake lock is held only while the app is in view.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // The lock is released once the activity is paused and stopped, and taken again when it
        // resumes.
        app.pause().stop()
        assertFalse(lock.isHeld)
        app.restart().resume()
        assertTrue(lock.isHeld)
        app.pause().stop().destroy()
        assertFalse(lock.isHeld)
    }

    @Test
    fun portalRefusesTheActivationCheck() {
        val a = launch()
        waitUntil { a.isShown(R.id.notActivatedLayout) }
        assertEquals("Lista incarcata este expirata", a.text(R.id.tvErrorTitle))
        assertEquals("Anunta providerul", a.text(R.id.tvErrorSubtitle))
        assertEquals("MAC-ul tau: a1:b2:c3:d4:e5:f6", a.text(R.id.tvMacAddress))

        // Reload goes back to the splash screen and repeats the check.
        a.click(R.id.btnReload)
        assertTrue(a.isShown(R.id.splashLayout))
        waitUntil { a.isShown(R.id.notActivatedLayout) }
        a.click(R.id.btnSettings)
        // With no playlist loaded, settings only shows a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Nicio lista disponibila" }
        a.click(R.id.btnNotActivatedPower)
        assertTrue(a.isFinishing)
    }

    @Test
    fun eachRefusalOfTheActivationCheckHasItsScreen() {
        val server = MockWebServer()
        server.start()
        // The first queued answer is used by the check made at launch.
        server.enqueue(MockResponse().setResponseCode(403))
        val a = launch(server.url("").toString().trimEnd('/'))
        waitUntil { a.isShown(R.id.notActivatedLayout) }
        // Queues one answer, then reloads and returns the title it produced; MockWebServer serves
        // queued answers in order.
        fun answer(response: MockResponse): String {
            server.enqueue(response)
            a.click(R.id.btnReload)
            waitUntil { a.isShown(R.id.notActivatedLayout) }
            return a.text(R.id.tvErrorTitle)
        }
        assertEquals("Nu ai nicio lista incarcata", answer(MockResponse().setResponseCode(404)))
        assertEquals("Lista incarcata este expirata", answer(MockResponse().setResponseCode(403)))
        // A 502 is shown as a connection failure, not as a refusal.
        assertEquals("Nu ma pot conecta la server", answer(MockResponse().setResponseCode(502)))
        assertEquals("Nu ai nicio lista incarcata", answer(MockResponse().setBody("""{"playlists": []}""")))
        assertEquals("Lista incarcata este expirata", answer(MockResponse().setBody(
            """{"playlists": [{"id": 1, "name": "A"}], "user": {"status": "expired"}}""")))
        assertEquals("Lista ta nu este valida", answer(MockResponse().setBody("<html>")))
        // A body that is not JSON or a playlist without an id both count as invalid.
        assertEquals("Lista ta nu este valida", answer(MockResponse().setBody("""{"playlists": [{"name": "fara id"}]}""")))
        // takeRequest returns the first recorded request, the one made at launch, and shows the
        // MAC sent with dashes.
        assertEquals("/api/playlists?mac=a1-b2-c3-d4-e5-f6", server.takeRequest().path)
        server.shutdown()
    }
}
