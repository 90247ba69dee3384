package com.nortetix.sync;

/**
 * How the first sync of a configuration treats records that exist on both sides.
 */
public enum InitialSyncMode {
    /** Pair records with the same content instead of copying them twice. */
    mergeRecords
}
