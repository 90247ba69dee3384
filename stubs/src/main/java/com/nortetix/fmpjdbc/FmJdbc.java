/*
 * Stand-in for the FileMaker JDBC driver (jdbc:fmp360): wraps the H2 connection, statements and
 * result sets of a FileMaker file so that SQL is rewritten (FmSql), FileMaker's found count and
 * modification count are available, and errors carry FileMaker error codes.
 */
package com.nortetix.fmpjdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;


/**
 * Wraps H2's JDBC connection, statements, metadata and result sets in dynamic proxies.
 * connection() builds the outer proxy; its prepareStatement and createStatement give statement
 * proxies, and their queries give result-set proxies. Each proxy keeps the wrapper above it, which
 * it returns from getConnection or getStatement. SQL passed to prepare, execute or addBatch is
 * rewritten by FmSql using the table's column types, read live from INFORMATION_SCHEMA, and
 * prepared-parameter indexes are renumbered through its paramMap. Calls not handled here go to the
 * H2 object by reflection, and Handler turns H2 errors into driver error codes through translate.
 */
final class FmJdbc {

    static FmConnection connection(Connection h2) {
        return proxy(FmConnection.class, new Handler(h2) {
            @Override
            Object call(Object proxy, Method m, Object[] args) throws Throwable {
                FmConnection self = (FmConnection) proxy;
                String name = m.getName();
                if (name.equals("prepareStatement")) {
                    FmSql rw = FmSql.rewrite((String) args[0], columnTypes(h2));
                    PreparedStatement ps;
                    if (rw.columns != null && rw.columns.length > 0) {
                        // getGeneratedKeys() gives the whole new record, as FileMaker returns it
                        ps = h2.prepareStatement(rw.sql, rw.columns);
                    } else if (args.length == 1) {
                        ps = h2.prepareStatement(rw.sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    } else {
                        args[0] = rw.sql;
                        ps = (PreparedStatement) m.invoke(h2, args);
                    }
                    return statement(PreparedStatement.class, ps, rw, self, h2);
                }
                if (name.equals("createStatement")) {
                    // Called with no arguments, this gives a TYPE_SCROLL_INSENSITIVE statement,
                    // where JDBC's default is TYPE_FORWARD_ONLY. The one-argument prepareStatement
                    // above does the same. getFoundCount relies on this, because it calls last()
                    // and then moves the cursor back.
                    Statement st = args == null ? h2.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                            : (Statement) m.invoke(h2, args);
                    return statement(Statement.class, st, null, self, h2);
                }
                if (name.equals("nativeSQL")) {
                    return FmSql.rewrite((String) args[0], columnTypes(h2)).sql;
                }
                if (name.equals("getMetaData")) {
                    return metaData(h2.getMetaData(), self);
                }
                if (name.equals("prepareCall")) {
                    throw new java.sql.SQLFeatureNotSupportedException("Stored procedures are not supported");
                }
                return m.invoke(h2, args);
            }
        });
    }

    private static <T> T statement(Class<T> type, Statement h2st, FmSql prepared, FmConnection conn, Connection h2) {
        return proxy(type, new Handler(h2st) {
            FmSql last = prepared;

            @Override
            Object call(Object proxy, Method m, Object[] args) throws Throwable {
                String name = m.getName();
                if (name.startsWith("set") && args != null && args.length >= 2 && m.getParameterTypes()[0] == int.class && prepared != null) {
                    int index = (Integer) args[0];
                    if (index < 1 || index >= prepared.paramMap.length) {
                        throw new SQLException("Invalid parameter index " + index + " for: " + prepared.sql);
                    }
                    if (prepared.paramMap[index] == 0) {
                        return null; // the FileMaker script call's parameter
                    }
                    args[0] = prepared.paramMap[index];
                    if ("".equals(args[1]) && !FmSql.isText(prepared.paramColumnType[index])) {
                        ((PreparedStatement) h2st).setObject(prepared.paramMap[index], null);
                        return null; // FileMaker takes '' as "empty" in any field
                    }
                    if (args[1] != null && args[1].getClass() == java.util.Date.class) {
                        args[1] = new Timestamp(((java.util.Date) args[1]).getTime());
                    }
                    return m.invoke(h2st, args);
                }
                if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("execute") || name.equals("addBatch"))) {
                    last = FmSql.rewrite((String) args[0], columnTypes(h2));
                    args[0] = last.sql;
                    if (last.columns != null && last.columns.length > 0 && (args.length == 1 || args[1] instanceof Integer) && name.matches("execute|executeUpdate|executeLargeUpdate")) {
                        args = new Object[]{last.sql, last.columns};
                        m = Statement.class.getMethod(name, String.class, String[].class);
                    }
                    Object result = m.invoke(h2st, args);
                    return name.equals("executeQuery") ? resultSet((ResultSet) result, last, proxy, h2) : result;
                }
                if (name.equals("executeQuery") || name.equals("getResultSet")) {
                    ResultSet rs = (ResultSet) m.invoke(h2st, args);
                    return rs == null ? null : resultSet(rs, last, proxy, h2);
                }
                if (name.equals("getGeneratedKeys")) {
                    return resultSet(h2st.getGeneratedKeys(), null, proxy, h2);
                }
                if (name.equals("getConnection")) {
                    return conn;
                }
                return m.invoke(h2st, args);
            }
        });
    }

    /** FileMaker files have no schemas: table and column lookups without a schema see the file's own tables only. */
    private static DatabaseMetaData metaData(DatabaseMetaData h2meta, FmConnection conn) {
        return proxy(DatabaseMetaData.class, new Handler(h2meta) {
            @Override
            Object call(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("getConnection")) {
                    return conn;
                }
                if (args != null && args.length >= 2 && args[1] == null && m.getParameterTypes()[1] == String.class
                        && m.getName().matches("get(Tables|Columns|PrimaryKeys|IndexInfo|ImportedKeys|ExportedKeys)")) {
                    args[1] = "PUBLIC";
                }
                return m.invoke(h2meta, args);
            }
        });
    }

    private static FmResultSet resultSet(ResultSet h2rs, FmSql query, Object statement, Connection h2) {
        return proxy(FmResultSet.class, new Handler(h2rs) {
            @Override
            Object call(Object proxy, Method m, Object[] args) throws Throwable {
                String name = m.getName();
                if (name.equals("getFoundCount")) {
                    int row = h2rs.getRow();
                    boolean beforeFirst = h2rs.isBeforeFirst();
                    int count = h2rs.last() ? h2rs.getRow() : 0;
                    if (row > 0) {
                        h2rs.absolute(row);
                    } else if (beforeFirst) {
                        h2rs.beforeFirst();
                    } else {
                        h2rs.afterLast();
                    }
                    return count;
                }
                if (name.equals("getModCount")) {
                    if (query == null || query.recidColumn == 0 || query.table == null) {
                        throw new SQLException("The modification count needs RECID in the select list of a one-table query");
                    }
                    PreparedStatement ps = h2.prepareStatement("SELECT \"" + FmFiles.MOD_COUNT + "\" FROM \""
                            + query.table.replace("\"", "\"\"") + "\" WHERE _ROWID_=?");
                    try {
                        ps.setLong(1, h2rs.getLong(query.recidColumn));
                        ResultSet rs = ps.executeQuery();
                        return rs.next() ? rs.getLong(1) : -1L;
                    } finally {
                        ps.close();
                    }
                }
                if (name.equals("getStatement")) {
                    return statement;
                }
                return m.invoke(h2rs, args);
            }
        });
    }

    /** Columns of a table (name to H2 data type, any case), without the stand-in's hidden ones. */
    private static Function<String, Map<String, String>> columnTypes(final Connection h2) {
        return new Function<String, Map<String, String>>() {
            public Map<String, String> apply(String table) {
                Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                try {
                    PreparedStatement ps = h2.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                            + " WHERE TABLE_SCHEMA='PUBLIC' AND UPPER(TABLE_NAME)=UPPER(?) AND IS_VISIBLE ORDER BY ORDINAL_POSITION");
                    try {
                        ps.setString(1, table);
                        ResultSet rs = ps.executeQuery();
                        while (rs.next()) result.put(rs.getString(1), rs.getString(2));
                    } finally {
                        ps.close();
                    }
                } catch (SQLException e) {
                    // unknown table: the statement itself will report it
                }
                return result;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(FmJdbc.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private abstract static class Handler implements InvocationHandler {
        final Object target;

        Handler(Object target) {
            this.target = target;
        }

        abstract Object call(Object proxy, Method m, Object[] args) throws Throwable;

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                if (m.getName().equals("equals")) return proxy == args[0];
                if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
                return "FileMaker " + target;
            }
            try {
                return call(proxy, m, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof SQLException ? translate((SQLException) e.getCause()) : e.getCause();
            } catch (SQLException e) {
                throw translate(e);
            }
        }
    }

    /** H2's error as FileMaker reports it: the FileMaker error code, and SQLState 28000 for a refused login. */
    static SQLException translate(SQLException e) {
        if (e instanceof FileMakerException) {
            return e;
        }
        int code;
        switch (e.getErrorCode()) {
            case 28000: code = 212; break;
            case 42122: code = 102; break;
            case 42102: case 42103: case 42104: code = 105; break;
            case 90146: code = 802; break;
            case 50200: case 90131: code = 301; break;
            case 22007: code = 500; break;
            case 22018: case 22003: code = 502; break;
            case 23505: code = 504; break;
            case 23503: case 23506: code = 505; break;
            case 23513: code = 507; break;
            case 23502: code = 509; break;
            case 22001: code = 511; break;
            default: return e;
        }
        return new FileMakerException(ErrorCodes.getMessage(code) + ": " + e.getMessage(), code == 212 ? "28000" : e.getSQLState(), code, e);
    }
}
