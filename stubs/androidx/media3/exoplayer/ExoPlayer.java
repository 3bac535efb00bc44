// Stand-in for Media3's ExoPlayer (a media engine, not served here): it loads the media source
// off the main thread and keeps a playback clock on SystemClock.uptimeMillis(); nothing is decoded
// or rendered.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * isPlaying() needs only playWhenReady, a finished load and no release; unlike Media3, it never
 * reports buffering or the end of media, and the position just stops at the duration.
 */
public final class ExoPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final long seekBackIncrementMs;
    private final long seekForwardIncrementMs;
    public final DefaultMediaSourceFactory mediaSourceFactory;
    public final DefaultLoadControl loadControl;
    private TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters(new HashSet<>());
    private BaseMediaSource mediaSource;
    private boolean playWhenReady;
    private boolean loaded;
    private boolean released;
    private long durationMs = C.TIME_UNSET;
    private VideoSize videoSize = new VideoSize(0, 0);
    // Position at clockStartMs; while playing it advances with the uptime clock.
    private long positionMs;
    private long clockStartMs;

    private ExoPlayer(Builder b) {
        seekBackIncrementMs = b.seekBackIncrementMs;
        seekForwardIncrementMs = b.seekForwardIncrementMs;
        mediaSourceFactory = b.mediaSourceFactory;
        loadControl = b.loadControl;
    }

    public void setMediaSource(BaseMediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    /** Loads the source on a background thread; a failed load leaves the player not ready. */
    public void prepare() {
        BaseMediaSource source = mediaSource;
        new Thread(() -> {
            try {
                // A failed load is dropped without telling any listener, where Media3 reports it
                // through Player.Listener.onPlayerError.
                long[] info = source.load();
                mainHandler.post(() -> onLoaded(info));
            } catch (IOException | RuntimeException ignored) {
                // Not ready: there is nothing to play.
            }
        }, "ExoPlayer-load").start();
    }

    private void onLoaded(long[] info) {
        if (released) return;
        restartClock(positionMs);
        loaded = true;
        durationMs = info[0];
        if (info[1] > 0) {
            videoSize = new VideoSize((int) info[1], (int) info[2]);
            for (Player.Listener listener : new ArrayList<>(listeners)) listener.onVideoSizeChanged(videoSize);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        restartClock(getCurrentPosition());
        this.playWhenReady = playWhenReady;
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return playWhenReady && loaded && !released;
    }

    public void seekBack() {
        restartClock(getCurrentPosition() - seekBackIncrementMs);
    }

    public void seekForward() {
        restartClock(getCurrentPosition() + seekForwardIncrementMs);
    }

    public long getCurrentPosition() {
        return clamp(positionMs + (isPlaying() ? SystemClock.uptimeMillis() - clockStartMs : 0));
    }

    public long getDuration() {
        return durationMs;
    }

    public VideoSize getVideoSize() {
        return videoSize;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
    }

    public void release() {
        restartClock(getCurrentPosition());
        released = true;
        listeners.clear();
    }

    private void restartClock(long position) {
        positionMs = clamp(position);
        clockStartMs = SystemClock.uptimeMillis();
    }

    private long clamp(long position) {
        return Math.max(0, durationMs > 0 ? Math.min(position, durationMs) : position);
    }

    public static final class Builder {
        private long seekBackIncrementMs = 5_000;
        /**
         * The default here is 5 s, while Media3's default forward increment is 15 s.
         */
        private long seekForwardIncrementMs = 5_000;
        private DefaultMediaSourceFactory mediaSourceFactory;
        private DefaultLoadControl loadControl;

        /**
         * The context is ignored here; Media3 uses it to create its renderers and other
         * components.
         */
        public Builder(Context context) {
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) {
            mediaSourceFactory = factory;
            return this;
        }

        public Builder setSeekBackIncrementMs(long incrementMs) {
            seekBackIncrementMs = incrementMs;
            return this;
        }

        public Builder setSeekForwardIncrementMs(long incrementMs) {
            seekForwardIncrementMs = incrementMs;
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl control) {
            loadControl = control;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }
}
