package com.nortetix.servlet.installer;

import com.nortetix.Platform;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.infrastructure.FileMakerConfigurationException;
import com.nortetix.infrastructure.FileMakerInstallerUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.admin.ApplicationException;
import com.nortetix.servlet.admin.DaemonInfo;
import com.nortetix.servlet.admin.DaemonUtils;
import com.nortetix.servlet.admin.RemoteDaemon;
import com.nortetix.servlet.admin.TomcatStoppedException;
import com.nortetix.shared.DebugTimer;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;
import com.nortetix.windows.WindowsRegistryAccessException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

/**
 * This abstract class can be subclassed to create an installer for a web application.
 * This class relies on the Java runtime having the ability to remove and install Windows services
 * as well as read and write the registry keys.
 */
public abstract class WebAppInstaller extends AbstractInstaller {
    private static final Logger log = Logger.getLogger(WebAppInstaller.class.getName());
    private static final boolean isMac = Platform.current==Platform.mac;
    /**
     * Mac counts as the Apache web-server case, so uninstallFromWebPublishingEngine rewrites the
     * JK mount list only on other platforms.
     */
    private static final boolean isApache = isMac;
    /**
     * Minimum daemon version for an install. loadTomcatDaemon compares it numerically with
     * DaemonInfo.version: a daemon reporting 2.31 is replaced, while one reporting 2.32 or 2.40 is
     * kept.
     */
    private static final BigDecimal daemonVersion = new BigDecimal("2.32");
    /**
     * Shared static helper used to find the legacy web-apps directory and to rewrite its JK mount
     * list.
     */
    @SuppressWarnings({"WeakerAccess"})
    public static final FileMakerInstallerUtils fmUtils = new FileMakerInstallerUtils();
    /** When true, resources are read from local build directories and the write permission check is skipped */
    public static boolean debugMode;

    /**
     * The current app name is appended to form the registry key whose InstallLocation value the
     * constructor reads and overrideInstallLocation writes.
     */
    private static final String REGISTRY_LOCATION = "HKLM\\SOFTWARE\\360Works\\";
    private static final String CR = System.getProperty("line.separator");

    /** The root logger's file handler, added by the first checkConfiguration() of this run. */
    private static FileHandler logFileHandler;
    /**
     * Set only by loadTomcatDaemon and null until its first success. Callers of isInstalled,
     * install and runUninstaller reach the daemon only through this field, and StatusUpdateThread
     * polls it.
     */
    private RemoteDaemon cachedDaemon;
    private final File originalWarFile;
    /**
     * Short name from deployment.properties, fixed for the life of the installer. appName starts
     * equal to it but overrideApplicationName may replace appName, so legacy cleanup and the
     * isInstalled legacy check rely on this value.
     */
    private final String originalAppName;
    /**
     * Created once by the constructor and placed in each progress dialog. updateStatus appends to
     * it only on the event dispatch thread.
     */
    private final JTextArea statusText;
    private final String versionInfo;
    /**
     * Root for every derived path: Internal, Internal/Logs and the admin jar. It comes from the
     * registry or a platform default and is replaced by overrideInstallLocation.
     */
    private File daemonInstallDir;
    private String appName;
    /**
     * Written by whichever thread calls updateStatus (the install worker or the status thread) and
     * read to drop repeated messages. volatile makes each write visible to the other thread.
     */
    private volatile String lastStatus;
    /**
     * Set only when loadTomcatDaemon copies the admin jar. On Mac a successful second copy into
     * /Applications replaces the first reference.
     */
    private File userAppManager;
    private URL webAppUrl;
    /**
     * Filled by isInstalled from the daemon's list of apps and null when the app was not found.
     * install compares it with installerDeploymentInfo to decide whether to warn before a
     * same-version install or a downgrade.
     */
    private DeploymentInfo currentDeploymentInfo;
    private DeploymentInfo installerDeploymentInfo;
    private AppInfo installedApp;

    /**
     * Strings for the default locale. A key missing from the bundle throws
     * MissingResourceException at getString, not here.
     */
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");


    /**
     * Constructor.
     *
     * @param originalWarFile war file inside of the installer jar
     * @throws IOException          happens when installer resources are missing or when there is an
     *                              IO or other exception trying to parse the deployment.properties file
     * @throws InstallerAbortException
     */
    public WebAppInstaller(File originalWarFile) throws IOException, InstallerAbortException {
        // Checked first, so a missing war gives a readable message instead of a failure while the
        // jar URL below is opened.
        if ( ! originalWarFile.exists()) {
            throw new FileNotFoundException(
                    "Could not locate the " + originalWarFile.getAbsolutePath() +
                            " file. Installation cannot continue, please try re-downloading." +
                            "\nBe sure not to move any of the directory contents before running the installer."
            );
        }
        URL url = originalWarFile.toURI().toURL();
        // Reads one entry without unpacking the archive. For example, file:/C:/inst/app.war
        // becomes jar:file:/C:/inst/app.war!/WEB-INF/classes/deployment.properties. A missing
        // entry makes openStream throw an IOException.
        url = new URL("jar:"+url.toExternalForm()+"!/WEB-INF/classes/deployment.properties");
        InputStream deploymentInfoStream = url.openStream();
        DeploymentInfo deploymentInfo = new DeploymentInfo(deploymentInfoStream);
        this.versionInfo = deploymentInfo.getSummary();
        this.installerDeploymentInfo = deploymentInfo;
        // Both names begin as the war's short name. Only appName can change later.
        this.appName = this.originalAppName = deploymentInfo.getShortName();
        this.originalWarFile = originalWarFile;
        this.statusText = new JTextArea("Starting installation...");
        this.statusText.setEditable(false);
        this.statusText.setLineWrap(true);
        this.statusText.setWrapStyleWord(true);

        // Mac uses a fixed directory. Windows looks in the registry first.
        if (isMac) {
            this.daemonInstallDir = DaemonUtils.getMac360dir();
        } else {
            try {
                // appName still equals originalAppName here because it cannot be renamed before
                // the constructor finishes, so the lookup always uses the war's own name.
                String location = WindowsRegistry.readRegistry(REGISTRY_LOCATION +this.appName, "InstallLocation");
                log.info("Install location: "+location);
                this.daemonInstallDir = new File(location);
            } catch (NoSuchRegistryEntryException e) {
                log.log(Level.WARNING, "did not find the install location in the registry", e);
                this.daemonInstallDir = DaemonUtils.getWindows360dir();
            }
        }
    }

    /**
     * Gets the directory where 360Works software is installed.
     *
     * @return the directory
     */
    public File get360WorksDir() {
        return this.daemonInstallDir;
    }

    /**
     * Gets the "360Works Admin.jar" file after the installation is complete.
     *
     * @return the file reference
     */
    public File getUserAppManager() {
        // Null until loadTomcatDaemon copies the admin jar, which happens only when it runs with a
        // non-null minimum version.
        return this.userAppManager;
    }

