package com.nortetix.sync;

/** A record asked for by id does not exist. */
public class NoSuchRecordException extends Exception {
}
