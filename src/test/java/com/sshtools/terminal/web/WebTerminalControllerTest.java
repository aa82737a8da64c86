/*
 * Starts the example context with cat as its command on a free local port and drives it through
 * GET requests to /terminal, where the query letters choose an action. The requests within one
 * test share a terminal because get keeps the session cookie from the first response that sets
 * one. Most tests write bytes with v or keys with k, then redraw through waitFor until cat's echo
 * appears in the HTML. The rest build sessions, displays or a second server directly.
 */
package com.sshtools.terminal.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.web.example.ExampleMain;
import com.sshtools.terminal.web.example.ExampleSession;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the example over HTTP, with cat as the remote: what is typed or pasted comes back as its
 * output.
 */
public class WebTerminalControllerTest {

	/**
	 * Shared by every test. It is started once before them and stopped once after them.
	 */
	private static Server server;
	/**
	 * JUnit 4 makes a new instance for each test method, so each test starts with no cookie and so
	 * gets a new HTTP session and terminal.
	 */
	private String cookie;

	@BeforeClass
	public static void startServer() throws Exception {
		ServletContextHandler context = ExampleMain.createContext("cat");
		// Gives the terminal servlet a refreshInterval of 250, the value the configuration test
		// expects to find in the ?c script.
		context.getServletHandler().getServlets()[0].setInitParameter("refreshInterval", "250");
		server = start(context);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static Server start(ServletContextHandler context) throws Exception {
		// Port 0 lets the system pick a free port; the requests build their URLs from s.getURI(),
		// so they follow whichever port was chosen.
		Server s = new Server(new InetSocketAddress("localhost", 0));
		s.setHandler(context);
		s.start();
		return s;
	}

	private HttpURLConnection get(Server s, String query) throws IOException {
		return get(s, query, "identity");
	}

	/** A request in this test's HTTP session. */
	private HttpURLConnection get(Server s, String query, String acceptEncoding) throws IOException {
		// The query is appended as given, so it must be empty or start with "?".
		HttpURLConnection c = (HttpURLConnection) new URL(s.getURI() + "terminal" + query).openConnection();
		// identity keeps bodies uncompressed for body(); the update test passes gzip to check
		// compression.
		c.setRequestProperty("Accept-Encoding", acceptEncoding);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		// getHeaderField sends the request, so the headers must be set before it. split keeps only
		// name=value, dropping attributes such as Path.
		if (c.getHeaderField("Set-Cookie") != null)
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		return c;
	}

	private String body(HttpURLConnection c) throws IOException {
		return IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
	}

	/** Redraws the screen until it shows text. */
	private String waitFor(String text) throws Exception {
		// Up to 100 tries 50 ms apart, about five seconds. The e flag asks for content even when
		// nothing changed, as the update test shows through X-WebTerm-Content.
		for (int i = 0; i < 100; i++) {
			String screen = body(get(server, "?u&e"));
			if (screen.contains(text))
				return screen;
			Thread.sleep(50);
		}
		// fail throws, so the return below is never reached but the compiler needs it.
		fail("The screen never showed " + text);
		return null;
	}

	/**
	 * Lists the UTF-8 bytes of text as unsigned decimals joined by commas, for example "Hi" gives
	 * "72,105". The mask turns a negative byte such as -61 into 195.
	 */
	private static String bytes(String text) {
		StringBuilder b = new StringBuilder();
		for (byte c : text.getBytes(StandardCharsets.UTF_8))
			b.append(b.length() == 0 ? "" : ",").append(c & 0xff);
		return b.toString();
	}

	@Test
	public void page() throws Exception {
		String page = body(get(server, ""));
		assertTrue(page.contains("t_params['command'] = 'cat';"));
		assertTrue(page.contains("src=\"?c\"") && page.contains("src=\"?p\"") && page.contains("src=\"?s\""));
		assertTrue(page.contains("id=\"virtualSession\""));
		assertTrue(page.contains("value=\"Disconnect\"") && page.contains("value=\"Paste\"") && page.contains("value=\"Reset\""));
	}

	@Test
	public void escaping() {
		// A quote becomes \' and "</" becomes "<\/", so a value cannot end the script block it is
		// placed in.
		assertEquals("a\\'b\\\"c\\\\d\\n\\r<\\/script>", Util.escapeForJavascriptString("a'b\"c\\d\n\r</script>"));
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", Util.encodeHTML("<a href=\"x\">&"));
	}

	@Test
	public void configuration() throws Exception {
		// Only refreshInterval comes from the init parameter; the other two values are what the
		// servlet sends when none is set.
		assertEquals("var slowRefreshInterval = 5000;\nvar refreshInterval = 250;\nvar keyDelay = 350;\n", body(get(server, "?c")));
	}

	@Test
	public void scripts() throws Exception {
		HttpURLConnection c = get(server, "?s");
		assertEquals("text/javascript", c.getContentType());
		assertTrue(body(c).contains("function t_paste("));
		assertTrue(body(get(server, "?p")).contains("function t_request("));
	}

	@Test
	public void update() throws Exception {
		get(server, "?u&v=" + bytes("\033[1;31mred\033[0m plain")).getResponseCode();
		String screen = waitFor("plain");
		// SGR 1 and 31 ask for bold red, and SGR 0 returns to plain before " plain".
		assertTrue(screen.contains("<b><span style=\"color:#cc0000\">red</b></span> plain"));
		// The cursor, after the text
		assertTrue(screen.contains("plain<span style=\"background-color:#ffff00\"><span style=\"color:#000000\"> </span></span>"));
		// Once waitFor has fetched the screen, a plain ?u expects no content.
		HttpURLConnection c = get(server, "?u");
		assertEquals("none", c.getHeaderField("X-WebTerm-Content"));
		assertEquals("#000000", c.getHeaderField("X-WebTerm-Background"));
		// With gzip accepted, the body is expected compressed and is read through GZIPInputStream.
		c = get(server, "?u&e", "gzip");
		assertEquals("gzip", c.getHeaderField("Content-Encoding"));
		assertEquals("some", c.getHeaderField("X-WebTerm-Content"));
		assertTrue(IOUtils.toString(new GZIPInputStream(c.getInputStream()), StandardCharsets.UTF_8).contains("plain"));
	}

	@Test
	public void typing() throws Exception {
		// Enter returns to the first column, where x overwrites h
		get(server, "?u&k=104,0,104&k=73,1,73&k=13,0,13&k=88,0,120").getResponseCode();
		waitFor("x<span style=\"background-color:#ffff00\"><span style=\"color:#000000\">I</span>");
	}

	@Test
	public void paste() throws Exception {
		get(server, "?u&v=72,105,0").getResponseCode();
		waitFor("Hi");
	}

	@Test
	public void reset() throws Exception {
		get(server, "?u&v=" + bytes("abc")).getResponseCode();
		waitFor("abc");
		// r and e in one request: the reset screen must no longer show abc.
		assertFalse(body(get(server, "?u&r&e")).contains("abc"));
	}

	@Test
	public void disconnect() throws Exception {
		get(server, "?u&d").getResponseCode();
		assertEquals("disconnected", get(server, "?u").getHeaderField("X-WebTerm-Status"));
		// The page starts a fresh session
		get(server, "").getResponseCode();
		assertNull(get(server, "?u").getHeaderField("X-WebTerm-Status"));
	}

	@Test
	public void remoteEnds() throws Exception {
		// The command true exits at once, so the loop waits up to 100 times 50 ms for the session
		// to notice.
		ExampleSession session = new ExampleSession("true");
		session.start();
		for (int i = 0; i < 100 && !session.isDisconnected(); i++)
			Thread.sleep(50);
		assertTrue(session.isDisconnected());
	}

	@Test
	public void scrollback() throws Exception {
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 30; i++)
			lines.append("line").append(i).append("\r\n");
		get(server, "?u&v=" + bytes(lines.toString())).getResponseCode();
		waitFor("line30");
		// %2B is the URL encoding of +, so l receives +3.
		HttpURLConnection c = get(server, "?u&l=%2B3");
		assertEquals("4,31,24", c.getHeaderField("X-WebTerm-ScrollBar"));
		assertTrue(body(c).contains(">line5 "));
		assertEquals("5,31,24", get(server, "?u&l=-1").getHeaderField("X-WebTerm-ScrollBar"));
		assertTrue(body(get(server, "?u&l=0")).contains(">line1 "));
		// 7 is 31 minus 24, so an out-of-range position is expected to stop there.
		assertEquals("7,31,24", get(server, "?u&l=100").getHeaderField("X-WebTerm-ScrollBar"));
	}

	@Test
	public void resize() throws Exception {
		// Fractional sizes are expected to be dropped: 100.7 by 30.2 gives width 100 and a 30-row
		// scroll bar.
		HttpURLConnection c = get(server, "?u&b=100.7,30.2");
		assertTrue(body(c).contains("width=\"100\""));
		assertEquals("0,30,30", c.getHeaderField("X-WebTerm-ScrollBar"));
		c = get(server, "?u&rs=1&w=90&h=20");
		assertTrue(body(c).contains("width=\"90\""));
		assertEquals("0,20,20", c.getHeaderField("X-WebTerm-ScrollBar"));
		// Strategy 2 resizes to the size the display was last given
		c = get(server, "?u&rs=2&fs=12");
		assertTrue(body(c).contains("width=\"90\""));
		assertEquals("0,20,20", c.getHeaderField("X-WebTerm-ScrollBar"));
	}

	@Test
	public void glyph() throws Exception {
		// 9532 is U+253C, a cross that SoftFont draws. With w 16 the stroke is max(1, 16/8) = 2
		// wide and starts at (16 - 2)/2 = 7, so (8,0) and (0,8) lie on it and (2,2) does not. 65,
		// an A, is not drawn and gives an empty body.
		HttpURLConnection c = get(server, "?g&c=9532&s=16&f=ff0000&b=000000");
		assertEquals("image/gif", c.getContentType());
		BufferedImage img = ImageIO.read(c.getInputStream());
		assertEquals(16, img.getWidth());
		assertEquals(0xff0000, img.getRGB(8, 0) & 0xffffff);
		assertEquals(0xff0000, img.getRGB(0, 8) & 0xffffff);
		assertEquals(0x000000, img.getRGB(2, 2) & 0xffffff);
		assertEquals(0, body(get(server, "?g&c=65&s=16&f=ff0000&b=000000")).length());
	}

	@Test
	public void watchdog() throws Exception {
		ServletContextHandler context = ExampleMain.createContext("cat");
		// A second context with a maxPollAge of 2, so sessions that stop polling are expected to
		// be closed.
		context.setInitParameter("maxPollAge", "2");
		Server s = start(context);
		try {
			// Requests add and remove other sessions while the watchdog runs through them
			ExampleSession other = new ExampleSession("cat");
			// For 500 ms, repeatedly marks another session as seen and then closes it.
			for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) {
				WebContextListener.getInstance().seen(other);
				WebContextListener.getInstance().close(other);
			}
			get(s, "").getResponseCode();
			Thread.sleep(500);
			assertEquals("disconnected", get(s, "?u").getHeaderField("X-WebTerm-Status"));
		} finally {
			// Stops the second server even when an assertion fails, leaving the shared one
			// running.
			s.stop();
		}
	}

	@Test
	public void displaySettingsBeforeBuffer() throws Exception {
		WebDisplay display = new WebDisplay();
		// The background is set before init attaches the emulation; render must still produce
		// output in that order.
		display.setDefaultBackground(VDUColor.BLUE);
		display.init(new TerminalEmulation("ansi"));
		assertTrue(display.render(new StringBuffer()).length() > 0);
	}

	@Test
	public void title() throws Exception {
		ExampleSession session = new ExampleSession("cat");
		session.start();
		WebVirtualTerminal vt = session.getVirtualTerminal();
		assertEquals("cat", vt.getSessionTitle());
		// An OSC 0 sequence ending in BEL goes to cat, which echoes it back, so the emulation
		// reads it as a new window title.
		vt.getEmulation().getKeyboardOutputStream().write("\033]0;hello\007".getBytes());
		for (int i = 0; i < 100 && vt.getEmulation().getWindowTitle() == null; i++)
			Thread.sleep(50);
		// The manager's selected session is expected to report the new title too.
		assertEquals("hello", session.getManager().getSelectedVirtualSession().getSessionTitle());
		// hardReset clears the window title; after close, the title is expected to read
		// Disconnected.
		vt.getEmulation().hardReset();
		session.close();
		assertEquals("Disconnected", vt.getSessionTitle());
	}
}
