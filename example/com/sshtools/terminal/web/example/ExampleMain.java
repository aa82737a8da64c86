package com.sshtools.terminal.web.example;

import com.sshtools.terminal.web.WebContextListener;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves the terminal at http://localhost:8080/terminal (the system property "port" changes the
 * port), with t.css from the example's folder.
 */
public class ExampleMain {

	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("port", 8080)));
		server.setHandler(createContext(null));
		server.start();
		server.join();
	}

	/**
	 * @param command the command the terminal runs, or null for an interactive shell
	 */
	public static ServletContextHandler createContext(String command) {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase("example");
		context.addEventListener(new WebContextListener());
		ServletHolder holder = context.addServlet(ExampleController.class, "/terminal");
		if (command != null)
			holder.setInitParameter("command", command);
		context.addServlet(DefaultServlet.class, "/");
		return context;
	}
}