    /**
     * Get the URL to the web application, as determined after installation.
     *
     * @return URL
     */
    public URL getWebAppUrl() {
        // Null until install receives the daemon's AppInfo.
        return this.webAppUrl;
    }

    /**
     * Gets the app name.
     *
     * @return app name
     */
    public String getAppName() {
        return this.appName;
    }

    /**
     * Returns the DeploymentInfo parsed from the .war file provided in the installer.
     *
     * @return the installer version of DeploymentInfo
     */
    @SuppressWarnings("WeakerAccess")
    protected DeploymentInfo getDeploymentInfo() {
        return this.installerDeploymentInfo;
    }

    @Override
    public void overrideInstallLocation(File newInstallLocation) throws UserCanceledException, IOException, InstallerAbortException {
        // The field is set before checkConfiguration so the writability test applies to the new
        // directory. The registry write happens only on Windows. A write failure is logged, not
        // thrown, so the new location then holds for this run only. The key uses the current
        // appName, so after a rename the location is stored under the new name.
        log.info("Changing the install location to: "+newInstallLocation);
        this.daemonInstallDir = newInstallLocation;
        this.checkConfiguration();
        log.info("About to write new install location to Windows Registry.");
        if (Platform.isWin()) {
            try {
                WindowsRegistry.writeRegistry(REGISTRY_LOCATION + this.appName, "InstallLocation", this.daemonInstallDir.getAbsolutePath());
                log.info("successfully wrote new install location to Windows Registry.");
            } catch (WindowsRegistryAccessException e) {
                log.log(Level.WARNING, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * When the parent has zero width or height, for example an invisible root frame, the dialog is
     * centred on the screen instead of on the parent.
     */
    private static class CenteredFileChooser extends JFileChooser {
        public CenteredFileChooser() { }

        @Override
        protected JDialog createDialog(Component parent) throws HeadlessException {
            JDialog result = super.createDialog(parent);
            if(parent.getWidth() == 0 || parent.getHeight() == 0) {
                result.setLocationRelativeTo(null);
            }
            return result;
        }
    }

    @Override
    public void overrideApplicationName(JFrame rootFrame) throws UserCanceledException {
        // Prefilled with the current appName. showInputDialog returns null when the user cancels
        // or closes the dialog.
        String newAppName = JOptionPane.showInputDialog(rootFrame,
            "<html>You can change the default name from " + this.originalAppName + " to some other name.<br> "
            + "This is useful when running multiple instances on the same server. Enter the application name:</html>",
            this.appName
        );
        if (newAppName==null) {
            // On cancel appName is left unchanged and the caller sees UserCanceledException.
            throw new UserCanceledException();
        }
        log.info("Changing application instance name to "+newAppName);
        this.appName = newAppName;
    }

    @Override
    public String getProductTitle() {
        // Follows the current appName, so the title reflects a rename.
        return this.appName;
    }

    @Override
    public String getVersionInfo() throws IOException {
        // Fixed at construction from the war's summary. A rename does not change it.
        return this.versionInfo;
    }

    /** {@inheritDoc} */
    @Override
    public void checkConfiguration() throws IOException, InstallerAbortException {
        boolean runningAsAdmin = true;
        // The log path is fixed per platform.
        String logPath = isMac ? "/tmp/360installer_log.txt" : "C:\\Windows\\TEMP\\360installer_log.txt";
        // append=false starts a fresh log file. Attaching the handler to the root logger captures
        // output from every logger. Later calls, e.g. after a change of location, keep that handler.
        if (logFileHandler == null) {
            logFileHandler = new FileHandler(logPath, false);
            logFileHandler.setFormatter(new SimpleFormatter());
            LogManager.getLogManager().getLogger("").addHandler(logFileHandler);
        }
        log.info("Writing to log file at "+logPath);
        log.info(LogUtils.getSystemInfo(false));

        if ( ! runningAsAdmin) {
            if (debugMode) {
                JOptionPane.showMessageDialog(null, "You will not be able to complete installation because we're in debug mode as a non-admin user");
            } else {
                //noinspection MagicConstant
                int choice = JOptionPane.showOptionDialog(null,
                    "You must run this application using the Mac or Windows installer application, " +
                    "not by double-clicking on the installer.jar file. " +
                    "Would you like to continue anyways?",
                    "MirrorSync Installer",
                    JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                    new String[]{"Continue", "Cancel"}, "Continue"
                );
                if (choice == 1) {
                    throw new InstallerAbortException("Halting MirrorSync installer.");
                }
            }
        }

        if (debugMode) {
        }

        // Only a directory that exists and is not writable aborts here. A missing directory passes
        // and is created later by ensureDirectoryIsReady in loadTomcatDaemon. Debug mode skips
        // this test.
        if (this.daemonInstallDir.exists() && !this.daemonInstallDir.canWrite() && ! debugMode) {
            throw new InstallerAbortException("The 360Works directory at "+this.daemonInstallDir+" is not writeable. This must be fixed before the installer can run.");
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInstalled() throws IOException, TomcatStoppedException {
        // Files under the legacy web-apps directory answer true before the daemon is contacted.
        // After that, the daemon's application list decides. The timer is stopped on every path by
        // the finally block.
        DebugTimer timer = new DebugTimer("isInstalled running");
        try {
            try {
                File webAppsDir = fmUtils.getWebApps();
                // The legacy check uses originalAppName only, even after a rename.
                File oldJarFile = new File(webAppsDir, this.originalAppName+".war");
                File oldServletDir = new File(webAppsDir, this.originalAppName);
                if (oldJarFile.exists() || oldServletDir.exists()) {
                    return true;
                }
            } catch (FileMakerConfigurationException e) {
                log.log(Level.WARNING, "Could not detect whether old "+this.originalAppName+" is installed in the Web Publishing Engine", e);
            }

            // A null minimum means the daemon is never installed here. Either the cached or
            // running daemon is used, or InstallerAbortException is thrown and turned into false
            // below.
            loadTomcatDaemon(null, timer);
            // The lookup uses the current appName, so a renamed instance counts as installed only
            // under its new name.
            AppInfo appInfo = this.cachedDaemon.getApplications(false).get(this.appName);
            // Reset on each call, so info from an earlier call cannot trigger a version prompt in
            // install when the app is no longer found.
            this.currentDeploymentInfo = null;
            if (appInfo!=null) {
                this.currentDeploymentInfo = appInfo.deploymentInfo;
            }
            return appInfo!=null;
        } catch (UnmarshalException e) {
            log.log(Level.WARNING, "UnmarshalException when communicating with the Daemon. Returning true to indicate that the app is installed.", e);
            return true;
        } catch (ServerException e) {
            // The same rule applies when the server side wraps an UnmarshalException. Any other
            // ServerException is rethrown, and it reaches callers as an IOException because
            // RemoteException extends IOException.
            if (e.getCause() instanceof UnmarshalException) {
                log.log(Level.WARNING, "Daemon is running, but it might be an old version or we can't communicate with it for some reason. Returning true to indicate that the app is installed.", e);
                return true;
            }
            throw e;
        } catch (ApplicationException e) {
            return false;
        } catch (InterruptedException e) {
            // Logged, then control falls through to the final return false.
            log.log(Level.WARNING, "Interrupted while loading daemon", e);
        } catch (InstallerAbortException e) {
            // presumably daemon is not installed; thus app is not installed; return false at bottom of method
        } finally {
            timer.stop();
        }
        return false;
    }

    @SuppressWarnings({ "QuestionableName" })
    @Override
    public final void runInstaller(@Nullable JFrame rootFrame, @Nullable ActionEvent event)
            throws IOException, UserCanceledException, InstallerAbortException, InterruptedException
    {
        // Holding Alt when the action fires only renames the instance and then throws
        // UserCanceledException. No install happens, so the user must start the installer again to
        // install under the new name.
        if (event!=null && (event.getModifiers() & ActionEvent.ALT_MASK)>0) {
            overrideApplicationName(rootFrame);
            throw new UserCanceledException();
        }

        // Runs on the caller's thread before any dialog is built, so a cancel here leaves nothing
        // to clean up.
        preInstallUI();

        // Modal, so setVisible(true) below blocks until the dialog is hidden or disposed. Disposal
        // is posted by the worker's finally block, so future.get() normally returns straight
        // after.
        final JDialog progressDialog = new JDialog(rootFrame, resourceBundle.getString("installer.installationProgress"), true);
        progressDialog.setAlwaysOnTop(true);

        // Saved so the finally block can restore it whatever install throws.
        final Cursor startingCursor = progressDialog.getCursor();
        try {
            progressDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            progressDialog.setSize(400, 300);
            progressDialog.setLocationRelativeTo(rootFrame);
            progressDialog.getContentPane().add(new JScrollPane(statusText), BorderLayout.CENTER);
            JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
            buttonPanel.add(cancelButton);
            progressDialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            // One worker thread runs install. Because the executor is shut down right after the
            // single submit, no other task can be queued.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Callable<?> callable = new Callable<Object>() {
                @Override
                public Object call() throws IOException, InstallerAbortException, InterruptedException, UserCanceledException {
                    try {
                        install(progressDialog);
                        return null; // return value is unimportant; only considered an error if an Exception is thrown
                    } finally {
                        // Posted to the event dispatch thread in a finally block, so the dialog
                        // closes whether install returns, throws or is interrupted.
                        EventQueue.invokeLater(
                                new Runnable() { @Override public void run() { progressDialog.dispose(); } }
                        );
                    }
                }
            };
            final Future<?> future = executor.submit(callable);
            executor.shutdown(); // its one thread ends when install() returns
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    log.log(Level.INFO, "Canceling install worker");
                    // cancel(true) interrupts the worker. install reacts only where it blocks
                    // interruptibly, such as the one-second sleep while waiting for RMI, so the
                    // dialog stays open until install actually unwinds.
                    future.cancel(true);
                }
            });
            // A JDialog's default close operation hides it, so closing the window returns here
            // early and future.get() then blocks until install finishes.
            progressDialog.setVisible(true);
            try {
                future.get();
            } catch (ExecutionException e) {
                // The cause is unwrapped so callers see the same exception types as a direct
                // install call. Checked types declared by this method are rethrown as they are,
                // unchecked ones too, and anything else is wrapped in a RuntimeException.
                Throwable t = e.getCause();
                if (t instanceof IOException) {
                    throw (IOException)t;
                } else if (t instanceof InstallerAbortException) {
                    throw (InstallerAbortException)t;
                } else if (t instanceof UserCanceledException) {
                    throw (UserCanceledException)t;
                } else if (t instanceof InterruptedException) {
                    throw (InterruptedException)t;
                } else if (t instanceof RuntimeException) {
                    throw (RuntimeException)t;
                } else if (t instanceof Error) {
                    throw (Error)t;
                } else {
                    throw new RuntimeException(t);
                }
            } catch (CancellationException e) {
                throw new UserCanceledException();
            }

        } finally {
            progressDialog.setCursor(startingCursor);
        }
    }

    /**
     * Any answer from the local web server counts. Plain HTTP is tried first, then HTTPS with
     * self-signed certificates and mismatched host names accepted for that one connection. If both
     * fail, the user decides whether to go on.
     */
    @SuppressWarnings("unused")
    protected void preInstallUI() throws IOException, UserCanceledException, InstallerAbortException {
        // check that the webserver is running
        try {
            HttpsURLConnection webServer;
            try {
                // HttpURLConnection throws for an error status, for example a 404 at the root, so
                // such a server fails this probe and falls through to HTTPS.
                new URL("http://127.0.0.1").openStream().close();
            } catch (IOException e) {
                // The cast holds because an https URL opens an HttpsURLConnection with the default
                // handler.
                webServer = (HttpsURLConnection)new URL("https://127.0.0.1").openConnection();
                HttpClientUtils.trustSelfSignedCertificates(webServer);
                HttpClientUtils.trustMismatchedHostname(webServer);
                webServer.getInputStream().close();
            }
        } catch (IOException e) {
            String message = "<html>There is no Web Server running on this computer. Verify that a Web Server is installed and running by testing the URL http://127.0.0.1. <br>"
                    + this.appName
                    + " can still be installed, but it will not be accessible over port 80. Would you like to proceed with installation anyway?</html>";
            int choice = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message, "Web Server is not running", JOptionPane.OK_CANCEL_OPTION);
            // Only Cancel aborts. Closing the dialog returns CLOSED_OPTION (-1), and installation
            // goes ahead.
            if (choice == JOptionPane.CANCEL_OPTION) {
                throw new UserCanceledException();
            }
        }
    }

    @Override
    public void installFinished() {
        try {
            // If launching fails for any reason, the URL is shown in a message so the user can
            // open it by hand.
            new LaunchBrowser().launch(getWebAppUrl());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                "Could not auto-start the browser. You should manually go to this URL to access "+this.appName+": "+ getWebAppUrl());
            log.log(Level.WARNING, "Could not launch "+this.appName+" page at "+this.webAppUrl, e);
        }
    }

