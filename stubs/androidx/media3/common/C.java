// Stand-in for Media3's C constants (Media3 is not served here).
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int SELECTION_FLAG_DEFAULT = 1;
    public static final int TRACK_TYPE_TEXT = 3;

    private C() {
    }
}
