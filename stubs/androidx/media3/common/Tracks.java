// Stand-in for media3's Tracks (Maven Central does not serve androidx.media3): the stand-in player
// decodes no media, so it reports no track groups.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        private final int type;
        private final TrackGroup mediaTrackGroup;
        private final Format[] formats;
        private final boolean[] selected;

        public Group(int type, TrackGroup mediaTrackGroup, Format[] formats, boolean[] selected) {
            this.type = type;
            this.mediaTrackGroup = mediaTrackGroup;
            this.formats = formats;
            this.selected = selected;
            this.length = formats.length;
        }

        public int getType() {
            return type;
        }

        public boolean isSupported() {
            return true;
        }

        public Format getTrackFormat(int index) {
            return formats[index];
        }

        public boolean isTrackSelected(int index) {
            return selected[index];
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }
    }
}
