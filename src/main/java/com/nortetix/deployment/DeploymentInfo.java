package com.nortetix.deployment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * Name, version and build of a deployed application, read from its deployment.properties
 * (keys shortName, version, build, summary).
 */
public class DeploymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String shortName;
    private final String version;
    private final String build;
    private final String summary;

    /** Reads the properties and closes the stream. */
    public DeploymentInfo(InputStream in) throws IOException {
        Properties props = new Properties();
        try {
            props.load(in);
        } finally {
            in.close();
        }
        this.shortName = props.getProperty("shortName", "").trim();
        this.version = props.getProperty("version", "").trim();
        String b = props.getProperty("build", "").trim();
        this.build = b.isEmpty() ? "Unknown" : b;
        String s = props.getProperty("summary", "").trim();
        this.summary = s.isEmpty() ? shortName + " " + version + " (build " + build + ")" : s;
    }

    /** The running application's own /deployment.properties. */
    public static DeploymentInfo getApplicationInstance() throws IOException {
        InputStream in = DeploymentInfo.class.getResourceAsStream("/deployment.properties");
        if (in == null) throw new FileNotFoundException("/deployment.properties is not on the class path");
        return new DeploymentInfo(in);
    }

    public String getShortName() {
        return shortName;
    }

    /** A decimal version, e.g. "2.5". */
    public String getVersion() {
        return version;
    }

    /** The build number, or "Unknown". */
    public String getBuild() {
        return build;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return summary;
    }
}
