/*
 * Runs a local command as a web terminal session. connect gives the terminal a profile named after
 * the command, then attaches it to a ShellTransport, which starts that command as a process.
 */
package com.sshtools.terminal.web.example;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.web.AbstractWebTerminalSession;
import com.sshtools.terminal.web.WebVirtualTerminal;

import java.io.IOException;

/**
 * A terminal session running a local command.
 */
public class ExampleSession extends AbstractWebTerminalSession {

	private String command;

	public ExampleSession(String command) throws IOException, ProfileException, AuthenticationException {
		this.command = command;
	}

	protected void connect(WebVirtualTerminal virtualTerminal) throws IOException {
		virtualTerminal.setVirtualSessionProperties(new ResourceProfile(command));
		virtualTerminal.connect(new ShellTransport(command));
	}
}
