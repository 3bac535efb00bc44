// Stand-in for Media3's MimeTypes (Media3 is not served here).
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String VIDEO_MP4 = "video/mp4";

    private MimeTypes() {
    }
}
