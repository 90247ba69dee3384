/*
 * Stand-in for FileMaker Server's hosted files (behind the jdbc:fmp360 driver): each FileMaker file
 * is an embedded H2 database in the folder named by system property fmp360.dataDir (default
 * target/fmdata). A file that does not exist yet is created from <name>.sql in that folder, or
 * from a sample shipped as resource fmp360/<name>.sql; the script creates its accounts (H2 users).
 */
package com.nortetix.fmpjdbc;

import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

final class FmFiles {
    static final String MOD_COUNT = "_modcount";
    /** Samples shipped as resources fmp360/NAME.sql. */
    private static final String[] SAMPLES = {"Zulu"};
    private static final String OPTIONS = ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    static File dataDir() {
        return new File(System.getProperty("fmp360.dataDir", "target/fmdata")).getAbsoluteFile();
    }

    /** Opens a file with a FileMaker account; creates it from its script on first use. */
    static synchronized Connection open(String name, String user, String password) throws SQLException {
        try {
            File dir = dataDir();
            String stem = find(dir, name, ".mv.db");
            if (stem == null) {
                stem = create(dir, name);
            }
            Properties props = new Properties();
            props.put("user", user == null ? "" : user);
            props.put("password", password == null ? "" : password);
            return org.h2.Driver.load().connect(url(dir, stem) + ";IFEXISTS=TRUE", props);
        } catch (SQLException e) {
            throw FmJdbc.translate(e);
        }
    }

    /** Names of the files this server hosts (existing or ready to be created). */
    static synchronized List<String> names() {
        TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        File[] files = dataDir().listFiles();
        for (File each : files == null ? new File[0] : files) {
            String n = each.getName();
            if (n.endsWith(".mv.db")) names.add(n.substring(0, n.length() - 6));
            if (n.endsWith(".sql")) names.add(n.substring(0, n.length() - 4));
        }
        for (String each : SAMPLES) names.add(each);
        return new ArrayList<String>(names);
    }

    private static String url(File dir, String stem) {
        return "jdbc:h2:file:" + new File(dir, stem).getPath() + OPTIONS;
    }

    private static String find(File dir, String name, String suffix) {
        File[] files = dir.listFiles();
        for (File each : files == null ? new File[0] : files) {
            String n = each.getName();
            if (n.endsWith(suffix) && n.substring(0, n.length() - suffix.length()).equalsIgnoreCase(name)) {
                return n.substring(0, n.length() - suffix.length());
            }
        }
        return null;
    }

    private static String create(File dir, String name) throws SQLException {
        if (name.isEmpty() || name.startsWith(".") || name.matches(".*[/\\\\;:*?\"<>|].*")) {
            throw missing(name);
        }
        String stem = find(dir, name, ".sql");
        String script;
        try {
            if (stem != null) {
                script = new String(Files.readAllBytes(new File(dir, stem + ".sql").toPath()), StandardCharsets.UTF_8);
            } else {
                for (String each : SAMPLES) {
                    if (each.equalsIgnoreCase(name)) stem = each;
                }
                InputStream in = stem == null ? null : FmFiles.class.getResourceAsStream("/fmp360/" + stem + ".sql");
                if (in == null) {
                    throw missing(name);
                }
                script = IOUtils.inputStreamAsString(in);
            }
        } catch (IOException e) {
            throw new SQLException("Could not read the script of file " + name, e);
        }
        dir.mkdirs();
        // The creating H2 user gets a throw-away password: only the script's accounts can log in.
        Properties props = new Properties();
        props.put("user", "_fmp360_setup");
        props.put("password", Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(new SecureRandom().nextLong()));
        Connection conn = org.h2.Driver.load().connect(url(dir, stem), props);
        try {
            Statement st = conn.createStatement();
            try {
                for (String each : FmSql.statements(script)) st.execute(each);
            } catch (SQLException e) {
                st.execute("SHUTDOWN");
                new File(dir, stem + ".mv.db").delete();
                throw e;
            }
            prepareTables(conn);
        } finally {
            conn.close();
        }
        return stem;
    }

    /** Gives every table the hidden modification count and its trigger. */
    private static void prepareTables(Connection conn) throws SQLException {
        Statement st = conn.createStatement();
        try {
            List<String> tables = new ArrayList<String>();
            ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_TYPE='BASE TABLE'");
            while (rs.next()) tables.add(rs.getString(1));
            for (String each : tables) {
                String table = '"' + each.replace("\"", "\"\"") + '"';
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS \"" + MOD_COUNT + "\" BIGINT INVISIBLE DEFAULT 0 NOT NULL");
                st.execute("CREATE TRIGGER IF NOT EXISTS \"" + each.replace("\"", "\"\"") + "_fmmod\" BEFORE UPDATE ON " + table
                        + " FOR EACH ROW CALL '" + FmModTrigger.class.getName() + "'");
            }
        } finally {
            st.close();
        }
    }

    static FileMakerException missing(String name) {
        return new FileMakerException("File \"" + name + "\" is not hosted on this server", "HY000", 802, null);
    }
}