    /**
     * Installs appname.war on the local computer, possibly overwriting an existing installation.
     * You may wish to override this method to do additional things before, during, or after the installation.
     *
     */
    protected void install(JDialog parent) throws IOException, InstallerAbortException, InterruptedException, UserCanceledException {
        try {
            // A version prompt appears only when isInstalled found the app and both infos are
            // present. An unparsable version or build throws NumberFormatException, which the
            // catch below logs before installing without a prompt.
            if (this.currentDeploymentInfo!=null && this.installerDeploymentInfo!=null) {
                String currentVersion = this.currentDeploymentInfo.getVersion();
                String installerVersion = this.installerDeploymentInfo.getVersion();
                if (currentVersion!=null && installerVersion!=null) {
                    // compare using BigDecimal, because '2.9' > '2.13' with String.compareTo(String)
                    int comparison = new BigDecimal(installerVersion).compareTo(new BigDecimal(currentVersion));
                    // compareTo ignores scale, so "1.5" and "1.50" are equal. Then the builds
                    // decide: installer "120" against current "118" gives a positive result and no
                    // prompt. If either build is "Unknown", the result stays 0 and the
                    // same-version prompt is shown.
                    if (comparison==0) {
                        String currentBuild = this.currentDeploymentInfo.getBuild();
                        String installerBuild = this.installerDeploymentInfo.getBuild();
                        if ( ! "Unknown".equals(currentBuild) && ! "Unknown".equals(installerBuild)) {
                            comparison = Integer.valueOf(installerBuild).compareTo(Integer.valueOf(currentBuild));
                        }
                    }
                    // A positive result upgrades silently. A negative result warns about a
                    // downgrade, and zero warns about reinstalling the same version.
                    if (comparison<=0) {
                        if (comparison<0) {
                            String message = MessageFormat.format(resourceBundle.getString("installer.promptInstallOverNewerVersion"), currentVersion, installerVersion);
                            // showConfirmDialog returns 1 for No, so only No cancels. Closing the
                            // dialog returns -1 and installation continues.
                            if (JOptionPane.showConfirmDialog(parent, message, resourceBundle.getString("installer.versionOnServerIsNewer"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)==1) {
                                throw new UserCanceledException();
                            }
                        } else {
                            String message = MessageFormat.format(resourceBundle.getString("installer.promptInstallSameVersion"), installerVersion);
                            if (JOptionPane.showConfirmDialog(parent, message, resourceBundle.getString("installer.sameVersion"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)==1) {
                                throw new UserCanceledException();
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            log.log(Level.WARNING, "Error parsing version numbers; proceed without prompting the user", e);
        }
        DebugTimer timer = new DebugTimer("Uninstall legacy location in the web publishing engine");
        try {
            // The legacy copies are removed before the daemon is touched.
            uninstallFromWebPublishingEngine();
            try {
                try {
                    // With a null minimum, only an existing healthy daemon is accepted. Its
                    // absence throws InstallerAbortException, which leads to the fresh install
                    // below.
                    timer.markTime("Load existing daemon version; no update check");
                    loadTomcatDaemon(null, timer); // null means always use existing
                } catch (InstallerAbortException e) {
                    timer.markTime("Existing daemon did not exist; load most recent version");
                    loadTomcatDaemon(daemonVersion, timer); // daemonVersion is necessary for a fresh install
                }
                // Whichever branch ran, this checks the cached daemon's startup error and version
                // again. It returns early when the daemon meets daemonVersion and reinstalls it
                // otherwise.
                loadTomcatDaemon(daemonVersion, timer); // daemonVersion is necessary for a fresh install

                log.info("Starting status update thread");
                // Started only after cachedDaemon is set, because the thread reads it. The finally
                // block interrupts it on every exit from the loop.
                StatusUpdateThread statusUpdateThread = new StatusUpdateThread();
                statusUpdateThread.start();
                try {
                    int choice;
                    // The whole copy-and-install is repeated while the user picks the first option
                    // after a forwarding problem. The second option, or closing the dialog (-1),
                    // ends the loop.
                    do {
                        timer.markTime("Copy .war file to temp directory");
                        log.info("Line separator: "+CR);
                        // Each attempt makes a new copy in a writable temp directory. The delete
                        // result is ignored, and copyFile then writes the file again.
                        File warFileCopy = new File(IOUtils.findWriteableTempDirectory(), this.originalWarFile.getName());
                        warFileCopy.delete(); // makes sure the new file is fresh
                        IOUtils.copyFile(this.originalWarFile, warFileCopy);
                        log.info("originalWarFile: "+originalWarFile+"; warFileCopy: "+warFileCopy);

                        timer.markTime("Ask daemon to install application");
                        try {
                            // The daemon gets the copy's URL and its length cast to int, so the
                            // length is exact only for files under 2^31 bytes.
                            this.installedApp = this.cachedDaemon.installWar(this.appName, warFileCopy.toURL(), (int)warFileCopy.length());
                        } catch (TomcatStoppedException e) {
                            // A Tomcat that could not be started is fatal for the install.
                            throw new InstallerAbortException("Unable to install, because Tomcat application server could not be started", e);
                        }
                        // Set even when forwarding failed, so installFinished can still open the
                        // reported URL.
                        this.webAppUrl = installedApp.url;
                        timer.markTime("Install finished; waiting for user confirmation if applicable");
                        // Without a forwarding exception, any warning from the daemon is shown and
                        // the loop ends. With one, the user sees the error and the port that can
                        // still be reached.
                        if (installedApp.forwardingException==null) {
                            if (installedApp.warningMessage!=null) {
                                JOptionPane.showMessageDialog(parent, installedApp.warningMessage);
                            }
                            break;
                        }
                        String message = MessageFormat.format(resourceBundle.getString("installer.successWithWebForwardingerror"),
                            this.appName, installedApp.forwardingException.getMessage(), this.appName, installedApp.accessiblePort
                        );
                        String [] options = new String[] {resourceBundle.getString("installer.installAgain"), resourceBundle.getString("installer.ignore")};
                        // The second option is the default, so pressing Enter ignores the problem.
                        choice = JOptionPane.showOptionDialog(this.statusText, message, resourceBundle.getString("installer.webServerInstallationProblem"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                    } while (choice==0);
                } finally {
                    statusUpdateThread.interrupt();
                }
            } catch (ApplicationException e) {
                // The daemon's message is kept in the abort message.
                throw new InstallerAbortException("Unable to install: "+e.getMessage(), e);
            }
        } finally {
            timer.stop();
        }
    }

    /**
     * Gets the server-side information for the installed application, as
     * a result of calling {@link #install(javax.swing.JDialog)}.
     *
     * @return server-side information object
     */
    protected AppInfo getInstalledApp() {
        // Null until install has received the daemon's reply.
        return this.installedApp;
    }

    /**
     * Appends the status to the status text on the event dispatch thread.
     * @param status text to display in the updater, or null to do nothing
     */
    protected void updateStatus(@Nullable final String status) {
        // Null and an exact repeat of the last status are dropped, so the 100 ms polling adds a
        // line only when the daemon's text changes. For example, "Deploying" polled ten times
        // appears once.
        if (status!=null && ! status.equals(this.lastStatus)) {
            log.info(status);
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // A newline goes before each status, so the first message appears under
                    // "Starting installation...".
                    String previousText = statusText.getText();
                    if (previousText==null) { previousText = ""; }
                    statusText.setText(previousText+"\n"+status);
                }
            });
            this.lastStatus = status;
        }
    }

    /**
     * Calls {@link #uninstallFromWebPublishingEngine()}, removes the web application using the Daemon,
     * and, if the Daemon reports that it should, removes the Daemon and the admin application.
     *
     * @throws IOException                 problem with communication between installer and daemon
     * @throws InstallerAbortException     problem that halts the installer
     */
    @Override
    public void runUninstaller() throws IOException, InstallerAbortException, InterruptedException {
        log.info("Running uninstaller");
        updateStatus("Starting uninstall process...");
        DebugTimer timer = new DebugTimer("Uninstall from Web Publishing Engine");
        try {
            uninstallFromWebPublishingEngine();
            try {
                // Needs daemon 2.13 or newer. An older, failing or absent daemon is installed or
                // replaced first, so that undeployApplication is available.
                loadTomcatDaemon(new BigDecimal("2.13"), timer);
                StatusUpdateThread statusUpdateThread = new StatusUpdateThread();
                statusUpdateThread.start();
                boolean shouldUninstall;
                try {
                    shouldUninstall = this.cachedDaemon.undeployApplication(this.appName, true);
                } catch (TomcatStoppedException e) {
                    log.info("Tomcat is not running when we expected it to be; something is wrong so proceed with uninstall");
                    shouldUninstall = true;
                } finally {
                    // The status thread is stopped whether undeploy succeeded or threw.
                    statusUpdateThread.interrupt();
                }
                if (shouldUninstall) {
                    // The second argument true also deletes the daemon jar, the exe and the admin
                    // jar.
                    removeDaemonAndAdminApplication(this.cachedDaemon, true, timer);
                }
            } catch (RemoteException e) {
                // the daemon could not be reached, so the app may still be installed
                throw e;
            } catch (InstallerAbortException e) {
                // An InstallerAbortException from loading or installing the daemon is logged and
                // swallowed, so the uninstall ends after the legacy cleanup.
                log.info("The 360Works daemon is not running; presumably there is nothing for the installer to do.");
            }
        } finally {
            timer.stop();
        }
    }


    /**
     * Removes the application from the FileMaker Web Publishing Engine under both its
     * original name and its current name.
     */
    private void uninstallFromWebPublishingEngine() {
        // The set removes the duplicate when the name was never changed, so each distinct name is
        // cleaned once. For example, an original name "Foo" and a renamed "Bar" are both
        // processed.
        Set<String> oldNames = new HashSet<String>(2);
        oldNames.add(originalAppName);
        oldNames.add(appName);
        for (String oldName : oldNames) {
            try {
                // Looked up again for each name. A failure for one name is logged, and removal
                // from the JK mount list is still attempted.
                File webAppsDir = fmUtils.getWebApps();
                File oldJarFile = new File(webAppsDir, oldName+".war");
                File oldServletDir = new File(webAppsDir, oldName);
                if (oldJarFile.exists() || oldServletDir.exists()) {
                    // One status line per name, shown only if a war file or directory exists for
                    // it.
                    updateStatus(resourceBundle.getString("installer.uninstallingFromWebPublishing"));
                }
                if (oldJarFile.exists()) {
                    if (!oldJarFile.delete()) {
                        log.warning("Could not delete old application at " + oldJarFile);
                    }
                }
                if (oldServletDir.exists()) {
                    if (!IOUtils.deleteRecursive(oldServletDir)) {
                        log.warning("Could not delete old servlet directory at " + oldServletDir);
                    }
                }
            } catch (FileMakerConfigurationException e) {
                log.warning("Could not delete old copy of " + oldName + " from the FileMaker Web Publishing Engine: " + e.toString());
            }
            try {
                if (!isApache) {
                    // Any exception from the mount list rewrite is logged, so one name's failure
                    // does not stop the next.
                    fmUtils.writeJKMounts(Collections.singletonList(oldName), false);
                }
            } catch (Exception e) {
                log.warning("Could not remove " + oldName + " from FileMaker Web Publishing Engine list of URLs: " + e.toString());
            }
        }
    }

    /**
     * Attempts to communicate with the daemon and save it to the {@link #cachedDaemon daemon} member variable.
     * If an attempt to communicate fails, and minVersion is not null,
     * installs or reinstalls the daemon jar and exe.
     *
     * @param minVersion if null, do not remove and reinstall the Daemon if it is already running
     * @param timer
     * @throws InterruptedException      interrupted while waiting for the daemon to start
     * @throws InstallerAbortException   problem that halts the installer
     */
    private void loadTomcatDaemon(@Nullable BigDecimal minVersion, DebugTimer timer) throws InterruptedException, InstallerAbortException {
        log.info("loadTomcatDaemon with minVersion "+minVersion);

        timer.markTime("Create / check the 360Works internal directory");
        // The Internal directory is ensured before any early return, so every path fails early
        // when it cannot be created.
        File dir360WorksInternal = new File(this.daemonInstallDir, "Internal");
        try {
            IOUtils.ensureDirectoryIsReady(dir360WorksInternal);
        } catch (FileNotFoundException e) {
            throw new InstallerAbortException("The 360Works/Internal directory could not be created at " + dir360WorksInternal, e);
        }

        // With a null minimum, a cached daemon is returned without checking whether it still
        // answers.
        if (this.cachedDaemon != null) {
            if (minVersion == null) {
                return;
            } else {
                // Check version before returning; if version is too old, we remove the old daemon and install
                try {
                    DaemonInfo info = this.cachedDaemon.getInfo();
                    // A result of zero or less means the daemon's version is at least the minimum.
                    // For example, a minimum of 2.32 against 2.40 gives -1 and the daemon is kept;
                    // against 2.31 it gives 1 and the daemon is reinstalled.
                    if (info.startupError == null && minVersion.compareTo(info.version) <= 0) {
                        log.info("Existing daemon is up-to-date; returning");
                        return;
                    }
                } catch (RemoteException e) {
                    // An unreachable cached daemon falls through to a fresh RMI lookup below.
                    log.log(Level.WARNING, "Error getting daemon version; will proceed with rest of method", e);
                }
            }
        }

        timer.markTime("Installing latest 360Works admin");
        // The admin jar is copied only when a minimum version is given, and a copy failure is not
        // fatal.
        if (minVersion != null) {
            updateStatus(resourceBundle.getString("installer.installingLatestAdminApp"));
            try {
                this.userAppManager = copyResourceNamed("/360Works Admin.jar", this.daemonInstallDir);
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not copy 360Works Tomcat Admin jar to destination folder; will proceed without it", e);
            }

            if (isMac) {
                try {
                    // On Mac, a successful copy into /Applications makes userAppManager point
                    // there instead of at the install directory.
                    this.userAppManager = copyResourceNamed("/360Works Admin.jar", new File("/Applications"));
                } catch (IOException e) {
                    log.log(Level.WARNING, "Could not copy 360Works Tomcat Admin jar to destination folder; will proceed without it", e);
                }
            }
        }


        timer.markTime("Checking daemon version");
        RemoteDaemon daemon = null;

        try {
            // Any failure, whether no registry, no binding or an error in getInfo, leaves daemon
            // null and is only logged.
            Registry registry = LocateRegistry.getRegistry("127.0.0.1", 43434);
            daemon = (RemoteDaemon) registry.lookup("com.nortetix.servlet.admin.RemoteDaemon");
            log.info("Found existing daemon with version "+daemon.getInfo().version+" (minVersion is "+minVersion+")");
        } catch (Exception e) {
            // could not load tomcat; no need to report exception unless this is not an upgrade install
            log.log(Level.INFO,"Could not load daemon using RMI: "+e.toString());
        }

        try {
            // A null minimum never installs anything. Only a daemon without a startup error is
            // accepted, and otherwise InstallerAbortException tells callers that the daemon is not
            // running.
            if (minVersion==null) {
                if (daemon != null && daemon.getInfo().startupError == null) {
                    this.cachedDaemon = daemon;
                    return;
                } else {
                    throw new InstallerAbortException("Daemon is not running");
                }
            }
            // A missing daemon, one with a startup error, or one older than the minimum falls
            // through to reinstallation.
            if (daemon!=null) {  // if daemon is not running as background process, we still must install it
                DaemonInfo info = daemon.getInfo();
                if (info.startupError != null) {
                    log.info("Daemon has a startup error ("+info.startupError+"); will install a new version");
                } else if (minVersion.compareTo(info.version)<=0) {
                    log.info("Daemon version "+info.version+" meets minimum requirement "+minVersion+"; returning");
                    this.cachedDaemon = daemon;
                    return;
                } else {
                    log.info("Daemon version "+info.version+" does NOT meet minimum requirement "+minVersion+"; will install a new version");
                }
            }
        } catch (RemoteException e) {
            // A daemon that is reachable but fails getInfo is also replaced.
            log.log(Level.WARNING, "Tomcat daemon is running, but we could not communicate with it. We will stop it and install a new one.", e);
        }
        updateStatus(resourceBundle.getString("installer.installingTomcatDaemon"));

        timer.markTime("Remove old daemon");
        // false stops and unregisters the old service but keeps its files, which the copies below
        // overwrite.
        removeDaemonAndAdminApplication(daemon, false, timer);

        // Also used as the procrun log path on Windows.
        File daemonLogsDir = new File(dir360WorksInternal, "Logs");
        if (!daemonLogsDir.exists() && !daemonLogsDir.mkdirs()) {
            throw new InstallerAbortException("Could not create logs directory at "+daemonLogsDir);
        }

        timer.markTime("Copy daemon.jar");
        try {
            log.info("Copying NortetixTomcatDaemon.jar");
            // Unlike the admin jar, failing to copy the daemon jar is fatal.
            copyResourceNamed("/NortetixTomcatDaemon.jar", dir360WorksInternal);
        } catch (IOException e) {
            throw new InstallerAbortException("A necessary file (NortetixTomcatDaemon.jar) could not be copied to "+dir360WorksInternal+": "+e.getMessage(), e);
        }

        timer.markTime("Start daemon");
        if (isMac) {
            // The same label names the plist file and is passed to launchctl start.
            String launchctlLabel = "com.nortetix.TomcatDaemon";
            log.info("Copying "+launchctlLabel+".plist");
            File tomcatDaemonPlist = new File("/Library/LaunchDaemons", launchctlLabel + ".plist");
            // Java launcher inside the Java applet plugin
            File javaBinary = new File("/Library/Internet Plug-Ins/JavaAppletPlugin.plugin/Contents/Home/bin/java");
            if (!javaBinary.exists()) {
                // fall back to the standard java launcher
                javaBinary = new File("/usr/bin/java");
            }
            if (!javaBinary.exists()) {
                throw new InstallerAbortException("You must install Java on this computer before the installer can run.");
            }
            // The template goes through String.format with the Java path as its only argument. It
            // should hold one string placeholder for that path, and any literal percent sign must
            // be written %%, or formatting throws.
            String resource = "/com/nortetix/servlet/installer/TomcatDaemon.txt";
            try {
                InputStream input = getClass().getResourceAsStream(resource);
                if (input==null) {
                    throw new FileNotFoundException("Could not locate resource " + resource);
                }
                try {
                    // Written as UTF-8, replacing any existing plist.
                    Writer output = new OutputStreamWriter(new FileOutputStream(tomcatDaemonPlist), "utf-8");
                    try {
                        String contents = IOUtils.inputStreamAsString(input);
                        contents = String.format(contents, javaBinary.getAbsolutePath());
                        output.write(contents);
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                throw new InstallerAbortException("A necessary file (" + resource + ") could not be copied to " + tomcatDaemonPlist + ": " + e.getMessage(), e);
            }

            log.info("Starting "+tomcatDaemonPlist.getAbsolutePath()+" with launchctl as user "+System.getProperty("user.name"));
            try {
                // load registers the plist, then start launches the job by label. A
                // ProcessExecutionException from either command aborts the install.
                byte [] bytes = ProcessUtils.doShellCommand(new String [] {"/bin/launchctl", "load", tomcatDaemonPlist.getAbsolutePath()}, null, null);
                log.info("Launchctl load process execution result: "+new String(bytes, "utf-8"));
                bytes = ProcessUtils.doShellCommand(new String [] {"/bin/launchctl", "start", launchctlLabel}, null, null);
                log.info("Launchctl start process execution result: "+new String(bytes, "utf-8"));
            } catch (ProcessExecutionException e) {
                throw new InstallerAbortException("The NortetixTomcatDaemon could not be loaded with launchctl", e);
            } catch (IOException e) {
                // should never happen
                throw new RuntimeException(e);
            }
        } else {
            File nortetixTomcatDaemonExe = new File(dir360WorksInternal, "NortetixTomcatDaemon.exe");
            // procrun commands to stop, delete, install and start the Windows service

            String [] stopCommands = new String [] { nortetixTomcatDaemonExe.getAbsolutePath(), "//SS//360Works"};
            String [] deleteCommands = new String [] { nortetixTomcatDaemonExe.getAbsolutePath(), "//DS//360Works"};
            // This is built before nortetixTomcatDaemonExe is reassigned below. That is harmless,
            // because copyResourceNamed into a directory keeps the last path segment, so
            // "/v64/NortetixTomcatDaemon.exe" still lands at Internal/NortetixTomcatDaemon.exe.
            String[] installCommands = new String[]{ // path to NortetixTomcatDaemon.exe might have spaces
                nortetixTomcatDaemonExe.getAbsolutePath(),
                "//IS//360Works", // service name
                "--Startup=auto",
                "--Description=360Works web applications",
                "--Install=" + nortetixTomcatDaemonExe.getAbsolutePath(),
                "--Jvm=auto", // auto-discover the JVM
                "--Classpath=" + dir360WorksInternal.getAbsolutePath() + "\\NortetixTomcatDaemon.jar",
                "--StartMode=jvm", // start calls start method
                "--StartClass=com.nortetix.servlet.admin.Daemon", // class with method to run
                "--StartMethod=startService", // method to run on startup
                "--StartParams=start",
                "--StopMode=jvm",
                "--StopClass=com.nortetix.servlet.admin.Daemon",
                "--StopMethod=stopService",
                "--StopParams=stop",
                "--LogPath=" + daemonLogsDir.getAbsolutePath(),
                "--StdOutput=auto",
                "--StdError=auto"
            };

            // //ES// starts the service after //IS// has installed it.
            String [] startCommands =  new String [] { nortetixTomcatDaemonExe.getAbsolutePath(), "//ES//360Works"};
            try {
                // Stop and delete errors are ignored, so a service or exe that is not there yet
                // does not block a fresh install.
                ProcessUtils.doShellCommand(stopCommands, null, dir360WorksInternal);
            } catch (Exception e) {
                // hide any process exceptions
            }
            try {
                ProcessUtils.doShellCommand(deleteCommands, null, dir360WorksInternal);
            } catch (Exception e) {
                // hide any process exceptions
            }

            try {
                // Runs java -version from PATH and merges stderr into stdout, because java
                // -version prints there. Output containing "64-Bit", such as "64-Bit Server VM",
                // selects the 64-bit exe. Any failure keeps the 32-bit default.
                boolean is64bit = false; //defaults to 32bit
                try {
                    ProcessBuilder builder = new ProcessBuilder();
                    builder.command("java", "-version");
                    builder.redirectErrorStream(true);
                    Process process = builder.start();

                    InputStream in = process.getInputStream();
                    try {
                        String javaVersion = IOUtils.inputStreamAsString(in);
                        is64bit = javaVersion.contains("64-Bit");
                        log.info(javaVersion);
                        log.info("64bit is" + is64bit);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Could not determine 32 bit vs 64 java; assuming 32 bit", e.getMessage());
                }

                String resourcePath = is64bit ? "/v64/NortetixTomcatDaemon.exe" : "/v32/NortetixTomcatDaemon.exe";
                log.info("Using NortetixTomcatDaemon from " + resourcePath);
                log.info("Copying NortetixTomcatDaemon.exe");
                nortetixTomcatDaemonExe = copyResourceNamed(resourcePath, dir360WorksInternal);
            } catch (IOException e) {
                throw new InstallerAbortException("A necessary file could not be copied: " + e.getMessage(), e);
            }

            log.info("Installing " + nortetixTomcatDaemonExe.getAbsolutePath() + " as a Windows service");
            try {
                // The service is installed and then started. A ProcessExecutionException from
                // either command aborts the install.
                ProcessUtils.doShellCommand(installCommands, null, dir360WorksInternal);
                ProcessUtils.doShellCommand(startCommands, null, dir360WorksInternal);
            } catch (ProcessExecutionException e) {
                throw new InstallerAbortException("The NortetixTomcatDaemon could not be loaded with procrun", e);
            } catch (IOException e) {
                // should never happen
                throw new RuntimeException(e);
            }
        }

        // Has an effect only on Mac, where it recursively gives the whole install directory to
        // root. A failure surfaces as a RuntimeException.
        chown(this.daemonInstallDir, "root", true);
        timer.markTime("Get RMI connection to daemon");
        // The daemon gets 20 seconds to answer over RMI.
        long tryUntil = System.currentTimeMillis()+1000 * 20;

        // Tries about once a second. The first lookup whose getInfo succeeds is cached and
        // returned.
        while (true) {
            RemoteDaemon startedDaemon;
            try {
                Registry registry = LocateRegistry.getRegistry("127.0.0.1", 43434);
                startedDaemon = (RemoteDaemon) registry.lookup("com.nortetix.servlet.admin.RemoteDaemon");
                log.info("Daemon was installed and is running and accessible via RMI; version is "+startedDaemon.getInfo().version);
                this.cachedDaemon = startedDaemon;
                return;
            } catch (Exception rmiException) {
                // presumably the server is still starting; RMI exception would mean daemon is not
                // ready to accept connections via RMI yet.
                log.info("RMI is not responding yet; will wait one second and try again");
                // The sleep is interruptible, so a cancel from the progress dialog ends the wait
                // here with InterruptedException.
                Thread.sleep(1000);
                // Checked after the sleep, so the last attempt happens near the 20-second deadline
                // before the abort.
                if (rmiException==null || System.currentTimeMillis() >= tryUntil) {
                    log.log(Level.SEVERE, "RMI lookup exception", rmiException);
                    throw new InstallerAbortException("The NortetixTomcatDaemon.jar file could not be started, or we cannot communicate with it. Contact 360Works for support at support@installer-vendor.example");
                }
            }
        }
    }

    /**
     * Stops and removes the daemon service, and removes the daemon and admin app files if removeAdminApplication is true.
     *
     * @param existingDaemon reference to the daemon to shut down, or null
     * @param removeAdminApplication true if admin application should be removed
     * @param timer
     * @throws InterruptedException
     * @throws InstallerAbortException
     */
    private void removeDaemonAndAdminApplication(@Nullable RemoteDaemon existingDaemon, boolean removeAdminApplication, DebugTimer timer) throws InterruptedException, InstallerAbortException {
            // A shutdown request over RMI comes first. Any Throwable is logged, and removal at the
            // operating-system level still goes ahead.
            try {
                if (existingDaemon != null) {
                    timer.markTime("Calling shutdown() on existing daemon");
                    existingDaemon.shutdown();
                }
            } catch (Throwable e) {
                log.log(Level.WARNING, "Could not stop existing daemon before deleting; will proceed anyway");
            }

            File dir360WorksInternal = new File(this.daemonInstallDir, "Internal");
            if (isMac) {
                timer.markTime("Calling launchctl stop com.nortetix.TomcatDaemon");
                File tomcatDaemonPlist = new File("/Library/LaunchDaemons/com.nortetix.TomcatDaemon.plist");
                // Runs only when the plist exists. Stop, unload and delete each log their failure
                // instead of throwing, so a job that is already stopped is not an error.
                if (tomcatDaemonPlist.exists()) {
                    try {
                        byte[] bytes;
                        try {
                            bytes = ProcessUtils.doShellCommand(new String[]{"/bin/launchctl", "stop", "com.nortetix.TomcatDaemon"}, null, null);
                            log.info("Stopped launchctl; result: " + new String(bytes, "utf-8"));
                        } catch (ProcessExecutionException e) {
                            log.info("Did not stop com.nortetix.TomcatDaemon; it is probably already stopped: " + e.getMessage());
                        }

                        timer.markTime("Calling launchctl unload com.nortetix.TomcatDaemon");
                        try {
                            bytes = ProcessUtils.doShellCommand(new String[]{"/bin/launchctl", "unload", tomcatDaemonPlist.getAbsolutePath()}, null, null);
                            log.info("Unloaded launchctl; result: " + new String(bytes, "utf-8"));
                        } catch (ProcessExecutionException e) {
                            log.info("Did not unload " + tomcatDaemonPlist.getAbsolutePath() + "; it is probably already stopped: " + e.getMessage());
                        }

                        if (!tomcatDaemonPlist.delete()) {
                            log.info("Launchctl plist at " + tomcatDaemonPlist + " could not be deleted.");
                        }
                    } catch (IOException e) {
                        // this should never happen
                        throw new RuntimeException(e);
                    }
                }
            } else {
                timer.markTime("Calling NortetixTomcatDaemon.exe to install service");
                File daemonExe = new File(dir360WorksInternal, "NortetixTomcatDaemon.exe");
                // Runs only when the exe is present, because the exe itself performs the //DS//
                // removal.
                if (daemonExe.exists()) {
                    try {
                        // this will stop and remove the service
                        ProcessUtils.doShellCommand(new String [] { daemonExe.getAbsolutePath(), "//DS//360Works"}, null, dir360WorksInternal);
                    } catch (Exception e) {
                        // could occur after a failed installation, which leaves the jar but not the service
                        log.log(Level.INFO, "The 360Works Windows service could not be removed by the installer: "+e.getMessage(), e);
                    }
                }
            }

            // True only for uninstall. On the install path the files stay and are overwritten.
            // Each delete result is ignored.
            if (removeAdminApplication) {
                timer.markTime("Removing admin application and NortetixTomcatDaemon files");
                new File(dir360WorksInternal, "NortetixTomcatDaemon.jar").delete();
                new File(dir360WorksInternal, "NortetixTomcatDaemon.exe").delete();
                new File(this.daemonInstallDir, "360Works Admin.jar").delete();
                if (isMac) {
                    new File("/Applications/360Works Admin.jar").delete();
                }
            }
    }

    /**
     * Copies the jar file given by resource to the destination folder or the specified File location.
     *
     * @param resource path to resource in the directory structure of .jar file
     * @param destination must be a folder (written with the same file name as resource) or a File
     *             reference to the output file.
     * @return the file that was written
     * @throws IOException if resource is not found or is inaccessible (has wrong file permissions)
     */
    private File copyResourceNamed(String resource, File destination) throws IOException {
        InputStream input;
        // In debug mode three resources come from build directories relative to the working
        // directory. Only exact names match, so "/v64/NortetixTomcatDaemon.exe" still loads from the
        // classpath.
        if (WebAppInstaller.debugMode && "/360Works Admin.jar".equals(resource)) {
            input = new FileInputStream("../../NortetixTomcatAdmin_jar/360Works Admin.jar");
        } else if (WebAppInstaller.debugMode && "/NortetixTomcatDaemon.jar".equals(resource)) {
            input = new FileInputStream("../../NortetixTomcatDaemon_jar/NortetixTomcatDaemon.jar");
        } else if (WebAppInstaller.debugMode && "/NortetixTomcatDaemon.exe".equals(resource)) {
            input = new FileInputStream("../../../../../NortetixLib/NortetixTomcatDaemon/NortetixTomcatDaemon.exe");
        } else {
            input = getClass().getResourceAsStream(resource);
        }
        // getResourceAsStream returns null for a resource missing from the classpath. The
        // debug-mode FileInputStream throws FileNotFoundException itself instead.
        if (input==null) {
            throw new FileNotFoundException("Could not locate resource " + resource);
        }
        // For a directory destination, the last path segment of the resource is used, so
        // "/v32/x.exe" copied into directory D becomes D/x.exe. Any other destination is written
        // as the exact file path.
        if ( destination.isDirectory() ) {
            String filename = new File(resource).getName();
            destination = new File(destination, filename);
        }

        try {
            // Truncates and overwrites an existing file. A missing parent directory throws
            // FileNotFoundException.
            FileOutputStream output = new FileOutputStream(destination);
            try {
                IOUtils.writeInputToOutput(input, output, 8192);
            } finally {
                output.close();
            }
        } finally {
            // The outer finally closes the input even when the output file cannot be opened.
            input.close();
        }
        return destination;
    }

    /**
     * Sets the files owner. If it is a directory, optionally doing it recursively
     *
     * @param whichFile which file to change the owner of
     * @param newOwner  the new owner, e.g. "root"
     * @param recursive if whichFile is a directory, should we do all files underneath it
     */
    @SuppressWarnings("SameParameterValue")
    private void chown(File whichFile, String newOwner, boolean recursive) {
        // Other platforms are left unchanged. The recursive form passes -R.
        if (Platform.current == Platform.mac) {
            try {
                String[] args;
                if (recursive) {
                  args = new String[]{"chown", "-R", newOwner, whichFile.getAbsolutePath()};
                } else {
                  args = new String[]{"chown", newOwner, whichFile.getAbsolutePath()};
                }
                ProcessUtils.doShellCommand(args, null, null);
            } catch (Exception e) {
                // Any failure, including a non-zero chown run, becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    private class StatusUpdateThread extends Thread {
        public StatusUpdateThread() {
            super("Status update thread");
            // A daemon thread, so it cannot keep the JVM alive if nobody interrupts it. Its owner
            // interrupts it to end the loop.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                int failCount = 0;
                do {
                    try {
                        // Reads the outer cachedDaemon, which the callers set before starting this
                        // thread. updateStatus drops repeats, so polling adds lines only on
                        // change.
                        updateStatus(WebAppInstaller.this.cachedDaemon.getInfo().currentStatus);
                    } catch (RemoteException e) {
                        log.log(Level.WARNING, "Unable to update status from daemon", e);
                        // Failures are counted but polling continues. The severe message is logged
                        // once, at exactly the 100th failure.
                        failCount++;
                        if (failCount == 100) {
                            log.log(Level.SEVERE, "StatusUpdateThread failCount is "+failCount+"; exiting update");
                        }
                    }
                    // An interrupt that arrives during the RMI call leaves the interrupt flag set,
                    // so this sleep throws at once and the thread exits.
                    Thread.sleep(100);
                } while (true);
            } catch (InterruptedException e) {
                // exit
            }
        }
    }
}
