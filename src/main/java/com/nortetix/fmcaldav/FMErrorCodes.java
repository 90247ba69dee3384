package com.nortetix.fmcaldav;

import com.nortetix.fmpjdbc.ErrorCodes;

import java.sql.SQLException;

/**
 * Sorts the SQLExceptions of the FileMaker driver by FileMaker error code.
 */
public class FMErrorCodes {

    /**
     * Refused account or privileges: 9 (insufficient privileges), 200-202 (access denied), 212
     * (invalid account or password), or SQLState 28000. Causes are checked too.
     */
    public boolean isUnauthorizedException(SQLException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                SQLException each = (SQLException) t;
                int code = each.getErrorCode();
                if (code == 9 || code == 212 || (code >= 200 && code <= 202) || "28000".equals(each.getSQLState())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Record or file in use (300-302). */
    public boolean isLockedException(SQLException e) {
        return ErrorCodes.isTemporary(e.getErrorCode());
    }

    /** Layout (105) or table (106) missing. */
    public boolean isMissingTable(SQLException e) {
        return e.getErrorCode() == 105 || e.getErrorCode() == 106;
    }
}
