package com.nortetix.servlet.installer;

import com.nortetix.exception.UserCanceledException;
import com.nortetix.servlet.admin.TomcatStoppedException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * What InstallerGUI asks of an installer.
 */
public abstract class AbstractInstaller {

    public abstract String getProductTitle();

    /** HTML shown in the installer window. */
    public abstract String getInstallInstructions();

    /** HTML shown after installing. */
    public abstract String getSuccessMessage();

    /** HTML shown after removing. */
    public abstract String getUninstallMessage();

    public abstract String getVersionInfo() throws IOException;

    public abstract void checkConfiguration() throws IOException, InstallerAbortException;

    public abstract boolean isInstalled() throws IOException, TomcatStoppedException;

    /** Installs; event is the Install button's action, null when there is none. */
    public abstract void runInstaller(JFrame rootFrame, ActionEvent event)
            throws IOException, UserCanceledException, InstallerAbortException, InterruptedException;

    public abstract void runUninstaller() throws IOException, InstallerAbortException, InterruptedException;

    /** Called after a successful install and its message. */
    public void installFinished() {
    }

    /** Installs into another folder from now on. */
    public abstract void overrideInstallLocation(File newInstallLocation)
            throws UserCanceledException, IOException, InstallerAbortException;

    /** Asks for another application name to install under. */
    public abstract void overrideApplicationName(JFrame rootFrame) throws UserCanceledException;
}
