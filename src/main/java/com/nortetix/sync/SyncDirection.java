package com.nortetix.sync;

/**
 * Which way records flow for a table pair, the hub (FileMaker) being on the left. The admin page
 * cycles through these in declaration order.
 */
public enum SyncDirection {
    /** both ways */
    readWrite,
    /** spoke to hub */
    readOnly,
    /** hub to spoke */
    writeOnlyRelaxed,
    /** hub to spoke, also overwriting changes made on the spoke */
    writeOnlyStrict,
    /** not synced */
    noSync
}
