/*
 * Lets a CameraX MultiValueSet be built from varargs, copied with clone, and frozen into a
 * Snapshot. A snapshot keeps its own list with one entry per item the set held when snapshot()
 * ran, so items added to the set later do not change it. A snapshot of an empty set returns an
 * empty list from each accessor.
 */
package support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import androidx.camera.core.impl.MultiValueSet;

public final class SharedList extends MultiValueSet {
    /**
     * Elements are added in argument order through one addAll call. With no arguments the set
     * starts empty, which is how create builds it.
     */
    public SharedList(Object... elements) {
        addAll(Arrays.asList(elements));
    }

    public static SharedList create() {
        return new SharedList();
    }

    @Override
    public MultiValueSet clone() {
        // The copy is built as a SharedList, not a plain MultiValueSet, so the clone still offers
        // snapshot(). It receives everything getAllItems returns in one addAll call.
        SharedList copy = create();
        copy.addAll(getAllItems());
        return copy;
    }

    public Snapshot snapshot() {
        return new Snapshot(getAllItems());
    }

    // Only null placeholders are stored; any stored entry makes the accessors below throw.
    public static final class Snapshot {
        /**
         * One placeholder is added per element, so the snapshot's size matches the set's size at
         * that moment.
         */
        Snapshot(List contents) {
            for (Object element : contents) {
                items.add(null);
            }
        }

        public void consume() {
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                it.next();
                throw null;
            }
        }

        public List getPendingItems() {
            // Each call returns a new empty list when the snapshot holds nothing; the same holds
            // for the three getters below.
            ArrayList result = new ArrayList<>();
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                it.next();
                throw null;
            }
            return result;
        }

        public List getItems() {
            ArrayList result = new ArrayList<>();
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                it.next();
                throw null;
            }
            return result;
        }

        public List getEntries() {
            ArrayList result = new ArrayList<>();
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                it.next();
                throw null;
            }
            return result;
        }

        public List getValues() {
            ArrayList result = new ArrayList<>();
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                it.next();
                throw null;
            }
            return result;
        }

        private final List items = new ArrayList();
    }
}
