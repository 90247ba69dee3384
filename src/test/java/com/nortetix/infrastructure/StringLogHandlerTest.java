/*
 * Checks that a StringLogHandler constructed with 2 and set to INFO keeps only the last two
 * published records, oldest first, and leaves out records below its level.
 */
package com.nortetix.infrastructure;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringLogHandlerTest {

    @Test
    public void keepsTheLastLinesOldestFirstAtItsLevel() {
        StringLogHandler handler = new StringLogHandler(2);
        handler.setLevel(Level.INFO);
        for (String message : new String[] {"first", "second", "third"}) handler.publish(new LogRecord(Level.INFO, message));
        // FINE is below INFO, so this record must not appear in the text.
        handler.publish(new LogRecord(Level.FINE, "hidden"));
        String text = handler.getText();
        assertFalse(text, text.contains("first") || text.contains("hidden"));
        assertTrue(text, text.indexOf("second") >= 0 && text.indexOf("second") < text.indexOf("third"));
    }
}
