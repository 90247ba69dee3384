/*
 * Builds sync table configurations from the calendars picked in a Wicket dynamic wizard and stores
 * them in a mirror configuration, creating new Google or Exchange calendars on request. finish()
 * checks the first spoke database's type to choose the Google or Exchange path and reads that
 * service's calendar ids. It then turns each entry of fileMakerSyncCalendars into a hub/spoke pair
 * of ZuluTableConfig objects and adds the pair to config. Finally it registers a brand-new config
 * with SyncServer before handing off to the parent wizard. The two static helpers serve the
 * panels: one picks an arrow image for a sync direction, the other cycles to the next direction a
 * user may choose.
 */
package com.nortetix.fmcaldav.admin.wizard;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.nortetix.core.AppSettings;
import com.nortetix.exchange.ExchangeCalendar;
import com.nortetix.exchange.ExchangeCalendarInfo;
import com.nortetix.exchange.ExchangeDatabase;
import com.nortetix.exchange.ExchangeNode;
import com.nortetix.exchange.ExchangeProperties;
import com.nortetix.fmcaldav.EventProperty;
import com.nortetix.fmcaldav.FieldMap;
import com.nortetix.fmcaldav.admin.wizard.steps.CalendarMappingStep;
import com.nortetix.google.GoogleCalendar;
import com.nortetix.google.GoogleCalendarInfo;
import com.nortetix.google.GoogleCalendarNode;
import com.nortetix.google.GoogleDatabase;
import com.nortetix.google.GoogleOAuth;
import com.nortetix.google.GoogleProperties;
import com.nortetix.google.GoogleTokenStore;
import com.nortetix.google.ZuluTableConfig;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.server.ServerInfo;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.sync.SyncDirection;

import java.io.IOException;
import java.net.URI;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;

import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardModel;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

/**
 * Holds the MirrorConfig being created or edited and the list of calendars chosen by the wizard
 * steps; finish() reads both and changes config in place.
 */
public class WizardModel extends DynamicWizardModel {

    /**
     * The same object passed to the constructor; finish() clears and adds its tables, changes its
     * brand-new and download flags, and may register it with SyncServer.
     */
    private MirrorConfig config;
    /**
     * Stays null until setFileMakerSyncCalendars is called, and finish() loops over it without a
     * null check, so it must be set before the wizard finishes.
     */
    private List<PotentialSyncCalendar> fileMakerSyncCalendars;
    private static final Logger log = Logger.getLogger(WizardModel.class.getName());

    public WizardModel( IDynamicWizardStep startStep, MirrorConfig newConfig ) {
        super(startStep);
        this.config = newConfig;
    }

    public List<PotentialSyncCalendar> getFileMakerSyncCalendars() {
        return fileMakerSyncCalendars;
    }

    /**
     * Stores the list reference as given, so later changes to that list are seen when finish()
     * runs.
     */
    public void setFileMakerSyncCalendars( List<PotentialSyncCalendar> fileMakerSyncCalendars ) {
        this.fileMakerSyncCalendars = fileMakerSyncCalendars;
    }

