// Stand-in for androidx.tracing's Trace (not on Maven Central), which Glide's jar calls: the
// framework's trace sections.
package androidx.tracing;

public final class Trace {
    public static void beginSection(String label) {
        android.os.Trace.beginSection(label);
    }

    public static void endSection() {
        android.os.Trace.endSection();
    }
}
