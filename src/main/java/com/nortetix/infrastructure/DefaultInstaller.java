/*
 * Installs and removes a web application in the local Tomcat setup, leaving file locations,
 * connector mount writing and server restarts to a shared FileMakerInstallerUtils. Construction
 * loads three HTML texts and records the servlet name as the first mount point. runInstaller runs
 * a platform and web server precheck on the calling thread, then installNoUI does the file work on
 * a worker thread while a modal progress dialog waits. The worker reports back through the
 * finished, restartFailed and workerException fields, which the calling thread reads once the
 * dialog closes.
 */
package com.nortetix.infrastructure;

import com.nortetix.Platform;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.io.IOUtils;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Common installer logic for interacting with FileMaker
 */
public abstract class DefaultInstaller extends AbstractInstaller
{
    private final static Logger log = Logger.getLogger(DefaultInstaller.class.getName());

    /**
     * Static, so every installer instance shares the same utils object.
     */
    private static final FileMakerInstallerUtils utils = new FileMakerInstallerUtils();

    /**
     * Field initializers run before the constructor body, and getClass() resolves the resources in
     * the concrete subclass's package; a missing file makes getResource return null, so
     * construction fails.
     */
    private final String installInstructions = IOUtils.urlConnectionAsString(installUrl().openConnection());
    private final String successMessage = IOUtils.urlConnectionAsString(successUrl().openConnection());
    private final String uninstallMessage = IOUtils.urlConnectionAsString(uninstallUrl().openConnection());

    /**
     * Ordered list of connector mount points, starting with the servlet name; installation writes
     * them with flag true, uninstallation with false.
     */
    private final List<String> mountPoints = new LinkedList<String>();
    private final File installationWarFile;

    /**
     * Set by the worker thread and read by the calling thread after the progress dialog has
     * closed.
     */
    private boolean restartFailed;
    private boolean finished;
    private Exception workerException;

    public DefaultInstaller() throws IOException
    {
        mountPoints.add(getServletName());
        log.info("Mount points: " + mountPoints);
        installationWarFile = new File(getServletName() + ".war");
    }

    private URL installUrl()
    {
        return installationUrl();
    }

    private URL uninstallUrl()
    {
        return getClass().getResource("UninstallMessage.html");
    }


    private URL successUrl()
    {
        return getClass().getResource("SuccessMessage.html");
    }

    protected void addMountPoint(String mountPoint)
    {
        mountPoints.add(mountPoint);
    }

    protected abstract String getServletName();


    public void checkConfiguration() throws Exception
    {
        utils.getJKFile();
    }

    public boolean isInstalled() throws FileMakerConfigurationException, IOException
    {
        // True if a webapps entry named after the servlet exists, or if checkExistingMounts
        // returns an empty collection for the current mount list; either condition alone is
        // enough.
        return new File(utils.getWebApps(), getServletName()).exists()
                || utils.checkExistingMounts(mountPoints).isEmpty();
    }

    public String getInstallInstructions()
    {
        return installInstructions;
    }

    public String getSuccessMessage()
    {
        return successMessage;
    }

    public String getUninstallMessage()
    {
        return uninstallMessage;
    }


    private URL installationUrl()
    {
        return getClass().getResource("InstallInstructions.html");
    }

    public File getInstallationWarFile()
    {
        return installationWarFile;
    }

    /**
     * Final so the order is fixed: the precheck can abort with an exception before any file is
     * touched, then the install runs, then the post-install step.
     */
    public final void runInstaller() throws FileMakerConfigurationException, IOException, UserCanceledException
    {
        preInstallUI();
        installNoUI();
        postInstallUI();
    }


