// Stand-in for media3's AspectRatioFrameLayout (Maven Central does not serve androidx.media3): the
// resize modes a PlayerView takes.
package androidx.media3.ui;

public final class AspectRatioFrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;
}
