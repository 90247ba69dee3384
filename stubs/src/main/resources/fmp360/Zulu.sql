-- Sample FileMaker file "Zulu" for the FileMaker stand-in (jdbc:fmp360://127.0.0.1/Zulu).
-- H2 SQL, run once when the file is first opened; the stand-in then adds a hidden modification
-- count to every table. Accounts are H2 users (ADMIN, so they may create tables): zulu / zulu.
-- Another file: put <name>.sql in the data folder (system property fmp360.dataDir).

CREATE USER IF NOT EXISTS zulu PASSWORD 'zulu' ADMIN;

CREATE TABLE "ZuluCalendarList" (
    "zulu_uuid" VARCHAR(1000000),
    "zulu_displayName" VARCHAR(1000000),
    "zulu_color" VARCHAR(1000000),
    "zulu_properties" VARCHAR(1000000),
    "zulu_databaseName" VARCHAR(1000000),
    "zulu_layoutName" VARCHAR(1000000),
    "zulu_filterKey" VARCHAR(1000000),
    "zulu_filterValue" VARCHAR(1000000),
    "zulu_dateModified" TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP NOT NULL,
    "zulu_showDaysInPast" INTEGER,
    "zulu_showDaysInFuture" INTEGER
);

CREATE TABLE "ZuluContactConfig" (
    "zulu_uuid" VARCHAR(1000000),
    "zulu_properties" VARCHAR(1000000),
    "zulu_displayName" VARCHAR(1000000),
    "zulu_databaseName" VARCHAR(1000000),
    "zulu_layoutName" VARCHAR(1000000),
    "zulu_groupLayoutName" VARCHAR(1000000)
);

-- The events layout. PK is an auto-entered serial number, Created/Modified auto-entered timestamps.
CREATE SEQUENCE "Events_PK";
CREATE TABLE "Events" (
    "PK" VARCHAR(1000000) DEFAULT CAST(NEXT VALUE FOR "Events_PK" AS VARCHAR) PRIMARY KEY,
    "UUID" VARCHAR(1000000),
    "Calendar" VARCHAR(1000000),
    "Summary" VARCHAR(1000000),
    "Description" VARCHAR(1000000),
    "Location" VARCHAR(1000000),
    "URL" VARCHAR(1000000),
    "StartDate" DATE,
    "StartTime" TIME,
    "EndDate" DATE,
    "EndTime" TIME,
    "TimeZone" VARCHAR(1000000),
    "Created" TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP,
    "Modified" TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP NOT NULL,
    "Deleted" INTEGER DEFAULT 0,
    "AlarmType" VARCHAR(1000000),
    "AlarmMinutes" INTEGER,
    "AlarmTimestamp" TIMESTAMP(3),
    "AlarmEmail" VARCHAR(1000000),
    "RequiredAttendees" VARCHAR(1000000),
    "OptionalAttendees" VARCHAR(1000000)
);

-- Two calendars on layout Events, told apart by the Calendar field. zulu_properties is the field
-- map the publish request below stores (FieldMap.toSerialized, as Publisher writes it):
-- /zulu/publish?_filename=Zulu&_layout=Events&_version=1&_fmVersion=12&PKEVENT=PK&UUID=UUID
--   &SUMMARY=Summary&DESCRIPTION=Description&LOCATION=Location&URL=URL&START_DATE=StartDate
--   &START_TIME=StartTime&END_DATE=EndDate&END_TIME=EndTime&TIMEZONE=TimeZone
--   &CREATION_TIMESTAMP=Created&MODIFICATION_TIMESTAMP=Modified&DELETED=Deleted
--   &ALARM_TYPE=AlarmType&ALARM_TRIGGER_MINUTES=AlarmMinutes&ALARM_TRIGGER_TIMESTAMP=AlarmTimestamp
--   &ALARM_EMAIL_RECIPIENTS=AlarmEmail&GREQUIREDATTENDEES=RequiredAttendees
--   &GOPTIONALATTENDEES=OptionalAttendees&EREQUIREDATTENDEES=RequiredAttendees
--   &EOPTIONALATTENDEES=OptionalAttendees
INSERT INTO "ZuluCalendarList" ("zulu_uuid", "zulu_displayName", "zulu_color", "zulu_properties", "zulu_databaseName",
        "zulu_layoutName", "zulu_filterKey", "zulu_filterValue") VALUES
    ('4f1c2a60-5b7e-4c1d-9a0e-0c6a1b2c3d01', 'Work', '#2F6FD1FF', 'H4sIAAAAAAAA/52TzVLbMBSFb/lpQqBMybSw64JOF90kD8CmnlgwKnLs2g4zMNNJ1VgwopZsZJkmG9Z9mL5a36GyE/wDlEW9k+937jmSrn7/gc1MwbtZIgYyUZppPh9cihmNI3o7OOYsjhyawvJ7sQZrx7B1Kc6YyngiCby6XBEpl1eZhtfkmt7SYa55PCQ800fz1PoEYBzeFIVBURgQLn+wqCjvfAy+fv7263AdYJ7+3DAW+wY9fD5MYXUfaB02LqCrGI1cGS8I9GZJnAs5poJp6C/DxFReDQOtjOyIwMEsz3QisGlqafPze65Zgd/AHbwk0E1VkjKlFxo+EJNjeJ9jeJ9jiG6Z1N4KMxsEDWveaXqn4P3TwVuCVXLomy0r2C1PpUg4QDIXzWKqoeOdojM0DudZkW7TGG1MJthO74plb7Wqi50gF4KqRVXvBBPHsfzzGtm2WTZTPNXm9ips20bByMdeiN1xjXZJMqMtrkvckdWG1ic+qerFoi5tBZoqbVPNKqAXhJYfTm0rRA+5kItHXIidBtdBMmp166Kx/aBXwbQ6lUy7T7cALhLZgArgwh03G43MTGkWVUx/5KNy72U3k8/xGi2dJOLmJdT4vuPa+BiP/inp2CxmTYOOjQgKUeM6t6yYKhEu0sbBWMTynWl47jWy7pScw6WZ5KxC365QH5+cIH/q4PEkREGt2l12N2eRaSrSSnfQ1j0RvVcqkaA8rve7VCHHwmTqoxH2sJnbht2ez25yrlhkHh2TEWsk7Z/46MsE+8jcZWjuCzVj7rnlrJaP9ZHOLUfWWD+he8YP/acfeuw3/wuX9c3aQAUAAA==', 'Zulu', 'Events', 'Calendar', '=Work'),
    ('4f1c2a60-5b7e-4c1d-9a0e-0c6a1b2c3d02', 'Home', '#2FA84FFF', 'H4sIAAAAAAAA/52TzVLbMBSFb/lpQqBMybSw64JOF90kD8CmnlgwKnLs2g4zMNNJ1VgwopZsZJkmG9Z9mL5a36GyE/wDlEW9k+937jmSrn7/gc1MwbtZIgYyUZppPh9cihmNI3o7OOYsjhyawvJ7sQZrx7B1Kc6YyngiCby6XBEpl1eZhtfkmt7SYa55PCQ800fz1PoEYBzeFIVBURgQLn+wqCjvfAy+fv7263AdYJ7+3DAW+wY9fD5MYXUfaB02LqCrGI1cGS8I9GZJnAs5poJp6C/DxFReDQOtjOyIwMEsz3QisGlqafPze65Zgd/AHbwk0E1VkjKlFxo+EJNjeJ9jeJ9jiG6Z1N4KMxsEDWveaXqn4P3TwVuCVXLomy0r2C1PpUg4QDIXzWKqoeOdojM0DudZkW7TGG1MJthO74plb7Wqi50gF4KqRVXvBBPHsfzzGtm2WTZTPNXm9ips20bByMdeiN1xjXZJMqMtrkvckdWG1ic+qerFoi5tBZoqbVPNKqAXhJYfTm0rRA+5kItHXIidBtdBMmp166Kx/aBXwbQ6lUy7T7cALhLZgArgwh03G43MTGkWVUx/5KNy72U3k8/xGi2dJOLmJdT4vuPa+BiP/inp2CxmTYOOjQgKUeM6t6yYKhEu0sbBWMTynWl47jWy7pScw6WZ5KxC365QH5+cIH/q4PEkREGt2l12N2eRaSrSSnfQ1j0RvVcqkaA8rve7VCHHwmTqoxH2sJnbht2ez25yrlhkHh2TEWsk7Z/46MsE+8jcZWjuCzVj7rnlrJaP9ZHOLUfWWD+he8YP/acfeuw3/wuX9c3aQAUAAA==', 'Zulu', 'Events', 'Calendar', '=Home');

-- A few events around the day the file is created.
INSERT INTO "Events" ("UUID", "Calendar", "Summary", "Description", "Location", "StartDate", "StartTime", "EndDate", "EndTime",
        "AlarmType", "AlarmMinutes", "AlarmEmail", "RequiredAttendees", "OptionalAttendees", "Deleted") VALUES
    ('9d3e0b7a-1c2f-4e5a-8b6c-000000000001', 'Work', 'Team meeting', 'Weekly planning', 'Room 1',
        DATEADD(DAY, 1, CURRENT_DATE), TIME '10:00:00', DATEADD(DAY, 1, CURRENT_DATE), TIME '11:00:00', NULL, NULL, NULL, NULL, NULL, 0),
    ('9d3e0b7a-1c2f-4e5a-8b6c-000000000002', 'Work', 'Project review', 'Quarterly review', 'Room 2',
        DATEADD(DAY, 3, CURRENT_DATE), TIME '14:00:00', DATEADD(DAY, 3, CURRENT_DATE), TIME '15:30:00', 'DISPLAY', 15, NULL,
        'ann@example.com', 'carl@example.com', 0),
    ('9d3e0b7a-1c2f-4e5a-8b6c-000000000003', 'Home', 'Dentist', NULL, 'Main Street 5',
        DATEADD(DAY, 7, CURRENT_DATE), TIME '09:00:00', DATEADD(DAY, 7, CURRENT_DATE), TIME '09:30:00', 'EMAIL', 60, 'zulu@example.com',
        NULL, NULL, 0),
    ('9d3e0b7a-1c2f-4e5a-8b6c-000000000004', 'Home', 'Holiday', 'All-day event', NULL,
        DATEADD(DAY, 14, CURRENT_DATE), NULL, DATEADD(DAY, 16, CURRENT_DATE), NULL, NULL, NULL, NULL, NULL, NULL, 0),
    ('9d3e0b7a-1c2f-4e5a-8b6c-000000000005', 'Work', 'Cancelled call', 'Deleted in a calendar client', NULL,
        DATEADD(DAY, 2, CURRENT_DATE), TIME '16:00:00', DATEADD(DAY, 2, CURRENT_DATE), TIME '16:30:00', NULL, NULL, NULL, NULL, NULL, 1);
