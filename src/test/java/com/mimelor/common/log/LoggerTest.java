/*
 * Exercises Logger end to end against the exoa database. Logs added through the static
 * Logger.addLog are written by the registered LogListener, then counted, filtered, exported to
 * files, rendered as XML and cleared. Log categories are added, changed, aged and auto-cleared.
 * Writes land asynchronously, so each test polls the row count before asserting. The after-class
 * hook deletes every row under the run's category ids.
 */
package com.mimelor.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimelor.common.UserInfo;
import com.mimelor.common.event.EventRepository;
import com.mimelor.test.TestDatabase;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoggerTest {

    /**
     * A category between 100000 and 899999 that changes per run. CATEGORY + 1 is the one created
     * by the category test.
     */
    private static final int CATEGORY = 100000 + (int) (System.nanoTime() % 800000);
    private static Logger logger;

    @BeforeClass
    public static void listenerRegistered() throws Exception {
        File oapath = TestDatabase.useConfig("<cacheSynchronizer>standalone</cacheSynchronizer>");
        // user.home is pointed at the directory useConfig returned, so anything resolved from the
        // home directory lands there.
        System.setProperty("user.home", oapath.getPath());
        TestDatabase.bind(false);
        // Registered before any addLog call, so the events raised by addLog find it.
        EventRepository.addListener(new LogListener());
        logger = new Logger();
    }

    @AfterClass
    public static void removeRows() throws Exception {
        TestDatabase.execute("exoa", "delete from log_message where category_id in (" + CATEGORY + "," + (CATEGORY + 1) + ")");
        TestDatabase.execute("exoa", "delete from log_category where id = " + (CATEGORY + 1));
    }

    @Test
    public void logsAreWrittenFilteredExportedAndCleared() throws Exception {
        Logger.addLog(user("张三", "127.0.0.1", "zhang-pc"), Logger.ERROR_TYPE, CATEGORY, "磁盘已满", "disk", "check");
        Logger.addLog(user("李四", "127.0.0.2", "li-pc"), Logger.WARNING_TYPE, CATEGORY, "login slow", "auth", "login");
        // A log without a user. It is read back below with an empty username and ip rather than
        // null.
        Logger.addLog((UserInfo) null, Logger.IMFORMATION_TYPE, CATEGORY, "startup", "system", "boot");
        // Polls for up to about 5 seconds until all three rows are written.
        for (int i = 0; i < 50 && logger.getLogCountByCategory(CATEGORY) < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, logger.getLogCountByCategory(CATEGORY));
        List rows = logger.getLogsByCategory(CATEGORY, 1, 10);
        assertEquals(3, rows.size());
        Map system = (Map) logger.getLogsByCondition(CATEGORY, null, "system", null, null, null, null, 1, 10).get(0);
        assertEquals("", system.get("username"));
        assertEquals("", system.get("ip"));

        // The six condition arguments after the category match description, source, operation,
        // username, ip and machine, in that order. Description, username and machine match on part
        // of the text, as 磁盘, 李 and zhang show.
        assertEquals(1, logger.getLogCountByCondition(CATEGORY, "磁盘", null, null, null, null, null));
        assertEquals(1, logger.getLogCountByCondition(CATEGORY, null, "auth", null, null, null, null));
        assertEquals(1, logger.getLogCountByCondition(CATEGORY, null, null, "boot", null, null, null));
        assertEquals(1, logger.getLogCountByCondition(CATEGORY, null, null, null, "李", null, null));
        assertEquals(1, logger.getLogCountByCondition(CATEGORY, null, null, null, null, "127.0.0.2", null));
        assertEquals(1, logger.getLogCountByCondition(CATEGORY, null, null, null, null, null, "zhang"));
        Map li = (Map) logger.getLogsByCondition(CATEGORY, null, null, null, "李四", null, null, 1, 10).get(0);
        assertEquals("li-pc", li.get("machine"));
        // The type comes back as an Integer, while the exported files show a type word.
        assertEquals(new Integer(Logger.WARNING_TYPE), li.get("type"));

        // produceLogFile and the other export methods return a file name. Each log becomes one
        // line that starts with its type word and description and ends with source, operation,
        // username, ip and machine.
        String all = read(logger.produceLogFile(CATEGORY, 1, 10));
        assertTrue(all, all.contains("error 磁盘已满 ") && all.contains(" disk check 张三 127.0.0.1 zhang-pc\n"));
        assertEquals(3, all.split("\n").length);
        String auth = read(logger.produceLogFileByCondition(CATEGORY, null, "auth", null, null, null, null, 1, 10));
        assertTrue(auth, auth.startsWith("warning login slow ") && auth.split("\n").length == 1);
        String xml = read(logger.toXMLString(rows));
        // Descriptions are wrapped in CDATA with a space on each side, and a missing user gives an
        // empty username element.
        assertTrue(xml, xml.contains("<description><![CDATA[ startup ]]></description>") && xml.contains("<username></username>"));

        logger.clearLogByCondition(CATEGORY, null, null, null, null, "127.0.0.1", null);
        assertEquals(2, logger.getLogCountByCategory(CATEGORY));
        logger.clearLog(CATEGORY);
        assertEquals(0, logger.getLogCountByCategory(CATEGORY));
    }

    @Test
    public void categoriesNameTheirDisplayColumnsAndCountPastDays() throws Exception {
        Map category = new HashMap();
        category.put("id", new Integer(CATEGORY + 1));
        // Display columns are given as comma-separated codes. The four codes here yield four
        // column maps in the order given.
        category.put("display_columns", "1,2,4,7");
        category.put("past_days", new Integer(0));
        logger.addCategory(category);
        List columns = logger.getDisplayColumn(CATEGORY + 1);
        assertEquals(4, columns.size());
        // Code 4 maps to the column named 时间, and code 7 maps to the column code username.
        assertEquals("时间", ((Map) columns.get(2)).get("columnName"));
        assertEquals("username", ((Map) columns.get(3)).get("columnCode"));

        category.put("display_columns", "5");
        logger.updateCategory(category);
        // After the update, code 5 alone maps to source.
        assertEquals("source", ((Map) logger.getDisplayColumn(CATEGORY + 1).get(0)).get("columnCode"));
        // With argument 3 on a category whose past_days is 0, past_days reads 4 afterwards.
        // String.valueOf avoids depending on the numeric type the query returns.
        logger.pastDaysAddOne(CATEGORY + 1, (short) 3);
        assertEquals("4", String.valueOf(((Map) logger.getCategory(CATEGORY + 1).get(0)).get("past_days")));
        assertTrue(logger.getCategorys().size() >= 1);

        Logger.addLog((UserInfo) null, Logger.DEBUG_TYPE, CATEGORY + 1, "old", "system", "boot");
        for (int i = 0; i < 50 && logger.getLogCountByCategory(CATEGORY + 1) < 1; i++) {
            Thread.sleep(100);
        }
        // autoClearLog removes the category's logs and sets past_days back to 0.
        logger.autoClearLog(CATEGORY + 1);
        assertEquals(0, logger.getLogCountByCategory(CATEGORY + 1));
        assertEquals("0", String.valueOf(((Map) logger.getCategory(CATEGORY + 1).get(0)).get("past_days")));
    }

    private static UserInfo user(String name, String ip, String machine) {
        UserInfo user = new UserInfo();
        user.setUsername(name);
        user.setIp(ip);
        user.setMachine(machine);
        return user;
    }

    private static String read(String fileName) throws Exception {
        // Decodes the whole file with the platform default charset.
        return new String(Files.readAllBytes(new File(fileName).toPath()), Charset.defaultCharset());
    }
}
