package com.sshtools.terminal.web;

import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionListener;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the terminal of one web session, and tells its listeners when the terminal is selected and
 * when its title changes.
 */
public class WebVirtualSessionManager implements VirtualSessionManager {

	private List listeners = new CopyOnWriteArrayList();
	private WebVirtualTerminal selected;

	public WebVirtualSessionManager(AbstractWebTerminalSession session) {
	}

	/**
	 * Selects the terminal when none is selected yet.
	 */
	public void addVirtualSession(WebVirtualTerminal terminal) {
		terminal.init(this);
		terminal.addVirtualSessionListener(new VirtualSessionListener() {
			public void connected(VirtualSession session) {
			}

			public void dataReceived(VirtualSession session, byte[] data, int len) {
			}

			public void dataSent(VirtualSession session, byte[] data, int len) {
			}

			public void disconnected(VirtualSession session, Throwable exception) {
			}

			public void titleChanged(VirtualSession session, String title) {
				for (Object l : listeners)
					((VirtualSessionManagerListener) l).virtualSessionChanged(session);
			}
		});
		if (selected == null) {
			selected = terminal;
			for (Object l : listeners)
				((VirtualSessionManagerListener) l).virtualSessionSelected(terminal);
		}
	}

	public VirtualSession getSelectedVirtualSession() {
		return selected;
	}

	public void addVirtualSessionManagerListener(VirtualSessionManagerListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return the HTML of the whole screen of the selected terminal
	 */
	public String render() {
		selected.getEmulation().redisplay();
		StringBuffer buf = new StringBuffer();
		selected.render(buf);
		return buf.toString();
	}
}
