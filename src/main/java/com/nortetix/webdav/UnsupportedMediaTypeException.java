package com.nortetix.webdav;

/**
 * Answered with 415 Unsupported Media Type.
 */
public class UnsupportedMediaTypeException extends Exception {
}
