/*
 * Adds FileMaker Server network settings to the JDBC settings: the database server's internal
 * address, the web server's external address and whether the web server is separate. Of these,
 * only the external address can be read back here.
 */
package com.nortetix.mirror.model;

import java.util.UUID;

/**
 * Settings for a FileMaker Server database.
 */
public class FMServerProperties extends SqlProperties {
    private String dbServerInternalIp;
    private String webServerExternalIp;
    private boolean webServerSeparate;

    public FMServerProperties(DatabaseType type, UUID id) {
        super(type, id);
    }

    public void setDbServerInternalIp(String dbServerInternalIp) {
        this.dbServerInternalIp = dbServerInternalIp;
    }

    public String getWebServerExternalIp() {
        return webServerExternalIp;
    }

    public void setWebServerExternalIp(String webServerExternalIp) {
        this.webServerExternalIp = webServerExternalIp;
    }

    public void setWebServerSeparate(boolean webServerSeparate) {
        this.webServerSeparate = webServerSeparate;
    }
}
