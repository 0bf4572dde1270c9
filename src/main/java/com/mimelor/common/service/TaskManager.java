/*
 * Schedules tasks on one shared java.util.Timer and tracks them in a shared pool. The timer and
 * pool are static, so every TaskManager, including the one getInstance returns, uses the same
 * timer thread and list. start sets status 1 and stop sets status 0. close nulls both, and the
 * next constructor call recreates them.
 */
package com.mimelor.common.service;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class TaskManager
{
    private static TaskManager instance = null;
    private static Timer timer = new Timer();
    /**
     * Holds the tasks started by any manager. It is null only between close and the next
     * constructor call.
     */
    private static ArrayList taskPool;
    
    public TaskManager()
    {
        
        if (taskPool == null)
            taskPool = new ArrayList();
        if (timer == null)
            timer = new Timer();
    }
    
    public TaskManager(List tasks) throws Exception
    {
        if (taskPool == null)
            taskPool = new ArrayList();
        if (timer == null)
            timer = new Timer();
        Iterator it = tasks.iterator();
        while (it.hasNext())
        {
            // Each task is scheduled as it is read, so an exception stops the loop and leaves the
            // earlier tasks running.
            start((Task) it.next());
        }
    }
    
    /**
     * Cancels the timer and its thread. A manager created later starts a new timer.
     */
    public static void close()
    {
        taskPool = null;
        if (timer != null)
            timer.cancel();
        timer = null;
        instance = null;
    }
    
    public static synchronized TaskManager getInstance() throws Exception
    {
        if (instance == null)
            instance = new TaskManager();
        
        return instance;
    }
    
    /**
     * The list is used only when no instance exists yet; later calls return the existing manager
     * and ignore it.
     */
    public static synchronized TaskManager getInstance(List tasks) throws Exception
    {
        if (instance == null)
        {
            instance = new TaskManager(tasks);
        }
        return instance;
    }
    
    public ArrayList getTaskPool()
    {
        return taskPool;
    }
    
    public void start(Task t) throws Exception
    {
        
        // A non-negative getDateTime is taken as milliseconds after local midnight. For example,
        // 3600000 with the clock at 14:00 gives a delay of minus 13 hours, which the else branch
        // turns into 11 hours.
        if (t.getDateTime() >= 0)
        {
            
            long now = new Date().getTime();
            Timestamp s = new Timestamp(new Date().getTime());
            // Timestamp.toString begins with the yyyy-MM-dd date and parse stops after that
            // prefix, so the parsed value is today's local midnight.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // today's midnight plus the task's time-of-day offset
            long runTime = df.parse(s.toString()).getTime() + t.getDateTime();
            
            long delay = runTime - now;
            if (delay > 0)
            {
                timer.scheduleAtFixedRate(t, delay, t.getPeriod());
                taskPool.add(t);
            }
            else
            {
                // already past today: first run tomorrow
                timer.scheduleAtFixedRate(t, delay + 86400000, t.getPeriod());
                taskPool.add(t);
            }
        }
        else
        {
            if ((t.getFirstTime() != null) && (t.getFirstTime().getTime() > new Date().getTime()))
            {
                timer.scheduleAtFixedRate(t, t.getFirstTime(), t.getPeriod());
                taskPool.add(t);
            }
            else
            {
                // Timer rejects a negative first delay and a period that is not positive with
                // IllegalArgumentException.
                timer.scheduleAtFixedRate(t, t.getFirstDelay(), t.getPeriod());
                taskPool.add(t);
            }
        }
        t.setStatu((short) 1);
    }
    

    public void start(List tasklist) throws Exception
    {
        Iterator it = tasklist.iterator();
        while (it.hasNext())
        {
            start((Task) it.next());
        }
    }
    
    public void stop(Task t) throws Exception
    {
        t.cancel();
        taskPool.remove(t);
        t.setStatu((short) 0);
    }
    
    public void stopAll() throws Exception
    {
        ArrayList stopped = new ArrayList();
        Iterator it = taskPool.iterator();
        // Tasks are collected and removed after the loop because removing them from taskPool
        // during iteration would make the iterator throw ConcurrentModificationException.
        while (it.hasNext())
        {
            Task t = (Task) it.next();
            t.cancel();
            t.setStatu((short) 0);
            stopped.add(t);
        }
        taskPool.removeAll(stopped);
    }
}
