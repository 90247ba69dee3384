package com.nortetix.google;

/**
 * The kind of calendar service a sync account or configuration pairs with FileMaker.
 */
public enum ZuluSyncType {
    UNDEFINED, GOOGLE, EXCHANGE
}
