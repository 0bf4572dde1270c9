/*
 * Servlet that registers listeners at startup and renders diagnostic HTML pages. init reads a
 * comma-separated list of class names from the "listener" init parameter, instantiates each one
 * and adds it to EventRepository. doGet then shows either the registered listeners grouped by
 * event name or the requesters waiting in EventProcessor's pool, together with its counters.
 */
package com.mimelor.common.event;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventListenerLoader extends HttpServlet {
	public void destroy() {
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		StringBuffer page = new StringBuffer();
		
		// The action parameter must be present, because equals is called on it. An action other
		// than the two known values yields an empty page.
		String action = request.getParameter("action");
		OutputStream op = response.getOutputStream();
		response.setContentType("text/html;charset=GBK");
		if (action.equals("showconfig")) {
			Map listeners = EventRepository.getAllListeners();

			ArrayList list = new ArrayList(listeners.keySet());

			for (int i = 0; i < list.size(); i++) {
				ArrayList listenerList = (ArrayList) listeners.get(list.get(i));
				page.append("事件："+escapeHtml(list.get(i))+"<br>");

				for (int j = 0; j < listenerList.size(); j++) {
					page.append("&nbsp;&nbsp;&nbsp;&nbsp;监听器"+(j+1)+"：" + listenerList.get(j).getClass().getName() + "<br>");
				}
				page.append("<br>");
			}
		} else if (action.equals("showpool")) {
			// Copies the pool before iterating, so the loop walks a fixed list. Entries are cast
			// to EventListenerRequester, which is what triggerEvent enqueues.
			ArrayList poolList = new ArrayList(EventProcessor.getPool());
			
			page.append("当前池中监听器数量："+poolList.size()+"；" +
								" 已执行监听器数量："+EventProcessor.getRunNum()+"；" +
								" 平均等待时间："+EventProcessor.getAverageWaitTime()+"毫秒；"+
								"平均执行时间："+EventProcessor.getAverageExecuteTime()+"毫秒；<br>");
			for (int i = 0; i < poolList.size(); i++) {
				EventListenerRequester requester=(EventListenerRequester) poolList.get(i);
				page.append("监听器："+escapeHtml(requester.getListener().getName())+"；" +
						" 加入pool时间："+requester.getRequestDate()+"；" +
						" 开始时间："+requester.getStartDate()+"；" +
						" 参数："+escapeHtml(requester.getEvent().getParams())+"<br>");
				page.append("<br>");
			}
		}
		
		// Content length is taken from the encoded bytes, not the character count, because the
		// labels are multi-byte.
		byte[] bytes = page.toString().getBytes();	
		response.setContentLength(bytes.length);

		op.write(bytes);	
		op.close();
	}

	/**
	 * Replaces the five HTML-significant characters with entities. A null value becomes the text
	 * "null" through String.valueOf.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String listeners = config.getInitParameter("listener");
		String current = null;
		if (listeners != null) {
			try {
				String[] classNames=listeners.split(",");
				for(int i=0;i<classNames.length;i++){
					current = classNames[i];
					// Each class needs a public no-argument constructor. The first failure ends
					// the loop, so names after it are not loaded, and current names the failing
					// entry in the message.
					EventListener listener=(EventListener)Class.forName(current).newInstance();
					EventRepository.addListener(listener);
				}
			} catch (Exception e) {
				System.out.println("Listener names are not valid : "
						+ current);
				e.printStackTrace();
			}
		}
	}
}
