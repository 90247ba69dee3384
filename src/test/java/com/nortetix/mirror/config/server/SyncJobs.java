package com.nortetix.mirror.config.server;

import com.nortetix.fmcaldav.FieldMap;
import com.nortetix.fmcaldav.SampleFiles;
import com.nortetix.fmcaldav.admin.wizard.PotentialSyncCalendar;
import com.nortetix.fmcaldav.admin.wizard.WizardModel;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.dbtypes.ZuluFileMakerServer;
import com.nortetix.sync.DefaultConflictResolver;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.SyncDirection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * What the sync job tests share: a calendar of a copy of the sample file paired with a spoke, as
 * the wizard's finish pairs it; "Sync now"; and reading and writing the file's events.
 */
public class SyncJobs {

    /** The configuration WizardModel.finish builds for a sample calendar, with "Create for me...". */
    public static MirrorConfig configure(String file, String calendar, DatabaseProperties spoke, SyncDirection direction) throws Exception {
        MirrorConfig config = new MirrorConfig();
        config.setNickname("Work sync");
        FMServerProperties fm = new FMServerProperties(new ZuluFileMakerServer(), UUID.randomUUID());
        fm.setHostname("127.0.0.1");
        fm.setDatabase(file);
        fm.setUsername("zulu");
        fm.setPassword("zulu");
        config.setHubDatabaseProperties(fm);
        config.setSpokesDatabaseProperties(Collections.singletonList(spoke));
        PotentialSyncCalendar cal = new PotentialSyncCalendar();
        try (Connection c = SampleFiles.open(file); PreparedStatement ps = c.prepareStatement(
                "SELECT * FROM ZuluCalendarList WHERE zulu_displayName = ?")) {
            ps.setString(1, calendar);
            ResultSet rs = ps.executeQuery();
            rs.next();
            FieldMap map = FieldMap.fromSerialized(rs.getString("zulu_properties"));
            config.setFmVersion(map.getFmVersion());
            cal.setCalendar(calendar);
            cal.setMapping(map);
            cal.setLayout(rs.getString("zulu_layoutName"));
            cal.setFilterKey(rs.getString("zulu_filterKey"));
            cal.setFilterValue(rs.getString("zulu_filterValue"));
            cal.setColor(rs.getString("zulu_color"));
        }
        cal.setShouldSync(true);
        cal.setgCal("Create for me...");
        cal.setDirection(direction);
        WizardModel wizard = new WizardModel(null, config);
        wizard.setFileMakerSyncCalendars(Collections.singletonList(cal));
        wizard.finish();
        return config;
    }

    /** "Sync now" of the configuration with its spoke. */
    public static SyncResult syncNow(MirrorConfig config) throws Exception {
        DatabaseProperties spoke = config.getSpokesDatabasePropertiesFirst();
        return SyncServer.getInstance().triggerSync(config, false, null, -1, spoke.getType().createDatabase(spoke),
                new DefaultConflictResolver(), null, InitialSyncMode.mergeRecords, null, false, null, new UserInfo()).get();
    }

    /** Summaries of the live "Work" events in the file. */
    public static List<String> fileMakerSummaries(String file) throws Exception {
        List<String> result = new ArrayList<String>();
        try (Connection c = SampleFiles.open(file); ResultSet rs = c.createStatement().executeQuery(
                "SELECT \"Summary\" FROM \"Events\" WHERE \"Calendar\" = 'Work' AND \"Deleted\" = 0 ORDER BY \"Summary\"")) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    /** Runs an UPDATE on the file that must change exactly one record. */
    public static void fileMakerUpdate(String file, String sql, Object... values) throws Exception {
        try (Connection c = SampleFiles.open(file); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            assertEquals(1, ps.executeUpdate());
        }
    }
}
