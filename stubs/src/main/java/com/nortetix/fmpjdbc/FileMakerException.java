/*
 * Stand-in for the FileMaker JDBC driver (jdbc:fmp360): the exception that carries a FileMaker
 * error code (getErrorCode()).
 */
package com.nortetix.fmpjdbc;

import java.sql.SQLException;

public class FileMakerException extends SQLException {

    public FileMakerException(String message, String sqlState, int errorCode, Throwable cause) {
        super(message + " (FileMaker error " + errorCode + ")", sqlState, errorCode, cause);
    }
}
