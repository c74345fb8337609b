// Stand-in for androidx.fragment's FragmentActivity (not on Maven Central), which Glide's jar names:
// the app's activity is a plain Activity, so Glide only checks for this type.
package androidx.fragment.app;

/**
 * Extends Activity, not ComponentActivity, and has no fragment manager.
 */
public class FragmentActivity extends android.app.Activity {
}
