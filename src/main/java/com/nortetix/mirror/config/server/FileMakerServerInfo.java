package com.nortetix.mirror.config.server;

import com.nortetix.fmpjdbc.FmRecord;
import com.nortetix.fmpjdbc.FmXmlRequest;
import com.nortetix.mirror.config.server.http.FileMakerDatabase;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.SqlProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the databases and tables of a FileMaker Server through FileMaker's XML Web Publishing.
 */
public class FileMakerServerInfo extends ServerInfo {
    private final FileMakerDatabase database;

    public FileMakerServerInfo(SqlProperties properties, FileMakerDatabase database) {
        super(properties);
        this.database = database;
    }

    /** Every database on the server; needs no account. */
    public List<DatabaseInfo> getDatabaseNames() throws SQLException {
        List<DatabaseInfo> result = new ArrayList<DatabaseInfo>();
        for (String each : xmlRequest("-dbnames", null, null)) {
            result.add(new DatabaseInfo(each));
        }
        return result;
    }

    /** The layouts of the configured database, with the configured account; a refused account throws HttpAuthenticationException. */
    public List<String> getTableNames() throws SQLException {
        SqlProperties properties = getProperties();
        return xmlRequest("-layoutnames&-db=" + properties.getDatabase(), properties.getUsername(), properties.getPassword());
    }

    /** One request to FileMaker's XML Web Publishing; the first field of each record. */
    private List<String> xmlRequest(String query, String username, String password) throws SQLException {
        FmXmlRequest request = new FmXmlRequest("http", getProperties().getHostname(), "/fmi/xml/FMPXMLRESULT.xml?" + query, 80, username, password, 1.0F);
        List<String> result = new ArrayList<String>();
        try {
            request.doRequest(null);
            for (Iterator<FmRecord> it = request.getRecordIterator(); it.hasNext(); ) {
                result.add(it.next().getString(0, 1));
            }
        } finally {
            request.closeRequest();
        }
        return result;
    }

    private SqlProperties getProperties() {
        return (SqlProperties) getDatabaseProperties();
    }
}
