package com.nortetix.mirror.config.server;

/**
 * RMI set-up of the sync server. This web app exports no RMI objects (the installer talks to its
 * own daemon), so there is nothing to release when it stops.
 */
public class RmiSetup {

    public static void shutdown() {
    }
}
