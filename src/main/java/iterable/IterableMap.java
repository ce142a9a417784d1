/*
 * Keeps entries in insertion order in a doubly linked list of Node, with putIfAbsent appending at
 * the tail and lookups scanning by key equality. Every iterator handed out is recorded in a weak
 * map so that remove can tell it about a node before unlinking it, letting open iterations keep
 * going; unreferenced iterators drop out of that map on their own. ForwardIterator and
 * BackwardIterator share one bounded walk and differ only in link direction, while
 * ExternalIterator reads the live head. Equality compares entries pairwise in order, and the hash
 * code sums entry hashes.
 */
package iterable;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class IterableMap implements Iterable {
    Node head;
    private Node tail;
    /**
     * Keys are the live iterators and the Boolean values are only placeholders; weak keys let an
     * abandoned iterator be collected without any close call.
     */
    private final WeakHashMap iterators = new WeakHashMap();
    private int size = 0;

    public Map.Entry eldest() {
        return this.head;
    }

    /**
     * Calls equals on each stored key, so stored keys must not be null; the cost grows with the
     * number of entries.
     */
    protected Node findNode(Object key) {
        Node it = this.head;
        while (true) {
            if (it == null) {
                return null;
            }
            if (it.key.equals(key)) {
                break;
            }
            it = it.next;
        }
        return it;
    }

    public Iterator descendingIterator() {
        // Walks from tail back to head, with the current head as its last node.
        BackwardIterator it = new BackwardIterator(this.tail, this.head);
        this.iterators.put(it, false);
        return it;
    }

    public ExternalIterator supportedIterator() {
        ExternalIterator it = new ExternalIterator();
        this.iterators.put(it, false);
        return it;
    }

    /**
     * Entries are compared with Node.equals, so the other map's entries must be Nodes with the
     * same key and value at the same position; the final check catches an iterator that ended
     * early.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IterableMap)) {
            return false;
        }
        IterableMap map = (IterableMap) o;
        if (size() != map.size()) {
            return false;
        }
        Iterator iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry next1 = (Map.Entry) iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    public Map.Entry newest() {
        return this.tail;
    }

    /**
     * Does not look for an existing key, so callers check with findNode first; the node is
     * returned so a subclass can index it.
     */
    Node addNode(Object k, Object v) {
        Node newNode = new Node(k, v);
        this.size++;
        if (this.tail == null) {
            this.head = newNode;
            this.tail = newNode;
            return this.head;
        }
        this.tail.next = newNode;
        newNode.prev = this.tail;
        this.tail = newNode;
        return newNode;
    }

    /**
     * An existing key keeps its old value, which is returned; null means a new entry was appended.
     */
    public Object putIfAbsent(Object key, Object v) {
        Node node = findNode(key);
        if (node != null) {
            return node.value;
        }
        addNode(key, v);
        return null;
    }

    /**
     * The sum ignores order, so maps holding the same entries in different orders share a hash
     * even though equals tells them apart.
     */
    public int hashCode() {
        int h = 0;
        Iterator i = iterator();
        while (i.hasNext()) {
            h += ((Map.Entry) i.next()).hashCode();
        }
        return h;
    }

    public Object remove(Object key) {
        Node toRemove = findNode(key);
        if (toRemove == null) {
            return null;
        }
        this.size--;
        // Listeners run before relinking because iterators step along the removed node's prev and
        // next links, which are cleared below.
        if (!this.iterators.isEmpty()) {
            Iterator it = this.iterators.keySet().iterator();
            while (it.hasNext()) {
                ((RemovalListener) it.next()).onNodeRemoved(toRemove);
            }
        }
        Node prev = toRemove.prev;
        if (prev != null) {
            prev.next = toRemove.next;
        } else {
            this.head = toRemove.next;
        }
        Node next = toRemove.next;
        if (next != null) {
            next.prev = toRemove.prev;
        } else {
            this.tail = toRemove.prev;
        }
        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    @Override // java.lang.Iterable
    public Iterator iterator() {
        // The tail at creation becomes the end, so nodes appended later are not visited by this
        // iterator.
        ForwardIterator it = new ForwardIterator(this.head, this.tail);
        this.iterators.put(it, false);
        return it;
    }

    public int size() {
        return this.size;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[");
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            result.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext()) {
                result.append(", ");
            }
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Key and value are fixed after construction and setValue throws; equals and hashCode call
     * methods on both, so they must be non-null there.
     */
    static class Node implements Map.Entry {
        Node next;
        Node prev;
        final Object key;
        final Object value;

        Node(Object k, Object v) {
            this.key = k;
            this.value = v;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node p = (Node) obj;
            return this.key.equals(p.key) && this.value.equals(p.value);
        }

        @Override // java.util.Map.Entry
        public Object getKey() {
            return this.key;
        }

        @Override // java.util.Map.Entry
        public Object getValue() {
            return this.value;
        }

        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override // java.util.Map.Entry
        public Object setValue(Object obj) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * The abstract method is package-private, so only classes in this package can receive removal
     * notices.
     */
    public abstract static class RemovalListener {
        abstract void onNodeRemoved(Node node);
    }

    static class ForwardIterator extends BaseIterator {
        ForwardIterator(Node start, Node end) {
            super(start, end);
        }

        @Override // iterable.IterableMap.BaseIterator
        Node stepBack(Node node) {
            return node.prev;
        }

        @Override // iterable.IterableMap.BaseIterator
        Node stepAhead(Node node) {
            return node.next;
        }
    }

    private static class BackwardIterator extends BaseIterator {
        BackwardIterator(Node start, Node end) {
            super(start, end);
        }

        @Override // iterable.IterableMap.BaseIterator
        Node stepBack(Node node) {
            return node.next;
        }

        @Override // iterable.IterableMap.BaseIterator
        Node stepAhead(Node node) {
            return node.prev;
        }
    }

    /**
     * cursor is the next node to return and end the last one; a null cursor means the walk is
     * over.
     */
    private abstract static class BaseIterator extends RemovalListener implements Iterator {
        Node cursor;
        Node end;

        abstract Node stepAhead(Node node);

        abstract Node stepBack(Node node);

        BaseIterator(Node start, Node end) {
            this.end = end;
            this.cursor = start;
        }

        /**
         * Returns null once the cursor has reached end, or when removals have emptied the range
         * and set end to null.
         */
        private Node advance() {
            if (this.cursor == this.end || this.end == null) {
                return null;
            }
            return stepAhead(this.cursor);
        }

        @Override // iterable.IterableMap.RemovalListener
        public void onNodeRemoved(Node node) {
            if (this.end == node && node == this.cursor) {
                this.cursor = null;
                this.end = null;
            }
            if (this.end == node) {
                this.end = stepBack(node);
            }
            if (this.cursor == node) {
                this.cursor = advance();
            }
        }

        @Override // java.util.Iterator
        public Map.Entry next() {
            Node it = this.cursor;
            this.cursor = advance();
            return it;
        }

        @Override // java.util.Iterator
        public boolean hasNext() {
            return this.cursor != null;
        }
    }

    /**
     * cursor is the last node returned; beforeStart marks that next has not been called yet, so
     * the first call reads the map's current head.
     */
    public class ExternalIterator extends RemovalListener implements Iterator {
        private boolean beforeStart = true;
        private Node cursor;

        ExternalIterator() {
        }

        @Override // iterable.IterableMap.RemovalListener
        void onNodeRemoved(Node node) {
            if (node == this.cursor) {
                this.cursor = node.prev;
                this.beforeStart = this.cursor == null;
            }
        }

        @Override // java.util.Iterator
        public Map.Entry next() {
            if (this.beforeStart) {
                this.beforeStart = false;
                this.cursor = IterableMap.this.head;
            } else {
                // Once the cursor has run off the end it stays null, so further calls return null.
                this.cursor = this.cursor != null ? this.cursor.next : null;
            }
            return this.cursor;
        }

        @Override // java.util.Iterator
        public boolean hasNext() {
            if (this.beforeStart) {
                return IterableMap.this.head != null;
            }
            return this.cursor != null && this.cursor.next != null;
        }
    }
}
