package com.nortetix.sync;

/** Stops a sync run. */
public class AbortException extends Exception {
}
