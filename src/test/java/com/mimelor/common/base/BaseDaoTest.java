/*
 * Checks that BaseDao.create fills in a guid for a new row whose object has none, and leaves a
 * given guid as it is. Marked supplies the row through toMap. Its setMap changes nothing, because
 * results are read back by SQL rather than through the object.
 */
package com.mimelor.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.mimelor.test.TestDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs with the shipped config/exoa-config.xml. */
public class BaseDaoTest {

    /** An object of a table with a guid column. */
    public static class Marked extends BaseObject {
        int id;
        String guid;

        public Map toMap() {
            Map map = new HashMap();
            map.put("id", new Integer(id));
            map.put("guid", guid);
            return map;
        }

        public BaseObject setMap(Map map) {
            return this;
        }
    }

    @BeforeClass
    public static void bind() throws Exception {
        TestDatabase.bind(false);
        // The if not exists clause lets reruns reuse the table, so rows from earlier runs remain
        // in it.
        TestDatabase.execute("exoa", "create table if not exists test_marked (id integer primary key, guid varchar(100))");
    }

    @Test
    public void aNewObjectGetsAGuidAndAnObjectWithOneKeepsIt() throws Exception {
        BaseDao dao = new BaseDao("test_marked", "id");
        Marked fresh = new Marked();
        // Nanosecond time modulo 10^9 fits in an int and differs between runs, so the primary key
        // is unlikely to clash with rows kept from earlier runs.
        fresh.id = (int) (System.nanoTime() % 1000000000);
        dao.create(fresh);
        assertNotNull(TestDatabase.value("exoa", "select guid from test_marked where id = " + fresh.id));

        Marked kept = new Marked();
        kept.id = fresh.id + 1;
        // A guid already set on the object must reach the row unchanged.
        kept.guid = "given";
        dao.create(kept);
        assertEquals("given", TestDatabase.value("exoa", "select guid from test_marked where id = " + kept.id));
    }
}
