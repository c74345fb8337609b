package com.example.karma

import android.os.Looper
import android.view.KeyEvent
import android.widget.GridView
import android.widget.ListView
import android.widget.SeekBar
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VodTest {

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun MainActivity.playingUrl() = player.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun MainActivity.key(id: Int, code: Int) =
        findViewById<android.view.View>(id).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun movieGridOpensDetailWithPlaybackAndFullscreenControls() {
        val a = launchHome()
        a.click(R.id.btnMovies)
        assertEquals(listOf("Toate" to 3, "Filme Actiune" to 2, "Filme Comedie" to 1), a.categories)
        val grid = a.findViewById<GridView>(R.id.gridChannels)
        assertEquals(3, grid.adapter.count)
        grid.performItemClick(null, 0, 0)

        assertTrue(a.isShown(R.id.movieDetailLayout))
        assertEquals("Viteza Maxima", a.text(R.id.tvDetailTitle))
        assertEquals("Lista curenta: Lista Demo", a.text(R.id.tvDetailHeaderPlaylist))
        assertEquals("Expira la: 2027-12-31", a.text(R.id.tvDetailHeaderExpiry))
        assertEquals("380 zile", a.text(R.id.tvDetailHeaderTrial))
        assertEquals("${Portal.url}/stream/movie/1.mp4", a.playingUrl())
        assertEquals(a.player, a.findViewById<PlayerView>(R.id.detailPlayerView).player)
        waitUntil { a.player.isPlaying }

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
        idleFor(5_000)
        assertFalse(a.isShown(R.id.fullscreenControlsBar))
        assertFalse(a.isShown(R.id.tvFsMovieTitle))

        // Seeks of 20 s stay within the item.
        a.player.setDuration(60_000)
        a.player.seekTo(50_000)
        a.key(R.id.detailPlayerView, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(60_000, a.player.currentPosition)
        a.click(R.id.btnFsRewind)
        a.click(R.id.btnFsRewind)
        assertEquals(20_000, a.player.currentPosition)
        a.key(R.id.detailPlayerView, KeyEvent.KEYCODE_DPAD_LEFT)
        a.key(R.id.detailPlayerView, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0, a.player.currentPosition)
        a.click(R.id.btnFsSeekFwd)
        idleFor(500)
        assertEquals(333, a.findViewById<SeekBar>(R.id.seekBarFs).progress)
        assertEquals("0:20", a.text(R.id.tvFsCurrentTime))
        assertEquals("1:00", a.text(R.id.tvFsTotalTime))

        assertEquals("Original", a.text(R.id.tvFsAspectLabel))
        a.click(R.id.btnFsAspect)
        assertEquals("Fill", a.text(R.id.tvFsAspectLabel))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, a.findViewById<PlayerView>(R.id.detailPlayerView).resizeMode)
        a.click(R.id.btnFsAspect)
        a.click(R.id.btnFsAspect)
        assertEquals("Original", a.text(R.id.tvFsAspectLabel))
        a.click(R.id.btnFsAudio)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Nu exista piste audio/subtitrare" }

        a.onBackPressed()
        assertTrue(a.isShown(R.id.movieDetailHeader))
        assertFalse(a.isShown(R.id.fullscreenControlsBar))
        a.onBackPressed()
        assertTrue(a.isShown(R.id.playerLayout))
        assertFalse(a.isShown(R.id.movieDetailLayout))
        assertEquals(null, a.playingUrl())
    }
}
