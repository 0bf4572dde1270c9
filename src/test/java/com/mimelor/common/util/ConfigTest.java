/*
 * Checks configuration that is read from an indented XML block. With sqlCase set to lowercase,
 * SQLUtil.transformSqlCase lowers everything but quoted literals. ConfigHelper returns the stored
 * text or the given default. SAXHandler drops indentation whitespace from leaf text. The
 * before-class step writes the config before any test reads it.
 */
package com.mimelor.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimelor.common.config.ConfigHelper;
import com.mimelor.common.sax.SAXHandler;
import com.mimelor.test.TestDatabase;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigTest {

    @BeforeClass
    public static void indentedConfig() throws Exception {
        TestDatabase.useConfig("<sqlCase>lowercase</sqlCase>");
    }

    @Test
    public void sqlCaseFromIndentedConfigChangesOnlyTextOutsideLiterals() {
        assertEquals("select * from t where name='Abc'",
                SQLUtil.transformSqlCase("SELECT * FROM T WHERE NAME='Abc'"));
        // A doubled quote stays inside the literal, so 'X''y' keeps its case while the keywords
        // and names around it are lowered.
        assertEquals("update t set a='X''y' where b=1",
                SQLUtil.transformSqlCase("UPDATE T SET A='X''y' WHERE B=1"));
    }

    @Test
    public void settingsAnswerTheirTextOrTheDefault() {
        assertEquals("lowercase", ConfigHelper.fastGetConfig("common", "sqlCase"));
        assertEquals("300000", ConfigHelper.fastGetConfig("common", "cacheStatInterval", "300000"));
        assertTrue(ConfigHelper.getConfig("common") instanceof Map);
    }

    @Test
    public void leafTextLeavesOutTheIndentationBeforeIt() throws Exception {
        Map doc = new SAXHandler().parse(new ByteArrayInputStream("<a>\n  <b>1</b>\n  <c>2</c>\n</a>".getBytes()));
        Map a = (Map) doc.get("a");
        assertEquals("1", a.get("b"));
        assertEquals("2", a.get("c"));
    }
}
