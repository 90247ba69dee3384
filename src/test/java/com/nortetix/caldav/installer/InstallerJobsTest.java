package com.nortetix.caldav.installer;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Runs InstallerJobs (the installer windows driven as a user would) in a child JVM whose working
 * folder is a fresh one under target/, since the installers read and write relative to it.
 * Needs a display: run under Xvfb (xvfb-run).
 */
public class InstallerJobsTest {

    @Test
    public void installerJobs() throws Exception {
        Assume.assumeFalse("no display; run under xvfb-run", GraphicsEnvironment.isHeadless());
        File work = new File("target/installer-jobs").getAbsoluteFile();
        work.mkdirs();
        File dir = Files.createTempDirectory(work.toPath(), "run").toFile();
        File log = new File(dir, "output.txt");
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(classPath.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
        }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath.toString(),
                "-Djava.util.prefs.userRoot=" + new File(dir, "prefs"),
                "org.junit.runner.JUnitCore", InstallerJobs.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        if (!p.waitFor(240, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        int summary = output.lastIndexOf("\nTime: ");
        assertEquals(output.substring(Math.max(0, summary)), 0, p.exitValue());
    }
}
