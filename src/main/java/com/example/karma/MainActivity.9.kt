package com.example.karma

import android.graphics.Color
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

// Series playback: choosing and starting episodes, saving progress, auto-advancing when an
// episode ends, and wiring the focus, key and click behaviour of the series detail screen.
class MainActivity : AppCompatActivity() {

    internal lateinit var channelsDb:  ChannelsDatabase
    internal var  currentPlaylistId   = -1

    private var currentSeasons:       List<ChannelsDatabase.SeasonEntry>  = emptyList()
    private var currentEpisodes:      List<ChannelsDatabase.EpisodeEntry> = emptyList()

    private var inSeriesDetail          = false
    private var currentSeriesChannel:   Channel? = null
    private var currentSeriesId         = 0
    private var currentEpisode:         ChannelsDatabase.EpisodeEntry? = null
    private var isFullscreen            = false
    private var seriesProgressSaver:    Runnable? = null
    private var seriesPlayerListenerAttached = false

    fun selectEpisode(episode: ChannelsDatabase.EpisodeEntry, startPositionMs: Long) {
        // Saves the outgoing episode's position while the player still holds its media, so this
        // must run before currentEpisode is replaced.
        saveCurrentEpisodeProgress()
        currentEpisode = episode

        val episodeUrl = XtreamApi.buildEpisodeStreamUrl(SERVER_URL, macAddress, currentPlaylistId, episode.streamId, episode.containerExtension)
        Log.i("KARMA_XTREAM", "selectEpisode: ep_id=${episode.episodeId} num=${episode.episodeNumber} name='${episode.name}' url=$episodeUrl startMs=$startPositionMs")

        // The season number falls back to 0 when currentSeasonIndex is out of range, and the
        // episode number is padded to two digits. Season 1, episode 3 shows as "S1E03 - name".
        findViewById<TextView>(R.id.tvSeriesEpisodeName).text = "S${currentSeasons.getOrNull(currentSeasonIndex)?.seasonNumber ?: 0}E${episode.episodeNumber.toString().padStart(2, '0')} - ${episode.name}"

        bindEpisodesList(currentEpisodes)

        try {
            logPlayerState("selectEpisode BEFORE switch")
            activatePlayerView(R.id.seriesPlayerView)
            findViewById<PlayerView>(R.id.seriesPlayerView).useController = false
            logPlayerState("selectEpisode AFTER switch (player on seriesPlayerView)")
            // The flag keeps this to one listener per activity. Without it, every episode switch
            // would add another listener and duplicate each log line.
            if (!seriesPlayerListenerAttached) {
                player.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        val name = when (state) {
                            Player.STATE_IDLE      -> "IDLE"
                            Player.STATE_BUFFERING -> "BUFFERING"
                            Player.STATE_READY     -> "READY"
                            Player.STATE_ENDED     -> "ENDED"
                            else                   -> "UNKNOWN($state)"
                        }
                        Log.i("KARMA_XTREAM", "player state -> $name")
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("KARMA_XTREAM", "player error: ${error.errorCodeName} msg=${error.message}")
                    }
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        Log.i("KARMA_XTREAM", "isPlaying -> $isPlaying")
                    }
                })
                seriesPlayerListenerAttached = true
            }
            // Stopping and clearing first drops the previous episode's media, so only the new URL
            // is queued.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(episodeUrl))
            player.prepare()
            // Zero or a negative value starts from the beginning. The seek comes after prepare so
            // it applies to the new item.
            if (startPositionMs > 0) {
                player.seekTo(startPositionMs)
            }
            player.playWhenReady = true
        } catch (e: Exception) {
            Log.e("KARMA_XTREAM", "selectEpisode player exception: ${e.message}", e)
        }

        startSeriesProgressSaver()
    }

    // ── Auto-save progresului episodului la fiecare 10 secunde ──────────
    private fun startSeriesProgressSaver() {
        // Cancels any earlier chain so only one saver loop runs at a time.
        stopSeriesProgressSaver()
        seriesProgressSaver = object : Runnable {
            override fun run() {
                saveCurrentEpisodeProgress()
                checkEpisodeFinished()
                // The loop stops rescheduling itself once the series detail screen is left.
                if (inSeriesDetail) {
                    findViewById<View>(R.id.seriesDetailLayout).postDelayed(this, 10_000)
                }
            }
        }
        findViewById<View>(R.id.seriesDetailLayout).postDelayed(seriesProgressSaver!!, 10_000)
    }

    private fun stopSeriesProgressSaver() {
        // removeCallbacks needs the same Runnable instance that was posted, which is why it is
        // kept in a field.
        seriesProgressSaver?.let { findViewById<View>(R.id.seriesDetailLayout)?.removeCallbacks(it) }
        seriesProgressSaver = null
    }

    private fun saveCurrentEpisodeProgress() {
        val ep = currentEpisode ?: return
        try {
            val pos = player.currentPosition
            // An unknown or non-positive duration is stored as 0.
            val dur = player.duration.takeIf { it > 0 } ?: 0L
            // A zero position is never written, so progress already stored is not overwritten with
            // the start of the episode.
            if (pos > 0) {
                // The database write runs off the main thread. Any player exception is ignored, so
                // saving never interrupts playback.
                Thread { channelsDb.saveEpisodeProgress(ep.episodeId, pos, dur) }.start()
            }
        } catch (_: Exception) {}
    }

    // ── Detectare episod terminat + auto-advance la următorul ───────────
    private fun checkEpisodeFinished() {
        val ep = currentEpisode ?: return
        try {
            val pos = player.currentPosition
            val dur = player.duration
            if (dur <= 0 || pos <= 0) return
            // Integer percentage: at 2_850_000 ms of 3_000_000 ms this gives 95 and triggers
            // auto-advance. It is checked only on the 10-second saver tick, so it can fire up to
            // ten seconds after the threshold is crossed.
            if (pos * 100L / dur >= 95) {
                Log.i("KARMA_XTREAM", "Episode finished (>=95%), auto-advancing...")
                val next = channelsDb.getNextEpisode(currentPlaylistId, currentSeriesId, ep.episodeId)
                if (next != null) {
                    Thread {
                        // Marks the finished episode as fully watched (position equals duration)
                        // before the next one is started on the UI thread.
                        channelsDb.saveEpisodeProgress(ep.episodeId, dur, dur)
                        runOnUiThread {
                            // An index of -1 means the next episode's season is not among the
                            // loaded seasons, so it falls through to a plain selectEpisode with
                            // the current season list.
                            val newIdx = currentSeasons.indexOfFirst { it.seasonId == next.seasonId }
                            // A season change must update currentSeasonIndex and refresh the
                            // season list before selecting, because the title and list depend on
                            // that index.
                            if (newIdx != currentSeasonIndex && newIdx >= 0) {
                                currentSeasonIndex = newIdx
                                val sLV = findViewById<ListView>(R.id.lvSeriesSeasons)
                                (sLV.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
                                selectEpisodeBySeasonId(next.seasonId, next.episodeId, 0)
                            } else {
                                selectEpisode(next, 0)
                            }
                        }
                    }.start()
                } else {
                    Log.i("KARMA_XTREAM", "Last episode reached, stopping")
                    // Nothing follows the last episode, so playback is only paused and the current
                    // media stays loaded.
                    player.pause()
                }
            }
        } catch (_: Exception) {}
    }

    // ── Butoane intra serie detail ───────────────────────────────────────
    private fun setupSeriesDetailButtons() {
        val tooltip      = findViewById<TextView>(R.id.tvSeriesButtonTooltip)
        val btnFullscreen = findViewById<ImageButton>(R.id.btnSeriesFullscreen)
        val btnPlayPause  = findViewById<ImageButton>(R.id.btnSeriesPlayPause)
        val btnReplay     = findViewById<ImageButton>(R.id.btnSeriesReplay)
        val btnFavorite   = findViewById<ImageButton>(R.id.btnSeriesFavorite)
        val btnReturn     = findViewById<ImageButton>(R.id.btnSeriesReturn)

        btnFullscreen.setOnFocusChangeListener { _, hasFocus -> showButtonTooltip(tooltip, btnFullscreen, "Ecran marit", hasFocus) }
        btnPlayPause.setOnFocusChangeListener  { _, hasFocus -> showButtonTooltip(tooltip, btnPlayPause,  if (player.isPlaying) "Pauza" else "Reda", hasFocus) }
        btnReplay.setOnFocusChangeListener     { _, hasFocus -> showButtonTooltip(tooltip, btnReplay,     "Reluare", hasFocus) }
        btnFavorite.setOnFocusChangeListener   { _, hasFocus ->
            val label = currentSeriesChannel?.let {
                // Favorite state is looked up by the series channel's url.
                if (favoriteIds.contains(it.url)) "Elimina favorite" else "Adauga favorite"
            } ?: "Favorite"
            showButtonTooltip(tooltip, btnFavorite, label, hasFocus)
        }
        btnReturn.setOnFocusChangeListener { _, hasFocus -> showButtonTooltip(tooltip, btnReturn, "Inapoi", hasFocus) }

        btnReturn.setOnClickListener {
            exitSeriesDetail()
        }
        btnPlayPause.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
            // The label is read after toggling, so it names the action the next click will take.
            // The tooltip is shown only if the button still has focus.
            showButtonTooltip(tooltip, btnPlayPause, if (player.isPlaying) "Pauza" else "Reda", btnPlayPause.hasFocus())
        }
        btnReplay.setOnClickListener      { player.seekTo(0); player.play() }
        btnFavorite.setOnClickListener    {
            currentSeriesChannel?.let {
                toggleFavorite(it)
                updateSeriesFavoriteIcon()
            }
        }
        btnFullscreen.setOnClickListener  { enterSeriesFullscreen() }

        updateSeriesFavoriteIcon()
        setupSeriesPlayerFocusBorder()
        // Focus is requested in a posted message so it happens after the current UI work, once the
        // buttons are attached.
        btnPlayPause.post { btnPlayPause.requestFocus() }
    }

    private fun setupSeriesPlayerFocusBorder() {
        val playerView      = findViewById<PlayerView>(R.id.seriesPlayerView)
        val metadataScroll  = findViewById<View>(R.id.seriesMetadataScroll)

        playerView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            // No focus border while in fullscreen.
            if (hasFocus && !isFullscreen) {
                playerView.setBackgroundResource(R.drawable.bg_item_focused_border)
            } else {
                playerView.setBackgroundColor(Color.BLACK)
            }
        }
        metadataScroll.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                metadataScroll.setBackgroundResource(R.drawable.bg_item_focused_border)
            } else {
                metadataScroll.setBackgroundColor(Color.parseColor("#0F0F0F"))
            }
        }

        // OK, D-pad and media keys pressed while the player view has focus.
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) false else when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_START -> {
                    Log.i("KARMA_XTREAM", "seriesPlayerView OK: key=${keyCode} isPlaying=${player.isPlaying} state=${player.playbackState} playWhenReady=${player.playWhenReady} inFullscreen=$isFullscreen")
                    // OK always ends in fullscreen, whether it paused or resumed playback.
                    if (player.isPlaying) {
                        player.pause(); Log.i("KARMA_XTREAM", "seriesPlayerView OK: -> PAUSE")
                    } else {
                        // Prepare again from IDLE/ENDED before playing.
                        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
                            player.prepare(); Log.i("KARMA_XTREAM", "seriesPlayerView OK: prepare() called")
                        }
                        player.playWhenReady = true; player.play()
                        Log.i("KARMA_XTREAM", "seriesPlayerView OK: -> PLAY (isPlaying=${player.isPlaying})")
                    }
                    // Enter fullscreen on OK
                    Log.i("KARMA_XTREAM", "seriesPlayerView OK: calling enterSeriesFullscreen()")
                    enterSeriesFullscreen()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!isFullscreen) {
                        Log.i("KARMA_XTREAM", "seriesPlayerView LEFT/RIGHT: -> enterSeriesFullscreen()")
                        enterSeriesFullscreen()
                        true
                    } else false
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!isFullscreen) {
                        Log.i("KARMA_XTREAM", "seriesPlayerView DOWN: -> metadataScroll")
                        metadataScroll.requestFocus()
                        true
                    } else false
                }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    player.seekTo(player.currentPosition + 30_000L)
                    Log.i("KARMA_XTREAM", "seriesPlayerView FF: +30s -> ${player.currentPosition}ms")
                    true
                }
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    // Rewind is clamped at 0. From 4_000 ms it seeks to 0 instead of -6_000.
                    player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0))
                    Log.i("KARMA_XTREAM", "seriesPlayerView RW: -10s -> ${player.currentPosition}ms")
                    true
                }
                else -> false
            }
        }

        // Key handling on the metadata panel (menu key for fullscreen)
        metadataScroll.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Moving up to the player only happens outside fullscreen. Otherwise the key
                    // is left unconsumed.
                    if (!isFullscreen) {
                        findViewById<View>(R.id.seriesPlayerView).requestFocus()
                        true
                    } else false
                }
                KeyEvent.KEYCODE_MENU -> {
                    enterSeriesFullscreen()
                    true
                }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    player.seekTo(player.currentPosition + 30_000L)
                    // After seeking from the metadata panel, focus returns to the player so later
                    // keys reach its handler.
                    findViewById<View>(R.id.seriesPlayerView).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0))
                    findViewById<View>(R.id.seriesPlayerView).requestFocus()
                    true
                }
                else -> false
            }
        }
    }

}
