package com.nortetix.servlet.admin;

import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The service daemon that runs the web applications, reached by the installers over RMI
 * (registry 127.0.0.1:43434, bound under this interface's name).
 */
public interface RemoteDaemon extends Remote {

    DaemonInfo getInfo() throws RemoteException;

    /** The deployed applications by name. */
    Map<String, AppInfo> getApplications(boolean refresh) throws RemoteException, ApplicationException, TomcatStoppedException;

    /** Deploys the war (a file: URL of length bytes on this host) under /appName. */
    AppInfo installWar(String appName, URL warFile, int length) throws RemoteException, ApplicationException, TomcatStoppedException;

    /** Removes the application; true when no application is left and the daemon itself may go. */
    boolean undeployApplication(String appName, boolean deleteFiles) throws RemoteException, TomcatStoppedException;

    void shutdown() throws RemoteException;
}
