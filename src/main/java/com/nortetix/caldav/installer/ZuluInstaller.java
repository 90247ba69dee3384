/*
 * Installs the Zulu web app through WebAppInstaller, which is handed the zulu.war file. main
 * builds InstallerGUI on the event thread. preInstallUI, after the superclass's own step, blocks
 * on a modal dialog that collects admin credentials and writes them, hashed, into a ZuluSync
 * folder under get360WorksDir. install first moves a ZuluSync folder found in the server home to
 * that same location, then defers to the superclass.
 */
package com.nortetix.caldav.installer;

import com.nortetix.exception.UserCanceledException;
import com.nortetix.io.IOUtils;
import com.nortetix.servlet.installer.InstallerAbortException;
import com.nortetix.servlet.installer.InstallerGUI;
import com.nortetix.servlet.installer.WebAppInstaller;
import com.nortetix.shared.ExceptionUtils;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import java.util.Base64;

/**
 * GUI installer for the Zulu web app.
 */
public class ZuluInstaller extends WebAppInstaller {
    private static final Logger log = Logger.getLogger(ZuluInstaller.class.getName());

    private final String installInstructions;
    private final String successMessage;
    private final String uninstallMessage;

    public static void main(String[] args) {
        log.info("Zulu installer started");
        // A first argument of -debugMode sets debugMode; all arguments are still passed on to
        // InstallerGUI.run.
        if (args.length > 0 && "-debugMode".equals(args[0])) {
            debugMode = true;
        }

        // Build the GUI on the AWT thread
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    new InstallerGUI(new ZuluInstaller(new File("zulu.war"))).run(args);
                } catch (UserCanceledException e) {
                    log.log(Level.WARNING, "User canceled installation", e);
                    System.exit(4);
                } catch (Throwable t) {
                    final String message = t.getLocalizedMessage();
                    ExceptionUtils.reportAndLogException(Level.SEVERE, null, message == null ? "Installation failed." : "Installation failed: " + message, t);
                    System.exit(3);
                }
            }
        });
    }


    public ZuluInstaller(File zuluWar) throws IOException, InstallerAbortException {
        super(zuluWar);
        // The three HTML texts are loaded once here. A missing resource makes getResource return
        // null and construction fail.
        this.installInstructions = IOUtils.urlConnectionAsString(getClass().getResource("InstallInstructions.html").openConnection());
        this.successMessage = IOUtils.urlConnectionAsString(getClass().getResource("SuccessMessage.html").openConnection());
        this.uninstallMessage = IOUtils.urlConnectionAsString(getClass().getResource("UninstallMessage.html").openConnection());
    }

    @Override
    public String getProductTitle() {
        return "360Works Zulu";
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

    @Override
    protected void preInstallUI() throws IOException, UserCanceledException, InstallerAbortException {
        super.preInstallUI();

        final Frame rootFrame = JOptionPane.getRootFrame();

        // Only this folder's existence is logged; the credentials are written to the plain
        // ZuluSync folder in the handler below.
        File syncDataFolder = new File(get360WorksDir(),"ZuluSync_" + getAppName());
        
        if (syncDataFolder.exists()) {
        	log.log(Level.INFO,"Found existing ZuluSync folder.");        	
        } else {
        	log.log(Level.INFO,"No existing ZuluSync folder.");        	
        }
        
        JDialog setPwdDialog = new JDialog(rootFrame, "Set Admin Password", true);
        // Window closing is ignored, so the dialog can end only through Cancel or a successful Set
        // Password.
        setPwdDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        
        final PasswordSelectionPanel panel = new PasswordSelectionPanel();

        // This is a one-element array so the anonymous listener can set it through an effectively
        // final reference. It is read once the modal dialog returns.
        final boolean[] didCancel = {false};
        panel.getCancelButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                didCancel[0] = true;
                setPwdDialog.dispose();
            }
        });

        panel.getSetPasswordButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    final String username = panel.getUsernameField().getText();
                    final String password = String.valueOf(panel.getPasswordField().getText());
                    // An empty username or password shows a message and returns, leaving the
                    // dialog open.
                    if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                        JOptionPane.showMessageDialog(panel, "You must supply a username and password");
                        return;
                    }

                    log.log(Level.INFO, "Saving admin login info to preferences");

                    Properties adminProps = new Properties();
                    adminProps.put("adminusername", username);

                    String hashedPassword = ZuluInstaller.generateMD5HashString(password);                       

                    adminProps.put("adminpassword", hashedPassword);

                    File syncDataFolder = new File(get360WorksDir(),"ZuluSync");
                    
                    // The folder is prepared before the dot-prefixed properties file is opened
                    // inside it.
                    IOUtils.ensureDirectoryIsReady(syncDataFolder);
                    
                    final File propsFile = new File(syncDataFolder, ".zulu_properties");
                    final OutputStream propStream = new FileOutputStream(propsFile);

                    // close runs even if store throws. Any failure goes to the catch, which keeps
                    // the dialog open so the user can try again.
                    try {
                        adminProps.store(propStream, null);
                        log.log(Level.INFO, "Preferences were successfully written");
                    } finally {
                        propStream.close();
                    }

                    setPwdDialog.dispose();

                } catch (Exception ex) {
                    final String message = "Could not set admin password: " + ex.toString();
                    log.log(Level.SEVERE, message, ex);
                    JOptionPane.showMessageDialog(panel, message);
                }
            }
        });

        setPwdDialog.getRootPane().setDefaultButton(panel.getSetPasswordButton());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        setPwdDialog.setContentPane(panel);
        setPwdDialog.pack();
        setPwdDialog.setLocationRelativeTo(rootFrame);
        panel.getUsernameField().requestFocusInWindow();
        setPwdDialog.setVisible(true);

        // Reached after the modal dialog is disposed. Only Cancel turns into
        // UserCanceledException; a successful save returns normally.
        if (didCancel[0]) throw new UserCanceledException();
    }

    /**
     * Hashes with MD5 over the UTF-8 bytes and encodes in Base64, so the result is always 24
     * characters. Any exception, including a null argument, is logged and rethrown as
     * IllegalStateException.
     */
    public static String generateMD5HashString(String theString) {
        try {
            final MessageDigest digest;
            digest = MessageDigest.getInstance("MD5");
            digest.update(theString.getBytes("utf-8"));

            final byte[] hash = digest.digest();

            return Base64.getEncoder().encodeToString(hash);

        } catch (Exception e) {
            log.log(Level.SEVERE, "Something is wrong with JDK, cannot login", e);
            throw new IllegalStateException("Misconfiguration on server; cannot login.", e);
        }
    }
    
    public static String byteArrayToHex(byte[] ba)
    {
        // Signum 1 keeps the value non-negative, so a leading byte of 0xFF does not produce a
        // minus sign.
        BigInteger bi = new BigInteger(1, ba); 
        // The width is two hex digits per byte, so leading zeros survive. For example, {0x0A,
        // 0xFF} gives "%04X" and 2815, which formats as "0AFF" and is returned as "0aff".
        return String.format("%0" + (ba.length << 1) + "X", bi).toLowerCase();
    }

	@Override
	protected void install(JDialog parent) 
			throws IOException, InstallerAbortException, InterruptedException,
			UserCanceledException {
		
		
		String syncDataFolderName = "ZuluSync";
				
		try {
            final File fmServerHome = fmUtils.getFmServerHome();
            final File oldSyncData = new File(fmServerHome, syncDataFolderName);
            final File newSyncData = new File(get360WorksDir(), syncDataFolderName);
            // A ZuluSync folder left in the server home is copied to the new location first and
            // deleted only afterwards, so a failed copy leaves the original in place.
            if (oldSyncData.exists()) {
                updateStatus("Copying SyncData from Web Publishing Engine");
                IOUtils.copyDirectory(oldSyncData, newSyncData);
                if (!IOUtils.deleteRecursive(oldSyncData)) {
                    throw new IOException("Could not delete " + oldSyncData.getAbsolutePath());
                }
            }
		    
        } catch (Exception e) {
        	// Any failure while preserving the data is only logged, and installation continues.
        	log.log(Level.WARNING, "could not preserve " + syncDataFolderName +" folder: " + e.toString());
        	// Don't fail just because we couldn't preserve the sync data
        }
		
		// The superclass install runs whether or not the sync data was moved.
		super.install(parent);
	}

    @Override
    public URL getWebAppUrl() {
        try {
            // The address is a fixed literal; a MalformedURLException is wrapped as unchecked to
            // fit the method's signature.
            return new URL("http://localhost/zulu");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
