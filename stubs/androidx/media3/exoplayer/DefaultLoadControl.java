// Stand-in for Media3's DefaultLoadControl (Media3 is not served here): the buffer durations,
// held as given.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public final int[] bufferDurationsMs;

    private DefaultLoadControl(int[] bufferDurationsMs) {
        this.bufferDurationsMs = bufferDurationsMs;
    }

    public static final class Builder {
        private int[] bufferDurationsMs = new int[4];

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int playbackMs, int rebufferMs) {
            bufferDurationsMs = new int[] {minBufferMs, maxBufferMs, playbackMs, rebufferMs};
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(bufferDurationsMs);
        }
    }
}
