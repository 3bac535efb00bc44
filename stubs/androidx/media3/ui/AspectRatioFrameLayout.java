// Stand-in for Media3's AspectRatioFrameLayout resize modes (Media3 is not served here).
package androidx.media3.ui;

public final class AspectRatioFrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    private AspectRatioFrameLayout() {
    }
}
