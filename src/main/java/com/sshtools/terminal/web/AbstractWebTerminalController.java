package com.sshtools.terminal.web;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractWebTerminalController extends HttpServlet {

	private static final long serialVersionUID = 1L;
	final Log log = LogFactory.getLog(AbstractWebTerminalController.class);

	/**
	 * Incoming parameters:
	 * 
	 * ?g= Return a glyph for a particular character (used internally to satisfy
	 * IMG requests when custom fonts are being used)
	 * 
	 * ?l= Change the scroll lock position ?k= Send keystrokes to the terminal
	 * ?r= Reset the terminal ?v= Paste a comma delimited list of byte values
	 * 
	 * ?h= Set the screen height (used with resize strategy 1) ?w= Set the
	 * screen width (used with resize strategy 1) ?fs= The font size (only used
	 * with resize strategy 2) ?rs= The strategy used for resize ?b= The client
	 * sends its viewable size to the server
	 * ?u= Retrieve an update of the terminal (the response will be text)
	 * 
	 * ?d= Disconnect the terminal
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {

			/*
			 * Get the session associated with this request, giving the
			 * implementation a chance to e.g. authenticate its user
			 */
			AbstractWebTerminalSession session = getWebSession(request);
			// A null session ends the request here; nothing is written to the response by this
			// method.
			if (session == null)
				return;

			// Every request counts as a poll, including script, configuration and glyph requests,
			// and keeps the watchdog from closing this session.
			WebContextListener.getInstance().seen(session);
			WebVirtualTerminal vt = (WebVirtualTerminal) session.getManager().getSelectedVirtualSession();
			WebDisplay display = (WebDisplay) vt.getDisplay();
			TerminalEmulation emulation = session.getVirtualTerminal().getEmulation();
			byte[] arr = new byte[0];
			int code = HttpServletResponse.SC_OK;

			// Glyph requests reuse "c", "s" and "b" as their own parameters, so "g" must be tested
			// before the script and configuration branches or a glyph request would be served as a
			// script.
			if (request.getParameter("g") != null) {
				/*
				 * Request to generate a glyph
				 */
				getSoftFontGraphic(request, response, session, arr);

			} else {
				// These branches return directly, so their responses skip sendResponse and get no
				// gzip or no-cache headers.
				if (request.getParameter("s") != null) {
					URL scriptResource = AbstractWebTerminalController.class.getResource("t.js");
					sendResource(response, scriptResource);
					return;
				} else if (request.getParameter("p") != null) {
					URL scriptResource = AbstractWebTerminalController.class.getResource("p.js");
					sendResource(response, scriptResource);
					return;
				} else if (request.getParameter("c") != null) {
					sendConfiguration(response);
					return;
				} else if (request.getParameter("u") != null) {
					arr = sendUpdate(request, response, session, vt, display, emulation, arr);
				} else {

					/*
					 * Anything else, refresh the page (the communication with
					 * the servlet back to the browser will be via AJAX, this
					 * will send the user a page that includes all the script)
					 */
					StringBuffer buf = refreshPage(session, request);
					arr = buf.toString().getBytes("UTF-8");

				}
			}
			// When nothing was rendered, arr is still the empty array, so a 2xx reply is sent with
			// an empty body.
			sendResponse(request, response, arr, code);
		} catch (ProfileException e1) {
			throw new ServletException(e1);
		} catch (AuthenticationException e1) {
			throw new ServletException(e1);
		}
	}

	/**
	 * Order matters: the size is applied first, then the strategy, scroll position and input, then
	 * any disconnect, and rendering comes last so the returned body shows all of them. Returns the
	 * incoming arr unchanged when the render is empty.
	 */
	private byte[] sendUpdate(HttpServletRequest request, HttpServletResponse response, AbstractWebTerminalSession session, WebVirtualTerminal vt, WebDisplay display, TerminalEmulation emulation, byte[] arr) throws IOException, UnsupportedEncodingException {
		/* A request for an update for the terminal display */

		/*
		 * The resizing strategy the user has selected. If not set, then the
		 * strategy remains unaltered
		 */
		int resizeStrategy = -1;

		if (request.getParameter("rs") != null)
			resizeStrategy = Integer.parseInt(request.getParameter("rs"));

		/*
		 * Set default to current width and height so we don't accidentally
		 * resize
		 */
		int width = emulation.getWidth();
		if (request.getParameter("w") != null)
			width = Integer.parseInt(request.getParameter("w"));

		int height = emulation.getHeight();
		if (request.getParameter("h") != null)
			height = Integer.parseInt(request.getParameter("h"));

		int fontSize = display.getTerminalFont().getSize();

		/*
		 * If the user has passed the size of their browser window, apply it
		 * to the screen size
		 */
		String bounds = request.getParameter("b");
		if (bounds != null) {
			// "b" must hold two comma-separated numbers; fractions are truncated, so "800.6,600.2"
			// gives 800 by 600.
			StringTokenizer t = new StringTokenizer(bounds, ",");
			String w = t.nextToken();
			String h = t.nextToken();
			emulation.setScreenSize((int) Float.parseFloat(w), (int) Float.parseFloat(h), false);
		}

		/*
		 * Change the resize strategy if the user asked to, recalculating row /
		 * cols etc
		 */
		if (resizeStrategy != -1) {
			display.setResizeStrategy(resizeStrategy);
			// Strategy 2 takes the font size from "fs", falling back to the current size. Strategy
			// 1 keeps the font and sets columns and rows from "w" and "h". Any other value keeps
			// the font and recalculates.
			if (resizeStrategy == 2) {
				if (request.getParameter("fs") != null)
					fontSize = Integer.parseInt(request.getParameter("fs"));
				display.getTerminalFont().setSize(fontSize);
				display.recalculateFontAndDisplaySize();
			} else if (resizeStrategy == 1) {
				display.getTerminalFont().setSize(fontSize);
				emulation.setScreenSize(width, height, false);
				// The transport is told the new size only when one exists.
				if (vt.getTransport() != null)
					((TerminalProtocolTranport) vt.getTransport()).setScreenSize(width, height);
			} else {
				display.getTerminalFont().setSize(fontSize);
				display.recalculateFontAndDisplaySize();
			}
			emulation.redisplay();
		}

		/* Set scroll lock position. An absolute or relative value can be passed */
		if (request.getParameter("l") != null) {
			String l = request.getParameter("l");
			// A relative value is subtracted from the base, so "+3" lowers it by 3 and "-3" raises
			// it by 3. An absolute "10" sets it to 10, and fractions are truncated.
			if (l.startsWith("+") || l.startsWith("-"))
				emulation.setWindowBase(emulation.getWindowBase() - (int) Float.parseFloat(l));
			else
				emulation.setWindowBase((int) Float.parseFloat(l));
		}

		/* If there were any keystrokes to send, do that now */
		boolean refresh = false;
		// Input is only passed to the terminal while the session is connected.
		if (!session.isDisconnected()) {
			if (handleKeyStrokes(request, session))
				refresh = true;

			/* Reset the terminal */
			if (handleReset(request, vt))
				refresh = true;

			/* Handle paste */
			if (handlePaste(request, emulation))
				refresh = true;
		}

		/* Get the terminal display and store as a HTTP buffer */
		StringBuffer buf = new StringBuffer();

		/*
		 * We have been disconnected! Send a header to tell the client
		 */
		if (session.isDisconnected()) {
			response.setHeader("X-WebTerm-Status", "disconnected");
		} else
			/* Disconnect if requested */
			handleDisconnect(request, session, vt);

		/*
		 * Refresh the screen non deltified if in disconnected state, or if the
		 * client asked for it (e.g. the skin changed so need a proper refresh)
		 */

		if (session.isDisconnected() || request.getParameter("e") != null)
			emulation.redisplay();

		response.setHeader("X-WebTerm-Background", display.getDefaultBackground().toHTMLColor());
		// Value, maximum and extent, comma separated, e.g. "0,124,24".
		response.setHeader("X-WebTerm-ScrollBar", new StringBuilder(String.valueOf(display.getScrollBar().getValue())).append(",").append(display.getScrollBar().getMaximum()).append(",").append(display.getScrollBar().getExtent()).toString());

		display.render(buf);
		// "some" means the body carries changes. "refresh" means input was sent but nothing
		// rendered yet. "none" means there is nothing new.
		if (buf.length() != 0) {
			response.setHeader("X-WebTerm-Content", "some");
			// The body uses the request's character encoding, or utf-8 when the request names
			// none.
			arr = buf.toString().getBytes(request.getCharacterEncoding() == null ? "utf-8" : request.getCharacterEncoding());
		} else if (refresh) {
			response.setHeader("X-WebTerm-Content", "refresh");
		} else {
			response.setHeader("X-WebTerm-Content", "none");
		}
		return arr;

	}

	private boolean handlePaste(HttpServletRequest request, TerminalEmulation emulation) throws IOException, UnsupportedEncodingException {
		/**
		 * Instead of sending actual characters, using a COMMA delimited list of
		 * numbers looks (slightly) better in the URL
		 */
		if (request.getParameter("v") != null) {
			String content = request.getParameter("v");
			ByteArrayOutputStream baos = new ByteArrayOutputStream(content.length() * 4);
			StringTokenizer t = new StringTokenizer(content, ",");
			while (t.hasMoreTokens()) {
				int keyCode = Integer.parseInt(t.nextToken());
				// Only the low 8 bits of each number are written, so "72,105" pastes "Hi" and 321
				// is written the same as 65.
				baos.write(keyCode);
			}

			emulation.getKeyboardOutputStream().write(baos.toByteArray());
			emulation.getKeyboardOutputStream().flush();
			return true;
		}
		return false;
	}

	private void sendResource(HttpServletResponse response, URL scriptResource) throws IOException {
		URLConnection conx = scriptResource.openConnection();
		int contentLength = conx.getContentLength();
		// A length of -1 means unknown, and the header is then left out.
		if (contentLength > -1)
			response.setHeader("Content-Length", String.valueOf(contentLength));
		response.setContentType("text/javascript");
		InputStream inputStream = conx.getInputStream();
		try {
			IOUtils.copy(inputStream, response.getOutputStream());
		} finally {
			inputStream.close();
		}
	}

	private int getIntOrDefault(String name, int defaultValue) {
		String val = getServletConfig().getInitParameter(name);
		if (val == null)
			return defaultValue;
		return Integer.parseInt(val);
	}

	private void sendConfiguration(HttpServletResponse response) throws IOException {
		StringBuilder bui = new StringBuilder();
		// Produces e.g. "var slowRefreshInterval = 5000;\nvar refreshInterval = 100;\nvar keyDelay
		// = 350;\n", with each value taken from the servlet init parameters when set.
		bui.append("var slowRefreshInterval = ");
		bui.append(getIntOrDefault("slowRefreshInterval", 5000));
		bui.append(";\nvar refreshInterval = ");
		bui.append(getIntOrDefault("refreshInterval", 100));
		bui.append(";\nvar keyDelay = ");
		bui.append(getIntOrDefault("keyDelay", 350));
		bui.append(";\n");
		byte[] bytes = bui.toString().getBytes("UTF-8");
		response.setHeader("Content-Length", String.valueOf(bytes.length));
		response.setContentType("text/javascript");
		InputStream inputStream = new ByteArrayInputStream(bytes);
		try {
			IOUtils.copy(inputStream, response.getOutputStream());
		} finally {
			inputStream.close();
		}
	}

	private boolean handleReset(HttpServletRequest request, WebVirtualTerminal vt) {
		if (request.getParameter("r") != null) {
			vt.getEmulation().hardReset();
			return true;
		}
		return false;
	}

	private void handleDisconnect(HttpServletRequest request, AbstractWebTerminalSession session, WebVirtualTerminal vt) {
		if (request.getParameter("d") != null) {
			System.err.println("******** closing session!!");
			session.close();
		}
	}

	protected void sendResponse(HttpServletRequest request, HttpServletResponse response, byte[] arr, int code) throws IOException {
		response.setStatus(code);
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");

		// A body is written only for 2xx codes; other codes get just the status and no-cache
		// headers.
		if (code >= 200 && code <= 299) {

			response.setContentType("text/html");

			Enumeration e = request.getHeaders("Accept-Encoding");

			boolean supportCompression = false;
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				// Substring match, so any Accept-Encoding value containing "gzip" enables
				// compression.
				if (name.indexOf("gzip") != -1)
					supportCompression = true;
			}

			OutputStream out = null;
			if (supportCompression) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gout = new GZIPOutputStream(baos);
				gout.write(arr);
				gout.flush();
				// finish() writes the gzip trailer into baos; without it, toByteArray would return
				// an incomplete stream.
				gout.finish();
				arr = baos.toByteArray();
				response.setHeader("Content-Encoding", "gzip");
			}
			// This is the length after compression, when compression was applied.
			response.setHeader("Content-Length", Integer.toString(arr.length));
			response.setHeader("Connection", "Keep-Alive");
			response.getOutputStream().write(arr);
			response.flushBuffer();

		}
	}

	protected void getSoftFontGraphic(HttpServletRequest request, HttpServletResponse response, AbstractWebTerminalSession session, byte[] arr) throws IOException {
		// "c" is the character code, "s" the font size, and "f" and "b" the colours. The arr
		// passed from service is empty, so the later write adds nothing.
		char ch = (char) Integer.parseInt(request.getParameter("c"));
		int fontSize = Integer.parseInt(request.getParameter("s"));
		VDUColor fgCol = new VDUColor(request.getParameter("f"));
		VDUColor bgCol = new VDUColor(request.getParameter("b"));
		WebVirtualTerminal terminal = (WebVirtualTerminal) session.getManager().getSelectedVirtualSession();
		WebDisplay display = (WebDisplay) terminal.getDisplay();
		response.setContentType("image/gif");
		OutputStream out = response.getOutputStream();
		display.writeImage(ch, fontSize, fgCol, bgCol, out);
		out.write(arr);
		out.close();
	}

	protected boolean handleKeyStrokes(HttpServletRequest request, AbstractWebTerminalSession session) {
		String[] vals = request.getParameterValues("k");
		boolean refresh = false;
		if (vals != null) {
			for (int i = 0; i < vals.length; i++) {

				// Delimiters are returned as tokens, so values and commas alternate. "13,0,13"
				// gives key code 13, modifiers 0 and char 13, while "65,1" leaves the char as 0.
				StringTokenizer t = new StringTokenizer(vals[i], ",", true);
				int kc = Integer.parseInt(t.nextToken());
				t.nextToken();
				int mods = Integer.parseInt(t.nextToken());
				char keyChar = 0;
				if (t.hasMoreTokens()) {
					t.nextToken();
					keyChar = (char) Integer.parseInt(t.nextToken());
				}

				((WebVirtualTerminal) session.getManager().getSelectedVirtualSession()).getEmulation().keyPressed(kc, keyChar, mods);
				refresh = true;
			}
		}
		return refresh;
	}

	protected StringBuffer refreshPage(AbstractWebTerminalSession session, HttpServletRequest request) {
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buf.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD Xhtml 1.1//EN\" ");
		buf.append("\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n");
		buf.append("<html id=\"term_doc\" xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">\n");
		buf.append("<head>");
		buf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");

		renderCSS(buf, request);

		buf.append("<title>WebTerm</title>\n");

		// Values are escaped for a JavaScript string, and the script block is only emitted when
		// there are attributes.
		if (session.getAttributeKeys().size() > 0) {
			buf.append("<script type=\"text/javascript\"> var t_params = new Object(); ");
			Iterator i = session.getAttributeKeys().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				String val = session.getAttribute(key);
				buf.append("t_params['");
				buf.append(key);
				buf.append("'] = '");
				buf.append(Util.escapeForJavascriptString(val));
				buf.append("'; ");
			}
			buf.append("</script>\n");
		}

		// Some JS settings (like refresh rate)
		buf.append("<script type=\"text/javascript\" src=\"?c\"></script>\n");

		/*
		 * We need to send the terminal protocol javascript before t.js so that
		 * the protocol implementation is set up
		 */
		buf.append("<script type=\"text/javascript\" src=\"?p\"></script>\n");

		/*
		 * Send the common terminal display script
		 */
		buf.append("<script type=\"text/javascript\" src=\"?s\"></script>\n");

		buf.append("</head>");

		buf.append("<body id=\"term_body\">\n");

		/*
		 * The root display, which includes the VT selector
		 */
		buf.append(session.getManager().render());

		buf.append("<div class=\"buttons\">\n");

		renderButtons(buf);

		buf.append("</div>\n");

		buf.append("</body>\n");
		buf.append("</html>\n");
		return buf;
	}

	protected void renderButtons(StringBuffer buf) {
		buf.append("<input onclick=\"t_disconnect();\" class=\"term_button\" id=\"disconnect\" type=\"button\" value=\"Disconnect\"/>");
		buf.append("<input onclick=\"t_paste('Some pasted text');\" class=\"term_button\" id=\"paste\" type=\"button\" value=\"Paste\"/>");
		buf.append("<input onclick=\"t_reset();\" class=\"term_button\" id=\"reset\" type=\"button\" value=\"Reset\"/>");
	}

	protected void renderCSS(StringBuffer buf, HttpServletRequest request) {
		buf.append("<link media=\"all\" type=\"text/css\" rel=\"stylesheet\" href=\"t.css\"/>");
	}

	/**
	 * Returning null ends the request without a response from this class.
	 */
	protected abstract AbstractWebTerminalSession getWebSession(HttpServletRequest request) throws IOException, ProfileException, AuthenticationException;

	public void init() throws ServletException {
		doInit();
	}

	protected abstract void doInit() throws ServletException;
}
