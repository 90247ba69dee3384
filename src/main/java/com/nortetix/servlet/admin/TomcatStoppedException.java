package com.nortetix.servlet.admin;

/**
 * The daemon's application server is not running.
 */
public class TomcatStoppedException extends Exception {
}
