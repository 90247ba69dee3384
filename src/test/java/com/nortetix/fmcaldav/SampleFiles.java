package com.nortetix.fmcaldav;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * FileMaker files of the stand-in driver for tests: the sample "Zulu", or a private copy of it.
 */
public class SampleFiles {

    public static Connection open(String file) throws SQLException {
        return DriverManager.getConnection("jdbc:fmp360://127.0.0.1/" + file, "zulu", "zulu");
    }

    /** A new file created from the sample's script, so that a test may write to it. */
    public static String newCopyOfSample() throws IOException, SQLException {
        File dir = new File(System.getProperty("fmp360.dataDir", "target/fmdata"));
        dir.mkdirs();
        String name = "Test" + Long.toHexString(System.nanoTime());
        File script = new File(dir, name + ".sql");
        InputStream in = SampleFiles.class.getResourceAsStream("/fmp360/Zulu.sql");
        try {
            Files.copy(in, script.toPath());
        } finally {
            in.close();
        }
        open(name).close();
        script.delete();
        return name;
    }

    /** Runs SQL on the file: a query gives the first column of its first row (or null), an update its count. */
    public static Object sql(String file, String sql, Object... parameters) throws Exception {
        try (Connection connection = SampleFiles.open(file); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            if (!ps.execute()) {
                return ps.getUpdateCount();
            }
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