    /**
     * Runs when the user presses finish. It adds one hub/spoke table pair to config for each
     * chosen calendar, then registers the config if it is new. An exception thrown part way
     * through the loop leaves the pairs already added in config and skips registration and
     * super.finish().
     */
    @Override
    public void finish() {
        // Every cast of dp below depends on getType(): GoogleCalendar means GoogleProperties, and
        // any other type is cast as ExchangeProperties.
        DatabaseProperties dp = config.getSpokesDatabasePropertiesFirst();
        ServerInfo info;
        // The ServerInfo chosen here is cast back to GoogleCalendarInfo or ExchangeCalendarInfo
        // later in the loop, so both places must use the same type test.
        if( config.getSpokesDatabasePropertiesFirst().getType() instanceof GoogleCalendar ) {
            GoogleDatabase gDb = new GoogleDatabase((GoogleProperties) dp);
            info = gDb.getServerInfo();
        } else {

            ExchangeDatabase eDb = new ExchangeDatabase((ExchangeProperties) dp);
            info = eDb.getServerInfo();

        }

        // user is updating a config, so remove any existing syncing calendars to match their choices.
        if( !config.isBrandNew() ) {
            // This runs before the loop, so for an edited config the pairs added below replace the
            // old table set instead of being appended to it.
            config.removeAllTablesToSync();
        }

        // Each chosen calendar produces exactly one hub config and one spoke config, added
        // together only at the end of the iteration.
        for( PotentialSyncCalendar cal : this.fileMakerSyncCalendars ) {

            // gather up a new ZuluTableConfig

            ZuluTableConfig fmConfig = new ZuluTableConfig();
            // fmConfig describes the hub side, with column names taken from the user's field
            // mapping. spokeConfig describes the calendar service side, with fixed column names.
            ZuluTableConfig spokeConfig = new ZuluTableConfig();

            // A minimum start date applies only to the spoke side; when it is null the spoke
            // config keeps whatever ZuluTableConfig starts with.
            if( cal.getMinStartDate() != null ) {
                spokeConfig.setMinStartDate(cal.getMinStartDate());
            }

            // we cannot assume the user hasn't gone back and edited this, so we have to do a creation now if
            // so, revalidating that everything else is good.
            if( "Create for me...".equals(cal.getgCal()) ) {

                // The spoke table name is the name returned by the create call (Google entry
                // summary or Exchange folder display name), and the id lookup below searches for
                // that name.
                try {
                    spokeConfig.setTableName( config.getSpokesDatabasePropertiesFirst().getType() instanceof GoogleCalendar ?
                            createGoogleCalendar((GoogleProperties) dp, cal.getCalendar(), cal.getColor()) :
                            createExchangeCalendar( (ExchangeProperties) dp, cal.getCalendar())) ;
                }
                catch( IOException e ) {

                    // More than likely this is because the Exchange user has an existing calendar with this name.
                    // Make it unique by appending their hash code to it.
                    if( config.getSpokesDatabasePropertiesFirst().getType() instanceof ExchangeCalendar &&
                            e.getMessage().contains("already exists") ) {
                        // The suffix is this model's hashCode, so a calendar named Staff becomes
                        // Staff followed by a space and that number; every calendar in the same
                        // finish() call gets the same suffix.
                        try {
                            spokeConfig.setTableName( createExchangeCalendar((ExchangeProperties) dp, cal.getCalendar() + " " + this.hashCode() ));
                        } catch( IOException f ) {
                            log.log(Level.SEVERE, "Unable to create Exchange calendar using unique hashcode", f);
                            throw new RuntimeException(f);
                        }
                    } else {
                        // Any other IOException, including every one from the Google path, becomes
                        // unchecked and stops finish() before this calendar's pair is added.
                        throw new RuntimeException(e);
                    }
                }

            } else {
                // An existing calendar was chosen, so its name becomes the spoke table name and is
                // looked up in the id map below.
                spokeConfig.setTableName(cal.getgCal());
            }

            // getCalendarIds reads the calendars from the service on each call, so a calendar
            // created above is in the map; Map.get gives null for a name that is not in the map.
            Map<String,String> idMap = config.getSpokesDatabasePropertiesFirst().getType() instanceof GoogleCalendar ?
                    ((GoogleCalendarInfo) info).getCalendarIds() : ((ExchangeCalendarInfo) info).getCalendarIds();

            // fmConfig is marked as the hub and spokeConfig as the non-hub side of this pair.
            spokeConfig.setHub(false);
            fmConfig.setHub(true);

            // set FileMaker Layout
            fmConfig.setTableName(cal.getCalendar());
            // The hub's table name is the calendar name, and the layout is stored as its table
            // occurrence name.
            fmConfig.setTableOccurrenceName(cal.getLayout());

            // set google id (usually calendar's actual name)
            spokeConfig.setTableOccurrenceName(idMap.get(spokeConfig.getTableName()));

            // Each property below is configured only when this mapping returns a column name for
            // it; a null skips both sides of that property.
            FieldMap calendarFieldMap = cal.getMapping();

            // primary key

            if( calendarFieldMap.getIdColumnNotQuoted() != null ) {
                // The hub key is the mapped id column with sequential auto-enter. The spoke key is
                // always the fixed column "id" with UUID auto-enter. Both are VARCHAR with
                // Integer.MAX_VALUE as length.
                ColumnInfo fmPk = new ColumnInfo(calendarFieldMap.getIdColumnNotQuoted(), Types.VARCHAR, Integer.MAX_VALUE, 0, false, true, true, false, true, AutoEnter.Sequential);
                ColumnInfo gPk = new ColumnInfo("id", Types.VARCHAR, Integer.MAX_VALUE, 0, false, true, false, false, true, AutoEnter.UUID);
                fmConfig.setPrimaryKey1( fmPk );
                spokeConfig.setPrimaryKey1( gPk );
            }

            // modified timestamp

            if( calendarFieldMap.getModifiedColumnNotQuoted() != null ) {
                // The hub's mapped modified column is paired with the spoke column "modified";
                // both are TIMESTAMP with modification-timestamp auto-enter.
                ColumnInfo fmMod = new ColumnInfo(calendarFieldMap.getModifiedColumnNotQuoted(), Types.TIMESTAMP, Integer.MAX_VALUE, 0, false, true, false, false, true, AutoEnter.ModificationTimestamp);
                ColumnInfo gMod = new ColumnInfo("modified", Types.TIMESTAMP, Integer.MAX_VALUE, 0, false, true, false, false, false, AutoEnter.ModificationTimestamp);
                fmConfig.setModTimestampColumn(fmMod);
                spokeConfig.setModTimestampColumn(gMod);
            }

            // created timestamp

            if( calendarFieldMap.getCreatedColumnNotQuoted() != null ) {
                // The hub's mapped created column is paired with the spoke column "created"; both
                // use creation-timestamp auto-enter.
                ColumnInfo fmCreate = new ColumnInfo(calendarFieldMap.getCreatedColumnNotQuoted(), Types.TIMESTAMP, Integer.MAX_VALUE, 0, false, true, false, false, true, AutoEnter.CreationTimestamp);
                ColumnInfo gCreate = new ColumnInfo("created", Types.TIMESTAMP, Integer.MAX_VALUE, 0, false, true, false, false, false, AutoEnter.CreationTimestamp);
                fmConfig.setCreationTimestampColumn(fmCreate);
                spokeConfig.setCreationTimestampColumn(gCreate);
            }

            // Event UUID

            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.UUID) != null ) {
                // overlap
                ColumnInfo fmZuluUuid = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.UUID), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                // The spoke writeback column is the same "id" column that serves as the spoke
                // primary key above. It is paired with the hub's mapped UUID column, which has no
                // auto-enter.
                ColumnInfo gZuluUuid = new ColumnInfo("id", Types.VARCHAR, Integer.MAX_VALUE, 0, false, true, false, false, true, AutoEnter.UUID);
                fmConfig.setWriteback(fmZuluUuid);
                spokeConfig.setWriteback(gZuluUuid);
            }

            // Only the hub gets a deleted column; the same mapped name is reused in the WHERE
            // clause built below to exclude deleted records.
            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.DELETED) != null ) {
                ColumnInfo zuluDeleted = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.DELETED), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                // Google does not have a 'deleted' field
                fmConfig.setDeletedColumn(zuluDeleted);
            }

            // SUMMARY

            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.SUMMARY) != null ) {
                // overlap
                ColumnInfo fmSummary = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.SUMMARY), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, false, true, AutoEnter.None);
                // Every data column added to fmConfig has its spoke counterpart added in the same
                // block, so the two data column lists grow together.
                ColumnInfo gSummary = new ColumnInfo("summary", Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                fmConfig.addDataColumn(fmSummary);
                spokeConfig.addDataColumn(gSummary);
            }

            // START_DATE
            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.START_DATE) != null ) {
                // overlap
                ColumnInfo fmStartDate = new ColumnInfo( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.START_DATE), Types.DATE, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                // Dates and times are kept as separate columns: START_DATE and END_DATE use
                // Types.DATE, while START_TIME and END_TIME use Types.TIME.
                ColumnInfo gStartDate = new ColumnInfo("startDate", Types.DATE, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                fmConfig.addDataColumn( fmStartDate );
                spokeConfig.addDataColumn( gStartDate );
            }

            // END_DATE
            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.END_DATE) != null ) {
                // overlap
                ColumnInfo fmEndDate = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.END_DATE), Types.DATE, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                ColumnInfo gEndDate = new ColumnInfo("endDate", Types.DATE, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                fmConfig.addDataColumn(fmEndDate);
                spokeConfig.addDataColumn(gEndDate);
            }

            // START_TIME
            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.START_TIME) != null ) {
                // overlap
                ColumnInfo fmStartTime = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.START_TIME), Types.TIME, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                ColumnInfo gStartTime = new ColumnInfo("startTime", Types.TIME, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                fmConfig.addDataColumn(fmStartTime);
                spokeConfig.addDataColumn(gStartTime);
            }

            // END_TIME
            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.END_TIME) != null ) {
                // overlap
                ColumnInfo fmEndTime = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.END_TIME), Types.TIME, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                ColumnInfo gEndTime = new ColumnInfo("endTime", Types.TIME, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                fmConfig.addDataColumn(fmEndTime);
                spokeConfig.addDataColumn(gEndTime);
            }

            // DESCRIPTION
            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.DESCRIPTION) != null ) {
                // overlap
                ColumnInfo fmDescription = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.DESCRIPTION), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                ColumnInfo gDescription = new ColumnInfo("description", Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                fmConfig.addDataColumn(fmDescription);
                spokeConfig.addDataColumn(gDescription);
            }

            // ALARM TYPE
            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.ALARM_TYPE) != null ) {
                // overlap
                ColumnInfo fmAlarmType = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.ALARM_TYPE), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                ColumnInfo gAlarmType = new ColumnInfo("alarmType", Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                // Both alarm type columns are built, but they are added only when the spoke is not
                // Exchange, so for Exchange a mapped alarm type column is not synced.
                if(!(config.getSpokesDatabasePropertiesFirst().getType() instanceof ExchangeCalendar)){
                    fmConfig.addDataColumn(fmAlarmType);
                    spokeConfig.addDataColumn(gAlarmType);
                }

            }

            // ALARM TRIGGER MINUTES (if applicable)
            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.ALARM_TRIGGER_MINUTES) != null ) {
                // overlap
                ColumnInfo fmAlarmTriggerMinutes = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.ALARM_TRIGGER_MINUTES), Types.INTEGER, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                // Alarm trigger minutes is the only data column typed INTEGER, and unlike alarm
                // type it is synced for both Google and Exchange.
                ColumnInfo gAlarmTriggerMinutes = new ColumnInfo("alarmTriggerMinutes", Types.INTEGER, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                fmConfig.addDataColumn(fmAlarmTriggerMinutes);
                spokeConfig.addDataColumn(gAlarmTriggerMinutes);
            }

            // LOCATION
            if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.LOCATION) != null ) {
                // overlap
                ColumnInfo fmLocation = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.LOCATION), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                ColumnInfo gLocation = new ColumnInfo("location", Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                fmConfig.addDataColumn(fmLocation);
                spokeConfig.addDataColumn(gLocation);
            }

            // Attendees
            if( config.getSpokesDatabasePropertiesFirst().getType() instanceof GoogleCalendar ) {

                // sync Google Required Attendees
                if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.GREQUIREDATTENDEES) != null ) {
                    // overlap
                    ColumnInfo fmRequiredAttendees = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.GREQUIREDATTENDEES), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                    // Google and Exchange use different mapping properties (GREQUIREDATTENDEES
                    // here, EREQUIREDATTENDEES below), but both pair with the same spoke column
                    // names RequiredAttendees and OptionalAttendees.
                    ColumnInfo gRequiredAttendees = new ColumnInfo("RequiredAttendees", Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                    fmConfig.addDataColumn(fmRequiredAttendees);
                    spokeConfig.addDataColumn(gRequiredAttendees);
                }

                // sync Google OptionalAttendees
                if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.GOPTIONALATTENDEES) != null ) {
                    // overlap
                    ColumnInfo fmOptionalAttendees = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.GOPTIONALATTENDEES), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                    ColumnInfo gOptionalAttendees = new ColumnInfo("OptionalAttendees", Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                    fmConfig.addDataColumn(fmOptionalAttendees);
                    spokeConfig.addDataColumn(gOptionalAttendees);
                }

            } else {

                // sync Exchange Required Attendees
                if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.EREQUIREDATTENDEES) != null ) {
                    // overlap
                    ColumnInfo fmRequiredAttendees = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.EREQUIREDATTENDEES), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                    // This is the Exchange branch, which is reached for any spoke type that is not
                    // GoogleCalendar.
                    ColumnInfo gRequiredAttendees = new ColumnInfo("RequiredAttendees", Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                    fmConfig.addDataColumn(fmRequiredAttendees);
                    spokeConfig.addDataColumn(gRequiredAttendees);
                }

                // sync Exchange OptionalAttendees
                if( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.EOPTIONALATTENDEES) != null ) {
                    // overlap
                    ColumnInfo fmOptionalAttendees = new ColumnInfo(calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.EOPTIONALATTENDEES), Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                    ColumnInfo gOptionalAttendees = new ColumnInfo("OptionalAttendees", Types.VARCHAR, Integer.MAX_VALUE, 0, true, true, false, true, true, AutoEnter.None);
                    fmConfig.addDataColumn(fmOptionalAttendees);
                    spokeConfig.addDataColumn(gOptionalAttendees);
                }

            }

            // custom where clause includes the filtered column.

            // without a deleted column every record counts, and the clause keeps its WHERE for the
            // filter and day-range conditions that follow it
            String customWhereClause = "WHERE " + ( calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.DELETED) == null ? "1 = 1" :
                    calendarFieldMap.columnNameNotQuotedForProperty(EventProperty.DELETED) + " <> '1'" );

            // Example: with a deleted column named Deleted, key Owner and value O'Neil, the clause
            // becomes WHERE Deleted <> '1' AND "Owner" = 'O''Neil'. The key is quoted as an
            // identifier and the value as a string literal; no value (or the text null) selects
            // the records whose key field is empty: WHERE Deleted <> '1' AND "Owner" IS NULL.
            if( cal.getFilterKey() != null ) {

                // quotes inside the key and value are doubled so they cannot end the quoted SQL literal;
                // a leading "=" (an exact match in ZuluCalendarList) is not part of the value
                customWhereClause += " AND \"" + cal.getFilterKey().replace("\"", "\"\"") + "\"" +
                        ( cal.getFilterValue() == null || cal.getFilterValue().equals("null") ? " IS NULL" : " = '" + cal.getFilterValue().replaceFirst("^=", "").replace("'", "''") + "'");

            }


            String tzid;
            TimeZone zone = null;
            if ((tzid = System.getProperty( "systemTimeZone" )) != null ) {
                zone = TimeZone.getTimeZone( tzid );
            } else {
                zone = Calendar.getInstance().getTimeZone();
            }

            // The WHERE clause limits only the hub side; spokeConfig gets no custom clause.
            fmConfig.setCustomWhereClause(customWhereClause);


            if(  cal.getDirection() == SyncDirection.readWrite ) {
                fmConfig.setSyncDirection( SyncDirection.readWrite );
            } else if( cal.getDirection() == SyncDirection.readOnly ) {
                fmConfig.setSyncDirection( SyncDirection.readOnly );
            } else if( cal.getDirection() == SyncDirection.writeOnlyRelaxed ) {

            }

            // Sets both sides to the same direction. noSync and writeOnlyStrict have no case here,
            // so for those values neither side gets a direction from this switch.
            switch( cal.getDirection() ) {
                case readOnly:
                    fmConfig.setSyncDirection(SyncDirection.readOnly);
                    spokeConfig.setSyncDirection(SyncDirection.readOnly);
                    break;
                case writeOnlyRelaxed:
                    // this will not produce an app settings item to enforce strict write only mode.
                    AppSettings settings = AppSettings.getSharedInstance();
                    // Boolean.valueOf gives true only for the text true in any case and false for
                    // null, so without the enforceStrictWrites setting the relaxed mode is kept.
                    if( Boolean.valueOf( settings.getProperty("enforceStrictWrites") )) {
                        fmConfig.setSyncDirection(SyncDirection.writeOnlyStrict);
                        spokeConfig.setSyncDirection(SyncDirection.writeOnlyStrict);
                    } else {
                        fmConfig.setSyncDirection(SyncDirection.writeOnlyRelaxed);
                        spokeConfig.setSyncDirection(SyncDirection.writeOnlyRelaxed);
                    }
                    break;
                case readWrite:
                    fmConfig.setSyncDirection(SyncDirection.readWrite);
                    spokeConfig.setSyncDirection(SyncDirection.readWrite);
                    break;
            }

            // Both sides resolve conflicts by the most recent change and have auto-merge turned
            // off, whatever direction was chosen.
            fmConfig.setConflictStrategy(ConflictStrategy.MostRecentWins);
            fmConfig.setAutoMergeEnabled(false);
            spokeConfig.setConflictStrategy(ConflictStrategy.MostRecentWins);
            spokeConfig.setAutoMergeEnabled(false);


            // The hub config is always the first argument and the spoke config the second.
            config.addTablesToSync( fmConfig, spokeConfig );

        }

        try {

            // isBrandNew was already read before the loop to decide whether to clear tables, so it
            // is cleared only here, after the new tables are in place.
            if( config.isBrandNew() ) {
                config.setOffersDownload(false);
                config.setBrandNew(false);
                SyncServer.getInstance().addConfiguration(config, false);
            }

            // This is reached only after registration succeeds; a license or I/O failure becomes a
            // RuntimeException and the parent finish() is skipped.
            super.finish();

        } catch( InvalidLicenseException e ) {

            throw new RuntimeException(e);

        } catch( IOException e ) {

            throw new RuntimeException(e);

        }

    }

    /**
     * Creates an Exchange calendar folder under the account's Calendar folder and returns its
     * display name. Every failure surfaces as IOException. An IOException built from a cause takes
     * the cause's toString() as its message, and that message is what finish() searches for
     * already exists.
     */
    private String createExchangeCalendar( ExchangeProperties eProps, String calendarName ) throws IOException {

        // The callable supplies a newly built ExchangeService for this account; a null result from
        // getCachedService is treated below as missing authentication.
        final ExchangeService service = ExchangeNode.getCachedService(
                ExchangeService.class,
                eProps.getAccount(),
                new Callable<ExchangeService>() {
                    @Override
                    public ExchangeService call() throws Exception {
                        // The protocol version is fixed at Exchange2010_SP2 for every service
                        // built here.
                        ExchangeService newService = new ExchangeService( ExchangeVersion.Exchange2010_SP2 );

                        ExchangeCredentials credentials = new WebCredentials(
                                eProps.getAccount().getUsername(),
                                eProps.getAccount().getPassword() );

                        newService.setCredentials( credentials );

                        // we only support EWS version 2010 SP2 at this time

                        if( eProps.getAccount().getHost() != null ) {
                            // use this URL.
                            newService.setUrl(new URI( (eProps.getAccount().isSsl() ? "https://" : "http://") +
                                    eProps.getAccount().getHost() + "/EWS/Exchange.asmx"));

                        } else {

                            // let the remote service tell us where we need to go.

                            newService.autodiscoverUrl( eProps.getAccount().getUsername(), new IAutodiscoverRedirectionUrl() {
                                public boolean autodiscoverRedirectionUrlValidationCallback( String redirectionUrl )
                                        throws AutodiscoverLocalException {
                                    log.info("Redirect requested for " + redirectionUrl);
                                    return redirectionUrl.startsWith( "https://" );
                                }
                            } );

                        }

                        log.info("Exchange Service URL: " + newService.getUrl());

                        return newService;
                    }
                } );

        // Without a service no folder can be created, so the caller gets an IOException asking the
        // user to authenticate again.
        if( service == null ) {
            // we didn't authenticate
            throw new IOException("Could not fetch cached Exchange Service. Please authenticate again.");
        }

        try {

            // The new folder is named calendarName and saved under the well-known Calendar folder;
            // the name read back after save is returned.
            CalendarFolder newCal = new CalendarFolder(service);

            newCal.setDisplayName(calendarName);
            newCal.save(WellKnownFolderName.Calendar);
            return newCal.getDisplayName();

        } catch( Exception e ) {
            // Any exception from creating or saving the folder, checked or not, is wrapped so the
            // caller only has to handle IOException.
            throw new IOException(e);
        }

    }

    /**
     * Creates a Google calendar and adds it to the account's calendar list, then returns the list
     * entry's summary. A token failure becomes a RuntimeException. A failure during the inserts
     * shows an error on the active wizard step and restarts at its page, so finish() never sees an
     * IOException from this path.
     */
    private String createGoogleCalendar(GoogleProperties gProps, String calendarName, String calendarColor) throws IOException {

        GoogleOAuth auth = GoogleOAuth.getSharedInstance();

        GoogleTokenStore accessTokens = gProps.getAccount().getAccessTokens();
        com.google.api.services.calendar.Calendar calService;

        try {

            // A failure to build the service from stored tokens becomes unchecked here, outside
            // the catch blocks that report errors to the wizard page.
            calService = auth.getServiceFromAccessTokens(accessTokens);

        } catch( IOException e ) {

            throw new RuntimeException(e);

        }

        com.google.api.services.calendar.model.Calendar newCal = new com.google.api.services.calendar.model.Calendar();
        CalendarListEntry entry = new CalendarListEntry();

        newCal.setSummary(calendarName);

        String tzid;
        // The calendar's time zone is the systemTimeZone property when set, otherwise the ID of
        // the JVM's default time zone.
        if ((tzid = System.getProperty( "systemTimeZone" )) != null ) {
            newCal.setTimeZone( tzid );
        } else {
            newCal.setTimeZone( java.util.Calendar.getInstance().getTimeZone().getID() );
        }

        // A null or empty color is skipped. Otherwise the color is decoded and mapped to the
        // closest Google color id. A value that cannot be parsed only logs a warning, and the
        // calendar is created without a color.
        if( calendarColor != null &&  !calendarColor.equals("") ) {
            try {
                int colorId = GoogleCalendarNode.getClosestGoogleColor( GoogleCalendarNode.decode( calendarColor ) );
                entry.setColorId(String.valueOf(colorId));
            } catch( NumberFormatException e ) {
                log.log(Level.WARNING, "Could not parse calendar color, will not set.", e);
            }
        }

        log.info("Creating new Google Calendar: " + calendarName);

        try {
            // The calendar is created first, and its new id is then used to insert the list entry
            // that carries the color. If the second insert fails, the calendar from the first
            // insert still exists.
            newCal = calService.calendars().insert(newCal).execute();

            entry.setId(newCal.getId());

            entry = calService.calendarList().insert( entry ).execute();

            log.info("Successfully inserted " + entry.getSummary() + "into Google Calendar");

            // This summary becomes the spoke table name in finish(), which then looks up its id in
            // the map from getCalendarIds.
            return entry.getSummary();
        } catch( GoogleJsonResponseException e ) {
            String errorMessage = "Could not insert calendar " + calendarName + " into Google because a status code " + e.getStatusCode() + " occurred.";
            errorMessage += " Detail message is " + e.getMessage();
            log.log( Level.WARNING, errorMessage, e );

            // The cast requires finish to be triggered while a CalendarMappingStep is the active
            // step.
            CalendarMappingStep activeStep = (CalendarMappingStep) getActiveStep();

            activeStep.error("An error " + e.getStatusCode() + " occurred communicating with Google. This is usually caused by a temporary API issue. " +
                    "Please press the finish button again to retry the request.");

            // This Wicket exception is unchecked, so it passes through finish()'s catch blocks.
            // This calendar's pair is not added, and pairs from earlier calendars stay in config.
            throw new RestartResponseAtInterceptPageException( activeStep.getWebPage() );
        } catch( IOException e ) {
            log.log(Level.WARNING, "Could not insert calendar " + calendarName + " into Google because of an unknown error.", e);

            CalendarMappingStep activeStep = (CalendarMappingStep) getActiveStep();

            // A non-HTTP I/O failure shows the exception's message on the step, then restarts at
            // that page in the same way.
            activeStep.error("A communication error occurred: " + e.getMessage());

            throw new RestartResponseAtInterceptPageException( activeStep.getWebPage() );
        }

    }

    /* utility methods for panels */

    public static ResourceReference imageForSyncDirection( Class sourceClass, String path, SyncDirection newDirection ) {

        // Returns the arrow image for a direction, resolved relative to sourceClass with path put
        // before images/. For example, readOnly with path ../ gives ../images/arrow_left.png. Both
        // write-only modes show the right arrow, while readWrite and any other value, noSync
        // included, show the two-way image.
        ResourceReference ref;

        switch( newDirection ) {
            case readOnly:
                ref = new PackageResourceReference(sourceClass, path + "images/arrow_left.png");
                break;

            case writeOnlyRelaxed:
                ref = new PackageResourceReference(sourceClass, path + "images/arrow_right.png");
                break;

            case readWrite:
                ref = new PackageResourceReference(sourceClass, path + "images/syncdirection_both.png");
                break;

            case writeOnlyStrict: // treat same as relaxed for the purposes of this image:
                ref = new PackageResourceReference(sourceClass, path + "images/arrow_right.png");
                break;

            default:
                ref = new PackageResourceReference(sourceClass, path + "images/syncdirection_both.png");
                break;

        }

        return ref;

    }

    /**
     * Steps forward in enum declaration order, wrapping from the last constant to the first
     * through the modulo. It repeats while it lands on noSync or writeOnlyStrict, so only the
     * remaining directions are returned. A null current throws NullPointerException at ordinal().
     */
    public static SyncDirection nextSyncDirection( SyncDirection current ) {

        SyncDirection[] vals = SyncDirection.values();

        do {
            current = vals[(current.ordinal() + 1) % vals.length];
        } while( current == SyncDirection.noSync || current == SyncDirection.writeOnlyStrict );
        // we will skip over SyncDirection.noSync when cycling sync directions,
        // and writeOnlyStrict (they only happen when switching between modes)

        return current;
    }

}
