/*
 * Runs PDao against the exoa database bound by TestDatabase. A row with quoted text is inserted,
 * updated, read back and group-deleted in mv_option_list. A page is read from an inline VALUES
 * table, and a query on a missing table must throw. Row maps carry the table and key column under
 * the Map2Sql TABLE_NAME and KEY_NAME entries, next to the column values.
 */
package com.mimelor.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mimelor.test.TestDatabase;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs with the shipped config/exoa-config.xml. */
public class PDaoTest {

    @BeforeClass
    public static void bind() throws Exception {
        TestDatabase.bind(false);
    }

    @Test
    public void valuesWithQuotesAreWrittenReadAndDeletedAsTheyAre() throws Exception {
        int id = (int) (System.nanoTime() % 1000000000);
        PDao dao = new PDao();
        Map row = new HashMap();
        row.put(Map2Sql.TABLE_NAME, "mv_option_list");
        row.put(Map2Sql.KEY_NAME, "option_id");
        row.put("option_id", String.valueOf(id));
        // The apostrophe must survive the insert and the read unchanged.
        row.put("name", "O'Brien");
        dao.insert(row);
        assertEquals("O'Brien", dao.getSingleRecord(row).get("name"));

        // Text shaped like an injected condition must be stored literally and change only this
        // row.
        row.put("name", "it's ' or '1'='1");
        dao.update(row);
        assertEquals("it's ' or '1'='1", dao.getSingleRecord(row).get("name"));

        row.put("option_id", (id + 1) + "");
        dao.insert(row);
        // deleteGroup takes the key as a comma-separated list, here both ids, and removes both
        // rows.
        row.put("option_id", id + ", " + (id + 1));
        dao.deleteGroup(row);
        row.put("option_id", String.valueOf(id));
        // After the delete, reading the first id gives null rather than an empty map.
        assertNull(dao.getSingleRecord(row));
    }

    @Test
    public void pagesKeepNullsAndDecimals() throws Exception {
        // A PostgreSQL VALUES list aliased as t yields two rows without a table: one with a
        // numeric of nine decimals and a 7, one with both columns null.
        String from = " from (values (1, 12345.678901234::numeric, 7), (2, null, null)) t(n, amount, i)";
        // Page 1 with size 2 holds both rows, and the result map carries them under list.
        List page = (List) new PDao().getRecordList(from, " order by n", 1, 2).get("list");
        // The numeric comes back as a BigDecimal with all its digits.
        assertEquals(new BigDecimal("12345.678901234"), ((Map) page.get(0)).get("amount"));
        assertNull(((Map) page.get(1)).get("amount"));
        assertNull(((Map) page.get(1)).get("i"));
    }

    @Test
    public void aFailingPageThrows() throws Exception {
        try {
            // An error in the page query must reach the caller as an exception, not as an empty
            // page.
            new PDao().getRecordList(" from no_such_table", "", 1, 10);
            fail("a failing query must throw");
        } catch (Exception expected) {
        }
    }
}
