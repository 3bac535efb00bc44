// Stand-in for Media3's VideoSize (Media3 is not served here).
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;
    public final int unappliedRotationDegrees;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = 0;
    }
}
