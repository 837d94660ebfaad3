package com.pelnenix.util;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 *  Holds the given objects sorted by the given column once they have all been added.
 */
public class SortedSyncObjectList extends ArrayList<SyncObject> {

    /** When true, this list will add items into the end of the memory pool after removing them from
     *      the pool passed into the constructor. Only when it's done adding it all will this list be usable.  */
    private boolean memorySafe = false;

    /** @param memorySafe when true, this list will not be usable until it's done being filled */
    public SortedSyncObjectList(List<? extends SyncObject> list, String column, boolean memorySafe) {
        // The flag must be set before addAll runs, because addAll reads it to decide whether to
        // drain the source list.
        this.memorySafe = memorySafe;
        addAll(list);
        sort(column);
    }

    @Override
    public boolean addAll(Collection<? extends SyncObject> collection) {
        boolean success;

        if (!memorySafe)
            success = super.addAll(collection);
        else {
            success = true;
            Iterator<? extends SyncObject> it = collection.iterator();

            while (it.hasNext()) {
                SyncObject syncObject = it.next();
                // Removing each element from the source as it is copied means the source list ends
                // up empty; its iterator must support remove or this throws.
                it.remove();
                // The result is true only if every single add succeeded.
                success &= add(syncObject);
            }
        }

        return success;
    }

    private void sort(String column) {
        Collections.sort(this, new ColumnComparator(column));
    }

    private class ColumnComparator implements Comparator<SyncObject> {
        private String column;

        protected ColumnComparator(String column) {
            this.column = column;
        }

        /**
         *  Compares objects without case using numerical order:   1 < 2 < 3 < 10 < 11 < 15
         */
        @Override
        public int compare(SyncObject o1, SyncObject o2) {
            String val1 = o1.getAsString(column);
            String val2 = o2.getAsString(column);

            // Null column values become empty strings, so they sort as if blank instead of
            // throwing.
            if (val1 == null)
                val1 = "";
            if (val2 == null)
                val2 = "";

            // Lowercasing both values makes the order ignore case.
            return NaturalOrderComparator.NUMERICAL_ORDER.compare(val1.toLowerCase(), val2.toLowerCase());
        }
    }

}
