/*
 * Stand-in for the FileMaker JDBC driver (jdbc:fmp360): result set with FileMaker's found count and
 * per-record modification count.
 */
package com.nortetix.fmpjdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface FmResultSet extends ResultSet {

    /** Number of records in the whole found set of the query. */
    int getFoundCount() throws SQLException;

    /** Modification count of the current record (grows by one on every write); needs RECID in the select list. */
    long getModCount() throws SQLException;
}
