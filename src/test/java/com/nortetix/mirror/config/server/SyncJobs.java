package com.nortetix.mirror.config.server;

import com.nortetix.exchange.ExchangeAccount;
import com.nortetix.exchange.ExchangeCalendar;
import com.nortetix.exchange.ExchangeProperties;
import com.nortetix.fmcaldav.FieldMap;
import com.nortetix.fmcaldav.SampleFiles;
import com.nortetix.fmcaldav.admin.wizard.PotentialSyncCalendar;
import com.nortetix.fmcaldav.admin.wizard.WizardModel;
import com.nortetix.google.Account;
import com.nortetix.google.GoogleCalendar;
import com.nortetix.google.GoogleOAuth;
import com.nortetix.google.GoogleProperties;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.dbtypes.ZuluFileMakerServer;
import com.nortetix.stubs.google.GoogleCalendarStub;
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

import org.junit.rules.ExternalResource;

import static org.junit.Assert.assertEquals;

/**
 * What the sync job tests share: a calendar of a copy of the sample file paired with a spoke, as
 * the wizard's finish pairs it; "Sync now"; and reading and writing the file's events.
 */
public class SyncJobs {

    /** The Google stand-in for a test class, with the app pointed at it; the earlier setting comes back after. */
    public static ExternalResource googleStandIn() {
        return new ExternalResource() {
            private GoogleCalendarStub google;
            private String rootUrl;

            @Override
            protected void before() throws Throwable {
                google = GoogleCalendarStub.start(0);
                rootUrl = System.getProperty("zulu.google.rootUrl");
                System.setProperty("zulu.google.rootUrl", "http://127.0.0.1:" + google.getPort() + "/");
            }

            @Override
            protected void after() {
                google.stop();
                if (rootUrl == null) {
                    System.clearProperty("zulu.google.rootUrl");
                } else {
                    System.setProperty("zulu.google.rootUrl", rootUrl);
                }
            }
        };
    }

    /** A Google spoke signed in through the stand-in, as the wizard's Google panel leaves it. */
    public static GoogleProperties googleSpoke(String nickname) throws Exception {
        GoogleProperties google = new GoogleProperties(new GoogleCalendar(), UUID.randomUUID());
        GoogleOAuth.getSharedInstance().getAuthenticationURL("http://127.0.0.1/zulu/");
        google.setAccount(new Account(nickname, GoogleOAuth.getSharedInstance().getCurrentTokenStore()));
        return google;
    }

    /** An Exchange spoke with the stand-in's account zulu@example.com on this port. */
    public static ExchangeProperties exchangeSpoke(int port, String password) {
        ExchangeAccount account = new ExchangeAccount();
        account.setUsername("zulu@example.com");
        account.setPassword(password);
        account.setHost("127.0.0.1:" + port);
        ExchangeProperties exchange = new ExchangeProperties(new ExchangeCalendar(), UUID.randomUUID());
        exchange.setAccount(account);
        return exchange;
    }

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
        assertEquals(1, SampleFiles.sql(file, sql, values));
    }
}
