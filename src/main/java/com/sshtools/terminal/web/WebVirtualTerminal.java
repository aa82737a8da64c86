/*
 * Runs a terminal session whose screen is rendered as HTML. It builds an ANSI TerminalEmulation
 * and a WebDisplay, then registers itself with the session manager. On connect, IOStreamConnectors
 * copy transport data into the emulation and the emulation's input back to the transport. Every
 * VirtualSessionListener in listenerList hears about connects, disconnects, title changes, resizes
 * and each block of data sent or received. The object also serves as the display's scroll bar: it
 * stores the scroll state in its own fields and passes value changes on to scroll listeners.
 */
package com.sshtools.terminal.web;

import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.ScrollEvent;
import com.sshtools.terminal.emulation.ScrollListener;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.TerminalEmulationListener;
import com.sshtools.terminal.emulation.TerminalOutputStream;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.TerminalUtil;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.VirtualTerminalListener;
import com.sshtools.virtualsession.VirtualSessionListener;
import com.sshtools.virtualsession.VirtualSessionManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class WebVirtualTerminal implements VirtualTerminal, VDUScrollBar {
  
  static final int RING_COUNT = 4;

  private TerminalEmulation emulation;
  private WebDisplay display;
  
  private InputStream in;
  private InputStream ein;
  private OutputStream out;
  
  private IOStreamConnector tx;
  private IOStreamConnector rx;
  private IOStreamConnector ex;
  
  /**
   * Each listener is a single instance so disconnect can remove the same object it added;
   * receiveListener is shared by the rx and ex connectors.
   */
  private SendIOStreamListener sendListener = new SendIOStreamListener();
  private ReceiveIOStreamListener receiveListener = new ReceiveIOStreamListener();

  /**
   * Holds VirtualSessionListener objects; every fire loop walks it by index from last to first.
   */
  private Vector listenerList = new Vector(); 
  private ResourceProfile profile;
  private VirtualSessionManager vsManager;
  
  private TerminalProtocolTranport transport;
  private List scrollListeners = new ArrayList();
  /**
   * True only while setValue or setValues is dispatching a scroll change.
   */
  private boolean adjusting;
  private int scrollMax;
  private int scrollIncr;
  private int scrollVal;
  private int scrollMin;
  private int scrollThumb;

  /**
   * Configures the emulation and display completely before registering with the manager, so the
   * manager never receives a half-built session.
   */
  public WebVirtualTerminal(WebVirtualSessionManager mgr) throws IOException{

    emulation = new TerminalEmulation("ansi");
    emulation.setAnswerBack("WebTerm");

    // Routes emulation resize events to screenResized and window-title changes to the title
    // listeners.
    emulation.addTerminalEmulationListener(new TerminalEmulationListener() {
      public void screenResize(int w, int h, boolean remote) {
        screenResized(w, h, remote);

      }

      public void windowTitleChanged(String newWindowTitle) {
        fireTitleChanged(newWindowTitle);
      }      
    });
    emulation.setBufferSize(300);

    display = new WebDisplay();
    display.init(emulation);
    // Scroll state that the display reports through the VDUScrollBar methods is kept in this
    // object's scroll fields.
    display.setScrollBar(this);
    display.setCursorBlink(false);
    display.setCursorStyle(0);
    display.setMouseWheelIncrement(1);
    display.setDefaultBackground(VDUColor.BLACK);
    display.setDefaultForeground(VDUColor.GREEN);
    display.setCursorColors(VDUColor.BLACK, VDUColor.YELLOW);
    display.setResizeStrategy(1);
    
    mgr.addVirtualSession(this);
  }
  
  public void init(VirtualSessionManager vsManager) {
    this.vsManager = vsManager;
  }
  
  public TerminalEmulation getEmulation() {
    return emulation;
  }
  
  public VDUDisplay getDisplay() {
    return display;
  }
  
  public void reset() {
    emulation.reset();
    display.redisplay();
  }

  public void connect(ProfileTransport transport) {

    // Any other transport type is rejected with IllegalArgumentException before any field changes.
    if(!(transport instanceof TerminalProtocolTranport)) {
      throw new IllegalArgumentException(getClass().getName() + " only supports " + TerminalProtocolTranport.class.getName() + " to connect to a resource.");
    }

    this.transport = (TerminalProtocolTranport) transport;
    // Resets before the streams are wired, so the new connection's output starts on a cleared
    // screen.
    reset();
    
    in = this.transport.getInputStream();
    out = this.transport.getOutputStream();

    // rx copies remote output into the emulation; tx copies the emulation's input stream out to
    // the transport.
    rx = new IOStreamConnector();
    rx.addListener(receiveListener);
    rx.connect(in, emulation.getTerminalOutputStream());
    
    tx = new IOStreamConnector();
    tx.addListener(sendListener);
    tx.connect(emulation.getTerminalInputStream(), out);
    
    // The error stream is optional. When present it is buffered at 32768 bytes and shares
    // receiveListener, so its data is reported as dataReceived and its closing also ends the
    // session.
    if(((TerminalProtocolTranport) transport).getErrorInputStream() != null) {
      ein = new BufferedInputStream(((TerminalProtocolTranport) transport).getErrorInputStream(), 32768);
      ex = new IOStreamConnector();
      ex.addListener(receiveListener);
      ex.connect(ein, new TerminalOutputStream(emulation, 1));
    }
    
    // Connected is fired before the title is recomputed, so getSessionTitle already sees the live
    // transport.
    fireConnected();
    fireTitleChanged(getSessionTitle());
  }
  
  public ProfileTransport getTransport() {
    return transport;
  }
  
  /**
   * With doDisconnect false the connectors and transport are left alone, but the session is still
   * marked disconnected and listeners are notified. An IOException from the transport is printed
   * and swallowed so notification still happens.
   */
  public void disconnect(boolean doDisconnect, Throwable cause) {
    if(doDisconnect && transport!=null) {

      if(tx!=null) {
        tx.close();
        tx.removeListener(sendListener);
      }

      if(rx!=null) {
        rx.close();
        rx.removeListener(receiveListener);
      }

      if(ex!=null) {
        ex.close();
        ex.removeListener(receiveListener);
      }

      try {
        if(transport!=null)
          transport.disconnect();
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }

    // Clearing transport makes isConnected false, so the title falls back to "Disconnected" unless
    // the emulation has a window title.
    transport = null;
    fireDisconnected(cause);
    fireTitleChanged(getSessionTitle());

  }

  public void addVirtualSessionListener(VirtualSessionListener listener) {
    listenerList.addElement(listener);
  }

  public void removeVirtualSessionListener(VirtualSessionListener listener) {
    listenerList.removeElement(listener);
  }

  public void screenResized(int w, int h, boolean remote) {
    
    if(display!=null)
      display.redisplay();

    // Only listeners that are also VirtualTerminalListener receive resize events; plain session
    // listeners are skipped.
    for(int s = listenerList.size(), i = s-1; i >= 0; i--) {
      VirtualSessionListener l = (VirtualSessionListener) listenerList.elementAt(i);
      if(l instanceof VirtualTerminalListener)
        ((VirtualTerminalListener)l).screenResized(this, w, h, remote);
    }


  }


  /**
   * Precedence is the emulation's window title, then, while connected, the profile name, else
   * "<Unamed>"; otherwise "Disconnected". For example, with no window title, a live transport and
   * a profile with a null name, the result is "<Unamed>".
   */
  public String getSessionTitle() {
    return emulation.getWindowTitle()==null
      ? isConnected() ?
          (profile==null || profile.getName()==null)
            ? "<Unamed>" : profile.getName() : "Disconnected"
 		    : emulation.getWindowTitle();
  }

  public boolean isConnected() {
    return getTransport()!=null && getTransport().isConnected();
  }
  
  public void setProfile(ResourceProfile profile) {
    this.profile = profile;
    display.redisplay();
    fireTitleChanged(getSessionTitle());

  }

  public ResourceProfile getProfile() {
    return profile;
  }

  /**
   * Walking downward by index means a listener that removes itself during the callback does not
   * shift the entries still to be visited.
   */
  private void fireTitleChanged(String newTitle) {
    for(int s = listenerList.size(), i = s-1; i >= 0; i--) {
      ((VirtualSessionListener)listenerList.elementAt(i)).titleChanged(this, newTitle);
    }
  }

  private void fireConnected() {
    for(int s = listenerList.size(), i = s-1; i >= 0; i--) {
      ((VirtualSessionListener)listenerList.elementAt(i)).connected(this);
    }
  }

  private void fireDisconnected(Throwable cause) {
    for(int s = listenerList.size(), i = s-1; i >= 0; i--) {
      ((VirtualSessionListener)listenerList.elementAt(i)).disconnected(this, cause);
    }
  }

  /**
   * Reports each block tx copies as dataSent; the connector's closing is ignored here because the
   * receive side drives disconnect.
   */
  class SendIOStreamListener implements IOStreamConnector.IOStreamConnectorListener {

    public void connectorClosed(IOStreamConnector connector) {
    }

    public void dataTransfered(byte[] data, int len) {
      int s = listenerList.size();
      for(int i = s - 1; i >= 0; i--) {
        ((VirtualSessionListener)listenerList.elementAt(i)).dataSent(
            WebVirtualTerminal.this, data, len);
      }
    }
  }

  /**
   * When the remote output or error connector closes, the whole session is torn down with a null
   * cause.
   */
  class ReceiveIOStreamListener implements IOStreamConnector.IOStreamConnectorListener {

    public void connectorClosed(IOStreamConnector connector) {
      disconnect(true, null);
    }

    public void dataTransfered(byte[] data, int len) {
      int s = listenerList.size();
      for(int i = s - 1; i >= 0; i--) {
         ((VirtualSessionListener)listenerList.elementAt(i)).dataReceived(
             WebVirtualTerminal.this, data, len);
      }
    }
  }

  public VirtualSessionManager getVirtualSessionManager() {
    return vsManager;
  }

  /**
   * Applying profile settings is delegated to TerminalUtil, which receives this terminal.
   */
  public void setVirtualSessionProperties(ResourceProfile profile) {
    TerminalUtil.setVirtualTerminalProperties(profile, this);
  }
  
  public void addScrollListener(ScrollListener listener) {
    scrollListeners.add(listener);
  }
  
  public int getMaximum() {
    return scrollMax;
  }
  
  public int getUnitIncrement() {
    return scrollIncr;
  }
  
  public int getValue() {
    return scrollVal;
  }
  
  public void removeScrollListener(ScrollListener listener) {
    scrollListeners.remove(listener);
  }
  
  /**
   * Fires only when the value actually changes, so setting the current value notifies nobody;
   * unlike setValues it is not synchronized.
   */
  public void setValue(int value) {
    if(scrollVal != value) {
        adjusting = true;
        try {
            scrollVal = value;
            fireValueChange();
        } finally {
            adjusting = false;
        }
    }
  }
  
  /**
   * Always fires, even if nothing changed, and forces the unit increment to 1. For example,
   * setValues(10, 24, 0, 300) stores value 10, extent 24 and max 300, then notifies with value 10.
   */
  public synchronized void setValues(int value, int extent, int min, int max) {
    adjusting = true;
    try {
      scrollMin = min;
      scrollIncr = 1;
      scrollThumb = extent;
      scrollMax = max;
      scrollVal = value;
      fireValueChange();
    }
    finally {
      adjusting = false;
    }
  }
  
  private void fireValueChange() {
    // Dispatches over a copy so a listener may add or remove scroll listeners during the callback
    // without disturbing the iteration; each listener gets its own ScrollEvent carrying scrollVal.
    List l =  new ArrayList(scrollListeners);
    for(Iterator i = l.iterator(); i.hasNext();) {
        ScrollListener listener = (ScrollListener) i.next();
        listener.scrollEvent(new ScrollEvent(this, 0, scrollVal));
    }
  }

  /**
   * Wraps the display's HTML in a div with id virtualSession, styled with the display's default
   * background and foreground colours; the caller owns the buffer and receives the appended
   * markup.
   */
  public void render(StringBuffer buf) {
    buf.append("<div style=\"");
    buf.append("background-color: ");
    buf.append(display.getDefaultBackground().toHTMLColor());
    buf.append("; color: ");
    buf.append(display.getDefaultForeground().toHTMLColor());
    buf.append(";\" class=\"virtualSession\" id=\"virtualSession\">");
    display.render(buf);
    buf.append("</div>");
  }

  /**
   * Returns the extent last passed to setValues, or 0 before any call.
   */
  public int getExtent() {
    return scrollThumb;
  }
}
