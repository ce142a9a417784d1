/*
 * Adds a hash index from key to node on top of the insertion-ordered list of IterableMap, so
 * findNode, contains and getEntry skip the linear walk; putIfAbsent records each new node in the
 * index.
 */
package iterable;

import java.util.HashMap;
import java.util.Map;

public class IndexedIterableMap extends IterableMap {
    private final HashMap index = new HashMap();

    public boolean contains(Object k) {
        return this.index.containsKey(k);
    }

    @Override // iterable.IterableMap
    protected Node findNode(Object key) {
        return (Node) this.index.get(key);
    }

    @Override // iterable.IterableMap
    public Object putIfAbsent(Object key, Object v) {
        Node node = findNode(key);
        if (node != null) {
            return node.value;
        }
        this.index.put(key, addNode(key, v));
        return null;
    }

    @Override // iterable.IterableMap
    public Object remove(Object key) {
        // super.remove finds the node through the overridden findNode, so the index entry must
        // stay until it returns.
        Object removed = super.remove(key);
        this.index.remove(key);
        return removed;
    }

    public Map.Entry getEntry(Object k) {
        if (contains(k)) {
            return (Node) this.index.get(k);
        }
        return null;
    }
}
