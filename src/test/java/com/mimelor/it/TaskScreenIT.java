/*
 * Adds two timer tasks through task.do and checks the duplicate-name rule on both add and edit. It
 * follows each task's status column in timer_service. The Dog task is allowed three runs 300 ms
 * apart and is expected to stop by itself, while the Cat task is started and stopped by hand.
 * Names carry a nanoTime suffix, and both tasks are deleted at the end.
 */
package com.mimelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mimelor.test.TestDatabase;
import com.mimelor.test.Web;

import org.junit.Test;

public class TaskScreenIT {

    @Test
    public void tasksAreAddedStartedStoppedAndRunOutTheirAllowedTimes() throws Exception {
        Web web = new Web();
        String dog = "dog-" + System.nanoTime();
        String cat = "cat-" + System.nanoTime();
        assertTrue(web.post("task.do", "action", "add", "name", dog, "class_name", "com.mimelor.common.service.Dog",
                "period", "300", "first_delay", "0", "allow_times", "3", "start_flag", "0").contains("操作已完成"));
        assertTrue(web.post("task.do", "action", "add", "name", cat, "class_name", "com.mimelor.common.service.Cat",
                "period", "1000", "first_delay", "0", "start_flag", "0").contains("操作已完成"));
        // A second add under a name already taken is refused with the same-name message.
        assertTrue(web.post("task.do", "action", "add", "name", cat, "class_name", "com.mimelor.common.service.Cat",
                "period", "1000").contains("存在同名的任务"));
        String dogId = TestDatabase.value("exoa", "select id from timer_service where name = '" + dog + "'");
        String catId = TestDatabase.value("exoa", "select id from timer_service where name = '" + cat + "'");
        String list = web.get("task.do");
        assertTrue(list.contains("<td>" + dog + "</td>") && list.contains("id=" + catId + "&action=task_start"));

        web.get("task.do?action=task_start&id=" + dogId);
        assertEquals("1", status(dogId));
        // Three runs at a 300 ms period with no first delay take about 600 ms; polling every 100
        // ms for up to 50 rounds gives the task about five seconds to set its status back to 0.
        for (int i = 0; i < 50 && "1".equals(status(dogId)); i++) {
            Thread.sleep(100);
        }
        assertEquals("0", status(dogId));

        web.get("task.do?action=task_start&id=" + catId);
        assertEquals("1", status(catId));
        web.get("task.do?action=task_stop&id=" + catId);
        assertEquals("0", status(catId));

        assertTrue(web.get("task.do?action=view_page&id=" + catId).contains("<td>com.mimelor.common.service.Cat</td>"));
        assertTrue(web.get("task.do?action=edit_page&id=" + catId).contains("value=\"" + cat + "\""));
        // Renaming Cat to Dog's name fails the same-name check on edit as well.
        assertTrue(web.post("task.do", "action", "edit", "id", catId, "name", dog, "class_name",
                "com.mimelor.common.service.Cat", "period", "1000").contains("存在同名的任务"));
        assertTrue(web.post("task.do", "action", "edit", "id", catId, "name", cat + "-renamed", "class_name",
                "com.mimelor.common.service.Cat", "period", "1000").contains("操作已完成"));
        web.get("task.do?action=delete&id=" + dogId);
        // The page returned after the delete must not contain the original Cat name, and since the
        // renamed task starts with that name, this also covers the new name.
        assertFalse(web.get("task.do?action=delete&id=" + catId).contains(cat));
    }

    private static String status(String id) throws Exception {
        return TestDatabase.value("exoa", "select status from timer_service where id = " + id);
    }
}
