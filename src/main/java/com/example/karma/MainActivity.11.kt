package com.example.karma

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class MainActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer
    private var inMovieDetail = false
    private var currentMovieChannel: Channel? = null

    private var fsControlsVisible = false
    private val hideControlsHandler = Handler(Looper.getMainLooper())
    /**
     * Hides the same bar and title and resets the same flag as exitMovieFullscreen. The three must
     * stay in step for the tap and DOWN handling to read the state correctly.
     */
    private val hideControlsRunnable = Runnable {
        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.GONE
        findViewById<View>(R.id.tvFsMovieTitle).visibility = View.GONE
        fsControlsVisible = false
    }

    var playlistName   = ""
    var playlistExpiry = ""
    var trialDaysLeft  = ""

    var favoriteIds: MutableSet<String> = mutableSetOf()

    private fun showMovieDetail(channel: Channel) {
        Log.e("KARMA_BUG", "showMovieDetail name=${channel.name}")
        currentMovieChannel = channel
        inMovieDetail = true

        // Hide player, show movie detail
        findViewById<View>(R.id.playerLayout).visibility     = View.GONE
        findViewById<View>(R.id.movieDetailLayout).visibility = View.VISIBLE

        findViewById<TextView>(R.id.tvDetailTitle).text = channel.name
        findViewById<TextView>(R.id.tvDetailHeaderPlaylist).text = "Lista curenta: $playlistName"
        findViewById<TextView>(R.id.tvDetailHeaderExpiry).text   =
            if (isUnlimited()) "Acces nelimitat" else "Expira la: $playlistExpiry"
        findViewById<TextView>(R.id.tvDetailHeaderTrial).text    =
            if (isUnlimited()) "Nelimitat" else "$trialDaysLeft zile"

        // Poster preview
        val imgPoster: ImageView = findViewById(R.id.imgDetailPoster)
        // An empty logo skips the image request and shows the placeholder directly.
        if (channel.logo.isNotEmpty()) {
            Glide.with(this)
                .load(channel.logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .timeout(5000)
                .override(280, 420)
                .into(imgPoster)
        } else {
            imgPoster.setImageResource(R.drawable.ic_movie_placeholder)
        }

        // Start movie on the detail panel's internal PlayerView
        val detailPlayerView: PlayerView = findViewById(R.id.detailPlayerView)

        // activatePlayerView() atasează playerul la PlayerView-ul acestui ecran.
        logPlayerState("showMovieDetail BEFORE switch")
        // The player is moved to this screen's view before the new item is prepared, so playback
        // starts there.
        activatePlayerView(R.id.detailPlayerView)

        detailPlayerView.useController = false
        logPlayerState("showMovieDetail AFTER switch (player on detailPlayerView)")

        // Ensure the PlayerView does NOT steal D-pad focus from our buttons
        detailPlayerView.isFocusable = false
        detailPlayerView.isFocusableInTouchMode = false

        // A failure while loading the item is only logged. The detail panel, buttons and focus are
        // still set up below.
        try {
            val mediaItem = MediaItem.fromUri(channel.url)
            player.setMediaItem(mediaItem)
            player.prepare()

            player.play()
        } catch (e: Exception) {
            android.util.Log.e("KARMA_BUG", "showMovieDetail player exception: ${e.message}", e)
        }

        // Setup buttons & focus
        setupMovieDetailButtons(channel)
        // Posted so focus is requested after the panel's visibility change has been laid out.
        findViewById<View>(R.id.btnDetailFullscreen).post {
            findViewById<View>(R.id.btnDetailFullscreen).requestFocus()
        }

        updateDetailFavoriteIcon(channel)
        updateDetailPlayPauseIcon()
    }

    // ────────────────────────────────────────────────────────────────────────
    // MOVIE DETAIL BUTTONS
    // ────────────────────────────────────────────────────────────────────────
    private fun setupMovieDetailButtons(channel: Channel) {
        val tooltip = findViewById<TextView>(R.id.tvDetailButtonTooltip)

        val btnFullscreen  = findViewById<View>(R.id.btnDetailFullscreen)
        val btnPlayPause   = findViewById<View>(R.id.btnDetailPlayPause)
        val btnReplay      = findViewById<View>(R.id.btnDetailReplay)
        val btnFavorite    = findViewById<View>(R.id.btnDetailFavorite)
        val btnReturn      = findViewById<View>(R.id.btnDetailReturn)

        btnFullscreen.setOnFocusChangeListener { _, hasFocus ->
            showButtonTooltip(tooltip, btnFullscreen, "Ecran marit", hasFocus)
        }

        // The label is read when focus arrives, so it reflects the play state at that moment.
        btnPlayPause.setOnFocusChangeListener { _, hasFocus ->
            val label = if (player.isPlaying) "Pauza" else "Reda"
            showButtonTooltip(tooltip, btnPlayPause, label, hasFocus)
        }

        btnReplay.setOnFocusChangeListener { _, hasFocus ->
            showButtonTooltip(tooltip, btnReplay, "Reluare", hasFocus)
        }

        btnFavorite.setOnFocusChangeListener { _, hasFocus ->
            val label = if (favoriteIds.contains(channel.url)) "Elimina favorite" else "Adauga favorite"
            showButtonTooltip(tooltip, btnFavorite, label, hasFocus)
        }

        btnReturn.setOnFocusChangeListener { _, hasFocus ->
            showButtonTooltip(tooltip, btnReturn, "Inapoi", hasFocus)
        }

        btnFullscreen.setOnClickListener {
            enterMovieFullscreen()
        }

        btnPlayPause.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
            updateDetailPlayPauseIcon()
            val label = if (player.isPlaying) "Pauza" else "Reda"
            showButtonTooltip(tooltip, btnPlayPause, label, true)
        }

        btnReplay.setOnClickListener {
            player.seekTo(0)
            player.play()
            updateDetailPlayPauseIcon()
        }

        btnFavorite.setOnClickListener {
            toggleFavorite(channel)
            updateDetailFavoriteIcon(channel)
            val label = if (favoriteIds.contains(channel.url)) "Elimina favorite" else "Adauga favorite"
            showButtonTooltip(tooltip, btnFavorite, label, true)
        }

        btnReturn.setOnClickListener {
            exitMovieDetail()
        }
    }

    // Shows the tooltip vertically centered on the focused button, hides it when focus leaves.
    private fun showButtonTooltip(tooltip: TextView, anchor: View, text: String, show: Boolean) {
        if (show) {
            tooltip.text = text
            // The tooltip stays transparent until the posted block has measured and moved it, so
            // it never shows at its old spot.
            tooltip.alpha = 0f
            tooltip.visibility = View.VISIBLE
            // Posted so that both views have laid-out heights and screen positions before the
            // offset is computed.
            tooltip.post {
                val anchorLoc  = IntArray(2).also { anchor.getLocationOnScreen(it) }
                val tooltipLoc = IntArray(2).also { tooltip.getLocationOnScreen(it) }
                // Vertical distance from tooltip top to button top
                val deltaY = anchorLoc[1] - tooltipLoc[1]
                // Center the tooltip on the button's height
                val centerOffset = (anchor.height - tooltip.height) / 2

                // getLocationOnScreen already includes the current translation, so the offset is
                // added to it rather than replacing it. For example, anchor top 400, tooltip top
                // 300, anchor height 80, tooltip height 40 gives 100 + 20, so the tooltip moves
                // down by 120.
                tooltip.translationY = tooltip.translationY + deltaY + centerOffset
                tooltip.alpha = 1f
            }
        } else {
            // INVISIBLE rather than GONE keeps the tooltip's space in the layout, so nothing
            // around it shifts.
            tooltip.visibility = View.INVISIBLE
        }
    }

    private fun updateDetailPlayPauseIcon() {
        val icon: TextView = findViewById(R.id.tvDetailPlayPauseIcon)
        icon.text = if (player.isPlaying) "⏸" else "▶"
    }

    private fun updateDetailFavoriteIcon(channel: Channel) {
        val icon: TextView = findViewById(R.id.tvDetailFavoriteIcon)
        icon.text = if (favoriteIds.contains(channel.url)) "❤️" else "♡"
    }

    // ────────────────────────────────────────────────────────────────────────
    // MOVIE FULLSCREEN
    // ────────────────────────────────────────────────────────────────────────
    private fun enterMovieFullscreen() {
        android.util.Log.e("KARMA_BUG", "enterMovieFullscreen")

        // Hide ALL chrome except the player
        findViewById<View>(R.id.movieDetailHeader).visibility        = View.GONE
        findViewById<View>(R.id.movieDetailButtons).visibility       = View.GONE
        (findViewById<ImageView>(R.id.imgDetailPoster).parent as View).visibility = View.GONE
        findViewById<View>(R.id.tvDetailButtonTooltip).visibility    = View.INVISIBLE

        // Show movie title overlay
        val tvTitle: TextView = findViewById(R.id.tvFsMovieTitle)
        // With no current channel, the title overlay is empty.
        tvTitle.text = currentMovieChannel?.name ?: ""
        tvTitle.visibility = View.VISIBLE

        // Make detail PlayerView focusable so it receives key events
        val detailPlayerView: PlayerView = findViewById(R.id.detailPlayerView)
        // The view is made focusable only in fullscreen, so that it can receive the key handling
        // set below.
        detailPlayerView.isFocusable = true
        detailPlayerView.isFocusableInTouchMode = false  // focus by keys only
        detailPlayerView.useController = false

        // Apply aspect mode
        applyAspectMode(detailPlayerView)

        // Setup player keys + touch
        setupFullscreenPlayerKeys(detailPlayerView)
        detailPlayerView.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                if (fsControlsVisible) hideFullscreenControls()
                else showFullscreenControls()
            }
            // Consuming every touch event and acting only on ACTION_UP makes one tap toggle the
            // controls exactly once.
            true
        }

        // Enter fullscreen
        setFullscreen(true)

        // Setup + show controls bar
        setupFullscreenControls()
        showFullscreenControls()
        startSeekBarUpdates()

        // Request focus AFTER layout settles
        detailPlayerView.post {
            detailPlayerView.requestFocus()
        }
    }

    private fun exitMovieFullscreen() {
        android.util.Log.e("KARMA_BUG", "exitMovieFullscreen")
        // Cancels any pending auto-hide so it cannot run after leaving fullscreen.
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        stopSeekBarUpdates()

        findViewById<View>(R.id.fullscreenControlsBar).visibility = View.GONE
        findViewById<View>(R.id.tvFsMovieTitle).visibility        = View.GONE
        fsControlsVisible = false

        // Restore detail panel
        findViewById<View>(R.id.movieDetailButtons).visibility       = View.VISIBLE
        findViewById<View>(R.id.movieDetailHeader).visibility        = View.VISIBLE
        (findViewById<ImageView>(R.id.imgDetailPoster).parent as View).visibility = View.VISIBLE

        val detailPlayerView: PlayerView = findViewById(R.id.detailPlayerView)
        detailPlayerView.isFocusable    = false
        // The key and touch listeners are cleared so that, back on the detail panel, keys no
        // longer seek and taps no longer toggle the fullscreen controls.
        detailPlayerView.setOnKeyListener(null)
        detailPlayerView.setOnTouchListener(null)

        setFullscreen(false)

        // Return focus to fullscreen button
        findViewById<View>(R.id.btnDetailFullscreen).post {
            findViewById<View>(R.id.btnDetailFullscreen).requestFocus()
        }
    }

    // Keys while the player has focus: ↓ shows controls, ←/→ seek 20 s, OK/Enter toggles play/pause
    private fun setupFullscreenPlayerKeys(playerView: PlayerView) {
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            // If buttons are visible and DOWN pressed, jump to ►Play button
            if (fsControlsVisible && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                findViewById<View>(R.id.btnFsPlayPause).requestFocus()
                return@setOnKeyListener true
            }

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    showFullscreenControls()
                    findViewById<View>(R.id.btnFsPlayPause).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // The target is floored at 0. For example, at 0:15, 15 000 − 20 000 = −5 000
                    // becomes 0.
                    val newPos = (player.currentPosition - 20_000L).coerceAtLeast(0L)
                    player.seekTo(newPos)
                    showFullscreenControls()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val dur = player.duration.coerceAtLeast(0L)
                    // The target is capped at the clamped duration, so a seek never passes the
                    // end. For example, at 1:50 of a 2:00 item, 110 000 + 20 000 = 130 000 is
                    // capped to 120 000.
                    val newPos = (player.currentPosition + 20_000L).coerceAtMost(dur)
                    player.seekTo(newPos)
                    showFullscreenControls()
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (player.isPlaying) player.pause() else player.play()
                    updateFsPlayPauseIcon()
                    showFullscreenControls()
                    true
                }

                else -> false
            }
        }
    }
}
