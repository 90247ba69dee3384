/*
 * Stand-in for the FileMaker JDBC driver (jdbc:fmp360): the connection type the driver hands out.
 */
package com.nortetix.fmpjdbc;

import java.sql.Connection;

public interface FmConnection extends Connection {
}
