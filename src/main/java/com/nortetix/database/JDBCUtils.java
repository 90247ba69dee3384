package com.nortetix.database;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * JDBC value conversions.
 */
public class JDBCUtils {

    /**
     * The text value as the Java type JDBC uses for sqlType (java.sql.Types); e.g. "42" for
     * INTEGER gives Integer 42, "2024-01-31" for DATE a java.sql.Date. Text types and unknown
     * types keep the text. With emptyIsNull, "" gives null.
     *
     * @throws IllegalArgumentException when the text is not a value of that type
     */
    public static Object convertObjectToDataType(String value, int sqlType, boolean emptyIsNull) {
        if (value == null || (emptyIsNull && value.isEmpty())) {
            return null;
        }
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.valueOf(value.trim());
            case Types.BIGINT:
                return Long.valueOf(value.trim());
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new BigDecimal(value.trim());
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.valueOf(value.trim());
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.valueOf(value.trim());
            case Types.DATE:
                return Date.valueOf(value.trim());
            case Types.TIME:
                return Time.valueOf(value.trim());
            case Types.TIMESTAMP:
                return Timestamp.valueOf(value.trim());
            default:
                return value;
        }
    }
}
