// Stand-in for media3's TrackSelectionOverride (Maven Central does not serve androidx.media3).
package androidx.media3.common;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final int trackIndex;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this.mediaTrackGroup = mediaTrackGroup;
        // Keeps one index, without media3's bounds check.
        this.trackIndex = trackIndex;
    }
}
