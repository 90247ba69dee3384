/*
 * Derives the sync server's data folder from the 360directory system property and a web context
 * name, creating the folder on first use.
 */
package com.nortetix.mirror.config.server;

import java.io.File;
import java.io.IOException;

/**
 * Where the sync server keeps its data.
 */
public class ConfigServerServlet {

    /** {@code <360directory>/<Context>Sync}, created if missing; "zulu" gives ZuluSync. */
    public static File locateDataDir(String contextName) throws IOException {
        String dir360 = System.getProperty("360directory");
        if (dir360 == null) {
            throw new IOException("The 360directory system property is not set");
        }
        String name = contextName.startsWith("/") ? contextName.substring(1) : contextName;
        // For example, context "/zulu" becomes "zulu" and then "ZuluSync" under the 360directory
        // folder. The name needs at least one character after the slash is removed.
        File dataDir = new File(dir360, name.substring(0, 1).toUpperCase() + name.substring(1) + "Sync");
        // mkdirs also fails when a plain file already has that name.
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("Could not create the data directory " + dataDir);
        }
        return dataDir;
    }
}
