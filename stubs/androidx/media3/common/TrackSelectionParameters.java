// Stand-in for media3's TrackSelectionParameters (Maven Central does not serve androidx.media3):
// the chosen track overrides and the disabled track types.
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public final Map<TrackGroup, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;

    public TrackSelectionParameters() {
        this(new HashMap<>(), new HashSet<>());
    }

    private TrackSelectionParameters(Map<TrackGroup, TrackSelectionOverride> overrides, Set<Integer> disabled) {
        this.overrides = overrides;
        this.disabledTrackTypes = disabled;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static final class Builder {
        private final Map<TrackGroup, TrackSelectionOverride> overrides;
        private final Set<Integer> disabled;

        private Builder(TrackSelectionParameters from) {
            overrides = new HashMap<>(from.overrides);
            disabled = new HashSet<>(from.disabledTrackTypes);
        }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            // Keeps other overrides of the same track type, whereas media3 first clears all
            // overrides of that type.
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            // Shares the builder's own map and set; media3 builds an immutable copy.
            return new TrackSelectionParameters(overrides, disabled);
        }
    }
}
