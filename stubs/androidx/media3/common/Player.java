// Stand-in for Media3's Player listener interface (Media3 is not served here).
package androidx.media3.common;

public interface Player {
    interface Listener {
        default void onVideoSizeChanged(VideoSize videoSize) {
        }
    }
}
