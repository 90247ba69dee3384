package com.nortetix.sync;

import com.nortetix.mirror.model.TableConfig;

/**
 * The most recent change wins; a tie goes to the hub.
 */
public class DefaultConflictResolver implements ConflictResolver {

    public <T> SyncObject<T> resolve(TableConfig table, SyncObject<T> hub, SyncObject<T> spoke) {
        return spoke.getModificationTimestamp() > hub.getModificationTimestamp() ? spoke : hub;
    }
}
