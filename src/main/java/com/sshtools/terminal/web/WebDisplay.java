/*
 * Turns the visible window of an attached VDUBuffer into HTML, keeping one cached markup string
 * per screen row. redraw snapshots the window under the buffer's lock, rebuilds only rows whose
 * update flags are set (or every row when flag zero is set), and clears those flags. render calls
 * redraw and hands out the cached rows only when something was rebuilt since the previous render.
 * Most setters for colours, font, cursor and video mode store the value and then redraw, so the
 * change reaches the next render. A blink thread toggles the cursor every 750 ms, and writeImage
 * rasterises soft-font glyphs to GIF.
 */
package com.sshtools.terminal.web;

import com.sshtools.terminal.emulation.ScrollEvent;
import com.sshtools.terminal.emulation.ScrollListener;
import com.sshtools.terminal.emulation.SoftFont;
import com.sshtools.terminal.emulation.VDUBuffer;
import com.sshtools.terminal.emulation.VDUCharacterCanvas;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.VDUFont;
import com.sshtools.terminal.emulation.VDUImage;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.vt.TerminalUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class WebDisplay implements VDUDisplay {

    /**
     * Calculated color for bold text, zero for getForeground() (i.e. do not calculate).
     */

    private static final int COLOR_BOLD      = 8;
    
    /**
     * Calculated color for inverted text, zero for getBackground() (i.e. do not calculate).
     */

    private static final int COLOR_INVERT    = 9;

    /**
     * Standard Foreground color number
     */
    private static final int COLOR_FG_STD    = 7;

    /**
     * Standard Background color number
     */

    private static final int COLOR_BG_STD    = 0;
    
    private URL beepAudioResource;
    
    class Point {
        int x, y;
    }

    private VDUColor background = VDUColor.WHITE;
    private VDUColor foreground = VDUColor.BLACK;
    private int cursorStyle = 0;
    private VDUFont font = new VDUFont("Monospace", 0, 10);
    private VDUBuffer buffer;
    private VDUScrollBar scrollBar;
    private boolean center = true;
    private boolean cursorBlink = false;
    private boolean reverseVideo = false;
    private boolean lightBackground = false;
    private VDUImage backgroundImage;
    private int backgroundImageType;
    private boolean setClipboardOnSelect = false;
    private int mouseWheelIncrement = 1;
    private int resizeStrategy = 0;
    private VDUColor cursorBackground = VDUColor.BLACK;
    private VDUColor cursorForeground = VDUColor.WHITE;
    /**
     * Palette indexed by an attribute colour nibble minus one; slots 0 to 7 hold the basic colours
     * and slots 8 and 9 are the bold and inverse entries.
     */
    private VDUColor[] color;
    private boolean colorPrinting = true;

    private StringBuffer htmlBuffer = new StringBuffer();
    /**
     * Last built markup per visible row; redraw replaces only the rows it rebuilds, so clean rows
     * keep their previous string and render can still emit the whole screen.
     */
    private String[] html = new String[0];
    private SoftFont sf = new SoftFont();
    private boolean selectVertical;
    private boolean cursorOn = true;
    private String spaces;
    /**
     * Current blink thread; that thread keeps looping only while this field still refers to it,
     * and volatile makes a reset to null visible to it.
     */
    private volatile Thread cursorTimer;
    /**
     * Set whenever redraw rebuilds a row and cleared by render; it starts true so the first render
     * emits the screen.
     */
    private boolean updateSinceLastRender = true;
    /**
     * Size passed to setSize; recalculateFontAndDisplaySize hands it to the buffer or the font
     * according to the resize strategy.
     */
    private int width, height;


    public WebDisplay() {
        scrollBar = new WebScrollBar();
        
		// Attribute colour values 1 to 8 reach slots 0 to 7; the two trailing nulls fill the bold
		// and inverse slots.
		VDUColor[] colors = { VDUColor.BLACK,
				VDUColor.RED,
				VDUColor.GREEN,
				VDUColor.YELLOW,
				VDUColor.BLUE,
				VDUColor.MAGENTA,
				VDUColor.CYAN,
				VDUColor.LIGHT_GRAY, null, null };

        this.color = colors;
    }
    

    public void beep() {}

    public void focusTerminal() {}

    public URL getBeepAudioResource() {
        return beepAudioResource;
    }

    /**
     * Every character occupies a single cell in this display.
     * 
     * @param c
     * @return always 1
     */

    public int getCharacterColumns(char c) {
        return 1;
    }

    /**
     * Accessor.
     * 
     * @return current default background color
     */

    public VDUColor getDefaultBackground() {
        return background;
    }

    /**
     * Accessor.
     * 
     * @return current default foreground color
     */

    public VDUColor getDefaultForeground() {
        return foreground;
    }

    public int getCursorStyle() {
        return cursorStyle;
    }

    public int getResizeStrategy() {
        return resizeStrategy;
    }

    public VDUScrollBar getScrollBar() {
        return scrollBar;
    }

    public String getSelection() {
        return "";
    }

    public VDUFont getTerminalFont() {
        return font;
    }

    public VDUBuffer getVDUBuffer() {
        return buffer;
    }

    /**
     * The buffer must be attached before setSpaces, which does nothing while no buffer is set.
     */
    public void init(VDUBuffer term) {
        setVDUBuffer(term);
        setSpaces();
    }

    public void interruptBlink() {}

    public boolean isCenter() {
        return center;
    }

    public boolean isCursorBlink() {
        return cursorBlink;
    }

    public boolean isReverseVideo() {
        return reverseVideo;
    }

    public void recalculateFontAndDisplaySize() {
        // Strategy 1 goes to resizeFont, which is empty here; strategy 2 resizes the buffer to the
        // stored width and height; any other value only redisplays.
        switch (resizeStrategy) {
            case 1:
                resizeFont(width, height);
                break;
            case 2:
                buffer.setScreenSize(width, height, false);
                break;
        }
        redisplay();
    }

    public void redisplay() {
        setSpaces();
        redraw();
    }

    /**
     * Synchronized on this display, so calls from the blink thread, the setters and render rebuild
     * rows one at a time.
     */
    public synchronized void redraw() {
        if (buffer == null) {
            // No text-buffer attached at present - refuse to render
            return;
        }

        int columns;
        int row;
        VDUColor currBackground = null;
        VDUColor currForeground = null;
        boolean currBold = false;
        boolean currUnderline = false;
        int cursorY = buffer.getCursorY();
        int cursorX = buffer.getCursorX();
        int rlen;
        int rows;
        char[][] charArray;
        byte[] lineAttributes;
        boolean[] bufferUpdate;
        int[][] charAttributes;
        int windowBase;
        // Take a snapshot of the visible window while holding the buffer lock
        synchronized (buffer.getBufferLock()) {
            rows = buffer.height;
            windowBase = buffer.windowBase;
            columns = buffer.width;
            // This is the buffer's own flag array, not a copy, so clearing entries below clears
            // them in the buffer too; index 0 asks for every row, index row+1 for a single row.
            bufferUpdate = buffer.update;

            charAttributes = new int[rows][];
            // arraycopy copies only row references, so each snapshot row still shares its cell
            // array with the buffer; the copy fixes which rows are visible, starting at
            // windowBase.
            System.arraycopy(buffer.charAttributes, windowBase, charAttributes, 0, charAttributes.length);
            charArray = new char[rows][];
            System.arraycopy(buffer.getCharacterBuffer(), windowBase, charArray, 0, charArray.length);
            lineAttributes = new byte[rows];
            System.arraycopy(buffer.lineAttributes, windowBase, lineAttributes, 0, lineAttributes.length);
            
            // A change in row count replaces the cache, and the new array holds null for each row
            // until it is rebuilt.
            if(html == null || html.length != rows) {
                this.html = new String[rows];
            }
        }

        try {
            for (row = 0; row < rows; row++) {
                StringBuffer htmlLine = new StringBuffer();
                
                // Example: with flag 0 clear and only update[3] set, only row 2 is rebuilt and
                // every other row keeps its cached HTML.
                if (bufferUpdate[0] || bufferUpdate[(row + 1)]) {
                    updateSinceLastRender = true;
                    
                    bufferUpdate[(row + 1)] = false;
                    rlen = 1;
                    
					// Only row 0 opens the pre element carrying the default colours and font, and
					// only the last row closes it, so the concatenated rows form one block.
					if (row == 0) {
						htmlLine.append("<pre class=\"row\" width=\"");
						htmlLine.append(columns);
						htmlLine.append("\" style=\"background-color:");
						htmlLine.append(background.toHTMLColor());
						htmlLine.append(";color:");
						htmlLine.append(foreground.toHTMLColor());
						htmlLine.append(";font-family:");
						htmlLine.append(font.getName());
                        htmlLine.append(";xxxfont-size:");
						htmlLine.append(font.getSize());
                        htmlLine.append("pt;margin: 0 !important;padding: 0 !important;");
						htmlLine.append("\">");
					}

                    // The update c += rlen - 1, c++ advances c by the run length; for example a
                    // 5-cell run starting at column 10 makes the next pass start at column 15.
                    for (int c = 0; c < columns; c += rlen - 1, c++) {

                        boolean cursorChar = false;
                        
                        rlen = 0;
                        
                        int bufferColumn = c;
                        int currAttr = charAttributes[row][bufferColumn];
                        char currChar = charArray[row][bufferColumn];
                        byte currLineAttribute = lineAttributes[row];
                        
                        // Attribute bits read here: 1 bold, 2 underline, 4 inverse, 8 low
                        // intensity, bits 4 to 7 the foreground index and bits 8 to 11 the
                        // background index.
                        boolean underline = (currAttr & 2) != 0;
                        
                        // Foreground color
                        VDUColor fg;
                        // A non-zero nibble n selects color[n-1], darkened; for example attribute
                        // 0x20 gives n 2 and a darkened red, while zero keeps the default
                        // foreground.
                        if ((currAttr & 0xf0) != 0) {
                            fg = darken(color[((currAttr & 0xf0) >> 4) - 1]);
                        } else {
                            fg = foreground;
                        }
                        
                        // Background color
                        VDUColor bg;
                        // Same scheme for the background nibble; for example 0x300 gives n 3 and a
                        // darkened green.
                        if ((currAttr & 0xf00) != 0) {
                            bg = darken(color[((currAttr & 0xf00) >> 8) - 1]);
                        } else {
                            bg = background;
                        }
                        // Bold font
                        if ((currAttr & 1) != 0) {
                             if (color[COLOR_BOLD] != null) {
                                 fg = foreground;
                             }
                        }

                        // Low intensity
                        if ((currAttr & 8) != 0) {
                             // Low intensity darkens whatever foreground was chosen, so a palette
                             // colour is darkened twice, for example a channel of 255 becomes 204
                             // and then 163.
                             fg = darken(fg);
                        }
                        // Inverse (reverse video)
                        if ((currAttr & 4) != 0) {
                            // With the inverse slot null, as the constructor sets it, the two
                            // colours are simply swapped.
                            if (color[COLOR_INVERT] == null) {
                                VDUColor swapc = bg;
                                bg = fg;
                                fg = swapc;
                            } else {
                                if (color[COLOR_BOLD] == null) {
                                    fg = bg;
                                } else {
                                    fg = color[COLOR_BOLD];
                                }

                                fg = color[COLOR_INVERT];
                            }
                        }

                        // The cursor matches only when a run starts exactly at cursorX, since c
                        // lands only on run starts. Style 0 paints the cell in the cursor colours;
                        // any other style underlines it.
                        if (cursorOn && cursorY == row && c == cursorX && buffer.isShowCursor()) {
                            
                            cursorChar = true;
                            
                            if (cursorStyle == 0) {
                                bg = cursorBackground;
                                fg = cursorForeground;
                            } else {
                                underline = true;
                            }
                        } else if (reverseVideo ^ lightBackground) {
                            VDUColor swapc = fg;
                            fg = bg;
                            bg = swapc;
                        }

                        // work out how many regular characters
                        // can be drawn in the same colour
                        
                        rlen = TerminalUtil.getRunWidth(
                                null, this, columns, charAttributes, charArray, row, bufferColumn,
                                currAttr, 0, 0, false, false, cursorX, cursorY, ' ');
                        
                        // Bold and underline tags are emitted only when the state differs from the
                        // previous run, so consecutive bold runs share one b element.
                        boolean isBold = (currAttr & 1) != 0;
                        if (currBold != isBold) {
                            htmlLine.append(currBold ? "</b>" : "<b>");
                            currBold = isBold;
                        }
                        if(currUnderline != underline) {
                            htmlLine.append(currUnderline ? "</u>" : "<u>");
                            currUnderline = underline;
                        }
                        

                        // When either colour differs from the open spans, both spans are closed
                        // and reopened; a span opens only for a colour that differs from the
                        // default on the pre element, so default-coloured text carries no span.
                        if (currBackground == null || !currBackground.equals(bg) ||
                            currForeground == null || !currForeground.equals(fg)) {
                            if(currBackground != null) {
                                htmlLine.append("</span>");
                                currBackground = null;
                            }
                            if(currForeground != null) {
                                htmlLine.append("</span>");
                                currForeground = null;
                            }
                            if(!bg.equals(background)) {
                                htmlLine.append("<span style=\"background-color:");
                                currBackground = bg;
                                htmlLine.append(currBackground.toHTMLColor());
                                htmlLine.append("\">");
                            }
                            if(!fg.equals(foreground)) {
                                htmlLine.append("<span style=\"color:");
                                currForeground = fg;
                                htmlLine.append(currForeground.toHTMLColor());
                                htmlLine.append("\">");
                            }
                        }

                        // Draw the text
                        String string = new String(charArray[row], bufferColumn, rlen);
                    
                        // A run starting with a control character is replaced by the same number
                        // of spaces, keeping the column count; for example a 3-cell run becomes
                        // three spaces.
                        if (string.charAt(0) < 0x20) {
                            StringBuffer ns = new StringBuffer();
                            for (int i = string.length() - 1; i >= 0; i--) {
                                ns.append(' ');
                            }
                            string = ns.toString();
                        }
                        
                        string = Util.encodeHTML(string);
                        
                        htmlLine.append(string);
                    }
                    
                    // Every open element is closed at the end of the row, spans in reverse order
                    // of opening, so each cached row string stands alone and the next row starts
                    // with no inherited state.
                    if(currForeground != null) {
                        htmlLine.append("</span>");
                        currForeground = null;
                    }
                    if(currBackground != null) {
                        htmlLine.append("</span>");
                        currBackground = null;
                    }
                    if(currUnderline) {
                        htmlLine.append("</u>");
                        currUnderline = false;
                    }
                    if (currBold) {
                        htmlLine.append("</b>");
                        currBold = false;
                    }
                    // Each row ends with a newline, which the pre element keeps as a line break.
                    htmlLine.append("\n");
                    
                    if ((row + 1) == rows) {
                        htmlLine.append("</pre>");
                    }

                    html[row] = htmlLine.toString();
                }
            }

            // Flag 0 is cleared only after every row succeeded; a failure sets it again so the
            // next redraw rebuilds all rows.
            bufferUpdate[0] = false;
        } catch (Throwable ex) {
            ex.printStackTrace();
            bufferUpdate[0] = true;
        }
    }

    public void resizeFont(int w, int h) {}

    public void selectScreen() {}

    public void setBackgroundImage(VDUImage backgroundImage) {
        this.backgroundImage = backgroundImage;
        redisplay();
    }

    public void setBackgroundImageType(int backgroundImageType) {
        this.backgroundImageType = backgroundImageType;
        redisplay();
    }

    public void setBeepAudioResource(URL beepAudioResource) {
        this.beepAudioResource = beepAudioResource;
    }

    public void setCenter(boolean center) {
        this.center = center;
        redisplay();
    }

    /**
     * Control whether ANSI colors are enabled for printing.
     * 
     * @param value
     */

    public void setColorPrinting(boolean value) {
        colorPrinting = value;
        redraw();
    }

    public void setCursorBlink(boolean cursorBlink) {
        // Enabling shows the cursor and starts a thread only when none is running, so repeated
        // calls do not stack threads.
        if (cursorBlink) {
            if (cursorTimer == null) {
                cursorOn = true;
                redraw();
                cursorTimer = new Thread("CursorBlink") {
                    @SuppressWarnings("synthetic-access")
                    public void run() {
                        try {
                            // The loop runs until cursorTimer is cleared or replaced. Disabling
                            // blink therefore takes effect only after the current 750 ms sleep
                            // ends, because the thread is never interrupted.
                            while (cursorTimer == this) {
                                try {
                                    sleep(750);
                                    cursorOn = !cursorOn;
                                    // Marking the cursor line dirty is what makes the following
                                    // redraw rebuild that row with the new cursor state.
                                    buffer.markLine(buffer.getCursorY(), 1);
                                    redraw();
                                } catch (InterruptedException ex) {
                                    // An interrupt shows the cursor again and marks its line
                                    // without redrawing; the loop then carries on.
                                    cursorOn = true;
                                    buffer.markLine(buffer.getCursorY(), 1);
                                }
                            }

                            // On exit the cursor is made visible again so it does not stay hidden
                            // after blinking stops.
                            if (!cursorOn) {
                                cursorOn = true;
                                redraw();
                            }
                        } catch (Throwable t) {
                            // Clearing the reference after a failure lets a later
                            // setCursorBlink(true) start a fresh thread.
                            cursorTimer = null;
                            t.printStackTrace();
                        }
                    }
                };
                cursorTimer.start();
            }
        } else {
            if (cursorTimer != null) {
                cursorTimer = null;
            }
            // Restores a cursor hidden by the blink phase at once, without waiting for the thread
            // to notice.
            if (!cursorOn) {
                cursorOn = true;
                redraw();
            }
        }
    }

    /**
     * Set the foreground and background colors for the cursor
     * 
     * @param foreground cursor foreground color
     * @param background cursor background color
     */
    public void setCursorColors(VDUColor foreground, VDUColor background) {
        this.cursorForeground = foreground;
        this.cursorBackground = background;
        redraw();
    }

    public void setCursorStyle(int cursorStyle) {
        this.cursorStyle = cursorStyle;
        redraw();
    }

    /**
     * Accessor.
     * 
     * @param colour
     *            new background color
     */

    public void setDefaultBackground(VDUColor colour) {
        background = colour;
        redisplay();
    }

    /**
     * Accessor.
     * 
     * @param colour
     *            new foreground color
     */

    public void setDefaultForeground(VDUColor colour) {
        foreground = colour;
        redisplay();
    }

    public void setMouseWheelIncrement(int inc) {
        this.mouseWheelIncrement = inc;
    }

    public void setResizeStrategy(int resizeStrategy) throws IllegalArgumentException {
        this.resizeStrategy = resizeStrategy;
        redraw();
    }

    public void setReverseVideo(boolean reverseVideo) {
        this.reverseVideo = reverseVideo;
        redraw();
    }

    public void setScrollBar(VDUScrollBar scrollBar) {
        this.scrollBar = scrollBar;
    }

    /**
     * Controls whether selection is automatically copied to the clipboard.
     * 
     * @param setClipboardOnSelect
     */

    public void setSetClipboardOnSelect(boolean setClipboardOnSelect) {
        this.setClipboardOnSelect = setClipboardOnSelect;
    }

    public void setTerminalFont(VDUFont font) {
        this.font = font;
        redraw();
    }

    public void setVDUBuffer(VDUBuffer buffer) {
        // Also registers this display with the buffer; passing null fails on that call.
        this.buffer = buffer;
        buffer.setDisplay(this);
    }

    /**
     * Holds scroll values in memory for the buffer to set and read; nothing here draws a bar.
     */
    private final class WebScrollBar implements VDUScrollBar {
        private List listeners = new ArrayList();

        private int max;
        private int min;
        private int inc = 1;
        private int val;
        private int extent;

        public void addScrollListener(ScrollListener listener) {
            listeners.add(listener);
        }

        public int getMaximum() {
            return max;
        }

        public int getUnitIncrement() {
            return inc;
        }

        public int getValue() {
            return val;
        }

        public void removeScrollListener(ScrollListener listener) {
            listeners.remove(listener);
        }

        public void setValue(int val) {
            this.val = val;
        }

        public void setValues(int val, int extent, int min, int max) {
            this.val = val;
            this.min = min;
            this.max = max;
            this.extent = extent;
        }

        /**
         * Listeners are called newest first, and a single event carrying the current value is
         * created only when at least one listener exists.
         */
        void fire() {
            ScrollEvent evt = null;
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (evt == null) {
                    evt = new ScrollEvent(this, 0, val);
                }
                ((ScrollListener) listeners.get(i)).scrollEvent(evt);
            }
        }

        public int getExtent() {
            return extent;
        }
    }
    

    public void windowBaseChanged(int windowBase, int buflen) {

        // The window base becomes the scroll value, the screen height the visible extent, and the
        // range runs from 0 to the total buffer length.
        getScrollBar().setValues(windowBase, buffer.getHeight(), 0, buflen);

        setSpaces();
        redisplay();
    }

    /**
     * @return Returns the lightBackground.
     */

    public boolean isLightBackground() {
        return lightBackground;
    }

    /**
     * Set if a light background is used.
     * 
     * @param lightBackground
     *            The lightBackground to set.
     */

    public void setLightBackground(boolean lightBackground) {
        // Unlike the other video setters this does not redraw; the change appears when rows are
        // next rebuilt.
        this.lightBackground = lightBackground;
    }

    public boolean isAutoRepeat() {
        return false;
    }

    public void setAutoRepeat(boolean autoRepeat) {
    }

    /**
     * Redraws first, then appends every cached row only if some row was rebuilt since the last
     * render; otherwise buf comes back unchanged, so callers receive output only when the screen
     * changed.
     */
    public synchronized StringBuffer render(StringBuffer buf) {

        redraw();

        if (updateSinceLastRender) {
            updateSinceLastRender = false;
            for (int i = 0; i < html.length; i++) {
                buf.append(html[i]);
            }
            return buf;
        } else {
            return buf;
        }
    }
    
    /**
     * The stored size is applied only later, by recalculateFontAndDisplaySize.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        
        System.out.println(">>> Size set to " + width + "/" + height);
    }

    private VDUColor darken(VDUColor clr) {
        // Each channel is scaled to 80 percent and truncated, for example 200 becomes 160.
        int r = (int)Math.max(clr.getRed() * .8, 0);
        int g = (int)Math.max(clr.getGreen() * .8, 0);
        int b = (int)Math.max(clr.getBlue() * .8, 0);
        return new VDUColor(r, g, b);
    }

    @SuppressWarnings("unused")
    private VDUColor brighten(VDUColor clr) {
        // Each channel is scaled by 1.2 and capped at 255, for example 100 becomes 120 and 220
        // becomes 255.
        int r = (int)Math.min(clr.getRed() * 1.2, 255);
        int g = (int)Math.min(clr.getGreen() * 1.2, 255);
        int b = (int)Math.min(clr.getBlue() * 1.2, 255);
        return new VDUColor(r, g, b);
    }

    /**
     * This builds a string of exactly buffer.width spaces, for example 80 for an 80-column buffer,
     * and nothing until a buffer is attached.
     */
    void setSpaces() {
        if (buffer == null) {
            return;
        }
        StringBuffer buf = new StringBuffer(buffer.width);
        for (int i = 0; i < buffer.width; i++) {
            buf.append(" ");
        }
        spaces = buf.toString();
    }
    
    public void writeImage(char character, int size, VDUColor foreground, VDUColor background, OutputStream out) throws IOException {
        // Produces output only for characters the soft font covers; for any other character
        // nothing is written to out.
        if(sf.inSoftFont(character)) {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED);
            Graphics graphics = img.getGraphics();
            graphics.setColor(new Color(background.getRed(), background.getGreen(), background.getBlue()));
            // The fill must happen before the foreground colour is set, because the canvas draws
            // with whatever colour the graphics context holds at that moment.
            graphics.fillRect(0, 0, size, size);
            AWTCharacterCanvas canvas = new AWTCharacterCanvas(graphics);
            graphics.setColor(new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue()));
            sf.drawChar(canvas, character, 0, 0, size, size);
            graphics.dispose();
            // The image is a size by size square written in GIF format.
            ImageIO.write(img, "gif", out);
        }
    }
    
    /**
     * Adapts an AWT Graphics to the soft-font drawing interface; each fill uses the colour
     * currently set on the wrapped graphics.
     */
    class AWTCharacterCanvas implements VDUCharacterCanvas {
        private Graphics graphics;

        public AWTCharacterCanvas(Graphics graphics) {
            this.graphics = graphics;
        }

        public void fillRect(int x, int y, int width, int height) {
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Mapping pixels to cells is not supported by this display, so both lookups throw.
     */
    public int getRowForY(int y) {
        throw new UnsupportedOperationException();
    }

    public int getColumnForX(int x) {
        throw new UnsupportedOperationException();
    }
}
