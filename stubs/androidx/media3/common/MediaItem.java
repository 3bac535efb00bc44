// Stand-in for Media3's MediaItem (Media3 is not served here): the media URI with its type,
// metadata and side-loaded subtitles.
package androidx.media3.common;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class MediaItem {
    /**
     * uri and mimeType are public fields here, while Media3's MediaItem keeps them in
     * localConfiguration, which is null when no URI was set.
     */
    public final Uri uri;
    public final String mimeType;
    public final MediaMetadata mediaMetadata;
    public final List<SubtitleConfiguration> subtitleConfigurations;

    private MediaItem(Builder b) {
        uri = b.uri;
        mimeType = b.mimeType;
        // Left null when never set, whereas Media3's build uses MediaMetadata.EMPTY.
        mediaMetadata = b.mediaMetadata;
        subtitleConfigurations = new ArrayList<>(b.subtitleConfigurations);
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private MediaMetadata mediaMetadata;
        private List<SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();

        public Builder setUri(String uri) {
            this.uri = Uri.parse(uri);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            this.subtitleConfigurations = subtitleConfigurations;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(this);
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String label;
        public final int selectionFlags;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            mimeType = b.mimeType;
            label = b.label;
            selectionFlags = b.selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String label;
            private int selectionFlags;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setLabel(String label) {
                this.label = label;
                return this;
            }

            public Builder setSelectionFlags(int selectionFlags) {
                this.selectionFlags = selectionFlags;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
