// Stand-in for media3's ExoPlayer (Maven Central does not serve androidx.media3). It is no renderer:
// it keeps the media item, state, play-when-ready, position and listeners. Like a player's loader,
// prepare() opens the item's stream once: the player turns READY when the source answers, and
// reports a PlaybackException when it does not. It decodes nothing, so the position moves only by
// seeking and the duration is known only once setDuration gives it.
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    private final DefaultHttpDataSource.Factory http;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long position;
    private long duration = C.TIME_UNSET;
    private int loadId;
    private TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters();

    private ExoPlayer(DefaultHttpDataSource.Factory http) {
        this.http = http;
    }

    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) {
            mediaSourceFactory = factory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(mediaSourceFactory != null
                    ? mediaSourceFactory.dataSourceFactory : new DefaultHttpDataSource.Factory());
        }
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem item) {
        mediaItem = item;
        position = 0;
        duration = C.TIME_UNSET;
        if (state != STATE_IDLE) load();
    }

    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    public void clearMediaItems() {
        mediaItem = null;
        position = 0;
        duration = C.TIME_UNSET;
        loadId++;
    }

    public void prepare() {
        if (state == STATE_IDLE && mediaItem != null) load();
    }

    public void stop() {
        loadId++;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        boolean wasPlaying = isPlaying();
        this.playWhenReady = playWhenReady;
        notifyIsPlaying(wasPlaying);
    }

    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    /** The length of the current item, which a player would read from the media it decodes. */
    public void setDuration(long durationMs) {
        duration = durationMs;
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration));
    }

    public Tracks getCurrentTracks() {
        return Tracks.EMPTY;
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
    }

    // Opens the stream off the main thread; the answer is applied on it, unless another item or
    // a stop came in between.
    private void load() {
        int id = ++loadId;
        Uri uri = mediaItem.localConfiguration.uri;
        setState(STATE_BUFFERING);
        new Thread(() -> {
            PlaybackException error = open(uri);
            main.post(() -> {
                if (id != loadId) return;
                if (error == null) {
                    setState(STATE_READY);
                } else {
                    setState(STATE_IDLE);
                    for (Player.Listener l : listeners) l.onPlayerError(error);
                }
            });
        }).start();
    }

    private PlaybackException open(Uri uri) {
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) return null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(http.connectTimeoutMs);
            conn.setReadTimeout(http.readTimeoutMs);
            if (http.userAgent != null) conn.setRequestProperty("User-Agent", http.userAgent);
            int code = conn.getResponseCode();
            conn.disconnect();
            return code / 100 == 2 ? null : new PlaybackException(
                    "Response code: " + code, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        } catch (IOException e) {
            return new PlaybackException(
                    "Source error", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
    }

    private void setState(int newState) {
        if (newState == state) return;
        boolean wasPlaying = isPlaying();
        state = newState;
        for (Player.Listener l : listeners) l.onPlaybackStateChanged(newState);
        notifyIsPlaying(wasPlaying);
    }

    private void notifyIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            for (Player.Listener l : listeners) l.onIsPlayingChanged(playing);
        }
    }
}
