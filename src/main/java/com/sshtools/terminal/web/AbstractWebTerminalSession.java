/*
 * Holds the state of one browser terminal session: a virtual session manager built in the
 * constructor, a map of string attributes, the selected session's title and a disconnected flag.
 * start() must run before the terminal is used, since it creates the only WebVirtualTerminal,
 * registers listeners on it and on the manager, and then hands it to the subclass's connect; until
 * then getVirtualTerminal returns null. The terminal's disconnected callback sets the flag that
 * isDisconnected reports, and close disconnects a still-connected terminal and then removes the
 * session from the WebContextListener watchdog map.
 */
package com.sshtools.terminal.web;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionListener;
import com.sshtools.virtualsession.VirtualSessionManagerAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractWebTerminalSession {

	private String title;
	private WebVirtualSessionManager virtualSessionManager;
	/**
	 * Keys and values are Strings, and getAttributeKeys hands out this map's own key set, so later
	 * setAttribute calls show up in it.
	 */
	private Map attributes = new HashMap();
	private boolean disconnected;
	private WebVirtualTerminal virtualTerminal;

	public AbstractWebTerminalSession() throws IOException,
			ProfileException, AuthenticationException {
		virtualSessionManager = new WebVirtualSessionManager(this);
	}

	public void start() throws IOException, ProfileException,
			AuthenticationException {
		addVirtualSession();
	}

	public void cleanUp() {
	}

	public WebVirtualTerminal getVirtualTerminal() {
		return virtualTerminal;
	}

	public void setAttribute(String key, String value) {
		this.attributes.put(key, value);
	}

	public String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	public Set getAttributeKeys() {
		return attributes.keySet();
	}

	public void close() {
		// The null check lets close run safely on a session whose start never ran.
		if (virtualTerminal != null && virtualTerminal.isConnected()) {
			virtualTerminal.disconnect(true, null);
		}
		// Removing the entry stops the watchdog from closing this session again, because its
		// lookup of the removed key returns null.
		WebContextListener.getInstance().close(this);
	}

	public void doDisconnected() {
		disconnected = true;
	}

	private void addVirtualSession() throws IOException, ProfileException,
			AuthenticationException {

		virtualTerminal = new WebVirtualTerminal(virtualSessionManager);
		virtualTerminal.addVirtualSessionListener(new VirtualSessionListener() {
			public void connected(VirtualSession session) {
			}

			public void dataReceived(VirtualSession session, byte[] data,
					int len) {
			}

			public void dataSent(VirtualSession session, byte[] data, int len) {
			}

			// Once set, the flag is never cleared, so the session stays disconnected for the rest
			// of its life.
			public void disconnected(VirtualSession session, Throwable exception) {
				doDisconnected();
			}

			public void titleChanged(VirtualSession session, String title) {
			}
		});

		virtualSessionManager
				.addVirtualSessionManagerListener(new VirtualSessionManagerAdapter() {
					public void virtualSessionSelected(VirtualSession vs) {
						title = vs.getSessionTitle();
					}

					public void virtualSessionChanged(VirtualSession vs) {
						// Only a change to the currently selected session updates the title.
						if (vs == virtualSessionManager
								.getSelectedVirtualSession())
							title = vs.getSessionTitle();
					}
				});

		// Listeners are registered before connect, so a disconnect that fires during connect still
		// sets the flag.
		connect(virtualTerminal);
	}

	protected abstract void connect(WebVirtualTerminal virtualTerminal)
			throws IOException, ProfileException, AuthenticationException;

	public WebVirtualSessionManager getManager() {
		return virtualSessionManager;
	}

	public boolean isDisconnected() {
		return disconnected;
	}
}
