package com.nortetix.infrastructure;

import com.nortetix.stubs.installer.FmsFolderStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileMakerInstallerUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FileMakerInstallerUtils utils = new FileMakerInstallerUtils();
    private File jkFile;

    @Before
    public void setUp() throws Exception {
        File home = tmp.newFolder("fms");
        System.setProperty("nortetix.fms.home", home.getPath());
        // The mount file sits under the folder that create returns for version 12, so getJKFile
        // has to find it there.
        jkFile = new File(FmsFolderStandIn.create(home, 12), "conf/uriworkermap.properties");
        // /zulu2 shares its prefix with zulu and has only one of the two lines, so it shows
        // whether paths are matched whole.
        Files.write(jkFile.toPath(), Arrays.asList("# connector", "/fmi=wpc", "/fmi/*=wpc", "/zulu2=wpc"), StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        System.clearProperty("nortetix.fms.home");
    }

    private List<String> lines() throws Exception {
        return Files.readAllLines(jkFile.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void addingMountsWritesBothPathsWithTheExistingWorkerOnce() throws Exception {
        List<String> zulu = Collections.singletonList("zulu");
        // checkExistingMounts returns the names that lack their mounts, and zulu has none yet.
        assertEquals(zulu, utils.checkExistingMounts(zulu));
        utils.writeJKMounts(zulu, true);
        // The second add must append nothing, because both zulu lines already exist.
        utils.writeJKMounts(zulu, true);
        // New lines go at the end and take the worker wpc from the lines already in the file.
        assertEquals(Arrays.asList("# connector", "/fmi=wpc", "/fmi/*=wpc", "/zulu2=wpc", "/zulu=wpc", "/zulu/*=wpc"), lines());
        assertTrue(utils.checkExistingMounts(zulu).isEmpty());
    }

    @Test
    public void removingMountsKeepsOtherPathsEvenWithTheSamePrefix() throws Exception {
        utils.writeJKMounts(Collections.singletonList("zulu"), true);
        // With false, writeJKMounts removes zulu's two lines, and /zulu2=wpc must stay.
        utils.writeJKMounts(Collections.singletonList("zulu"), false);
        assertEquals(Arrays.asList("# connector", "/fmi=wpc", "/fmi/*=wpc", "/zulu2=wpc"), lines());
    }

    @Test
    public void aMountWithOnlyOneOfItsTwoPathsIsMissing() throws Exception {
        // fmi has both of its lines, but zulu2 has only /zulu2=wpc, so only zulu2 counts as
        // missing.
        assertEquals(Arrays.asList("zulu2"), utils.checkExistingMounts(Arrays.asList("fmi", "zulu2")));
    }

    @Test
    public void configurationCheckFailsWithoutTheJkFileOrTheServerFolder() throws Exception {
        assertTrue(jkFile.delete());
        try {
            utils.getJKFile();
            fail("found a JK file that is not there");
        } catch (FileMakerConfigurationException expected) {
            // The message has to name the mount file that could not be found.
            assertTrue(expected.getMessage(), expected.getMessage().contains("uriworkermap.properties"));
        }
        // The "none" folder is never created, so the message has to name the missing server
        // folder.
        System.setProperty("nortetix.fms.home", new File(tmp.getRoot(), "none").getPath());
        try {
            utils.getWebApps();
            fail("found FileMaker Server in a missing folder");
        } catch (FileMakerConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("none"));
        }
    }

    @Test
    public void versionElevenUsesTheOlderTomcatFolder() throws Exception {
        File home = tmp.newFolder("fms11");
        System.setProperty("nortetix.fms.home", home.getPath());
        // For version 11, create returns a different folder, and webapps is expected directly
        // under it.
        File tomcat = FmsFolderStandIn.create(home, 11);
        assertEquals(11, utils.getVersion());
        assertEquals(new File(tomcat, "webapps"), utils.getWebApps());
    }
}
