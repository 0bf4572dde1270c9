package com.mimelor.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimelor.common.base.BaseAction;
import com.mimelor.common.db.DBOperate;
import com.mimelor.common.db.PDao;
import com.mimelor.test.TestDatabase;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class SharedCallsTest {

    private static final String FIVE_ROWS = " from (values (1),(2),(3),(4),(5)) as t(n)";

    @BeforeClass
    public static void bind() throws Exception {
        TestDatabase.bind(false);
    }

    @Test
    public void iso7064CheckCharacterIsReducedModM() {
        assertEquals('0', ISO7064MixedSystem.getCheckerCharacter("6", ISO7064MixedSystem.SYSTEM_TYPE_MOD_11_10));
        assertEquals('5', ISO7064MixedSystem.getCheckerCharacter("0794", ISO7064MixedSystem.SYSTEM_TYPE_MOD_11_10));
        assertTrue(ISO7064MixedSystem.getCheckerCharacter("J", ISO7064MixedSystem.SYSTEM_TYPE_MOD_37_36) != '\u0000');
        assertTrue(ISO7064MixedSystem.getCheckerCharacter("O", ISO7064MixedSystem.SYSTEM_TYPE_MOD_27_26) != '\u0000');
        // Inputs in each system's own characters: digits, letters, and both.
        String[][] inputs = { { "6", "0794", "123456789", "20261216" }, { "O", "ABCXYZ", "QWERTY", "MIMELOR" },
                { "J", "400002195C012004A10000", "A1B2C3", "ZZ9" } };
        int[] systems = { ISO7064MixedSystem.SYSTEM_TYPE_MOD_11_10, ISO7064MixedSystem.SYSTEM_TYPE_MOD_27_26,
                ISO7064MixedSystem.SYSTEM_TYPE_MOD_37_36 };
        for (int j = 0; j < systems.length; j++) {
            for (int i = 0; i < inputs[j].length; i++) {
                String verified = ISO7064MixedSystem.getVerifiedString(inputs[j][i], systems[j]);
                assertTrue(verified, ISO7064MixedSystem.verify(verified, systems[j]));
            }
        }
    }

    @Test
    public void pagedReadersStartWithThePagesFirstRow() throws Exception {
        List page2 = (List) new DBOperate().getRecordList(FIVE_ROWS, " order by n", 2, 2, null).get("list");
        assertEquals(new Integer(3), ((Map) page2.get(0)).get("n"));
        assertEquals(2, page2.size());
        List page1 = (List) new PDao().getRecordListInObject(FIVE_ROWS, " order by n", 1, 2).get("list");
        assertEquals(new Integer(1), ((Map) page1.get(0)).get("n"));
        assertEquals(new Integer(2), ((Map) page1.get(1)).get("n"));
    }

    @Test
    public void resourceDefaultIsOnlyForAMissingKey() throws Exception {
        BaseAction action = new BaseAction();
        assertEquals("Hello {0}", action.getResource("com.mimelor.test.messages", "greeting", "fallback"));
        assertEquals("fallback", action.getResource("com.mimelor.test.messages", "missing", "fallback"));
    }

    @Test
    public void htmlStringIsEscapedForText() {
        assertEquals("&lt;b&gt;&amp;<br>x", HtmlUtils.getHtmlString(Collections.singletonMap("f", "<b>&\nx"), "f"));
    }

    @Test
    public void datesAndTimesWithoutEveryPartStillConvert() {
        assertEquals(" 10:20", HtmlUtils.getTimeStameString(Collections.singletonMap("t", "2024-03-05 10:20:30"), "t"));
        assertEquals("10:20", HtmlUtils.getTimeStameString(Collections.singletonMap("t", "10:20:30"), "t"));
        assertEquals("2024年3月0日", HtmlUtils.convertChinaFormat("2024-03"));
    }

    @Test
    public void aDaylightSavingChangeCostsNoDay() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(30, new CalendarTool().getIntervalDays("2024-03-01", "2024-03-31"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
