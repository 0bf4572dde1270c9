/*
 * Checks that the task manager servlet starts only timer_service rows whose start_flag is "1" and
 * stops them again when destroyed. Setup inserts one flagged row and one unflagged row. The test
 * calls init and then destroy, in that order, and after each step reads both the manager's task
 * pool and each row's status column. Cleanup deletes both rows by their ids.
 */
package com.mimelor.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mimelor.common.util.SQLUtil;
import com.mimelor.test.TestDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TaskServiceTest {

    /**
     * These are the ids that TaskDao writes back into the inserted maps; setup, the test and
     * cleanup all share them.
     */
    private static int flagged;
    private static int unflagged;

    @BeforeClass
    public static void twoTasks() throws Exception {
        TestDatabase.useConfig("<cacheSynchronizer>standalone</cacheSynchronizer>");
        TestDatabase.bind(false);
        flagged = insert("flagged", "1");
        unflagged = insert("unflagged", "0");
    }

    @AfterClass
    public static void removeTasks() throws Exception {
        TestDatabase.execute("exoa", "delete from timer_service where id in (" + flagged + "," + unflagged + ")");
    }

    @Test
    public void flaggedTasksStartWithTheServiceAndStopWithIt() throws Exception {
        TaskMgrStartServlet servlet = new TaskMgrStartServlet();
        servlet.init();
        assertTrue(pooled(flagged));
        assertFalse(pooled(unflagged));
        assertEquals("1", status(flagged));
        assertFalse("1".equals(status(unflagged)));

        servlet.destroy();
        assertFalse(pooled(flagged));
        assertEquals("0", status(flagged));
    }

    private static int insert(String name, String startFlag) throws Exception {
        Map row = new HashMap();
        // The nanoTime suffix gives each row name a value distinct from the names of rows left
        // over from earlier runs.
        row.put("name", name + "-" + System.nanoTime());
        row.put("class_name", Cat.class.getName());
        row.put("period", "100");
        row.put("first_delay", "0");
        row.put("start_flag", startFlag);
        new TaskDao().insert(row);
        // TaskDao.insert puts the generated key back into the map under "id" as an Integer, which
        // is the only place this id comes from.
        return ((Integer) row.get("id")).intValue();
    }

    private static boolean pooled(int id) throws Exception {
        for (Iterator it = TaskManager.getInstance().getTaskPool().iterator(); it.hasNext();) {
            if (((Task) it.next()).getId() == id) {
                return true;
            }
        }
        return false;
    }

    private static String status(int id) throws Exception {
        // The status goes through String.valueOf, so a null column reads as the text "null"; the
        // unflagged check accepts that as not started.
        return String.valueOf(SQLUtil.getInstance().getRecordInfo("timer_service", "id=" + id, null).get("status"));
    }
}
