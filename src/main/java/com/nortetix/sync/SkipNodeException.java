package com.nortetix.sync;

/** Skips the rest of a node for this run. */
public class SkipNodeException extends Exception {
}
