/*
 * Installs the Zulu web app into a Tomcat web-apps directory that it finds through
 * FileMakerInstallerUtils, and InstallerGUI drives it. checkConfiguration requires zulu.war in the
 * working directory. runInstaller copies a logging config if none exists, asks for admin
 * credentials in a modal dialog and saves them as a properties file. It then runs the deployment
 * on a WorkerThread while a modal progress dialog blocks, and reads the worker's volatile flags
 * once that dialog closes. runUninstaller and the worker share deleteZuluWebDir and the single JK
 * mount point.
 */
package com.nortetix.caldav.installer;

import com.nortetix.infrastructure.AbstractInstaller;
import com.nortetix.infrastructure.FileMakerConfigurationException;
import com.nortetix.infrastructure.FileMakerInstallerUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.servlet.installer.InstallerGUI;
import com.nortetix.shared.ExceptionUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import java.util.Base64;

public class CalDavInstaller extends AbstractInstaller {
    private static final Logger log = Logger.getLogger(CalDavInstaller.class.getName());

    /**
     * The one mount point is passed to writeJKMounts with true on install and false on uninstall,
     * and to checkExistingMounts in isInstalled.
     */
    private static final List<String> mountPoints = Arrays.asList("zulu");
    /**
     * Both paths are relative, so they resolve against the process working directory; only their
     * names are reused when building paths under the web-apps directory.
     */
    private static final File zuluWar = new File("zulu.war");
    private static final File zuluDir = new File("zulu");

    private static final FileMakerInstallerUtils utils = new FileMakerInstallerUtils();

    private final String installInstructions;
    private final String successMessage;
    private final String uninstallMessage;

