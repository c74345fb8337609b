// Stand-in for media3's DefaultHttpDataSource (Maven Central does not serve androidx.media3): the
// HTTP settings the stand-in player opens its streams with.
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    public static final class Factory {
        public boolean allowCrossProtocolRedirects;
        public int connectTimeoutMs = 8000;
        public int readTimeoutMs = 8000;
        public String userAgent;

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setConnectTimeoutMs(int ms) {
            connectTimeoutMs = ms;
            return this;
        }

        public Factory setReadTimeoutMs(int ms) {
            readTimeoutMs = ms;
            return this;
        }

        public Factory setUserAgent(String agent) {
            userAgent = agent;
            return this;
        }
    }
}
