// Stand-in for androidx.appcompat's AppCompatActivity (Maven Central does not serve appcompat):
// the app uses nothing of it beyond a plain framework Activity.
package androidx.appcompat.app;

/**
 * Extends Activity directly, unlike AppCompat's, which extends FragmentActivity.
 */
public class AppCompatActivity extends android.app.Activity {
}
