// Stand-in for media3's Format (Maven Central does not serve androidx.media3): a track's names.
package androidx.media3.common;

public final class Format {
    public final String label;
    public final String language;

    /**
     * A public constructor, whereas media3 builds a Format through Format.Builder.
     */
    public Format(String label, String language) {
        this.label = label;
        this.language = language;
    }
}
