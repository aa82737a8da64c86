package com.sshtools.terminal.web.example;

import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Runs a local command in place of a connection to a remote host.
 */
public class ShellTransport implements TerminalProtocolTranport {

	private Process process;

	public ShellTransport(String command) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command.trim().split("\\s+"));
		builder.environment().put("TERM", "ansi");
		process = builder.start();
	}

	public InputStream getInputStream() {
		return process.getInputStream();
	}

	public OutputStream getOutputStream() {
		return process.getOutputStream();
	}

	public InputStream getErrorInputStream() {
		return process.getErrorStream();
	}

	public boolean isConnected() {
		return process.isAlive();
	}

	public void disconnect() {
		process.destroy();
	}

	/**
	 * Tells the pseudo-terminal of the command (or of a process it started) the new size.
	 */
	public void setScreenSize(int width, int height) {
		Stream.concat(Stream.of(process.toHandle()), process.descendants()).forEach(p -> {
			try {
				Path tty = Files.readSymbolicLink(Paths.get("/proc", String.valueOf(p.pid()), "fd", "0"));
				if (tty.startsWith("/dev/pts"))
					new ProcessBuilder("stty", "-F", tty.toString(), "cols", String.valueOf(width), "rows", String.valueOf(height)).start().waitFor();
			} catch (IOException | InterruptedException e) {
				// The process has ended, or its input is no terminal
			}
		});
	}
}
