/*
 * Declares what each installer supplies: detection, install, removal and the texts shown around
 * them, with overridable defaults for removal, version text and configuration checks.
 */
package com.nortetix.infrastructure;

import com.nortetix.exception.UserCanceledException;

import java.io.IOException;

public abstract class AbstractInstaller
{
    public abstract boolean isInstalled() throws FileMakerConfigurationException, IOException;

    public abstract void runInstaller() throws FileMakerConfigurationException, IOException, UserCanceledException;

    public abstract void runUninstaller() throws FileMakerConfigurationException, IOException;

    public abstract String getInstallInstructions();
    public abstract String getSuccessMessage();
    public abstract String getUninstallMessage();
    public abstract String getProductTitle();

    /**
     * Removal is offered exactly when the product is detected.
     */
    public boolean canRemove() throws FileMakerConfigurationException, IOException
    {
        return isInstalled();
    }

    public String getVersionInfo(){
        // Taken from the package manifest's Implementation-Version entry; null when the manifest
        // lacks it.
        String versionNumber = getClass().getPackage().getImplementationVersion();
        if(versionNumber != null){
            return "Version " + versionNumber;
        }
        return null;

    }
    /**
     * Does nothing by default, so every configuration passes.
     */
    public void checkConfiguration() throws Exception{
    }
}
