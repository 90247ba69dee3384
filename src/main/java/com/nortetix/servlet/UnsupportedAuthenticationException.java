package com.nortetix.servlet;

/**
 * The request's Authorization header uses a scheme other than Basic, or cannot be read.
 */
public class UnsupportedAuthenticationException extends Exception {
    public UnsupportedAuthenticationException(String message) {
        super(message);
    }
}
