/*
 * Tracks when each terminal session was last used and closes sessions that go quiet. The
 * controller calls seen on every request, storing the current time per session. contextInitialized
 * reads maxPollAge (default 20000 ms) and starts a daemon watchdog thread. On each pass, the
 * thread closes sessions whose last timestamp is older than maxPollAge, then sleeps for that long.
 * contextDestroyed clears the run flag and interrupts the sleep.
 */
package com.sshtools.terminal.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WebContextListener implements ServletContextListener, Runnable {

	private ConcurrentHashMap map = new ConcurrentHashMap();
	private long maxPollAge;
	private boolean run;
	private Thread watchdogThread;
	private ServletContext context;
	private static WebContextListener instance;
	
	public WebContextListener() {
		// getInstance returns null until the container builds this listener, and the most recently
		// built instance wins.
		instance = this;
	}

	public void contextInitialized(ServletContextEvent sce) {
		context = sce.getServletContext();
		run = true;
		maxPollAge = getLongOrDefault(sce.getServletContext(), "maxPollAge", 20000);
		watchdogThread = new Thread(this, "TerminalSessionWatchdog");
		watchdogThread.setDaemon(true);
		watchdogThread.start();
	}
	
	public static WebContextListener getInstance() {
		return instance;
	}

	public void seen(AbstractWebTerminalSession session) {
		map.put(session, new Long(System.currentTimeMillis()));
	}
	
	public void close(AbstractWebTerminalSession session) {
		map.remove(session);
	}

	public void contextDestroyed(ServletContextEvent sce) {
		run = false;
		watchdogThread.interrupt();
	}

	public void run() {
		try {
			while(run) {
				long now = System.currentTimeMillis();
				// Iterating over a copy of the keys lets session.close remove map entries during
				// the loop.
				Iterator i = new ArrayList(map.keySet()).iterator();
				while(i.hasNext()) {
					AbstractWebTerminalSession session = (AbstractWebTerminalSession) i.next();
					Long lastSeen = (Long) map.get(session);
					// A request may have closed the session since the keys were copied.
					// With checks every maxPollAge, a silent session closes between 1x and 2x that
					// age, i.e. 20 to 40 seconds with the default.
					if(lastSeen != null && now > lastSeen.longValue() + maxPollAge) {
						context.log("Not seen " + session.toString() + " for a while, closing the terminal");
						session.close();
					}
				}
				// An interrupt from contextDestroyed wakes this sleep and ends the thread through
				// the catch below.
				Thread.sleep(maxPollAge);
			}
		} catch (InterruptedException e) {
		}
	}
	
	private long getLongOrDefault(ServletContext ctx, String name, long defaultValue) {
		String val = ctx.getInitParameter(name);
		if(val==null)
			return defaultValue;
		// A non-numeric value throws NumberFormatException out of contextInitialized, so the
		// watchdog thread never starts.
		return Long.parseLong(val);
	}

}
