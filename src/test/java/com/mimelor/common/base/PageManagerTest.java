/*
 * Covers two helpers: PageManager joining its search condition onto the query condition, and
 * BaseAction.getIntervalDate listing the days a time range touches.
 */
package com.mimelor.common.base;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PageManagerTest {

    @Test
    public void theSearchConditionIsJoinedOnceHoweverOftenThePageMoves() throws Exception {
        PageManager pm = new PageManager(10);
        pm.setQueryCondition("type = '1'");
        pm.setSearchCondition("name like 'a%'");
        // Moving to the first page twice must still join the search condition only once.
        pm.activePageAction(PageManager.startPage, null);
        pm.activePageAction(PageManager.startPage, null);
        assertEquals("type = '1' and name like 'a%'", pm.getQueryCondition());
    }

    @Test
    public void aRangeWithinOneDayGivesThatDay() throws Exception {
        List days = BaseAction.getIntervalDate("2024-03-05 10:00:00", "2024-03-05 18:30:00");
        assertEquals(1, days.size());
        // The 5th at 10:00 to the 7th at 09:00 touches three calendar days, so three entries,
        // although the span is under 48 hours.
        assertEquals(3, BaseAction.getIntervalDate("2024-03-05 10:00:00", "2024-03-07 09:00:00").size());
    }
}
