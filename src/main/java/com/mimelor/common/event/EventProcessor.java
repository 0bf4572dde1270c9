/*
 * Delivers events to listeners either synchronously through doEvent or asynchronously through
 * triggerEvent. triggerEvent queues one requester per listener in the shared pool and starts a
 * ProcessorThread when none is alive. That thread drains the pool, calling invoke for each entry,
 * which runs the listener through hear and updates running averages of wait and execution time.
 * The pool's monitor guards both the queue and the processorThread field.
 */
package com.mimelor.common.event;

import com.mimelor.common.OAConstant;
import com.mimelor.common.util.Queue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventProcessor {
	
	private static ProcessorThread processorThread;
	private static int runNum=0;
	private static long averageWaitTime=0;
	private static long averageExecuteTime=0;

	protected static Queue pool=new Queue();

	private static class ProcessorThread extends Thread {
		ProcessorThread() {
			super();
		}

		public void run() {
			EventProcessor.run();
		}
	}
	private static  boolean debug= System.getProperty(OAConstant.DEBUG)!=null&&System.getProperty(OAConstant.DEBUG).equals("true");

	public EventProcessor() {
		super();
	}

	/**
	 * Runs each listener's trigger on the caller's thread, going around both the pool and hear.
	 */
	public static void doEvent(Event event) {
		ArrayList listeners = EventRepository.getListeners(event.getName());
		if (listeners.size() == 0 && debug) {
			if (debug) System.out.println("事件"+event.getName()+"不存在监听器。");
		}
		for (int i = 0; i < listeners.size(); i++) {
			EventListener listener = (EventListener) listeners.get(i);
			listener.trigger(event);
		}
	}
	
	public static long getAverageExecuteTime() {
		return averageExecuteTime;
	}
	
	public static long getAverageWaitTime() {
		return averageWaitTime;
	}
	
	public static List getPool() {
		return pool;
	}
	
	public static int getRunNum(){
		return runNum;
	}
	
	public static void invoke(EventListenerRequester requester){
		if(requester!=null){
			requester.setStartDate(new Date());
			requester.getListener().hear(requester.getEvent());	
			
			// Keeps a running mean without storing history. With runNum 2, an average wait of 10
			// ms and a new wait of 40 ms, the result is (10*2+40)/3 = 20. Integer division
			// truncates.
			averageWaitTime=(averageWaitTime*runNum+(requester.getStartDate().getTime()-requester.getRequestDate().getTime()))/(runNum+1);
			averageExecuteTime=(averageExecuteTime*runNum+(new Date().getTime()-requester.getStartDate().getTime()))/(runNum+1);
			runNum++;
		}
	}

	// Drains the pool until it is empty.
	public static void	 run(){
		boolean isContinue = true;
		do {
			try {
				EventListenerRequester requester=null;
				synchronized (pool) {
					requester=(EventListenerRequester)pool.deq();
					// Finding the pool empty, the thread gives up its place under the lock that
					// triggerEvent takes, so an event queued after that starts a new thread.
					if(requester==null&&Thread.currentThread()==processorThread){
						processorThread=null;
					}
				}
				if(requester==null){
					isContinue=false;
				}else{
					EventListener listener=requester.getListener();

					if(debug){
						System.out.println(listener.getName()+" "+listener.getClass()+" "+requester.getEvent().isSynchronize());
					}
					invoke(requester);
				}
			} catch (Exception e) {
				System.out.println("EventProcessor run()  ");
				e.printStackTrace();
			}
		} while (isContinue);
	}

	public void setExecutor(EventListenerRequester requester) {
	
	}

	public static void triggerEvent(Event event) {
		synchronized (pool) {
			ArrayList listeners = EventRepository.getListeners(event.getName());
			if (listeners.size() == 0&&debug) {
				System.out.println("事件"+event.getName()+"不存在监听器。");
			}
			for (int i = 0; i < listeners.size(); i++) {
				EventListener listener = (EventListener) listeners.get(i);
				EventListenerRequester requester=new EventListenerRequester();
				requester.setEvent(event);
				requester.setRequestDate(new Date());
				requester.setListener(listener);
				pool.enq(requester);
			}
			// A dead thread reference is treated like no thread, so a new one is started.
			if (processorThread == null||!processorThread.isAlive()) {
				processorThread = new ProcessorThread();
				processorThread.start();
			}
		}

	}

}