    protected void preInstallUI() throws FileMakerConfigurationException, IOException, UserCanceledException
    {
        // Only Mac and Windows are accepted; on each, being unable to write the system directory
        // aborts with a message telling the user to launch through the platform installer.
        if (Platform.current == Platform.mac)
        {
            if (!new File("/System").canWrite())
                throw new FileMakerConfigurationException(
                        "You must run this application using the Mac installer application, not by double-clicking on the installer.jar file");
        }
        else if (Platform.current == Platform.windows)
        {
            if (!new File("/Windows").canWrite())
                throw new FileMakerConfigurationException(
                        "You must run this application using the Windows installer application, not by double-clicking on the installer.jar file");
        }
        else
            throw new FileMakerConfigurationException("The installer does not support this platform: " + Platform.current);

        // Checks that a web server is listening for connections on the local machine.
        try
        {
            // Any IOException counts as no server, including a refused connection on port 80 or an
            // HTTP error status, since openStream throws for both.
            new URL("http://127.0.0.1").openStream().close();
        }
        catch (IOException e)
        {
            String message =
                    "<html>There is no Web Server running on this computer. Verify that a Web Server is installed and running by testing the URL http://127.0.0.1. <br>MirrorSync will not be able to work correctly until this is fixed. Would you like to proceed with installation anyway?</html>";
            int choice = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message, "Web Server is not running",
                    JOptionPane.OK_CANCEL_OPTION);
            // Only the Cancel button aborts; OK or closing the dialog, which returns
            // CLOSED_OPTION, continues the install.
            if (choice == JOptionPane.CANCEL_OPTION)
            {
                throw new UserCanceledException();
            }
        }
    }

    protected void installNoUI() throws FileMakerConfigurationException, IOException
    {
        final Frame rootFrame = JOptionPane.getRootFrame();
        // The dialog is modal, so showing it below blocks this thread until the worker hides it or
        // the user dismisses it.
        final JDialog progressDialog = dialogForMessage(rootFrame,
            "This may take a moment, you'll see a message here when the install is complete.",
            "Installing " + getProductTitle());

        Runnable installTask = new Runnable()
        {
            public void run()
            {
                try
                {
                    File confDir = new File(utils.getTomcatDir(), "conf");

                    File loggingPropertiesFile = new File(confDir, "logging.properties");
                    // An existing Tomcat logging.properties is kept; otherwise it is copied from
                    // the working directory, and a missing source aborts the install.
                    if (!loggingPropertiesFile.exists())
                    {

                        File sourceLoggingPropertiesFile = new File("logging.properties");
                        if (sourceLoggingPropertiesFile.exists())
                        {
                            log.info("Logging setup: Copying " + sourceLoggingPropertiesFile.getAbsolutePath() +
                                    " to " + loggingPropertiesFile.getAbsolutePath());
                            IOUtils.copyFile(sourceLoggingPropertiesFile, loggingPropertiesFile);
                        }
                        else
                        {
                            throw new IOException(
                                    "Could not copy logging.properties file because it is missing from the installer data directory.");
                        }
                    }
                    else
                        log.info("Logging properties file already exists at " + loggingPropertiesFile);


                    log.info("Writing " + getProductTitle() + " info to Tomcat config file at " + utils.getJKFile());
                    utils.writeJKMounts(mountPoints, true);

                    //Eliminate the previous installation
                    deleteServletDir();

                    log.log(Level.INFO, "Copying " + getProductTitle() + " to WebApps");
                    // The war keeps its file name in webapps, so runUninstaller finds it by the
                    // same name.
                    utils.copyDirectory(installationWarFile, new File(utils.getWebApps(), installationWarFile.getName()));

                    try
                    {
                        // A restart failure is not fatal: it is logged and flagged so the user is
                        // told afterwards, and the installed files stay in place.
                        utils.restartWebServer();
                    }
                    catch (IOException e)
                    {
                        log.log(Level.WARNING, "Could not restart web server", e);
                        restartFailed = true;
                    }
                }
                catch (Exception e)
                {
                    // Any failure stops the remaining steps and is handed to the calling thread,
                    // which rethrows it after the dialog closes.
                    workerException = e;
                }
                finally
                {
                    // Set in finally so the calling thread can tell a completed run, successful or
                    // not, from a dialog the user closed.
                    finished = true;
                    // Hiding the dialog is posted to the Swing event thread, which releases the
                    // blocked setVisible call below.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            progressDialog.setVisible(false);
                        }
                    });
                }
            }
        };
        Thread workerThread = new Thread(installTask);
        workerThread.start();

        progressDialog.setVisible(true);

        // Still false means the dialog closed before the worker ended, so the user dismissed it;
        // the worker is interrupted and the partial install is reported as an unchecked exception.
        if (!finished)
        {
            // User hit cancel
            workerThread.interrupt();
            throw new RuntimeException("Installation was cancelled. Your " + getProductTitle()
                    + " installation may be in a corrupt state, either complete the install or uninstall"
                    + " " + getProductTitle() + ".");
        }

        if (workerException != null)
        {
            // Checked types allowed by the signature are rethrown as they are; anything else is
            // wrapped in RuntimeException.
            if (workerException instanceof FileMakerConfigurationException)
            {
                throw (FileMakerConfigurationException) workerException;
            }
            else if (workerException instanceof IOException)
            {
                throw (IOException) workerException;
            }
            else
            {
                throw new RuntimeException(workerException);
            }
        }

        // Reached only after a successful install, so the message asks the user to restart the
        // server themselves.
        if (restartFailed)
        {
            JOptionPane.showMessageDialog(
                    rootFrame, getProductTitle()
                    + " was installed successfully, but the web server could not be restarted. You will need to restart it yourself, or restart the computer.");
        }


    }

    /**
     * Builds a dialog showing the message above an indeterminate progress bar, with Cancel as the
     * sole button; pressing it closes the dialog without touching the worker.
     */
    private static JDialog dialogForMessage(Component parentComponent, String dialogMessage, String dialogTitle)
    {
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        final JComponent[] message = new JComponent[]{
                new JLabel(dialogMessage),
                progress
        };
        Object[] options = new Object[]{"Cancel"};
        return new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options).createDialog(parentComponent, dialogTitle);
    }


    private void postInstallUI()
    {

    }

    public void runUninstaller() throws FileMakerConfigurationException, IOException
    {
        // Does nothing when the product is not detected; otherwise removes the installed war, then
        // the servlet directory, then writes the mounts with flag false.
        if (isInstalled())
        {
            log.log(Level.INFO, "Removing " + getProductTitle() + "...");
            File installedWebApp = new File(utils.getWebApps(), installationWarFile.getName());
            if (installedWebApp.exists() && !IOUtils.deleteRecursive(installedWebApp))
            {
                throw new IOException("Can't delete the previous version at " + installedWebApp.getAbsolutePath()
                        + ", please make sure you are logged in with an administrative account.");
            }
            deleteServletDir();
            utils.writeJKMounts(mountPoints, false);
            log.log(Level.INFO, "Done removing " + getProductTitle() + ".");
        }
    }

    private void deleteServletDir() throws FileMakerConfigurationException, IOException
    {
        // Only acts when isInstalled reports an installation, and an absent directory is skipped,
        // so a first install passes through.
        if (isInstalled())
        {
            //Eliminate any previous installation
            File previousServletDir = new File(utils.getWebApps(), getServletName());
            // A failed delete throws, so installation stops before the new war is copied.
            if (previousServletDir.exists() && !IOUtils.deleteRecursive(previousServletDir))
            {
                throw new IOException("Can't delete " + previousServletDir.getAbsolutePath()
                        + ". Try stopping the Web Publishing Engine during installation.");
            }
        }
    }

}
