/*
 * Shows a Swing window that drives one AbstractInstaller through install, removal and, for some
 * installers, a change of install location. An installer from the infrastructure package is
 * wrapped in LegacyInstaller, which passes calls through and turns that package's exceptions into
 * the ones this window handles. run must come first: it checks the configuration, builds the
 * window and sets the frame, title and Remove button fields that the button handlers use. Each
 * handler calls the installer, reports failures through showError and then calls refreshInstalled,
 * so the Remove button and title match the installer's state after every action.
 */
package com.nortetix.servlet.installer;

import com.nortetix.exception.UserCanceledException;
import com.nortetix.infrastructure.FileMakerConfigurationException;
import com.nortetix.shared.ExceptionUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The installer window: title, version and instructions, with Install, Remove and (for installers
 * whose location can change) Change Location buttons. Create and run it on the event thread.
 */
public class InstallerGUI {
    /**
     * Records canceled actions and failures to tell whether the product is installed; neither is
     * shown to the user.
     */
    private static final Logger log = Logger.getLogger(InstallerGUI.class.getName());

    /**
     * Either the installer passed in or a LegacyInstaller wrapping a legacy one; run tells the two
     * apart by this field's type.
     */
    private final AbstractInstaller installer;
    /**
     * Null until run builds it; it is then the parent of every dialog the window opens.
     */
    private JFrame frame;
    private JLabel titleLabel;
    /**
     * Enabled and disabled by refreshInstalled.
     */
    private JButton removeButton;

    public InstallerGUI(AbstractInstaller installer) {
        this.installer = installer;
    }

    /** For the installers built on com.nortetix.infrastructure.AbstractInstaller. */
    public InstallerGUI(com.nortetix.infrastructure.AbstractInstaller installer) {
        // Wrapping the installer makes this field a LegacyInstaller, so run leaves out the Change
        // Location button.
        this(new LegacyInstaller(installer));
    }

