package com.nortetix.servlet.installer;

import com.nortetix.Platform;
import com.nortetix.io.ProcessUtils;

import java.awt.Desktop;
import java.net.URL;

/**
 * Opens a URL in the user's web browser. The system property nortetix.browser names a command to
 * use instead (it gets the URL as its last argument).
 */
public class LaunchBrowser {

    public void launch(URL url) throws Exception {
        String command = System.getProperty("nortetix.browser");
        if (command != null && command.trim().length() > 0) {
            run((command.trim() + " " + url.toExternalForm()).split("\\s+"));
        } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(url.toURI());
        } else if (Platform.current == Platform.mac) {
            run(new String[] {"open", url.toExternalForm()});
        } else if (Platform.isWin()) {
            run(new String[] {"rundll32", "url.dll,FileProtocolHandler", url.toExternalForm()});
        } else {
            run(new String[] {"xdg-open", url.toExternalForm()});
        }
    }

    private static void run(String[] command) throws Exception {
        ProcessUtils.doShellCommand(command, null, null);
    }
}
