package com.nortetix.infrastructure;

import com.nortetix.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the folders of FileMaker Server's Web Publishing Engine (WPE) and edits its JK mount file.
 * The FileMaker Server folder is the system property nortetix.fms.home when set, else the Mac or
 * Windows default; on other systems the property is needed. nortetix.fms.version overrides the
 * major version found from the folders, and nortetix.fms.restartCommand the command that restarts
 * the web publishing engine.
 */
public class FileMakerInstallerUtils {
    /** The connector's URI map: lines "/path=worker". */
    static final String JK_FILE_NAME = "uriworkermap.properties";
    private static final String DEFAULT_WORKER = "ajp13";

    public File getFmServerHome() throws FileMakerConfigurationException {
        String home = System.getProperty("nortetix.fms.home");
        if (home == null) {
            if (Platform.current == Platform.mac) home = "/Library/FileMaker Server";
            else if (Platform.isWin()) home = "C:\\Program Files\\FileMaker\\FileMaker Server";
            else throw new FileMakerConfigurationException("The FileMaker Server folder is not known on " + Platform.current
                    + "; set the system property nortetix.fms.home");
        }
        return existing(new File(home), "FileMaker Server");
    }

    public File getWpeHome() throws FileMakerConfigurationException {
        return existing(new File(getFmServerHome(), "Web Publishing"), "Web Publishing Engine");
    }

    /** The major version of FileMaker Server: 11 keeps its Tomcat in cwpe-tomcat, later ones in jwpc-tomcat. */
    public int getVersion() throws FileMakerConfigurationException {
        String version = System.getProperty("nortetix.fms.version");
        if (version != null) {
            try {
                return Integer.parseInt(version.trim());
            } catch (NumberFormatException e) {
                throw new FileMakerConfigurationException("nortetix.fms.version is not a number: " + version);
            }
        }
        File engine = new File(getWpeHome(), "publishing-engine");
        if (new File(engine, "jwpc-tomcat").isDirectory()) return 12;
        if (new File(engine, "cwpe-tomcat").isDirectory()) return 11;
        throw new FileMakerConfigurationException("No Tomcat folder found in " + engine);
    }

    public File getTomcatDir() throws FileMakerConfigurationException {
        String name = getVersion() > 11 ? "jwpc-tomcat" : "cwpe-tomcat";
        return existing(new File(new File(getWpeHome(), "publishing-engine"), name), "Web Publishing Engine Tomcat");
    }

    public File getWebApps() throws FileMakerConfigurationException {
        return existing(new File(getTomcatDir(), "webapps"), "Web Publishing Engine webapps");
    }

    public File getJKFile() throws FileMakerConfigurationException {
        File file = new File(new File(getTomcatDir(), "conf"), JK_FILE_NAME);
        if (!file.isFile()) {
            throw new FileMakerConfigurationException("The web server connector file was not found at " + file
                    + ". Make sure FileMaker Server's Web Publishing Engine is installed and enabled.");
        }
        return file;
    }

    /** The mount points whose "/m" and "/m/*" lines are not both in the JK file; empty when all are there. */
    public Collection<String> checkExistingMounts(List<String> mountPoints) throws FileMakerConfigurationException, IOException {
        List<String> paths = new ArrayList<String>();
        for (String line : readJKFile()) {
            String path = pathOf(line);
            if (path != null) paths.add(path);
        }
        List<String> missing = new ArrayList<String>();
        for (String m : mountPoints) {
            if (!paths.contains("/" + m) || !paths.contains("/" + m + "/*")) missing.add(m);
        }
        return missing;
    }

    /** Adds (add true) or removes the "/m" and "/m/*" lines of each mount point, keeping all other lines. */
    public void writeJKMounts(List<String> mountPoints, boolean add) throws FileMakerConfigurationException, IOException {
        List<String> kept = new ArrayList<String>();
        String worker = null;
        for (String line : readJKFile()) {
            String path = pathOf(line);
            if (path != null && worker == null) worker = line.substring(line.indexOf('=') + 1).trim();
            boolean ours = false;
            for (String m : mountPoints) {
                if (("/" + m).equals(path) || ("/" + m + "/*").equals(path)) ours = true;
            }
            if (!ours) kept.add(line);
        }
        if (add) {
            if (worker == null || worker.isEmpty()) worker = DEFAULT_WORKER;
            for (String m : mountPoints) {
                kept.add("/" + m + "=" + worker);
                kept.add("/" + m + "/*=" + worker);
            }
        }
        Files.write(getJKFile().toPath(), kept, StandardCharsets.UTF_8);
    }

    public void copyDirectory(File source, File destination) throws IOException {
        IOUtils.copyDirectory(source, destination);
    }

    /** Restarts the web publishing engine so that it reads the new mounts and applications. */
    public void restartWebServer() throws IOException {
        String command = System.getProperty("nortetix.fms.restartCommand");
        List<String[]> commands = new ArrayList<String[]>();
        if (command != null) {
            commands.add(command.trim().split("\\s+"));
        } else if (Platform.current == Platform.mac || Platform.isWin()) {
            File fmsadmin;
            try {
                fmsadmin = new File(new File(getFmServerHome(), "Database Server"), Platform.isWin() ? "fmsadmin.exe" : "fmsadmin");
            } catch (FileMakerConfigurationException e) {
                throw new IOException(e.getMessage(), e);
            }
            commands.add(new String[] {fmsadmin.getAbsolutePath(), "stop", "wpe", "-y"});
            commands.add(new String[] {fmsadmin.getAbsolutePath(), "start", "wpe"});
        } else {
            throw new IOException("No command to restart the web server on " + Platform.current + "; set nortetix.fms.restartCommand");
        }
        for (String[] c : commands) {
            try {
                ProcessUtils.doShellCommand(c, null, null);
            } catch (ProcessExecutionException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    private List<String> readJKFile() throws FileMakerConfigurationException, IOException {
        return Files.readAllLines(getJKFile().toPath(), StandardCharsets.UTF_8);
    }

    /** The path of a "/path=worker" line, or null for comments and other lines. */
    private static String pathOf(String line) {
        String t = line.trim();
        int eq = t.indexOf('=');
        if (!t.startsWith("/") || eq < 0) return null;
        return t.substring(0, eq).trim();
    }

    private static File existing(File dir, String what) throws FileMakerConfigurationException {
        if (!dir.isDirectory()) throw new FileMakerConfigurationException("The " + what + " folder was not found at " + dir);
        return dir;
    }
}
