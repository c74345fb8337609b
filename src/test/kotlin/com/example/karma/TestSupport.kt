/*
 * Support for the Robolectric tests: a shared local portal, helpers that launch MainActivity with
 * its server URL and device id set, and waits that keep the main looper running. Portal.url starts
 * the portal process on its first use, and the tests pass that URL to launch. waitUntil polls a
 * condition, idling the main looper each round so posts from worker threads are delivered. The
 * reflection helpers reach private fields and methods of MainActivity by name.
 */
package com.example.karma

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The portal stand-in of stubs/server, started once, on a copy of its data with the EPG around now. */
object Portal {
    /**
     * Lazy, so the portal starts once per test JVM, on its first use.
     */
    val url: String by lazy {
        val data = Files.createTempDirectory("portal").toFile()
        // The portal works on a temporary copy, so regenerating the EPG leaves the checked-in data
        // untouched.
        File("stubs/server/data").copyRecursively(data)
        // Regenerates the EPG around the current time and waits for it to finish before the server
        // starts.
        java(listOf("--regen-epg", data.path)).waitFor()
        val port = freePort()
        val process = java(listOf(port.toString(), data.path))
        // The shutdown hook stops the server and deletes the copy when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); data.deleteRecursively() })
        val url = "http://127.0.0.1:$port"
        // Polls the app_version endpoint for up to 20 s until the server answers.
        waitFor(20_000) { runCatching { URL("$url/api/app_version").readText() }.isSuccess }
        url
    }

    /**
     * Runs the single-file Java source with the JVM the tests run on, and throws its output away.
     */
    private fun java(args: List<String>): Process =
        ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/java", "stubs/server/PortalServer.java") + args)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
}

/**
 * Binds to port 0 so the system picks a free port, then closes the socket and returns that port
 * number.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/**
 * Checks the condition every 20 ms and fails with an IllegalStateException reading "timed out"
 * once the deadline passes.
 */
private fun waitFor(timeoutMs: Long, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Runs the main looper until cond holds, while the app's worker threads and the server answer. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) = waitFor(timeoutMs) {
    shadowOf(Looper.getMainLooper()).idle()
    cond()
}

/** Starts the app as Android does, with its server setting pointed at serverUrl. */
fun launch(serverUrl: String = Portal.url): MainActivity = launchController(serverUrl).get()

fun launchController(serverUrl: String): ActivityController<MainActivity> {
    // The server URL goes through a system property, which must be set before the activity is
    // built.
    System.setProperty("karma.server.url", serverUrl)
    // The MAC shown and sent is derived from this id, as the start and playlist tests check.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Starts the app, waits for the refused activation check, then loads a playlist behind it, as checkMac does on success. */
fun launchHome(playlistId: Int = 1): MainActivity {
    val activity = launch()
    waitUntil { activity.isShown(R.id.notActivatedLayout) }
    // The loaded playlist hides the not-activated screen, so home is reached only after the
    // checked screen has appeared first.
    activity.call("loadPlaylistContent", playlistId)
    waitUntil { activity.isShown(R.id.homeLayout) && activity.liveChannels.isNotEmpty() }
    return activity
}

fun MainActivity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

/** Runs the main looper's clock on by ms, firing what the app posted for that time. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun MainActivity.playingUrl() = player.currentMediaItem?.localConfiguration?.uri?.toString()

@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.field(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/**
 * Takes the first declared method with that name and number of arguments, so overloads with the
 * same count cannot be told apart.
 */
fun MainActivity.call(name: String, vararg args: Any?): Any? =
    MainActivity::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        .apply { isAccessible = true }.invoke(this, *args)

val MainActivity.player: ExoPlayer get() = field("player")
