package support;

import androidx.appcompat.app.w_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import z.j0_2;

/**
 * The varargs constructor adds all given elements up front; create starts empty.
 */
public final class SharedList extends j0_2 {
    public SharedList(b_2... elements) {
        a(Arrays.asList(elements));
    }

    public static SharedList create() {
        return new SharedList();
    }

    @Override
    public j0_2 b_5() {
        // Copies by building a fresh list and adding the current contents, so later changes to
        // either list do not affect the other.
        SharedList copy = create();
        copy.a(c());
        return copy;
    }

    @Override
    public Object clone() {
        return b_5();
    }

    public Snapshot snapshot() {
        return new Snapshot(c());
    }

    // Only null placeholders are stored; any stored entry makes the accessors below throw.
    public static final class Snapshot {
        Snapshot(List contents) {
            for (Object element : contents) {
                w_2.a(element);
                // One placeholder per element is kept, so an empty list gives a snapshot whose
                // accessors return empty lists.
                items.add(null);
            }
        }

        /**
         * Does nothing only when the snapshot is empty.
         */
        public void consume() {
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                w_2.a(it.next());
                throw null;
            }
        }

        public List getPendingItems() {
            ArrayList result = new ArrayList<>();
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                w_2.a(it.next());
                throw null;
            }
            return result;
        }

        public List getItems() {
            ArrayList result = new ArrayList<>();
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                w_2.a(it.next());
                throw null;
            }
            return result;
        }

        public List getEntries() {
            ArrayList result = new ArrayList<>();
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                w_2.a(it.next());
                throw null;
            }
            return result;
        }

        public List getValues() {
            ArrayList result = new ArrayList<>();
            Iterator it = this.items.iterator();
            if (it.hasNext()) {
                w_2.a(it.next());
                throw null;
            }
            return result;
        }

        private final List items = new ArrayList();
    }
}
