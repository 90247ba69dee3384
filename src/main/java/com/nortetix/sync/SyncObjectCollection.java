package com.nortetix.sync;

import java.util.Iterator;
import java.util.List;

/**
 * A SyncObjectStream over records already in memory.
 */
public class SyncObjectCollection<T> implements SyncObjectStream<T> {
    private final List<SyncObject<T>> objects;
    private Iterator<SyncObject<T>> it;

    /** The last two arguments are not used. */
    public SyncObjectCollection(List<SyncObject<T>> objects, Object unused1, Object unused2) {
        this.objects = objects;
        this.it = objects.iterator();
    }

    public boolean isReverseCreationOrder() {
        return false;
    }

    public boolean isNextItemBuffered() {
        return it.hasNext();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public SyncObject<T> next() {
        return it.next();
    }

    public Integer getCount() {
        return objects.size();
    }

    public void close() {
    }
}
