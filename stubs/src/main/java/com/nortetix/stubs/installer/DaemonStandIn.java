// Stand-in for the installers' service daemon: the separate host program that runs the web
// applications in its own application server (installed as a Windows service or launchd job) and
// that the installers reach over RMI at 127.0.0.1:43434 under the name
// com.nortetix.servlet.admin.RemoteDaemon. This one implements the project's RemoteDaemon on
// loopback: it reports version 2.32, copies each war it is given into a folder (stubs.daemon.dir,
// default target/daemon-webapps), reads the war's DeploymentInfo, answers the application's URL
// on stubs.daemon.httpPort (default 8080, where `mvn jetty:run` serves /zulu), reports web-server
// forwarding as failed when nothing listens on 127.0.0.1:<stubs.daemon.webPort> (default 80),
// undeploys, and exits on shutdown(). Start it with its main before running an installer.
package com.nortetix.stubs.installer;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.IOUtils;
import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.admin.ApplicationException;
import com.nortetix.servlet.admin.DaemonInfo;
import com.nortetix.servlet.admin.RemoteDaemon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DaemonStandIn implements RemoteDaemon {
    public static final int RMI_PORT = 43434;
    public static final String NAME = RemoteDaemon.class.getName();
    private static final BigDecimal VERSION = new BigDecimal("2.32");

    private final File deployDir;
    private final int httpPort;
    private final int webPort;
    private final Map<String, AppInfo> apps = new TreeMap<String, AppInfo>();
    private volatile String status = "Idle";
    /**
     * One registry per JVM: clients keep their connections to it open, and a new registry on the
     * same port would not be found through them.
     */
    private static Registry registry;
    private boolean started;
    private volatile boolean exitOnShutdown;

    /** Serves the wars already in deployDir as installed applications. */
    public DaemonStandIn(File deployDir, int httpPort, int webPort) throws IOException {
        this.deployDir = deployDir;
        this.httpPort = httpPort;
        this.webPort = webPort;
        if (!deployDir.isDirectory() && !deployDir.mkdirs()) throw new IOException("Could not create " + deployDir);
        File[] wars = deployDir.listFiles();
        for (File war : wars == null ? new File[0] : wars) {
            String name = war.getName();
            if (!name.endsWith(".war")) continue;
            try {
                String appName = name.substring(0, name.length() - 4);
                apps.put(appName, appInfo(appName, war));
            } catch (ApplicationException e) {
                System.err.println("Skipping " + war + ": " + e.getMessage());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        DaemonStandIn daemon = new DaemonStandIn(new File(System.getProperty("stubs.daemon.dir", "target/daemon-webapps")),
                Integer.getInteger("stubs.daemon.httpPort", 8080), Integer.getInteger("stubs.daemon.webPort", 80));
        daemon.exitOnShutdown = true;
        daemon.start();
        System.out.println("Daemon stand-in " + VERSION + " at rmi://127.0.0.1:" + RMI_PORT + "/" + NAME
                + "; applications in " + daemon.deployDir.getAbsolutePath() + ": " + daemon.apps.keySet());
    }

    /** Binds this daemon in the loopback RMI registry, creating the registry the first time. */
    public synchronized void start() throws IOException {
        if (System.getProperty("java.rmi.server.hostname") == null) System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        LoopbackServerSockets sockets = new LoopbackServerSockets();
        synchronized (DaemonStandIn.class) {
            if (registry == null) registry = LocateRegistry.createRegistry(RMI_PORT, null, sockets);
        }
        registry.rebind(NAME, UnicastRemoteObject.exportObject(this, 0, null, sockets));
        started = true;
    }

    /** Unbinds and unexports the daemon. */
    public synchronized void stop() {
        if (!started) return;
        started = false;
        try {
            registry.unbind(NAME);
        } catch (Exception e) {
            // already gone
        }
        try {
            UnicastRemoteObject.unexportObject(this, true);
        } catch (IOException e) {
            // already unexported
        }
    }

    @Override
    public DaemonInfo getInfo() {
        DaemonInfo info = new DaemonInfo();
        info.version = VERSION;
        info.currentStatus = status;
        return info;
    }

    @Override
    public synchronized Map<String, AppInfo> getApplications(boolean refresh) {
        return new HashMap<String, AppInfo>(apps);
    }

    @Override
    public synchronized AppInfo installWar(String appName, URL warFile, int length) throws ApplicationException {
        if (appName == null || !appName.matches("[A-Za-z0-9._-]+")) throw new ApplicationException("Invalid application name: " + appName);
        if (!"file".equals(warFile.getProtocol())) throw new ApplicationException("Only local war files can be installed: " + warFile);
        status = "Copying " + appName + ".war";
        File tmp = new File(deployDir, appName + ".war.part");
        try {
            InputStream in = warFile.openStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                IOUtils.writeInputToOutput(in, out, 8192);
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            tmp.delete();
            throw new ApplicationException("Could not read " + warFile + ": " + e, e);
        }
        long received = tmp.length();
        if (received != length) {
            tmp.delete();
            throw new ApplicationException("Received " + received + " bytes of " + warFile + ", expected " + length);
        }
        status = "Deploying " + appName;
        AppInfo info;
        try {
            info = appInfo(appName, tmp);
        } catch (ApplicationException e) {
            tmp.delete();
            throw e;
        }
        File war = new File(deployDir, appName + ".war");
        war.delete();
        if (!tmp.renameTo(war)) throw new ApplicationException("Could not move the war into " + war);
        apps.put(appName, info);
        status = "Installed " + appName;
        return info;
    }

    @Override
    public synchronized boolean undeployApplication(String appName, boolean deleteFiles) {
        status = "Removing " + appName;
        apps.remove(appName);
        if (deleteFiles) new File(deployDir, appName + ".war").delete();
        status = "Removed " + appName;
        return apps.isEmpty();
    }

    @Override
    public void shutdown() {
        status = "Shutting down";
        Thread t = new Thread("daemon stand-in shutdown") {
            @Override
            public void run() {
                try {
                    Thread.sleep(200); // lets the shutdown() call return to the caller first
                } catch (InterruptedException e) {
                    // stop now
                }
                DaemonStandIn.this.stop();
                if (exitOnShutdown) System.exit(0);
            }
        };
        t.start();
    }

    private AppInfo appInfo(String appName, File war) throws ApplicationException {
        AppInfo info = new AppInfo();
        try {
            ZipFile zip = new ZipFile(war);
            try {
                ZipEntry entry = zip.getEntry("WEB-INF/classes/deployment.properties");
                if (entry == null) throw new ApplicationException(war.getName() + " has no WEB-INF/classes/deployment.properties");
                info.deploymentInfo = new DeploymentInfo(zip.getInputStream(entry));
            } finally {
                zip.close();
            }
            info.url = new URL("http://127.0.0.1:" + httpPort + "/" + appName);
        } catch (IOException e) {
            throw new ApplicationException("Not a readable war file: " + war.getName() + ": " + e, e);
        }
        info.accessiblePort = httpPort;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), webPort), 500);
        } catch (IOException e) {
            info.forwardingException = new IOException("No web server answers on port " + webPort + " of 127.0.0.1, so /" + appName + " cannot be forwarded to it");
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        return info;
    }

    /** Listens on 127.0.0.1 only. */
    private static class LoopbackServerSockets implements RMIServerSocketFactory, Serializable {
        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
    }
}
