package com.nortetix.exchange;

import java.io.Serializable;

/**
 * The Exchange sign-in of a configuration: user (e-mail) and password, and the server host when it
 * is entered by hand (null = autodiscover by e-mail).
 */
public class ExchangeAccount implements Serializable {

    private String username;
    private String password;
    private String host;
    private boolean ssl;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }
}
