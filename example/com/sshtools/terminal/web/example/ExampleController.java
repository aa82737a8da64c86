package com.sshtools.terminal.web.example;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.web.AbstractWebTerminalController;
import com.sshtools.terminal.web.AbstractWebTerminalSession;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps one terminal session per HTTP session, running the command of the init parameter
 * "command".
 */
public class ExampleController extends AbstractWebTerminalController {

	private static final long serialVersionUID = 1L;
	private String command;

	protected void doInit() {
		command = getInitParameter("command");
		if (command == null)
			command = "script -qfc /bin/bash /dev/null";
	}

	/**
	 * Starts a session on first use, and a fresh one when the page is asked for after the last
	 * one was disconnected.
	 */
	protected synchronized AbstractWebTerminalSession getWebSession(HttpServletRequest request) throws IOException, ProfileException, AuthenticationException {
		HttpSession httpSession = request.getSession();
		ExampleSession session = (ExampleSession) httpSession.getAttribute("terminal");
		if (session == null || (session.isDisconnected() && request.getParameterMap().isEmpty())) {
			session = new ExampleSession(command);
			session.setAttribute("command", command);
			session.start();
			httpSession.setAttribute("terminal", session);
		}
		return session;
	}
}
