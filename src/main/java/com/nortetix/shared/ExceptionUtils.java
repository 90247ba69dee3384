package com.nortetix.shared;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Logs an exception and tells the user about it.
 */
public class ExceptionUtils {
    private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

    /** Logs message and t at level, then shows message in a dialog over parent (none when headless). */
    public static void reportAndLogException(Level level, Component parent, String message, Throwable t) {
        log.log(level, message, t);
        if (!GraphicsEnvironment.isHeadless()) {
            String html = "<html><body style='width: 420px'>" + String.valueOf(message).replace("&", "&amp;").replace("<", "&lt;") + "</body></html>";
            JOptionPane.showMessageDialog(parent, html, "Error",
                    level.intValue() >= Level.SEVERE.intValue() ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);
        }
    }
}
