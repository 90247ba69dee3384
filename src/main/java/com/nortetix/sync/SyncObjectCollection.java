package com.nortetix.sync;

import java.util.Iterator;
import java.util.List;

/**
 * A SyncObjectStream over records already in memory.
 */
public class SyncObjectCollection<T> implements SyncObjectStream<T> {
    private Iterator<SyncObject<T>> it;

    /** The last two arguments are not used. */
    public SyncObjectCollection(List<SyncObject<T>> objects, Object unused1, Object unused2) {
        this.it = objects.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public SyncObject<T> next() {
        return it.next();
    }

    public void close() {
    }
}
