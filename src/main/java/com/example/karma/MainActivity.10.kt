package com.example.karma

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class MainActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer
    private var isFullscreen = false

    // ===================== SERIES =====================
    private var inSeriesDetail = false
    private var currentSeriesEntry: ChannelsDatabase.SeriesEntry? = null
    private var currentSeriesChannel: Channel? = null
    private lateinit var currentSeasons: List<ChannelsDatabase.SeasonEntry>
    var currentSeasonIndex = 0
    private lateinit var currentEpisodes: List<ChannelsDatabase.EpisodeEntry>
    private var currentEpisode: ChannelsDatabase.EpisodeEntry? = null
    private var currentSeriesId = 0
    private var fsControlsVisible = false

    private var aspectMode = 0

    // Series detail fullscreen controls bar
    private val hideControlsHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable {
        hideSeriesFullscreenControls()
    }

    /**
     * Key handler for the embedded (non-fullscreen) series player. Only ACTION_DOWN is acted on,
     * so each press moves focus or opens fullscreen once rather than again on key-up.
     */
    private fun onSeriesPlayerFocusBorderKey(metadataScroll: View, view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (isFullscreen) return false // handled by other fullscreen key listener
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                findViewById<ListView>(R.id.lvSeriesEpisodes).requestFocus()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                metadataScroll.requestFocus()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                enterSeriesFullscreen()
                return true
            }
        }
        return false
    }

    /**
     * Narrower variant that only sends DPAD_LEFT back to the episode list and leaves every other
     * key to default handling.
     */
    private fun onSeriesPlayerFocusLeftKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            findViewById<ListView>(R.id.lvSeriesEpisodes).requestFocus()
            return true
        }
        return false
    }

    var favoriteIds: MutableSet<String> = mutableSetOf()

    private fun updateSeriesFavoriteIcon() {
        val url = currentSeriesChannel?.url ?: return
        val fav = favoriteIds.contains(url)
        findViewById<ImageButton>(R.id.btnSeriesFavorite).setImageResource(
            if (fav) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
        )
    }

    private fun enterSeriesFullscreen() {
        Log.i("KARMA_XTREAM", "enterSeriesFullscreen")
        setFullscreen(true)

        val playerView = findViewById<PlayerView>(R.id.seriesPlayerView)
        // The black background replaces the focus-border drawable for fullscreen; exit sets the
        // border again.
        playerView.setBackgroundColor(0xFF000000.toInt())

        // Hide ALL detail panels — player expands to full screen
        findViewById<View>(R.id.seriesHeaderLayout).visibility = View.GONE
        findViewById<View>(R.id.seriesColumn1).visibility = View.GONE
        findViewById<View>(R.id.seriesColumn2).visibility = View.GONE
        findViewById<View>(R.id.seriesMetadataScroll).visibility = View.GONE
        findViewById<View>(R.id.tvSeriesButtonTooltip).visibility = View.INVISIBLE

        // Show fullscreen controls
        setupSeriesFullscreenControls()
        showSeriesFullscreenControls()

        startSeriesSeekBarUpdates()

        // Focusable in touch mode so the posted requestFocus also succeeds in touch mode; exit
        // turns this back off.
        playerView.isFocusable = true
        playerView.isFocusableInTouchMode = true
        // Posted so focus is requested after the layout pass triggered by hiding the panels.
        playerView.post { playerView.requestFocus() }
    }

    private fun exitSeriesFullscreen() {
        Log.i("KARMA_XTREAM", "exitSeriesFullscreen")
        // Cancel any pending auto-hide so it cannot run after the bar has been hidden here and the
        // detail panels restored.
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        stopSeekBarUpdates()

        findViewById<View>(R.id.seriesFullscreenControlsBar).visibility = View.GONE
        fsControlsVisible = false

        setFullscreen(false)

        // Show detail panels again
        findViewById<View>(R.id.seriesHeaderLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.seriesColumn1).visibility = View.VISIBLE
        findViewById<View>(R.id.seriesColumn2).visibility = View.VISIBLE
        findViewById<View>(R.id.seriesMetadataScroll).visibility = View.VISIBLE

        val playerView = findViewById<PlayerView>(R.id.seriesPlayerView)
        playerView.isFocusable = true
        playerView.isFocusableInTouchMode = false
        // The fullscreen listeners consume DPAD keys and every touch, so they must be cleared
        // before the focus-border handler is reinstalled below.
        playerView.setOnKeyListener(null)
        playerView.setOnTouchListener(null)

        // Re-apply focus border (re-setup in case listener was removed)
        setupSeriesPlayerFocusBorder()
        // Posted so focus and the border drawable apply after the panels made visible above are
        // laid out.
        playerView.post {
            playerView.requestFocus()
            // Explicitly show the focus border
            playerView.setBackgroundResource(R.drawable.bg_item_focused_border)
        }
    }

    /**
     * Runs on every fullscreen entry; each setOn...Listener replaces the previous one, so
     * listeners do not pile up.
     */
    private fun setupSeriesFullscreenControls() {
        val bar = findViewById<View>(R.id.seriesFullscreenControlsBar)
        val btnRewind = bar.findViewById<View>(R.id.btnFsRewind)
        val btnPlayPause = bar.findViewById<View>(R.id.btnFsPlayPause)
        val btnSeekFwd = bar.findViewById<View>(R.id.btnFsSeekFwd)
        val btnAspect = bar.findViewById<View>(R.id.btnFsAspect)
        val btnReplay = bar.findViewById<View>(R.id.btnFsReplay)
        val btnAudio = bar.findViewById<View>(R.id.btnFsAudio)

        btnAudio.setOnClickListener { showTrackDialog() }
        val tvAspect = bar.findViewById<TextView>(R.id.tvFsAspectLabel)
        val playerView = findViewById<PlayerView>(R.id.seriesPlayerView)

        btnRewind.setOnClickListener {
            // Back 20 s, clamped at the start, e.g. 12,000 ms seeks to 0.
            val newPos = (player.currentPosition - 20_000L).coerceAtLeast(0L)
            player.seekTo(newPos)
            showSeriesFullscreenControls()
        }

        btnPlayPause.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
            updateSeriesFsPlayPauseIcon()
            showSeriesFullscreenControls()
        }

        btnSeekFwd.setOnClickListener {
            val dur = player.duration.coerceAtLeast(0L)
            // Forward 20 s, capped at the duration, e.g. 50,000 ms into a 60,000 ms episode seeks
            // to 60,000.
            val newPos = (player.currentPosition + 20_000L).coerceAtMost(dur)
            player.seekTo(newPos)
            showSeriesFullscreenControls()
        }

        btnAspect.setOnClickListener {
            // Cycles 0 → 1 → 2 → 0. The value persists across fullscreen sessions.
            aspectMode = (aspectMode + 1) % 3
            tvAspect.text = aspectModeLabel()
            applyAspectMode(playerView)
            showSeriesFullscreenControls()
        }

        btnReplay.setOnClickListener {
            player.seekTo(0)
            player.play()
            updateSeriesFsPlayPauseIcon()
            showSeriesFullscreenControls()
        }

        // Key listener on player view for D-pad seek + play/pause
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Branch order matters: this visible-controls case must stay above the plain DOWN
            // case, or that case would always match first.
            when {
                // DOWN when controls already visible → focus play/pause
                fsControlsVisible && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                    btnPlayPause.requestFocus()
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                    showSeriesFullscreenControls()
                    btnPlayPause.requestFocus()
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val newPos = (player.currentPosition - 20_000L).coerceAtLeast(0L)
                    player.seekTo(newPos)
                    showSeriesFullscreenControls()
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val dur = player.duration.coerceAtLeast(0L)
                    val newPos = (player.currentPosition + 20_000L).coerceAtMost(dur)
                    player.seekTo(newPos)
                    showSeriesFullscreenControls()
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER -> {
                    if (player.isPlaying) player.pause() else player.play()
                    updateSeriesFsPlayPauseIcon()
                    showSeriesFullscreenControls()
                    true
                }
                else -> false
            }
        }

        // Key listeners on buttons — UP from the top row returns focus to player view
        btnRewind.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // The top row is rewind, play/pause and seek-forward. UP from any of them hides
                // the bar and returns focus to the player.
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnAspect.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnPlayPause.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }
        btnPlayPause.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnAspect.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnRewind.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnSeekFwd.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }
        btnSeekFwd.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { playerView.requestFocus(); hideSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { btnReplay.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnPlayPause.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }
        // The bottom row has two buttons, aspect and replay, so LEFT and RIGHT both jump to the
        // other one.
        btnAspect.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { btnPlayPause.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnReplay.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnReplay.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }
        btnReplay.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { btnSeekFwd.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnAspect.requestFocus(); showSeriesFullscreenControls(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnAspect.requestFocus(); showSeriesFullscreenControls(); true }
                else -> false
            }
        }

        tvAspect.text = aspectModeLabel()
        updateSeriesFsPlayPauseIcon()

        // Disable player controller + toggle controls on tap
        playerView.useController = false
        // Returns true for every event so the player view consumes the whole gesture. The toggle
        // runs only on ACTION_UP, so one tap toggles once.
        playerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (fsControlsVisible) hideSeriesFullscreenControls()
                else showSeriesFullscreenControls()
            }
            true
        }
    }

    private fun exitSeriesDetail() {
        Log.i("KARMA_XTREAM", "exitSeriesDetail")
        // Kept ahead of player.stop() and clearMediaItems(), so the save runs while the episode's
        // media is still loaded.
        saveCurrentEpisodeProgress()
        stopSeriesProgressSaver()
        // Exceptions while switching the player are swallowed, so the state reset below always
        // runs.
        try {
            logPlayerState("exitSeriesDetail BEFORE switch")
            player.stop()
            player.clearMediaItems()
            activatePlayerView(R.id.playerView)
            logPlayerState("exitSeriesDetail AFTER switch (player on mainPlayerView)")
        } catch (_: Exception) {}
        inSeriesDetail = false
        setFullscreen(false)
        currentEpisode = null
        currentSeriesEntry = null
        currentSeriesChannel = null
        // The lateinit lists are assigned empty rather than left as they are, so later reads see
        // no stale series data.
        currentSeasons = emptyList()
        currentEpisodes = emptyList()
        currentSeasonIndex = 0
        currentSeriesId = 0

        findViewById<View>(R.id.seriesDetailLayout).visibility = View.GONE
        findViewById<View>(R.id.playerLayout).visibility = View.VISIBLE

        // Posted so the grid takes focus after the layout switch above has been applied.
        findViewById<GridView>(R.id.gridChannels).post {
            findViewById<GridView>(R.id.gridChannels).requestFocus()
        }
    }

}
