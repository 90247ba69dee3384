package com.nortetix.fmcaldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class FMErrorCodesTest {

    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        try {
            DriverManager.getConnection("jdbc:fmp360://127.0.0.1/Zulu", "zulu", "wrong").close();
            fail();
        } catch (SQLException e) {
            assertTrue(new FMErrorCodes().isUnauthorizedException(e));
            assertEquals(212, e.getErrorCode());
            assertEquals("28000", e.getSQLState());
        }
    }

    @Test
    public void missingFieldTableAndFileGiveTheirCodes() throws Exception {
        Connection conn = SampleFiles.open("Zulu");
        try {
            assertEquals(102, errorCode(conn, "SELECT \"NoSuchField\" FROM \"Events\""));
            int table = errorCode(conn, "SELECT zulu_uuid FROM NoSuchLayout");
            assertTrue(new FMErrorCodes().isMissingTable(new SQLException("", "", table)));
            assertFalse(new FMErrorCodes().isUnauthorizedException(new SQLException("", "", table)));
        } finally {
            conn.close();
        }
        try {
            SampleFiles.open("NoSuchFile");
            fail();
        } catch (SQLException e) {
            assertEquals(802, e.getErrorCode());
        }
    }

    private static int errorCode(Connection conn, String sql) {
        try {
            conn.prepareStatement(sql).executeQuery();
            return 0;
        } catch (SQLException e) {
            return e.getErrorCode();
        }
    }
}
