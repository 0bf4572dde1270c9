/*
 * Drives option.do through one session. It adds options of types 1 and 2, checks how the list page
 * shows each type, views, edits and deletes options by id, and then checks the pager on a list
 * that is emptied and refilled. Names end in a nanoTime suffix so that the first test's rows can
 * be found and removed. The paging test deletes every row of mv_option_list instead, so it cannot
 * share that table with other data.
 */
package com.mimelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mimelor.test.TestDatabase;
import com.mimelor.test.Web;

import org.junit.Test;

public class OptionScreenIT {

    @Test
    public void optionsAreAddedListedViewedEditedAndDeleted() throws Exception {
        Web web = new Web();
        String suffix = String.valueOf(System.nanoTime());
        assertTrue(web.post("option.do", "action", "add", "type", "1", "name", "颜色" + suffix, "content", "红色").contains("操作已完成"));
        assertTrue(web.post("option.do", "action", "add", "type", "1", "name", "size" + suffix, "content", "Large").contains("操作已完成"));
        assertTrue(web.post("option.do", "action", "add", "type", "2", "name", "other" + suffix, "content", "Two").contains("操作已完成"));

        String list = web.get("option.do");
        // Type 1 options appear as select entries and type 2 only as table cells, which these four
        // checks tell apart.
        assertTrue(list.contains("<option value=\"颜色" + suffix + "\">红色</option>"));
        assertTrue(list.contains("<option value=\"size" + suffix + "\">Large</option>"));
        assertFalse(list.contains("<option value=\"other" + suffix + "\">"));
        assertTrue(list.contains("<td>other" + suffix + "</td>"));

        // The id is read from mv_option_list by the name just added.
        String id = idOf("颜色" + suffix);
        assertTrue(web.get("option.do?action=view_page&option_id=" + id).contains("<td>红色</td>"));
        assertTrue(web.get("option.do?action=edit_page&option_id=" + id).contains("value=\"红色\""));
        assertTrue(web.post("option.do", "action", "edit", "option_id", id, "type", "1", "name", "颜色" + suffix,
                "content", "蓝色").contains("操作已完成"));
        assertTrue(web.get("option.do?action=view_page&option_id=" + id).contains("<td>蓝色</td>"));

        String deleted = web.get("option.do?action=delete&option_id=" + idOf("other" + suffix));
        assertFalse(deleted.contains("other" + suffix));
        TestDatabase.execute("exoa", "delete from mv_option_list where name like '%" + suffix + "'");
    }

    @Test
    public void pagesMoveThroughTheListAndAnEmptyListShowsAnEmptyPage() throws Exception {
        // Clearing the table first makes the counts exact: 0 rows here, then 3.
        TestDatabase.execute("exoa", "delete from mv_option_list");
        Web web = new Web();
        // A plain list request comes before the pageAction requests, and each later pageAction
        // builds on the page the previous one reached in the same session.
        web.get("option.do");
        String empty = web.get("option.do?pageAction=REFLASH_PAGE&pageSize=20");
        assertTrue(empty, empty.contains("第0/0页 共0条 每页20条"));

        for (int i = 1; i <= 3; i++) {
            web.post("option.do", "action", "add", "type", "2", "name", "page" + i, "content", "c" + i);
        }
        web.get("option.do");
        // Three rows at two a page give ceil(3/2) = 2 pages, and the second page holds the single
        // remaining row.
        assertTrue(web.get("option.do?pageAction=REFLASH_PAGE&pageSize=2").contains("第1/2页 共3条 每页2条"));
        String second = web.get("option.do?pageAction=NEXT_PAGE");
        assertTrue(second.contains("第2/2页"));
        // Splitting on the link text gives one piece more than the number of occurrences, so this
        // counts exactly one view link.
        assertEquals(1, second.split("action=view_page").length - 1);
        assertTrue(web.get("option.do?pageAction=PRE_PAGE").contains("第1/2页"));
        assertTrue(web.get("option.do?pageAction=END_PAGE").contains("第2/2页"));
        assertTrue(web.get("option.do?pageAction=GO_PAGE&page=1").contains("第1/2页"));
        assertTrue(web.get("option.do?pageAction=START_PAGE").contains("第1/2页"));
        // With one record a page, the first page has no page before it.
        assertTrue(web.get("option.do?pageAction=REFLASH_PAGE&pageSize=1").contains("第1/3页 共3条 每页1条"));
        assertTrue(web.get("option.do?pageAction=PRE_PAGE").contains("第1/3页"));
        TestDatabase.execute("exoa", "delete from mv_option_list");
    }

    private static String idOf(String name) throws Exception {
        // Returns null when no option has that name.
        return TestDatabase.value("exoa", "select option_id from mv_option_list where name = '" + name + "'");
    }
}
