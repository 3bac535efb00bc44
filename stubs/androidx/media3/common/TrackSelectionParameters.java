// Stand-in for Media3's TrackSelectionParameters (Media3 is not served here): the track types
// that are turned off.
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

/**
 * Unlike Media3, which copies into an immutable set, build() here shares the builder's mutable
 * set.
 */
public final class TrackSelectionParameters {
    public final Set<Integer> disabledTrackTypes;

    public TrackSelectionParameters(Set<Integer> disabledTrackTypes) {
        this.disabledTrackTypes = disabledTrackTypes;
    }

    public Builder buildUpon() {
        return new Builder(new HashSet<>(disabledTrackTypes));
    }

    public static final class Builder {
        private final Set<Integer> disabledTrackTypes;

        private Builder(Set<Integer> disabledTrackTypes) {
            this.disabledTrackTypes = disabledTrackTypes;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(disabledTrackTypes);
        }
    }
}
