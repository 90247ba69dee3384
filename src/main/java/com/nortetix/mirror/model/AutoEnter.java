package com.nortetix.mirror.model;

/**
 * What a column fills in by itself when a record is created or changed.
 */
public enum AutoEnter {
    Sequential, UUID, ModificationTimestamp, CreationTimestamp, None
}
