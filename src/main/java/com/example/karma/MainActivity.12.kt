package com.example.karma

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.LinkedHashSet

class MainActivity : AppCompatActivity() {
    /**
     * 0 = Original/FIT, 1 = Fill/FILL, 2 = Center/ZOOM.
     */
    private var aspectMode = 0
    private var fsControlsVisible = false
    private var inMovieDetail = false
    private lateinit var player: ExoPlayer
    private var posterAdapter: PaginatedPosterAdapter? = null
    private val hideControlsHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideFullscreenControls() }
    internal var selectedCategory = "Toate"
    /**
     * LinkedHashSet keeps favorites in the order they were added.
     */
    internal var favoriteIds: MutableSet<String> = LinkedHashSet()

    // ── Seek bar real-time progress ─────────────────────────────────────────
    private val seekUpdateHandler = Handler(Looper.getMainLooper())
    private var seekUpdateRunnable: Runnable? = null

    // ── Fullscreen player controls ─────────────────────────────────────────────
    private fun setupFullscreenControls() {
        val btnRewind = findViewById<View>(R.id.btnFsRewind)
        val btnPlayPause = findViewById<View>(R.id.btnFsPlayPause)
        val btnSeekFwd = findViewById<View>(R.id.btnFsSeekFwd)
        val btnAspect = findViewById<View>(R.id.btnFsAspect)
        val btnReplay = findViewById<View>(R.id.btnFsReplay)
        val btnAudio = findViewById<View>(R.id.btnFsAudio)
        btnAudio.setOnClickListener { showTrackDialog() }
        val tvAspect = findViewById<TextView>(R.id.tvFsAspectLabel)
        val playerView = findViewById<PlayerView>(R.id.detailPlayerView)
        btnRewind.setOnClickListener {
            // Jumps back 20 s and never goes below 0; from 12000 ms the target is 0.
            val newPos = (player.getCurrentPosition() - 20000).coerceAtLeast(0)
            player.seekTo(newPos)
            showFullscreenControls()
        }
        btnPlayPause.setOnClickListener {
            if (player.isPlaying()) player.pause() else player.play()
            updateFsPlayPauseIcon()
            showFullscreenControls()
        }
        btnSeekFwd.setOnClickListener {
            // ExoPlayer reports an unknown duration as a negative value; clamping keeps the upper
            // bound for the forward seek non-negative.
            val dur = player.getDuration().coerceAtLeast(0)
            val newPos = (player.getCurrentPosition() + 20000).coerceAtMost(dur)
            player.seekTo(newPos)
            showFullscreenControls()
        }
        btnAspect.setOnClickListener {
            // Cycles 0 → 1 → 2 → 0. The cases must match aspectModeLabel and applyAspectMode.
            aspectMode = (aspectMode + 1) % 3
            tvAspect.text = aspectModeLabel()
            applyAspectMode(playerView)
            showFullscreenControls()
        }
        btnReplay.setOnClickListener {
            player.seekTo(0)
            player.play()
            updateFsPlayPauseIcon()
            showFullscreenControls()
        }
        // These key listeners hand-wire the D-pad focus grid: rewind, play/pause and seek-forward
        // form the top row, aspect and replay the bottom row. Only ACTION_DOWN is handled, so one
        // key press moves focus once; unhandled keys return false and fall through to default
        // handling.
        btnRewind.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnPlayPause.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnAspect.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                // UP from the top row returns focus to the video and hides the bar instead of
                // moving to another button.
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        btnPlayPause.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnRewind.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnSeekFwd.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnAspect.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        btnSeekFwd.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnPlayPause.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnReplay.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        btnAspect.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // The bottom row has only two buttons, so both LEFT and RIGHT jump to the other
                // one.
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnReplay.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnReplay.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_UP -> { btnPlayPause.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        btnReplay.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnAspect.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnAspect.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                KeyEvent.KEYCODE_DPAD_UP -> { btnSeekFwd.requestFocus(); showFullscreenControls(); return@setOnKeyListener true }
                else -> return@setOnKeyListener false
            }
        }
        tvAspect.text = aspectModeLabel()
        updateFsPlayPauseIcon()
    }

    private fun aspectModeLabel(): String {
        return when (aspectMode) {
            1 -> "Fill"
            2 -> "Center"
            else -> "Original"
        }
    }

    private fun applyAspectMode(pv: PlayerView) {
        val mode = when (aspectMode) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        pv.resizeMode = mode
    }

    private fun updateFsPlayPauseIcon() {
        findViewById<TextView>(R.id.tvFsPlayPauseIcon).text = if (player.isPlaying()) "⏸" else "▶"
        findViewById<TextView>(R.id.tvFsStateLabel).text = if (player.isPlaying()) "Pauza" else "Reda"
    }

    /**
     * The series bar reuses the same child ids as the movie bar, so lookups go through its root to
     * reach the series copies rather than the first match in the activity.
     */
    private fun updateSeriesFsPlayPauseIcon() {
        val root = findViewById<View>(R.id.seriesFullscreenControlsBar)
        root.findViewById<TextView>(R.id.tvFsPlayPauseIcon).text = if (player.isPlaying()) "⏸" else "▶"
        root.findViewById<TextView>(R.id.tvFsStateLabel).text = if (player.isPlaying()) "Pauza" else "Reda"
    }

    private fun showFullscreenControls() {
        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.VISIBLE
        fsControlsVisible = true
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        // Cancelling first means repeated calls restart the 5-second timer instead of stacking
        // hides. While paused, no hide is scheduled, so the bar stays up.
        if (player.getPlayWhenReady()) hideControlsHandler.postDelayed(hideControlsRunnable, 5000)
    }

    private fun showSeriesFullscreenControls() {
        findViewById<View>(R.id.seriesFullscreenControlsBar).visibility = View.VISIBLE
        fsControlsVisible = true
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        if (player.getPlayWhenReady()) hideControlsHandler.postDelayed(hideControlsRunnable, 5000)
    }

    private fun hideFullscreenControls() {
        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.GONE
        fsControlsVisible = false
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
    }

    private fun hideSeriesFullscreenControls() {
        findViewById<View>(R.id.seriesFullscreenControlsBar).visibility = View.GONE
        fsControlsVisible = false
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
    }

    private fun startSeekBarUpdates() {
        // Both start functions share seekUpdateRunnable, so stopping first keeps at most one 500
        // ms polling loop alive.
        stopSeekBarUpdates()
        val seekBarFs = findViewById<SeekBar>(R.id.seekBarFs)
        val tvFsCurrentTime = findViewById<TextView>(R.id.tvFsCurrentTime)
        val tvFsTotalTime = findViewById<TextView>(R.id.tvFsTotalTime)
        seekUpdateRunnable = object : Runnable {
            override fun run() {
                val dur = player.getDuration().coerceAtLeast(0)
                val pos = player.getCurrentPosition().coerceAtLeast(0)
                // Skipped while the duration is unknown or zero, which also avoids dividing by
                // zero; the loop keeps reposting until stopSeekBarUpdates runs.
                if (dur > 0) {
                    // Progress is pos/dur in thousandths: pos 30000, dur 120000 → 250.
                    seekBarFs.progress = (1000 * pos / dur).toInt()
                    tvFsCurrentTime.text = formatMs(pos)
                    tvFsTotalTime.text = formatMs(dur)
                }
                seekUpdateHandler.postDelayed(this, 500L)
            }
        }
        seekUpdateHandler.post(seekUpdateRunnable!!)
    }

    private fun startSeriesSeekBarUpdates() {
        stopSeekBarUpdates()
        // Looked up under the series root for the same reason as updateSeriesFsPlayPauseIcon.
        val root = findViewById<View>(R.id.seriesFullscreenControlsBar)
        val seekBarFs = root.findViewById<SeekBar>(R.id.seekBarFs)
        val tvFsCurrentTime = root.findViewById<TextView>(R.id.tvFsCurrentTime)
        val tvFsTotalTime = root.findViewById<TextView>(R.id.tvFsTotalTime)
        seekUpdateRunnable = object : Runnable {
            override fun run() {
                val dur = player.getDuration().coerceAtLeast(0)
                val pos = player.getCurrentPosition().coerceAtLeast(0)
                if (dur > 0) {
                    seekBarFs.progress = (1000 * pos / dur).toInt()
                    tvFsCurrentTime.text = formatMs(pos)
                    tvFsTotalTime.text = formatMs(dur)
                }
                seekUpdateHandler.postDelayed(this, 500L)
            }
        }
        seekUpdateHandler.post(seekUpdateRunnable!!)
    }

    private fun stopSeekBarUpdates() {
        seekUpdateRunnable?.let { seekUpdateHandler.removeCallbacks(it) }
        seekUpdateRunnable = null
    }

    private fun formatMs(ms: Long): String {
        val totalSec = ms / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        // Fractions of a second are dropped; 3725000 ms → "1:02:05", 65000 ms → "1:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    // ── Back to channel list ──────────────────────────────────────────────────
    private fun exitMovieDetail() {
        Log.e("KARMA_BUG", "exitMovieDetail")
        player.stop()
        player.clearMediaItems()
        val detailView = findViewById<PlayerView>(R.id.detailPlayerView)
        logPlayerState("exitMovieDetail BEFORE switch")
        activatePlayerView(R.id.playerView)
        logPlayerState("exitMovieDetail AFTER switch (player on mainPlayerView)")
        findViewById<View>(R.id.movieDetailLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE
        inMovieDetail = false
        setFullscreen(false)
        val gridChannels = findViewById<GridView>(R.id.gridChannels)
        // Posting defers the focus request until the visibility changes above have been applied.
        gridChannels.post { gridChannels.requestFocus() }
    }

    // ── Favorites ─────────────────────────────────────────────────────────────
    internal fun toggleFavorite(channel: Channel) {
        // Favorites are keyed by channel URL, so channels sharing a URL share one favorite state.
        val isFav = favoriteIds.contains(channel.url)
        if (isFav) { favoriteIds.remove(channel.url); showToast("Eliminat din favorite") }
        else { favoriteIds.add(channel.url); showToast("Adaugat la favorite") }
        saveFavorites()
        posterAdapter?.setFavoriteIds(favoriteIds)
        // In the favorites category the adapter is re-filtered so a removed channel disappears at
        // once; other categories rebuild the list.
        if (selectedCategory == "❤️ Favorite") posterAdapter?.setCategory("❤️ Favorite")
        else refreshChannelList()
    }
}
