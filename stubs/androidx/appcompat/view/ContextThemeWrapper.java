// Stand-in for androidx.appcompat's ContextThemeWrapper (not on Maven Central), which Glide's jar
// uses to load a drawable under a given theme.
package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    private final Resources.Theme theme;

    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, 0);
        this.theme = theme;
    }

    @Override
    public Resources.Theme getTheme() {
        // Returns null if built with null; AppCompat builds a theme instead.
        return theme;
    }
}
