package com.nortetix.sync;

import com.nortetix.mirror.model.TableConfig;

/**
 * Picks which side wins when a record changed on both sides since the last sync.
 */
public interface ConflictResolver {

    /** Returns hub or spoke, whichever should be kept. */
    <T> SyncObject<T> resolve(TableConfig table, SyncObject<T> hub, SyncObject<T> spoke);
}
