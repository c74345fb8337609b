/*
 * The getter reads the property on every access, so setting it later changes the base of the next
 * /api call.
 */
package com.example.karma

/**
 * Build settings. SERVER_URL is the portal server of every /api call; the system property
 * "karma.server.url" points it at another one, e.g. the portal stand-in on this machine.
 */
object BuildConfig {
    val SERVER_URL: String
        get() = System.getProperty("karma.server.url") ?: "https://media-server.example"
}