    /** Checks the configuration (its exceptions end the installer) and shows the window. */
    public void run(String[] args) throws Exception {
        // Runs before any component exists, so an exception here leaves run with no window built.
        installer.checkConfiguration();

        frame = new JFrame(installer.getProductTitle() + " Installer");
        // Closing the window ends the whole JVM, not just the window.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        titleLabel = new JLabel(installer.getProductTitle());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
        header.add(titleLabel);
        String version = installer.getVersionInfo();
        // The version line is added only when the installer returns one.
        if (version != null) header.add(new JLabel(version));

        // The instructions are shown as HTML at a preferred size of 520 by 280; longer text
        // scrolls inside the pane.
        JScrollPane instructions = new JScrollPane(htmlPane(installer.getInstallInstructions()));
        instructions.setPreferredSize(new Dimension(520, 280));
        instructions.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // A LegacyInstaller's overrideInstallLocation always throws, so legacy installers get no
        // location button.
        if (!(installer instanceof LegacyInstaller)) {
            JButton locationButton = new JButton("Change Location...");
            locationButton.setName("location");
            locationButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    changeLocation();
                }
            });
            buttons.add(locationButton);
        }
        removeButton = new JButton("Remove");
        removeButton.setName("remove");
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        });
        buttons.add(removeButton);
        JButton installButton = new JButton("Install");
        installButton.setName("install");
        installButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The click event is passed to the installer's runInstaller along with the frame.
                install(e);
            }
        });
        buttons.add(installButton);

        frame.getContentPane().add(header, BorderLayout.NORTH);
        frame.getContentPane().add(instructions, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the window runs Install.
        frame.getRootPane().setDefaultButton(installButton);
        // Runs before pack so the Remove button's state and the title are correct when the window
        // first appears.
        refreshInstalled();
        frame.pack();
        // A null component centers the window on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * installFinished runs only after runInstaller succeeds and the modal success dialog is
     * closed; a cancel is only logged, and any other exception skips installFinished and shows an
     * error. The state is refreshed in every case.
     */
    private void install(ActionEvent event) {
        try {
            installer.runInstaller(frame, event);
            JOptionPane.showMessageDialog(frame, htmlPane(installer.getSuccessMessage()), "Installation complete", JOptionPane.INFORMATION_MESSAGE);
            installer.installFinished();
        } catch (UserCanceledException e) {
            log.info("Installation canceled");
        } catch (Exception e) {
            showError("Installation failed", e);
        }
        refreshInstalled();
    }

    /**
     * There is no cancel case here, so every exception from runUninstaller, cancels included, is
     * shown as an error.
     */
    private void remove() {
        try {
            installer.runUninstaller();
            JOptionPane.showMessageDialog(frame, htmlPane(installer.getUninstallMessage()), "Removed", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            showError("Removal failed", e);
        }
        refreshInstalled();
    }

    private void changeLocation() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose the install location");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Closing the chooser without choosing returns at once, and the state is not refreshed.
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return;
        try {
            installer.overrideInstallLocation(chooser.getSelectedFile());
        } catch (UserCanceledException e) {
            log.info("Change of location canceled");
        } catch (Exception e) {
            showError("Could not change the location", e);
        }
        refreshInstalled();
    }

    /** Remove is enabled only while the product is installed; the title follows renames. */
    private void refreshInstalled() {
        // Stays false when isInstalled throws, so Remove is disabled whenever the state can't be
        // read.
        boolean installed = false;
        try {
            installed = installer.isInstalled();
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not tell whether " + installer.getProductTitle() + " is installed", e);
        }
        removeButton.setEnabled(installed);
        // The title is read again because the installer may report a different product title after
        // an install or a change of location.
        titleLabel.setText(installer.getProductTitle());
    }

    private void showError(String what, Exception e) {
        // The reason is appended when the exception has a message; for example, a message of
        // "Access denied" gives "Removal failed: Access denied", and no message gives "Removal
        // failed.".
        String message = e.getLocalizedMessage();
        ExceptionUtils.reportAndLogException(Level.SEVERE, frame, message == null ? what + "." : what + ": " + message, e);
    }

    /**
     * The pane renders html as HTML, cannot be edited, and is not opaque, so the background of the
     * dialog or window it sits in shows through.
     */
    private static JEditorPane htmlPane(String html) {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        return pane;
    }

    /** Lets the window drive an installer of the infrastructure package. */
    private static class LegacyInstaller extends AbstractInstaller {
        /**
         * Every call below is passed on to this installer.
         */
        private final com.nortetix.infrastructure.AbstractInstaller legacy;

        LegacyInstaller(com.nortetix.infrastructure.AbstractInstaller legacy) {
            this.legacy = legacy;
        }

        @Override public String getProductTitle() { return legacy.getProductTitle(); }
        @Override public String getInstallInstructions() { return legacy.getInstallInstructions(); }
        @Override public String getSuccessMessage() { return legacy.getSuccessMessage(); }
        @Override public String getUninstallMessage() { return legacy.getUninstallMessage(); }
        @Override public String getVersionInfo() { return legacy.getVersionInfo(); }

        @Override
        public void checkConfiguration() throws IOException, InstallerAbortException {
            // IOException and runtime exceptions pass through unchanged; any other exception is
            // wrapped in an InstallerAbortException with the same message, so it still ends the
            // installer in run.
            try {
                legacy.checkConfiguration();
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new InstallerAbortException(e.getMessage(), e);
            }
        }

        @Override
        public boolean isInstalled() throws IOException {
            try {
                return legacy.isInstalled();
            } catch (FileMakerConfigurationException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public void runInstaller(JFrame rootFrame, ActionEvent event) throws IOException, UserCanceledException, InstallerAbortException {
            try {
                // The frame and event are not passed on; a configuration exception becomes an
                // abort, which install shows as "Installation failed".
                legacy.runInstaller();
            } catch (FileMakerConfigurationException e) {
                throw new InstallerAbortException(e.getMessage(), e);
            }
        }

        @Override
        public void runUninstaller() throws IOException, InstallerAbortException {
            try {
                legacy.runUninstaller();
            } catch (FileMakerConfigurationException e) {
                // As with install, a configuration exception becomes an abort that remove shows as
                // an error.
                throw new InstallerAbortException(e.getMessage(), e);
            }
        }

        @Override
        public void overrideInstallLocation(File newInstallLocation) throws InstallerAbortException {
            // Always throws, naming the product in the message; this is why run gives legacy
            // installers no location button.
            throw new InstallerAbortException("The install location of " + getProductTitle() + " is set by FileMaker Server");
        }

        @Override
        public void overrideApplicationName(JFrame rootFrame) throws UserCanceledException {
            // Always throws the cancel exception.
            throw new UserCanceledException();
        }
    }
}
