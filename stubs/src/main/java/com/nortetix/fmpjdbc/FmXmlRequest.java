/*
 * Stand-in for the FileMaker JDBC driver's XML Web Publishing request: answers, in this JVM, the
 * two requests of FileMaker's /fmi/xml/FMPXMLRESULT.xml the admin pages need: "-dbnames" (the
 * hosted files; no account needed) and "-layoutnames&-db=FILE" (needs the file's account).
 */
package com.nortetix.fmpjdbc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FmXmlRequest {
    private final String host;
    private final String path;
    private final int port;
    private final String user;
    private final String password;
    private List<FmRecord> records;

    /**
     * The protocol and fmVersion arguments are ignored and no HTTP request is sent; the answer is
     * built in this JVM from the H2 files.
     */
    public FmXmlRequest(String protocol, String host, String path, int port, String user, String password, float fmVersion) {
        this.host = host;
        this.path = path;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Runs the request; postArgs (extra query arguments) may be null. */
    public void doRequest(String postArgs) throws SQLException {
        FmDriver.checkHost(host == null ? "localhost" : host + ":" + port);
        String query = path.indexOf('?') < 0 ? "" : path.substring(path.indexOf('?') + 1);
        if (postArgs != null) {
            query += "&" + postArgs;
        }
        Map<String, String> args = new HashMap<String, String>();
        try {
            for (String each : query.split("&")) {
                int eq = each.indexOf('=');
                args.put(eq < 0 ? each : each.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(each.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        records = new ArrayList<FmRecord>();
        if (args.containsKey("-dbnames")) {
            for (String each : FmFiles.names()) records.add(new FmRecord(each));
        } else if (args.containsKey("-layoutnames") && args.get("-db") != null) {
            Connection conn;
            try {
                conn = FmFiles.open(args.get("-db"), user, password);
            } catch (SQLException fm) {
                if (fm.getErrorCode() == 212) {
                    throw new HttpAuthenticationException("401 Unauthorized: " + fm.getMessage());
                }
                throw fm;
            }
            try {
                ResultSet rs = conn.createStatement().executeQuery(
                        "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC' ORDER BY TABLE_NAME");
                while (rs.next()) records.add(new FmRecord(rs.getString(1)));
            } finally {
                conn.close();
            }
        } else {
            // Only -dbnames and -layoutnames are answered, with layouts given as H2 table names;
            // FileMaker's XML Web Publishing also answers finds, edits and other requests.
            throw new SQLException("Request not supported by the FileMaker stand-in: " + path);
        }
    }

    public Iterator<FmRecord> getRecordIterator() {
        return records.iterator();
    }

    public void closeRequest() {
        records = null;
    }

    /** The web server refused the account (HTTP 401). */
    public static class HttpAuthenticationException extends SQLException {
        public HttpAuthenticationException(String message) {
            super(message, "28000", 212);
        }
    }
}
