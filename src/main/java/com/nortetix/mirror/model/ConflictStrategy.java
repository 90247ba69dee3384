package com.nortetix.mirror.model;

/**
 * How a record changed on both sides is settled.
 */
public enum ConflictStrategy {
    MostRecentWins
}
