/* Stand-in for the maker's terminal emulation, which can't be had: called members only. */
package com.sshtools.terminal.emulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies a stream to another on a daemon thread of its own.
 */
public class IOStreamConnector {

	private List<IOStreamConnectorListener> listeners = new CopyOnWriteArrayList<>();
	private InputStream in;
	private volatile boolean closed;

	public void addListener(IOStreamConnectorListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IOStreamConnectorListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Copies in to out, flushing after each read, until the input ends or fails, which is told
	 * to the listeners, or until {@link #close()}, which is not.
	 */
	public void connect(InputStream in, OutputStream out) {
		this.in = in;
		Thread thread = new Thread("IOStreamConnector") {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					int n;
					while (!closed && (n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						out.flush();
						for (IOStreamConnectorListener l : listeners)
							l.dataTransfered(buf, n);
					}
				} catch (IOException e) {
				}
				if (!closed) {
					for (IOStreamConnectorListener l : listeners)
						l.connectorClosed(IOStreamConnector.this);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		closed = true;
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	public interface IOStreamConnectorListener {

		void connectorClosed(IOStreamConnector connector);

		void dataTransfered(byte[] data, int len);
	}
}
