/*
 * Handles LOG_ADDLOG events by writing one row to log_message. It takes the tenant captured in the
 * event and reads the user details and log fields from the event's parameter map. It then stamps
 * an id and the handling time and inserts the row through SQLUtil. Any exception is printed and
 * swallowed, so it never reaches EventProcessor.
 */
package com.mimelor.common.log;

import com.mimelor.common.UserInfo;
import com.mimelor.common.event.Event;
import com.mimelor.common.event.EventListener;
import com.mimelor.common.event.EventNames;
import com.mimelor.common.saas.TenantTokenHolder;
import com.mimelor.common.util.SQLUtil;

import java.rmi.server.UID;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogListener extends EventListener {

	public String getName() {
		return EventNames.LOG_ADDLOG;
	}

	public void trigger(Event event) {
		try {
			// Passes on the tenant captured when the event was built, because trigger may run on
			// the processor thread rather than the thread that raised the event.
			TenantTokenHolder.putTenant(event.getTenant());
			String ip = "";
			String username = "";
			String machine = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The time is taken when the listener runs, so a queued event records when it was
			// handled, not when it was raised.
			String logTime=sdf.format(new Date());
			UserInfo userinfo = (UserInfo) event.getParams().get("userinfo");
			if (userinfo != null) {
				ip = userinfo.getIp();
				username = userinfo.getUsername();
				machine = userinfo.getMachine();
			}

			Map fields = new HashMap();
			fields.put("id", new UID().toString());
			fields.put("ip", ip);
			// A null username falls back to a fixed system label; a missing userinfo keeps the
			// empty-string defaults instead.
			fields.put("username", username==null?"系统":username);
			fields.put("machine", machine);
			fields.put("type", (Integer) event.getParams().get("type"));
			fields.put("description", (String) event.getParams().get("description"));
			fields.put("source", (String) event.getParams().get("source"));
			fields.put("event", (String) event.getParams().get("event"));
			fields.put("category_id", (Integer) event.getParams().get("category_id"));
			fields.put("logtime", logTime);
			
			SQLUtil sqlUtil=SQLUtil.getInstance();
			sqlUtil.insert("log_message", fields);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
