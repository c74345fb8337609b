// Stand-in for media3's TrackGroup (Maven Central does not serve androidx.media3).
package androidx.media3.common;

/**
 * Holds no formats, unlike media3's.
 */
public final class TrackGroup {
}
