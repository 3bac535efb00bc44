// Stand-in for Media3's DashMediaSource (Media3 is not served here): reads the MPD's
// mediaPresentationDuration and the first video Representation's width and height.
package androidx.media3.exoplayer.dash;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.BaseMediaSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads no segments; an xs:duration with years or months, such as P0Y0M0DT1H, makes
 * Duration.parse throw and the load fail, where Media3 parses it.
 */
public final class DashMediaSource extends BaseMediaSource {
    private static final Pattern DURATION = Pattern.compile("mediaPresentationDuration=\"([^\"]+)\"");
    private static final Pattern VIDEO_REPRESENTATION = Pattern.compile(
        "<Representation\\b(?=[^>]*\\bwidth=\"(\\d+)\")(?=[^>]*\\bheight=\"(\\d+)\")");

    private DashMediaSource(MediaItem mediaItem, DefaultHttpDataSource.Factory dataSourceFactory) {
        super(mediaItem, dataSourceFactory);
    }

    @Override
    protected long[] parse(byte[] media) {
        String mpd = new String(media, StandardCharsets.UTF_8);
        Matcher duration = DURATION.matcher(mpd);
        Matcher video = VIDEO_REPRESENTATION.matcher(mpd);
        boolean hasVideo = video.find();
        return new long[] {
            duration.find() ? Duration.parse(duration.group(1)).toMillis() : C.TIME_UNSET,
            hasVideo ? Long.parseLong(video.group(1)) : 0,
            hasVideo ? Long.parseLong(video.group(2)) : 0};
    }

    public static final class Factory {
        private final DefaultHttpDataSource.Factory dataSourceFactory;

        public Factory(DefaultHttpDataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public DashMediaSource createMediaSource(MediaItem mediaItem) {
            return new DashMediaSource(mediaItem, dataSourceFactory);
        }
    }
}
