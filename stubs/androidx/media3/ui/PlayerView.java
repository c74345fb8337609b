// Stand-in for media3's PlayerView (Maven Central does not serve androidx.media3): a plain view that
// holds the player attached to it and its display settings; it draws no video.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;
    private boolean useController = true;
    private int controllerShowTimeoutMs = 5000;
    private boolean controllerHideOnTouch = true;
    private boolean keepContentOnPlayerReset;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Player getPlayer() { return player; }

    public void setPlayer(Player player) { this.player = player; }

    public boolean getUseController() { return useController; }

    public void setUseController(boolean use) { useController = use; }

    public int getControllerShowTimeoutMs() { return controllerShowTimeoutMs; }

    public void setControllerShowTimeoutMs(int ms) { controllerShowTimeoutMs = ms; }

    public boolean getControllerHideOnTouch() { return controllerHideOnTouch; }

    public void setControllerHideOnTouch(boolean hide) { controllerHideOnTouch = hide; }

    public boolean getKeepContentOnPlayerReset() { return keepContentOnPlayerReset; }

    public void setKeepContentOnPlayerReset(boolean keep) { keepContentOnPlayerReset = keep; }

    public int getResizeMode() { return resizeMode; }

    public void setResizeMode(int mode) { resizeMode = mode; }
}
