// Stand-in for Media3's BaseMediaSource (Media3 is not served here): loads the item's URI and
// then each side-loaded subtitle through the data source.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.io.IOException;

public abstract class BaseMediaSource {
    private final MediaItem mediaItem;
    private final DefaultHttpDataSource.Factory dataSourceFactory;

    protected BaseMediaSource(MediaItem mediaItem, DefaultHttpDataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Blocking load; returns {durationMs, videoWidth, videoHeight}. */
    public long[] load() throws IOException {
        long[] info = parse(dataSourceFactory.open(mediaItem.uri));
        for (MediaItem.SubtitleConfiguration subtitle : mediaItem.subtitleConfigurations) {
            dataSourceFactory.open(subtitle.uri);
        }
        return info;
    }

    /** Reads {durationMs, videoWidth, videoHeight} from the loaded media. */
    protected abstract long[] parse(byte[] media);
}
