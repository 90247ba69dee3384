package com.nortetix.google;

/**
 * Calendar data that cannot be stored, such as an event ending before it starts.
 */
public class InvalidCalendarDataException extends Exception {

    public InvalidCalendarDataException(String message) {
        super(message);
    }
}
