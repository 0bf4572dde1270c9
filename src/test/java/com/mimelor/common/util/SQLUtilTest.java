/*
 * Exercises SQLUtil against real tables through the exsaas data source. It runs an insert, read,
 * update, page, list and delete cycle on saas_server. It also checks that a keyless update and a
 * count without count(*) are refused, that a rolled-back row does not survive, that a comma-listed
 * key deletes several rows, and that an unconvertible value is refused. Each row id carries a
 * nanoTime suffix, so each run writes its own rows.
 */
package com.mimelor.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mimelor.test.TestDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs with the shipped config/exoa-config.xml. */
public class SQLUtilTest {

    @BeforeClass
    public static void bind() throws Exception {
        TestDatabase.bind(true);
    }

    @Test
    public void rowIsInsertedReadUpdatedAndDeletedByTableMetadata() throws Exception {
        // The table is named in upper case, as the SaaS DAOs do; PostgreSQL keeps it in lower case.
        SQLUtil util = SQLUtil.getInstance("java:comp/env/jdbc/exsaas");
        String id = "sqlutil-" + System.nanoTime();
        Map row = new HashMap();
        row.put("server_id", id);
        row.put("SERVER_NAME", "first");
        row.put("port", "8080");
        // A key that names no column is dropped rather than failing the insert, and the mixed-case
        // SERVER_NAME still matches its lower-case column, as the returned count of 1 and the read
        // below show.
        row.put("not_a_column", "ignored");
        assertEquals(1, util.insert("SAAS_SERVER", row));

        Map key = new HashMap();
        key.put("server_id", id);
        Map read = util.getRecordInfo("SAAS_SERVER", key);
        assertEquals("first", read.get("server_name"));
        // The port was written as the string "8080" but comes back as an Integer, so values are
        // converted by column type in both directions.
        assertEquals(new Integer(8080), read.get("port"));

        row.put("SERVER_NAME", "second");
        // A null in the map sets the column to null instead of leaving it unchanged, as the next
        // read shows.
        row.put("port", null);
        assertEquals(1, util.update("SAAS_SERVER", row));
        read = util.getRecordInfo("SAAS_SERVER", key);
        assertEquals("second", read.get("server_name"));
        assertNull(read.get("port"));

        ArrayList params = new ArrayList(Arrays.asList(new Object[] { id }));
        // This asks for page 1 with 10 rows per page, so the single row matching the id must be in
        // its list.
        assertEquals(1, util.getPage("select * from saas_server where server_id = ?", params, 1, 10).getList().size());
        ArrayList rows = util.getRecordList(new ArrayList(Arrays.asList(new Object[] { "SAAS_SERVER" })), null, params,
                "server_id = ?", null);
        assertEquals("second", ((Map) rows.get(0)).get("server_name"));

        assertEquals(1, util.delete("SAAS_SERVER", key));
        // A missing row gives null from getRecordInfo, not an empty map.
        assertNull(util.getRecordInfo("SAAS_SERVER", key));
    }

    @Test
    public void keyedStatementsFollowTheirRules() throws Exception {
        SQLUtil util = SQLUtil.getInstance("java:comp/env/jdbc/exsaas");
        String a = "rule-a-" + System.nanoTime();
        String b = "rule-b-" + System.nanoTime();
        Map row = new HashMap();
        row.put("server_id", a);
        // Both inserts reuse one map; only server_id changes between them.
        util.insert("SAAS_SERVER", row);
        row.put("server_id", b);
        util.insert("SAAS_SERVER", row);

        Map keyless = new HashMap();
        keyless.put("server_name", "x");
        try {
            util.update("SAAS_SERVER", keyless);
            fail("an update needs the key");
        } catch (SQLException expected) {
        }
        try {
            // count(1) is refused because the count query has to contain count(*) itself.
            util.queryRecordCount("select count(1) from saas_server", null);
            fail("a count needs count(*)");
        } catch (SQLException expected) {
        }

        // A row written in the transaction reads back in it; rolled back, it is gone once the transaction ends.
        util.beginTransaction();
        row.put("server_id", "rule-rolled-back-" + System.nanoTime());
        util.insert("SAAS_SERVER", row);
        // A read made between beginTransaction and endTransaction sees the uncommitted insert.
        assertEquals(row.get("server_id"), util.getRecordInfo("SAAS_SERVER", row).get("server_id"));
        util.rollback();
        util.endTransaction();
        // This read comes after endTransaction, so it shows only what the rollback left.
        assertNull(util.getRecordInfo("SAAS_SERVER", row));

        // A key value with commas deletes each listed key.
        Map both = new HashMap();
        // With a = "rule-a-1" and b = "rule-b-2", the value is rule-a-1, 'rule-b-2': one id
        // unquoted and one already quoted. The delete still matches and counts both rows.
        both.put("server_id", a + ", '" + b + "'");
        assertEquals(2, util.delete("SAAS_SERVER", both));
    }

    @Test
    public void valuesConvertBothWaysWithoutLoss() throws Exception {
        SQLUtil util = SQLUtil.getInstance("java:comp/env/jdbc/exsaas");
        Map row = new HashMap();
        row.put("server_id", "convert-" + System.nanoTime());
        row.put("port", "not a number");
        try {
            util.insert("SAAS_SERVER", row);
            fail("a value the column cannot take must not be stored as null");
        } catch (SQLException expected) {
        }
        // The refused insert leaves no row behind under that id.
        assertNull(util.getRecordInfo("SAAS_SERVER", row));

        // 12345678901 is beyond int range, so all of its digits must survive the conversion; the
        // check compares them through toString.
        Map read = util.queryRecordInfo("select 12345678901::numeric(15, 0) as id", null);
        assertEquals("12345678901", read.get("id").toString());
    }
}
