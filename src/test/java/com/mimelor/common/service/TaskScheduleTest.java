/*
 * Checks when TaskManager first runs an hourly Task: at a given time of day, at firstTime, or
 * after firstDelay. All tasks are stopped after the class.
 */
package com.mimelor.common.service;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Test;

public class TaskScheduleTest {

    private static final long HOUR = 3600000L;

    @AfterClass
    public static void stop() throws Exception {
        TaskManager.getInstance().stopAll();
    }

    @Test
    public void firstRunFollowsTheTimeOfDayOrTheFirstTimeOrTheDelay() throws Exception {
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Midnight today in local time, so now - midnight is the current time of day in
        // milliseconds.
        long midnight = day.getTimeInMillis();

        // A time of day one minute ahead runs today, one minute from now. One minute past runs
        // tomorrow, 24 hours later.
        assertFirstRun(task(now - midnight + 60000, null, 0), now + 60000);
        assertFirstRun(task(now - midnight - 60000, null, 0), now - 60000 + 24 * HOUR);
        // With dateTime -1, a firstTime still ahead is used, while one already past gives way to
        // now plus the 120000 ms delay.
        assertFirstRun(task(-1, new Date(now + 60000), 0), now + 60000);
        assertFirstRun(task(-1, new Date(now - 60000), 120000), now + 120000);
    }

    private static Task task(long dateTime, Date firstTime, long firstDelay) {
        // Cat names the class the task runs, and HOUR is its period.
        Task task = new Task("schedule", Cat.class.getName(), firstTime, HOUR);
        task.setDateTime(dateTime);
        task.setFirstDelay(firstDelay);
        return task;
    }

    /** A fixed-rate task not yet run reports its first run less one period. */
    private static void assertFirstRun(Task task, long expected) throws Exception {
        TaskManager.getInstance().start(task);
        assertEquals(Task.TASK_STATUS_STARTED, task.getStatus());
        // Compared within 1000 ms, because now was read before start was called.
        assertEquals(expected, task.scheduledExecutionTime() + task.getPeriod(), 1000);
    }
}
