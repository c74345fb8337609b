// Stand-in for androidx.collection's SimpleArrayMap (not on Maven Central), which Glide's jar uses:
// a map whose entries are also reached by index, in insertion order.
package androidx.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SimpleArrayMap<K, V> {
    /**
     * Entries keep insertion order here; androidx sorts them by key hash, so keyAt and valueAt may
     * return different entries.
     */
    final LinkedHashMap<K, V> map = new LinkedHashMap<>();

    public V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public void putAll(SimpleArrayMap<? extends K, ? extends V> other) {
        map.putAll(other.map);
    }

    public V remove(Object key) {
        return map.remove(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public K keyAt(int index) {
        // Copies every key on each call, where androidx reads one array slot.
        return new ArrayList<>(map.keySet()).get(index);
    }

    public V valueAt(int index) {
        return new ArrayList<>(map.values()).get(index);
    }

    public V setValueAt(int index, V value) {
        return map.put(keyAt(index), value);
    }

    public V removeAt(int index) {
        return map.remove(keyAt(index));
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void clear() {
        map.clear();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleArrayMap ? map.equals(((SimpleArrayMap<?, ?>) o).map) : map.equals(o);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
