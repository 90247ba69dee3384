/*
 * Stand-in for the FileMaker JDBC driver (jdbc:fmp360): FileMaker error codes the stand-in raises.
 */
package com.nortetix.fmpjdbc;

import java.util.HashMap;
import java.util.Map;

/**
 * The message table covers only the codes listed here; any other code, or null, gives "Unknown
 * error " plus the code. isTemporary and isValidation test ranges (300–302 and 500–511), not this
 * table.
 */
public class ErrorCodes {
    private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

    static {
        MESSAGES.put(102, "Field is missing");
        MESSAGES.put(105, "Layout is missing");
        MESSAGES.put(212, "Invalid user account and/or password; please try again");
        MESSAGES.put(301, "Record is in use by another user");
        MESSAGES.put(500, "Date value does not meet validation entry options");
        MESSAGES.put(502, "Value in field is not a valid number");
        MESSAGES.put(504, "Value in field is not unique as required in validation entry options");
        MESSAGES.put(505, "Value in field is not an existing value in the database file");
        MESSAGES.put(507, "Value in field failed calculation test of validation entry option");
        MESSAGES.put(509, "Field requires a valid value");
        MESSAGES.put(511, "Value in field exceeds maximum field size");
        MESSAGES.put(802, "Unable to open file");
    }

    /** Record or file in use: worth retrying later. */
    public static boolean isTemporary(int code) {
        return code >= 300 && code <= 302;
    }

    public static boolean isValidation(int code) {
        return code >= 500 && code <= 511;
    }

    public static String getMessage(Integer code) {
        String message = code == null ? null : MESSAGES.get(code);
        return message == null ? "Unknown error " + code : message;
    }
}
