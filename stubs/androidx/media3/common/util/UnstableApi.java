// Stand-in for media3's UnstableApi marker (Maven Central does not serve androidx.media3).
package androidx.media3.common.util;

public @interface UnstableApi {
}
