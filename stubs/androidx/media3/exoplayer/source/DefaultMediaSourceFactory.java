// Stand-in for media3's DefaultMediaSourceFactory (Maven Central does not serve androidx.media3):
// it only carries the data source settings to the stand-in player.
package androidx.media3.exoplayer.source;

import android.content.Context;
import androidx.media3.datasource.DefaultHttpDataSource;

public final class DefaultMediaSourceFactory {
    public DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();

    public DefaultMediaSourceFactory(Context context) {
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DefaultHttpDataSource.Factory factory) {
        dataSourceFactory = factory;
        return this;
    }
}
