/*
 * Tests SyncServer persistence and the demo's limits, with instances created over a temporary data
 * folder and a context name unique to the test instance. config builds a minimal configuration
 * with one hub table and one spoke table in the given direction. One test adds, schedules and
 * persists a configuration, creates a new instance over the same folder, reads the settings back,
 * then removes the configuration together with its data. tearDown shuts down whichever instance is
 * current.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.dbtypes.ZuluFileMakerServer;
import com.nortetix.sync.SyncDirection;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SyncServerTest {
    private File dataDir;
    private final String context = "test" + System.nanoTime(); // a fresh demo

    @Before
    public void setUp() throws Exception {
        dataDir = Files.createTempDirectory("syncserver").toFile();
    }

    @After
    public void tearDown() {
        if (SyncServer.getInstance() != null) {
            SyncServer.getInstance().shutdown();
        }
    }

    private static MirrorConfig config(String nickname, String table, SyncDirection direction) {
        MirrorConfig config = new MirrorConfig();
        config.setNickname(nickname);
        FMServerProperties fm = new FMServerProperties(new ZuluFileMakerServer(), UUID.randomUUID());
        fm.setHostname("127.0.0.1");
        fm.setDatabase("Zulu");
        config.setHubDatabaseProperties(fm);
        TableConfig hub = new TableConfig();
        hub.setHub(true);
        hub.setTableName(table);
        hub.setSyncDirection(direction);
        TableConfig spoke = new TableConfig();
        spoke.setTableName(table + " calendar");
        spoke.setSyncDirection(direction);
        config.addTablesToSync(hub, spoke);
        return config;
    }

    @Test
    public void configurationComesBackScheduledAndGoesWithItsData() throws Exception {
        SyncServer server = SyncServer.createInstance(context, dataDir);
        MirrorConfig config = config("Office", "Events", SyncDirection.readOnly);
        server.addConfiguration(config, false);
        UUID id = config.getId();
        // A configuration added without a schedule shows -1.
        assertEquals(Integer.valueOf(-1), server.getSchedules().get(id));
        server.scheduleConfiguration(id, 60000);
        server.persistSettings();

        SyncServer restarted = SyncServer.createInstance(context, dataDir);
        // A new instance over the same folder stays empty until readPersistentSettings is called.
        assertTrue(restarted.getConfigurations().isEmpty());
        restarted.readPersistentSettings();
        MirrorConfig back = restarted.getConfigurations().get(0);
        assertEquals(id, back.getId());
        assertEquals("Office", back.getNickname());
        assertEquals("Events", back.getHubTables().get(0).getTableName());
        assertEquals("Events calendar", back.getSpokeTables().get(0).getTableName());
        assertEquals(SyncDirection.readOnly, back.getSpokeTables().get(0).getSyncDirection());
        assertEquals("Zulu", back.getHubDatabaseProperties().getName());
        assertEquals(Integer.valueOf(60000), restarted.getSchedules().get(id));

        File syncData = new File(dataDir, id.toString());
        // A sync data folder holding a state file, so the test can check that removing the
        // configuration with true deletes it.
        assertTrue(syncData.mkdirs() && new File(syncData, "hub.state").createNewFile());
        restarted.removeConfiguration(id, true);
        assertFalse(syncData.exists());
        assertTrue(restarted.getConfigurations().isEmpty());
        assertFalse(restarted.getSchedules().containsKey(id));

        SyncServer third = SyncServer.createInstance(context, dataDir);
        // No persistSettings call follows the removal, yet a new instance must read no
        // configurations.
        third.readPersistentSettings();
        assertTrue(third.getConfigurations().isEmpty());
    }

    @Test
    public void demoLimitsConfigurationsAndRegistrationIsRefused() throws Exception {
        SyncServer server = SyncServer.createInstance(context, dataDir);
        // Five configurations are accepted under the demo.
        for (int i = 0; i < 5; i++) {
            server.addConfiguration(config("c" + i, "Events", SyncDirection.readWrite), false);
        }
        try {
            server.addConfiguration(config("c5", "Events", SyncDirection.readWrite), false);
            fail("sixth configuration added under the demo");
        } catch (InvalidLicenseException expected) {
        }
        // The refused sixth configuration must leave the count at five.
        assertEquals(5, server.getConfigurations().size());
        try {
            // This registration key is expected to be refused with InvalidLicenseException.
            server.setRegistration("ABCD-1234-EFGH", "Acme Inc");
            fail("registration accepted");
        } catch (InvalidLicenseException expected) {
        }
    }
}
