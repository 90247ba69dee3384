package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;

import java.io.Serializable;
import java.net.URL;

/**
 * One application deployed by the daemon.
 */
public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public DeploymentInfo deploymentInfo;
    public URL url;
    /** Null when the web server forwards to the application; else why it does not. */
    public Exception forwardingException;
    public String warningMessage;
    /** The port the application can be reached on without forwarding. */
    public int accessiblePort;
}
