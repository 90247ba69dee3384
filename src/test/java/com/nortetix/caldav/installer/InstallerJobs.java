package com.nortetix.caldav.installer;

import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.installer.InstallerGUI;
import com.nortetix.stubs.installer.DaemonStandIn;
import com.nortetix.stubs.installer.FmsFolderStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The installer jobs driven through their windows, as a user would. Run by InstallerJobsTest in a
 * child JVM under a display, in a fresh working folder (CalDavInstaller works on ./zulu.war), with
 * the daemon stand-in in this JVM and a FileMaker Server folder stand-in.
 */
public class InstallerJobs {
    /**
     * The tests compare the stored passwords and the encoder's output against this value.
     */
    private static final String ADMIN_HASH = "ISMvKXpXpadDiUoOSoAfww=="; // Base64(MD5("admin"))

    /**
     * Its path goes into the 360directory property; the tests expect the sync folder and its
     * properties file under it.
     */
    private File dir360;
    /**
     * Built by FmsFolderStandIn and passed as nortetix.fms.home; the CalDAV test checks the
     * webapps and mount files under it.
     */
    private File fms;
    private File deployed;
    private DaemonStandIn daemon;
    private ServerSocket webServer;

    @Before
    public void setUp() throws IOException {
        // The temp folder is made inside the current working folder, so base and its three
        // subfolders sit beside the files the installers work on relative to it.
        File base = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "job").toFile();
        dir360 = new File(base, "360");
        fms = new File(base, "fms");
        deployed = new File(base, "daemon");
        FmsFolderStandIn.create(fms, 12);
        System.setProperty("360directory", dir360.getPath());
        System.setProperty("nortetix.fms.home", fms.getPath());
        // "true" names the Unix command that does nothing and exits with status 0, so a browser
        // launched through this property opens no window.
        System.setProperty("nortetix.browser", "true");
        // Port 0 lets the system choose a free port, which is read back with getLocalPort.
        webServer = new ServerSocket(0); // the daemon's port-80 forwarding target answers
        daemon = new DaemonStandIn(deployed, 8080, webServer.getLocalPort());
        daemon.start();
    }

    @After
    public void tearDown() throws Exception {
        for (int i = 0; i < 3; i++) { // lets the last click's handler finish before the daemon goes
            Thread.sleep(100);
            // invokeAndWait with an empty task returns only after every event queued before it has
            // run.
            EventQueue.invokeAndWait(() -> { });
        }
        // The daemon is stopped only after the queue is drained, because a pending click handler
        // may still call it.
        daemon.stop();
        webServer.close();
        // Disposing every window leaves none for the next test's lookups, which scan
        // Window.getWindows.
        for (Window w : Window.getWindows()) w.dispose();
    }

    @Test
    public void windowShowsTitleVersionAndInstructions() throws Exception {
        JFrame frame = openZulu(war("zulu.war", "1.0", "1"));
        String text = text(frame);
        assertTrue(text, text.contains("360Works Zulu"));
        assertTrue(text, text.contains("Zulu 1.0 (build 1)"));
        assertTrue(text, text.contains("zulu.war"));
        // A fresh daemon has nothing deployed, so Remove must start disabled.
        assertFalse(button(frame, "Remove").isEnabled());
    }

    @Test
    public void installAsksPasswordDeploysAndReportsSuccess() throws Exception {
        JFrame frame = openZulu(war("zulu.war", "1.0", "1"));
        click(button(frame, "Install"));
        Window pw = passwordDialog();
        // Set Password is clicked with empty fields first, to bring up the warning before the real
        // entry.
        click(button(pw, "Set Password"));
        Window nag = waitFor("You must supply a username and password");
        click(button(nag, "OK"));
        // The password dialog stays open after the warning is dismissed, so it is filled in now.
        fillPassword(pw, "admin", "admin");
        click(button(waitFor("Installation complete"), "OK"));

        AppInfo app = daemon.getApplications(false).get("zulu");
        assertEquals("1.0", app.deploymentInfo.getVersion());
        assertTrue(new File(deployed, "zulu.war").isFile());
        Properties admin = load(new File(dir360, "ZuluSync/.zulu_properties"));
        assertEquals("admin", admin.getProperty("adminusername"));
        assertEquals(ADMIN_HASH, admin.getProperty("adminpassword"));
        JButton remove = button(frame, "Remove");
        // Remove becomes enabled only after the install finishes, so it is polled instead of
        // asserted at once.
        waitUntil(remove::isEnabled);
    }

    @Test
    public void installMovesTheOldSyncFolderOutOfFileMakerServer() throws Exception {
        // A sync folder inside the fms folder stands for an earlier install's data. After the
        // install its file must be under dir360 and the old folder must be gone.
        File oldSync = new File(fms, "ZuluSync");
        assertTrue(oldSync.mkdirs());
        Files.write(new File(oldSync, "sync.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        JFrame frame = openZulu(war("zulu.war", "1.0", "1"));
        click(button(frame, "Install"));
        fillPassword(passwordDialog(), "admin", "admin");
        click(button(waitFor("Installation complete"), "OK"));
        assertTrue(new File(dir360, "ZuluSync/sync.txt").isFile());
        assertFalse(oldSync.exists());
    }

    @Test
    public void sameVersionAgainPromptsAndNoCancels() throws Exception {
        // installDirectly deploys through the daemon with no window, giving the installer an
        // existing version to compare against.
        installDirectly("zulu", "1.0", "1");
        long before = new File(deployed, "zulu.war").lastModified();
        JFrame frame = openZulu(war("zulu.war", "1.0", "1"));
        click(button(frame, "Install"));
        fillPassword(passwordDialog(), "admin", "admin");
        // Version and build match what is installed, so the installer asks; No must abort without
        // replacing the WAR, which the unchanged modification time shows.
        click(button(waitFor("Version 1.0 is already installed"), "No"));
        // The test waits for the progress dialog to close before it asserts that no completion
        // message appeared.
        waitUntilNoWindowShows("Installation progress");
        assertNull(find("Installation complete"));
        assertEquals(before, new File(deployed, "zulu.war").lastModified());
    }

    @Test
    public void olderInstallerPromptsOverNewerVersion() throws Exception {
        // 2.0 build 5 is installed and this installer carries 1.0 build 1. Going down a version
        // prompts, and No leaves 2.0 deployed.
        installDirectly("zulu", "2.0", "5");
        JFrame frame = openZulu(war("zulu.war", "1.0", "1"));
        click(button(frame, "Install"));
        fillPassword(passwordDialog(), "admin", "admin");
        click(button(waitFor("Version 2.0 is installed on this server"), "No"));
        waitUntilNoWindowShows("Installation progress");
        assertEquals("2.0", daemon.getApplications(false).get("zulu").deploymentInfo.getVersion());
    }

    @Test
    public void newerBuildOfSameVersionInstallsWithoutPrompt() throws Exception {
        // The installed 1.0 build 0 meets 1.0 build 1, so the higher build installs with no
        // question and waitFor goes straight to the completion message.
        installDirectly("zulu", "1.0", "0");
        JFrame frame = openZulu(war("zulu.war", "1.0", "1"));
        click(button(frame, "Install"));
        fillPassword(passwordDialog(), "admin", "admin");
        click(button(waitFor("Installation complete"), "OK"));
        assertEquals("1", daemon.getApplications(false).get("zulu").deploymentInfo.getBuild());
    }

    @Test
    public void removeUndeploysAndShowsUninstallMessage() throws Exception {
        installDirectly("zulu", "1.0", "1");
        JFrame frame = openZulu(war("zulu.war", "1.0", "1"));
        JButton remove = button(frame, "Remove");
        assertTrue(remove.isEnabled());
        click(remove);
        click(button(waitFor("The web application was removed"), "OK"));
        assertFalse(new File(deployed, "zulu.war").exists());
        // The button is disabled again after removal; it is polled because that happens after the
        // dialog.
        waitUntil(() -> !remove.isEnabled());
    }

    @Test
    public void altClickRenamesAndLocationChangesWhereThePasswordGoes() throws Exception {
        JFrame frame = openZulu(war("zulu.war", "1.0", "1"));
        JButton install = button(frame, "Install");
        // doClick cannot set modifiers, so the first listener is called on the event thread with
        // ALT_MASK to bring up the rename prompt.
        EventQueue.invokeLater(() -> install.getActionListeners()[0].actionPerformed(
                new ActionEvent(install, ActionEvent.ACTION_PERFORMED, "Install", ActionEvent.ALT_MASK)));
        Window rename = waitFor("Enter the application name");
        setText(find(rename, JTextField.class), "zulu2");
        click(button(rename, "OK"));
        // The rename dialog must be gone before the next step starts.
        waitUntil(() -> find("Enter the application name") == null);

        File newLocation = new File(dir360.getParentFile(), "elsewhere");
        assertTrue(newLocation.mkdirs());
        click(button(frame, "Change Location..."));
        JFileChooser chooser = find(waitForType(JFileChooser.class), JFileChooser.class);
        // Selection and approval run on the event thread; approveSelection closes the chooser with
        // the chosen folder.
        EventQueue.invokeLater(() -> {
            chooser.setSelectedFile(newLocation);
            chooser.approveSelection();
        });
        waitUntil(() -> !chooser.isShowing());

        click(install);
        fillPassword(passwordDialog(), "admin", "admin");
        click(button(waitFor("Installation complete"), "OK"));
        // The renamed application is deployed only as zulu2, and the password file goes under the
        // chosen location instead of dir360.
        assertNotNull(daemon.getApplications(false).get("zulu2"));
        assertNull(daemon.getApplications(false).get("zulu"));
        assertEquals(ADMIN_HASH, load(new File(newLocation, "ZuluSync/.zulu_properties")).getProperty("adminpassword"));
    }

    @Test
    public void calDavInstallerChecksInstallsAndRemoves() throws Exception {
        // CalDavInstaller looks for zulu.war in the working folder, so deleting it first makes its
        // configuration check fail.
        File war = new File("zulu.war");
        war.delete();
        try {
            // onEdt rethrows what the GUI's run threw, so the IOException reaches the catch below
            // with its message intact.
            onEdt(new InstallerGUI(new CalDavInstaller()));
            throw new AssertionError("configuration check passed without zulu.war");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("needs to be in the same directory as the installer"));
        }

        writeWar(war, "1.0", "1");
        // The restart command is the no-op "true". It is cleared in finally so later tests do not
        // inherit it.
        System.setProperty("nortetix.fms.restartCommand", "true");
        try {
            onEdt(new InstallerGUI(new CalDavInstaller()));
            JFrame frame = frame();
            assertFalse(button(frame, "Remove").isEnabled());
            click(button(frame, "Install"));
            fillPassword(passwordDialog(), "admin", "admin");
            click(button(waitFor("Installation complete"), "OK"));

            File tomcat = new File(fms, "Web Publishing/publishing-engine/jwpc-tomcat");
            assertTrue(new File(tomcat, "webapps/zulu.war").isFile());
            String mounts = new String(Files.readAllBytes(new File(tomcat, "conf/uriworkermap.properties").toPath()), StandardCharsets.UTF_8);
            // All three ajp13 mounts must be present: the application itself, its subpaths and
            // /fmi.
            assertTrue(mounts, mounts.contains("/zulu=ajp13") && mounts.contains("/zulu/*=ajp13") && mounts.contains("/fmi=ajp13"));
            // on a machine other than Mac and Windows it takes its Windows branch, relative to the working folder
            File passwords = new File("C:\\Documents and Settings\\All Users\\360Works", "zulu_properties");
            assertEquals(ADMIN_HASH, load(passwords).getProperty("adminpassword"));

            JButton remove = button(frame, "Remove");
            waitUntil(remove::isEnabled);
            click(remove);
            click(button(waitFor("The web application was removed"), "OK"));
            assertFalse(new File(tomcat, "webapps/zulu.war").exists());
            mounts = new String(Files.readAllBytes(new File(tomcat, "conf/uriworkermap.properties").toPath()), StandardCharsets.UTF_8);
            // After removal no /zulu mount may remain; /fmi is not checked here.
            assertFalse(mounts, mounts.contains("/zulu"));
        } finally {
            System.clearProperty("nortetix.fms.restartCommand");
        }
    }

    @Test
    public void passwordEncoderShowsTheHash() throws Exception {
        // PasswordEncoder.main blocks on its dialogs, so it runs on its own thread and any
        // throwable is kept for the final assertion.
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread main = new Thread(() -> {
            try {
                PasswordEncoder.main(new String[0]);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        main.start();
        Window ask = waitFor("What is your password?");
        setText(find(ask, JTextField.class), "admin");
        click(button(ask, "OK"));
        Window answer = waitFor("Your encoded password is");
        assertEquals(ADMIN_HASH, find(answer, JTextField.class).getText());
        click(button(answer, "OK"));
        // The join is bounded to 10 s, so an encoder that never returns cannot hold the run.
        main.join(10000);
        assertNull(failure.get());
    }

    // ---- set-up helpers

    private JFrame openZulu(File war) throws Exception {
        // Builds the window on the event thread, then returns the first showing JFrame once one
        // appears.
        onEdt(new InstallerGUI(new ZuluInstaller(war)));
        return frame();
    }

    private File war(String name, String version, String build) throws IOException {
        // WAR files go into the test's base folder next to dir360, not into the working folder.
        File war = new File(dir360.getParentFile(), name);
        writeWar(war, version, build);
        return war;
    }

    private void installDirectly(String appName, String version, String build) throws Exception {
        // The "pre-" prefix keeps this file apart from a WAR that a test later builds for the same
        // application.
        File war = war("pre-" + appName + ".war", version, build);
        daemon.installWar(appName, war.toURI().toURL(), (int) war.length());
    }

    private static void writeWar(File war, String version, String build) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
        try {
            zip.putNextEntry(new ZipEntry("WEB-INF/classes/deployment.properties"));
            // The single entry is the properties file the installer reads. For example, version
            // 1.0 and build 1 give the summary "Zulu 1.0 (build 1)", which the first test looks
            // for in the window.
            zip.write(("shortName=zulu\nversion=" + version + "\nbuild=" + build + "\nsummary=Zulu " + version + " (build " + build + ")\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } finally {
            zip.close();
        }
    }

    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props;
    }

    /**
     * An exception from run would reach the caller wrapped by invokeAndWait, so it is stored and
     * rethrown here as its own type.
     */
    private static void onEdt(InstallerGUI gui) throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        EventQueue.invokeAndWait(() -> {
            try {
                gui.run(new String[0]);
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
    }

    // ---- window driving helpers

    private interface Check {
        boolean ok();
    }

    private static void waitUntil(Check check) throws InterruptedException {
        // Polls every 50 ms for up to 20 s; on a timeout the error lists the text of every showing
        // window, to show where the flow stopped.
        long until = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out; windows: " + describeWindows());
            Thread.sleep(50);
        }
    }

    private static JFrame frame() throws InterruptedException {
        // The cast holds because a JFrame is a top-level window and is never found inside another
        // one.
        return (JFrame) waitForType(JFrame.class);
    }

    private static Window passwordDialog() throws Exception {
        // without a web server on port 80 of this machine, the installer asks first whether to go on
        Window w = waitFor("There is no Web Server", "Choose the username and password");
        // Either dialog may show first; the warning is dismissed only when it is the one found.
        if (text(w).contains("There is no Web Server")) {
            click(button(w, "OK"));
            w = waitFor("Choose the username and password");
        }
        return w;
    }

    private static void fillPassword(Window dialog, String user, String password) throws Exception {
        // The first field in component-tree order takes the username and the second takes the
        // password.
        List<JTextField> fields = findAll(dialog, JTextField.class);
        setText(fields.get(0), user);
        setText(fields.get(1), password);
        click(button(dialog, "Set Password"));
    }

    private static Window waitFor(String... texts) throws Exception {
        Window[] found = new Window[1];
        waitUntil(() -> {
            // Texts are tried in order on each poll, so an earlier text wins when both windows
            // show.
            for (String t : texts) if ((found[0] = find(t)) != null) return true;
            return false;
        });
        // a JOptionPane clears its value when its dialog's shown event is handled: a click before that is lost
        Thread.sleep(100);
        EventQueue.invokeAndWait(() -> { });
        return found[0];
    }

    private static Window find(String text) {
        for (Window w : Window.getWindows()) {
            // Frames are skipped so text in the main window never counts as a dialog's message.
            if (w.isShowing() && !(w instanceof JFrame) && text(w).contains(text)) return w;
        }
        return null;
    }

    private static Window waitForType(Class<?> type) throws InterruptedException {
        Window[] found = new Window[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                // Matches a window of the type itself or one that contains such a component, as a
                // JFileChooser sits inside its dialog.
                if (w.isShowing() && (type.isInstance(w) || find(w, type) != null)) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void waitUntilNoWindowShows(String title) throws InterruptedException {
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                // Matches on the exact dialog title, unlike find, which matches contained text.
                if (w.isShowing() && w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle())) return false;
            }
            return true;
        });
    }

    private static void click(AbstractButton b) {
        // invokeLater rather than invokeAndWait, because a click that opens a modal dialog would
        // block the test thread until the dialog closes.
        EventQueue.invokeLater(b::doClick);
    }

    private static void setText(JTextComponent field, String text) throws Exception {
        // invokeAndWait, so the text is in place before the next step, such as the click that
        // reads it.
        EventQueue.invokeAndWait(() -> field.setText(text));
    }

    private static JButton button(Container c, String label) {
        // Labels must match exactly; the error includes the container's text to show which window
        // lacked the button.
        for (JButton b : findAll(c, JButton.class)) if (label.equals(b.getText())) return b;
        throw new AssertionError("no button " + label + " in " + text(c));
    }

    private static <T> T find(Container c, Class<T> type) {
        List<T> all = findAll(c, type);
        return all.isEmpty() ? null : all.get(0);
    }

    private static <T> List<T> findAll(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // The walk is depth first, with each child added before its descendants, so the order
            // follows the layout's nesting.
            if (child instanceof Container) found.addAll(findAll((Container) child, type));
        }
        return found;
    }

    /** Labels, text fields, HTML panes and option-pane messages of c, joined. */
    private static String text(Container c) {
        StringBuilder sb = new StringBuilder();
        // A dialog's title is counted as text, which lets waitFor match on titles too.
        if (c instanceof java.awt.Dialog) sb.append(((java.awt.Dialog) c).getTitle()).append('\n');
        for (Component child : findAll(c, Component.class)) {
            if (child instanceof JLabel) sb.append(((JLabel) child).getText()).append('\n');
            if (child instanceof JEditorPane || child instanceof JTextField) sb.append(((JTextComponent) child).getText()).append('\n');
            if (child instanceof JOptionPane) sb.append(((JOptionPane) child).getMessage()).append('\n');
        }
        // Tags are stripped and runs of whitespace become one space, so HTML text matches plain
        // expectations. For example, "<b>Version</b>\n 1.0" becomes "Version 1.0".
        return sb.toString().replaceAll("<[^>]*>", "").replaceAll("\\s+", " ");
    }

    private static String describeWindows() {
        StringBuilder sb = new StringBuilder();
        // Only showing windows are listed, each in brackets, for waitUntil's timeout message.
        for (Window w : Window.getWindows()) if (w.isShowing()) sb.append("[").append(text(w)).append("] ");
        return sb.toString();
    }
}
