/*
 * Schedulable job holding the columns of one timer_service row; it is built from a row map and
 * written back through getMap with the same keys. Each run creates a fresh instance of className,
 * passes the tenant id when that instance is a SaasSupportedTask, and calls taskDo, until runCount
 * reaches allowTimes. The next run then stops the task through TaskDao or TaskManager. Exceptions
 * from a run are printed and swallowed.
 */
package com.mimelor.common.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class Task extends TimerTask{

	private int id;

	private String name = null;
	private String className = null;
	private short status = TASK_STATUS_STOPPED;
	private java.util.Date firstTime = null;
	private long dateTime = -1;
	private long firstDelay = 0;
	private long period = 1000 * 10;
	/**
	 * A negative value means no limit, because run tests allowTimes < 0 before comparing it with
	 * runCount.
	 */
	private int allowTimes = -1;
	private short startFlag = 1;
	private TaskFace taskFace = null;
	/**
	 * Counts every run, including runs that only stop the task.
	 */
	private int runCount = 0;
	private String tenantId = null;

	/**
	 * True unless the six-argument constructor sets it; it decides how run stops an exhausted
	 * task.
	 */
	private boolean useDao = true;

	public final static short TASK_STATUS_STOPPED = 0;
	public final static short TASK_STATUS_STARTED = 1;

	public Task(String name) {
		this.name = name;
	}

	public Task(String name, String className) {
		this.name = name;
		this.className = className;
	}

	public Task(String name, String className,long firstDelay,long period){
		this.name = name;
		this.className = className;
		this.firstDelay = firstDelay;
		this.period = period;
	}

	public Task(String name, String className,java.util.Date firstTime,long period){
		this.name = name;
		this.className = className;
		this.firstTime = firstTime;
		this.period = period;
	}

	public Task(String name,String className,java.util.Date firstTime,long period,int allowTimes,boolean useDao){
		this.name = name;
		this.className = className;
		this.firstTime = firstTime;
		this.period = period;
		this.allowTimes = allowTimes;
		this.useDao = useDao;
	}

	/**
	 * Only id is required, and a missing id throws NullPointerException. Numeric columns are
	 * parsed from toString, so Integer, Long or String values all work, and absent ones keep the
	 * field defaults.
	 */
	public Task(Map map) {
		this.id = Integer.parseInt(map.get("id").toString());
		this.name = (String) map.get("name");
		this.className = (String) map.get("class_name");
		if(map.get("status") != null){
			this.status = Short.parseShort(map.get("status").toString());
		}
		this.firstTime = (java.util.Date)map.get("first_time");
		if (map.get("date_time") != null) {
			this.dateTime = Long.parseLong(map.get("date_time").toString());
		}
		if (map.get("first_delay") != null) {
			this.firstDelay = Long.parseLong(map.get("first_delay").toString());
		}
		if (map.get("period") != null) {
			this.period = Long.parseLong(map.get("period").toString());
		}
		if(map.get("allow_times") != null){
			this.allowTimes = Integer.parseInt(map.get("allow_times").toString());
		}
		if(map.get("start_flag") != null){
			this.startFlag = Short.parseShort(map.get("start_flag").toString());
		}
	}

	public int getAllowTimes() {
		return allowTimes;
	}

	public String getClassName() {
		return className;
	}

	public long getDateTime() {
		return dateTime;
	}

	public long getFirstDelay() {
		return firstDelay;
	}

	public java.util.Date getFirstTime() {
		return firstTime;
	}

	public int getId() {
		return id;
	}

	/**
	 * Uses the same keys that Task(Map) reads; tenantId, useDao and runCount are not written.
	 */
	public Map getMap(){
		Map map = new HashMap();
		map.put("id", new Integer(this.id));
		map.put("name", this.name);
		map.put("class_name", this.className);
		map.put("status", new Short(this.status));
		map.put("first_time", firstTime);
		map.put("date_time", new Long(this.dateTime));
		map.put("first_delay",new Long(this.firstDelay));
		map.put("period",new Long(this.period));
		map.put("allow_times", new Integer(this.allowTimes));
		map.put("start_flag", new Short(this.startFlag));
		return map;
	}

	public String getName(){
		return this.name;
	}

	public long getPeriod() {
		return period;
	}

	public short getStartFlag() {
		return startFlag;
	}

	public short getStatus() {
		return status;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void run() {
		try{
			// Example: with allowTimes 2, taskDo runs while runCount is 0 and 1; the third call
			// takes the stop branch.
			if(allowTimes < 0 || runCount < allowTimes){
				// A new instance is created for every run, so a TaskFace carries nothing between
				// runs except in static fields.
				taskFace = (TaskFace)Class.forName(this.className).newInstance();
				if(taskFace instanceof SaasSupportedTask){
					((SaasSupportedTask)taskFace).setTenantId(this.getTenantId());
				}
				taskFace.taskDo();
			}
			else{
				// With useDao the stop also updates the table row through TaskDao; otherwise only
				// TaskManager is told.
				if(useDao){
					TaskDao taskDao = new TaskDao();
					taskDao.taskStop(this.id);
				}
				else{
					TaskManager.getInstance().stop(this);
				}
			}
			runCount++;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void setAllowTimes(int allowTimes) {
		this.allowTimes = allowTimes;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}
	public void setFirstDelay(long firstDelay) {
		this.firstDelay = firstDelay;
	}
	public void setFirstTime(java.util.Date firstTime) {
		this.firstTime = firstTime;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPeriod(long period) {
		this.period = period;
	}
	public void setStartFlag(short startFlag) {
		this.startFlag = startFlag;
	}
	public void setStatu(short status) {
		this.status = status;
	}
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	public String toString(){
		return "my task is >> "+this.name;
	}

}
