// Stand-in for androidx.collection's ArrayMap (not on Maven Central), which Glide's jar uses: a
// SimpleArrayMap that is also a java.util.Map.
package androidx.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Lacks androidx's containsAll, removeAll and retainAll helpers.
 */
public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {
    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> other) {
        map.putAll(other);
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