    /**
     * Builds the GUI on the event dispatch thread. Any Throwable, including one from the
     * constructor, is reported and logged, and the process exits with status 3.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    new InstallerGUI(new CalDavInstaller()).run(args);
                } catch (Throwable t) {
                    final String message = t.getLocalizedMessage();
                    ExceptionUtils.reportAndLogException(Level.SEVERE, null, message == null ? "Installation failed." : "Installation failed: " + message, t);
                    System.exit(3);
                }
            }
        });
    }

    /**
     * A failure to enable temp logging is only logged, so it cannot stop construction. Each of the
     * three HTML resources must sit beside this class, though: a missing one makes getResource
     * return null and the constructor fail.
     */
    public CalDavInstaller() throws IOException {
        try {
            LogUtils.enableTempLogging("CalDavInstaller.txt");
        } catch (IOException e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        installInstructions = IOUtils.urlConnectionAsString(getClass().getResource("InstallInstructions.html").openConnection());
        successMessage = IOUtils.urlConnectionAsString(getClass().getResource("SuccessMessage.html").openConnection());
        uninstallMessage = IOUtils.urlConnectionAsString(getClass().getResource("UninstallMessage.html").openConnection());
    }

    @Override
    public String getProductTitle() {
        return "Zulu";
    }

    @Override
    public void checkConfiguration() throws Exception {
        if (!zuluWar.exists()) {
            // The message includes the working directory because zuluWar is resolved against it.
            throw new IOException("The Zulu directory needs to be in the same directory as the installer. Try re-downloading and running the installer again. Current directory is "
                    + new File("").getAbsolutePath());
        }
        // The result is discarded; the call is made so that any exception from it surfaces during
        // the configuration check.
        utils.getJKFile();
    }

    @Override
    public boolean isInstalled() throws FileMakerConfigurationException, IOException {
        // True when a web-apps entry named Zulu exists, or when checkExistingMounts returns an
        // empty list for the mount points.
        return new File(utils.getWebApps(), "Zulu").exists() || utils.checkExistingMounts(mountPoints).isEmpty();
    }

    @Override
    public void runInstaller() throws FileMakerConfigurationException, IOException {
        log.info("===Running installer for Zulu===");

        // Logging setup
        final File confDir = new File(utils.getTomcatDir(), "conf");
        final File loggingPropertiesFile = new File(confDir, "logging.properties");
        // An existing logging.properties under Tomcat's conf directory is left as it is; otherwise
        // the copy beside the installer is placed there.
        if (!loggingPropertiesFile.exists()) {
            File srcFile = new File("logging.properties");
            log.info("Logging setup: Copying " + srcFile.getAbsolutePath() + " to " + loggingPropertiesFile.getAbsolutePath());
            IOUtils.copyFile(srcFile, loggingPropertiesFile);
        } else {
            log.info("Logging properties file already exists at " + loggingPropertiesFile);
        }

        if (!zuluWar.exists()) {
            throw new RuntimeException("Could not locate the " + zuluWar.getAbsolutePath() + " file. Installation cannot continue, please try re-downloading." +
                    "\nBe sure not to move any of the directory contents before running the installer.");
        }

        final Frame rootFrame = JOptionPane.getRootFrame();

        // The dialog is modal, so setVisible(true) below blocks until the Set Password handler
        // disposes it or the window is closed. Closing the window skips writing the properties.
        final JDialog setPwDialog = new JDialog(rootFrame, "Set admin password", true);
        final PasswordSelectionPanel panel = new PasswordSelectionPanel();
        panel.getSetPasswordButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    final String username = panel.getUsernameField().getText();
                    final String password = String.valueOf(panel.getPasswordField().getPassword());
                    // An empty username or password shows a message and returns, which leaves the
                    // dialog open for another try.
                    if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                        JOptionPane.showMessageDialog(panel, "You must supply a username and password");
                        return;
                    }

                    log.log(Level.INFO, "Saving admin login info to preferences (username is " + username + ")");

                    Properties props = new Properties();
                    props.put("adminusername", username);

                    // MD5 over the UTF-8 bytes, then Base64. A 16-byte digest always becomes 24
                    // characters ending in "==", the same form PasswordEncoder and
                    // ZuluInstaller.generateMD5HashString produce.
                    final MessageDigest digest = MessageDigest.getInstance("MD5");
                    digest.update(password.getBytes("utf-8"));
                    final byte[] hash = digest.digest();
                    final String hashedString = Base64.getEncoder().encodeToString(hash);

                    props.put("adminpassword", hashedString);

                    // The os.name property picks the file location. Names starting with mac use a
                    // shared users folder. Anything else gets Windows paths: the public users
                    // folder if it exists, otherwise an all-users folder created with mkdir, which
                    // fails when its parent is missing.
                    final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");

                    final OutputStream propStream;
                    if (isMac) {
                        propStream = new FileOutputStream("/Users/Shared/.zulu_properties");
                    } else {
                        File publicFolder = new File("C:\\Users\\Public");
                        if (!publicFolder.exists()) {
                            File publicFolderXP = new File("C:\\Documents and Settings\\All Users\\360Works");
                            if (!publicFolderXP.exists()) {
                                if (!publicFolderXP.mkdir()) {
                                    throw new FileNotFoundException("Public folder does not exist: " + publicFolder
                                            + "\nor 360Works folder was unable to be created: " + publicFolderXP);
                                }
                            }
                            publicFolder = publicFolderXP;
                        }
                        final File propsFile = new File(publicFolder, "zulu_properties");
                        propStream = new FileOutputStream(propsFile);
                    }

                    // close runs even if store throws. Any failure in this handler goes to the
                    // catch, which shows the error and keeps the dialog open, so the user can
                    // retry.
                    try {
                        props.store(propStream, null);
                        log.info("Prefs were successfully written");
                    } finally {
                        propStream.close();
                    }

                    // Disposing the modal dialog is what lets runInstaller continue past
                    // setVisible.
                    setPwDialog.dispose();

                } catch (Exception ex) {
                    final String message = "Could not set admin password: " + ex.toString();
                    log.log(Level.SEVERE, message, ex);
                    JOptionPane.showMessageDialog(panel, message);
                }
            }
        });

        // Pressing Enter anywhere in the dialog triggers Set Password.
        setPwDialog.getRootPane().setDefaultButton(panel.getSetPasswordButton());
        JPanel insets = new JPanel(new BorderLayout());
        insets.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        insets.add(panel);

        setPwDialog.setContentPane(insets);
        setPwDialog.pack();
        setPwDialog.setLocationRelativeTo(rootFrame);
        panel.getUsernameField().requestFocusInWindow();
        setPwDialog.setVisible(true);

        final JDialog progressDialog = dialogForMessage(rootFrame,
                "This may take a moment, you'll see a message here when the install is complete.",
                "Installing Zulu");
        // The worker starts before the modal progress dialog is shown and hides that dialog itself
        // when it finishes; the hide is what makes setVisible return here.
        final WorkerThread workerThread = new WorkerThread(progressDialog);
        workerThread.start();
        progressDialog.setVisible(true);

        // If the dialog closed while finished is still false, the user pressed Cancel. The worker
        // is interrupted, but steps it already completed stay done, which is why the message warns
        // about a partial install.
        if (!workerThread.finished) {
            workerThread.interrupt();
            throw new RuntimeException("Installation was cancelled. " +
                    "Your Zulu installation may be in a corrupt state, either complete the install or uninstall Zulu.");
        }

        // check for exceptions
        final Exception workerException = workerThread.workerException;
        // FileMakerConfigurationException and IOException are rethrown as they are, matching this
        // method's throws clause; any other exception is wrapped in RuntimeException.
        if (workerException != null) {
            if (workerException instanceof FileMakerConfigurationException) throw (FileMakerConfigurationException) workerException;
            else if (workerException instanceof IOException) throw (IOException) workerException;
            else throw new RuntimeException(workerException);
        }

        // A failed restart does not fail the install; the install is reported as successful and
        // the user is told to restart the web server.
        if (workerThread.restartFailed)
            JOptionPane.showMessageDialog(rootFrame, "Zulu was installed successfully, but the web server could not be restarted. " +
                    "You will need to restart it yourself, or restart the computer.");
    }

    /**
     * Builds a dialog holding the message and an indeterminate progress bar. Its only option,
     * Cancel, closes the dialog, and runInstaller treats that close as a cancellation when the
     * worker has not finished.
     */
    private static JDialog dialogForMessage(Component parentComponent, String dialogMessage, String dialogTitle) {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JComponent message[] = new JComponent[]{new JLabel(dialogMessage), progressBar};
        Object options[] = new Object[]{"Cancel"};
        return new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.YES_NO_OPTION, null,
                options).createDialog(parentComponent, dialogTitle);
    }

    @Override
    public void runUninstaller() throws FileMakerConfigurationException, IOException {
        // Does nothing unless isInstalled is true. It removes the deployed war copy, then the
        // unpacked web directory, then drops the zulu mount from the JK configuration by passing
        // false.
        if (isInstalled()) {
            log.log(Level.INFO, "Removing Zulu...");

            final File warFile = new File(utils.getWebApps(), zuluWar.getName());
            if (warFile.exists()) {
                if (!IOUtils.deleteRecursive(warFile)) {
                    throw new IOException("Can't delete the previous version at " + warFile.getAbsolutePath() + ", please make sure you are logged in with an administrative account.");
                }
            }

            deleteZuluWebDir();
            utils.writeJKMounts(mountPoints, false);
            log.log(Level.INFO, "Done removing Zulu.");
        }
    }

    private class WorkerThread extends Thread {
        private final JDialog progressDialog;
        /**
         * These fields are volatile because they are written on the worker thread and read on the
         * caller's thread after the progress dialog closes.
         */
        volatile Exception workerException;
        volatile boolean finished;
        volatile boolean restartFailed;

        public WorkerThread(JDialog progressDialog) {
            super("Zulu Installer");
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                log.info("Writing Zulu info to Tomcat config file at " + utils.getJKFile());
                // The steps run in order: write the mount, remove the old unpacked app and its
                // cached JSP work directory, then copy the war. The first exception skips the
                // remaining steps and is stored in workerException.
                utils.writeJKMounts(mountPoints, true);

                deleteZuluWebDir();

                deleteCachedJspDir();

                log.log(Level.INFO, "Copying Zulu to WebApps");
                utils.copyDirectory(zuluWar, new File(utils.getWebApps(), zuluWar.getName()));

                // Only an IOException from the restart is treated as non-fatal and recorded in
                // restartFailed; any other exception still goes to workerException.
                try {
                    utils.restartWebServer();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Could not restart web server", e);
                    restartFailed = true;
                }
            } catch (Exception e) {
                this.workerException = e;
            } finally {
                // finished is set before the hide is queued, so runInstaller reads true whenever
                // the worker ended by itself, whether it succeeded or failed.
                finished = true;
                //kill progress dialog
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setVisible(false);
                    }
                });
            }
        }
    }

    private void deleteZuluWebDir() throws FileMakerConfigurationException, IOException {
        // The current unpacked directory is removed only when isInstalled reports true, and a
        // failed delete there aborts with an IOException.
        if (isInstalled()) {
            final File webDir = new File(utils.getWebApps(), zuluDir.getName());
            if (webDir.exists() && !IOUtils.deleteRecursive(webDir)) {
                throw new IOException("Can't delete " + webDir.getAbsolutePath() + ". Try stopping the Web Publishing Engine during installation.");
            }
        }

        // delete old directories
        if (utils.getVersion() > 11) {
            // For versions above 11, the app is also removed from the older cwpe-tomcat location
            // under the WPE home. The war there is removed only when the zulu directory exists,
            // and neither delete result is checked.
            final File fm11Dir = new File(utils.getWpeHome(), "publishing-engine/cwpe-tomcat");
            final File fm11Zulu = new File(fm11Dir, zuluDir.getName());
            if (fm11Zulu.exists()) {
                IOUtils.deleteRecursive(fm11Zulu);
                IOUtils.deleteRecursive(new File(fm11Dir, zuluWar.getName()));
            }
        }
    }

    private void deleteCachedJspDir() throws FileMakerConfigurationException {
        // The cached JSP directory lies beside web-apps under work/Catalina/localhost. The delete
        // result is ignored, so a missing directory is not an error.
        final File zuluJspDir = new File(utils.getWebApps().getParentFile(), "work/Catalina/localhost/zulu");
        IOUtils.deleteRecursive(zuluJspDir);
    }

    @Override
    public String getInstallInstructions() {
        return installInstructions;
    }

    @Override
    public String getSuccessMessage() {
        return successMessage;
    }

    @Override
    public String getUninstallMessage() {
        return uninstallMessage;
    }
}
