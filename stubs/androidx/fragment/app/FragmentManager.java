// Stand-in for androidx.fragment's FragmentManager (not on Maven Central), which Glide's jar names;
// the app shows no fragments.
package androidx.fragment.app;

/**
 * Empty, with no fragment operations.
 */
public class FragmentManager {
}
