/*
 * Builds the app from its description and runs it: set-up reads the vars, styles and pages, picks
 * the optional workers and makes the soft-key bar. It then turns XML nodes into widgets on first
 * visit and keeps the screen stack and back history. Per-style tables serve the drawing helpers
 * (gradients, text, fonts, clips), and an animator thread repaints the items that are animating.
 * Commands are queued and run in order on a runner thread that substitutes variables and sends
 * each statement to a worker or to the screen functions. The UI state is shared with Main's
 * handlers through lock, and setup must run before go because layout needs menuBar.
 */
package mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Static core: nodes, styles, painting, the screen stack, images and commands. A screen or dialog
 * is an Object[] {tag, id, scroll view, menu node, soft1 command, soft2 command}.
 */
final class Main0 {
	/**
	 * Taken by Main's input and paint handlers, by the animator thread and by the runner thread
	 * for UI commands.
	 */
	static final Object lock = new Object();
	static Graphics graphics;
	static long frameTime;
	static long paintTime;
	static final boolean animations = true;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Set by Main.onPointerDragged to the last pointer position minus the new one, so a drag
	 * upwards gives a positive dragDy.
	 */
	static int dragDx;
	static int dragDy;

	/**
	 * Indexed by style number, the order of the style elements in app.xml; each entry holds four
	 * padding values.
	 */
	static int[][] padding;
	static int[] textColors;
	static int[] accentColors;
	/**
	 * -1 in the gradient and focus tables means that the style has no such colour.
	 */
	static int[] gradientTop;
	static int[] gradientBottom;
	private static int[] focusTop;
	private static int[] focusBottom;
	private static int[] focusText;
	/** Per style: a system Font, or the bitmap font data from M20Worker.loadFont. */
	private static Object[] fonts;

	static Object[] screen;
	/** The screen at the bottom, dialogs over it. */
	static final Vector stack = new Vector();
	/** Screens left by go, for back. */
	private static final Vector history = new Vector();
	/**
	 * pages maps an id to its XML node; built maps an id to the screen made from it, so each
	 * screen is built once and keeps its state across visits.
	 */
	private static final Hashtable pages = new Hashtable();
	private static final Hashtable built = new Hashtable();
	static Object[] menuBar;
	static Object[] menu;
	static boolean menuOpen;
	static final Vector popups = new Vector();

	static MidcBase m20Worker;
	static MidcBase fileWorker;
	static MidcBase smsWorker;
	static MidcBase gpsWorker;
	static MidcBase lightWorker;
	static Image missingImage;
	/** The item the open editor puts its text into. */
	static Object[] editing;
	private static final Hashtable images = new Hashtable();
	private static final Vector animated = new Vector();
	private static Thread animator;
	/**
	 * The nesting depth of beginUpdate calls; painting waits while it is above zero.
	 */
	private static int updates;
	/**
	 * Four ints per pushClip, so clips can nest 16 deep.
	 */
	private static final int[] clips = new int[64];
	private static int clipDepth;
	/** Commands waiting or running; the first is the one running. */
	static final Vector queue = new Vector();
	private static Thread runner;

	// ---- set-up ----

	/** Reads app.xml and init-te.xml; returns the first screen's id. */
	static String setup() {
		Object[] app = Xml.load("app");
		Main.settings = (Hashtable) app[1];
		Vector styles = new Vector();
		String first = null;
		int count = Xml.childCount(app);
		// vars go into Env, style nodes are kept in order so that their index is the style number,
		// and every other element is a page stored by id; the first screen element is the start
		// page.
		for (int i = 0; i < count; i++) {
			Object[] node = Xml.child(app, i);
			String tag = Xml.tagName(node);
			if ("vars".equals(tag)) {
				Hashtable attrs = (Hashtable) node[1];
				for (Enumeration en = attrs.keys(); en.hasMoreElements();) {
					String key = (String) en.nextElement();
					Env.put(key, (String) attrs.get(key));
				}
			} else if ("style".equals(tag)) {
				styles.addElement(node);
			} else {
				pages.put(Xml.attr(node, "id"), node);
				if (first == null && "screen".equals(tag))
					first = Xml.attr(node, "id");
			}
		}
		m20Worker = worker("javax.microedition.lcdui.game.GameCanvas", "mc.M20Worker");
		fileWorker = worker("javax.microedition.io.file.FileConnection", "mc.FileWorker");
		smsWorker = worker("javax.wireless.messaging.MessageConnection", "mc.WmaWorker");
		gpsWorker = worker("net.rim.device.api.gps.BlackBerryCriteria", "mc.GpsBBWorker");
		// When the BlackBerry class is missing, worker returns a plain MidcBase, and the standard
		// location API is tried instead.
		if (gpsWorker.getClass() == MidcBase.class)
			gpsWorker = worker("javax.microedition.location.LocationProvider", "mc.GpsWorker");
		lightWorker = worker("com.nokia.mid.ui.DeviceControl", "mc.BlNokia");
		Widget.wordBreakChars = Xml.attrOr(Widget.keyResources, "breaks", ".!?");
		for (int i = 0; i < Xml.childCount(Widget.keyResources); i++) {
			if ("keyboards".equals(Xml.tagName(Xml.child(Widget.keyResources, i))))
				Widget.keyboardTable = Xml.child(Widget.keyResources, i);
		}
		loadStyles(styles);
		missingImage = Image.createImage(16, 16);
		// the soft-key bar: two labels bound to the variables that midc-soft1 and midc-soft2 name
		Vector labels = new Vector();
		labels.addElement(label(1, 0, "$" + Env.lookup("midc-soft1"), null));
		labels.addElement(label(1, 2, "$" + Env.lookup("midc-soft2"), null));
		// Type 1 is the horizontal container, as for an h element, so the two labels sit side by
		// side.
		menuBar = Widget.createContainer(1, 1, labels, -1, null, 0);
		return first;
	}

	/** The worker of that class where the API class loads, else a MidcBase that answers as a phone without it. */
	private static MidcBase worker(String api, String name) {
		try {
			Class.forName(api);
			return (MidcBase) Class.forName(name).newInstance();
		} catch (Throwable t) {
			return new MidcBase();
		}
	}

	private static Object[] label(int style, int align, String value, String command) {
		// Type 14 with no hint, no limits and no mask: a label that only shows its value and may
		// carry a command.
		return Widget.createTextField(14, style, align, null, Integer.MAX_VALUE, command, null, 0, Integer.MAX_VALUE, value,
				null, null);
	}

	private static void loadStyles(Vector styles) {
		int n = styles.size();
		padding = new int[n][];
		textColors = new int[n];
		accentColors = new int[n];
		gradientTop = new int[n];
		gradientBottom = new int[n];
		focusTop = new int[n];
		focusBottom = new int[n];
		focusText = new int[n];
		fonts = new Object[n];
		for (int i = 0; i < n; i++) {
			Object[] s = (Object[]) styles.elementAt(i);
			// The padding values repeat in order to fill four: "4" gives 4,4,4,4, and "2,6" gives
			// 2,6,2,6.
			Vector pad = splitList(Xml.attrOr(s, "pad", "0"));
			padding[i] = new int[4];
			for (int k = 0; k < 4; k++)
				padding[i][k] = Integer.parseInt((String) pad.elementAt(k % pad.size()));
			textColors[i] = color(s, "color", 0);
			// accent falls back to the text colour, and each bottom colour to its top, so a style
			// with only top set is filled with one flat colour.
			accentColors[i] = color(s, "accent", textColors[i]);
			gradientTop[i] = color(s, "top", -1);
			gradientBottom[i] = color(s, "bottom", gradientTop[i]);
			focusTop[i] = color(s, "ftop", -1);
			focusBottom[i] = color(s, "fbottom", focusTop[i]);
			focusText[i] = color(s, "fcolor", -1);
			String font = Xml.attrOr(s, "font", "");
			// A font starting with "/" is a resource loaded as a bitmap font; otherwise the words
			// bold, small and large choose a proportional system font, so "small bold" gives bold
			// small and "" gives plain medium.
			fonts[i] = font.startsWith("/") ? m20Worker.loadFont(font, null)
					: (Object) Font.getFont(Font.FACE_PROPORTIONAL, font.indexOf("bold") >= 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
							font.indexOf("small") >= 0 ? Font.SIZE_SMALL
									: font.indexOf("large") >= 0 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
		}
	}

	/** "#rrggbb", or the default (-1 for none). */
	private static int color(Object[] node, String key, int defaultValue) {
		String value = Xml.attr(node, key);
		// substring(1) drops the '#', so "#ff8000" becomes 0xff8000.
		return value == null ? defaultValue : Integer.parseInt(value.substring(1), 16);
	}

	// ---- nodes and utilities ----

	static Object[] newNode(int ints, int refs) {
		// A node is {int[] slots, Object[] references}.
		return new Object[] {new int[ints], new Object[refs]};
	}

	static int[] ints(Object[] e) {
		// Returns null where the first slot is not an int[], such as a screen array, whose first
		// slot is its tag.
		return e[0] instanceof int[] ? (int[]) e[0] : null;
	}

	static Object[] refs(Object[] e) {
		return (Object[]) e[1];
	}

	static RuntimeException error(String code, int type) {
		return new RuntimeException(code + " " + type);
	}

	static InputStream openResource(String name) throws IOException {
		InputStream is = Main0.class.getResourceAsStream(name);
		if (is == null)
			throw new IOException("no resource " + name);
		return is;
	}

	static byte[] readAll(InputStream is, int chunk) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[chunk];
			int n;
			// The stream is closed in the finally block whether the read ends or fails.
			while ((n = is.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			closeQuietly(is);
		}
	}

	static void closeQuietly(Object o) {
		try {
			if (o instanceof Connection)
				((Connection) o).close();
			else if (o instanceof InputStream)
				((InputStream) o).close();
			else if (o instanceof OutputStream)
				((OutputStream) o).close();
		} catch (IOException ex) {
		}
	}

	static Vector split(String s, char c) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		// Empty parts are kept: "a;;b" gives "a", "", "b", and a string without c gives one part.
		while ((end = s.indexOf(c, start)) != -1) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		return parts;
	}

	/** A comma list, trimmed, without empty entries. */
	static Vector splitList(String s) {
		Vector parts = split(s, ',');
		// Walking backwards lets removals leave the positions of the entries not yet visited
		// unchanged.
		for (int i = parts.size() - 1; i >= 0; i--) {
			String part = ((String) parts.elementAt(i)).trim();
			if (part.length() == 0)
				parts.removeElementAt(i);
			else
				parts.setElementAt(part, i);
		}
		return parts;
	}

	static int alignment(String align) {
		// Any other value, null included, gives 0, left.
		return "center".equals(align) ? 1 : "right".equals(align) ? 2 : 0;
	}

	static String property(String key, String defaultValue) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : value;
	}

	static void exitApp() {
		Main.instance.notifyDestroyed();
	}

	// ---- styles ----

	static boolean hasFocusStyle(int style) {
		return focusTop[style] != -1 || focusText[style] != -1;
	}

	/** A vertical gradient from top to bottom colour; the focused look where the style has one. */
	static void drawBox(int style, boolean focused, int x, int y, int w, int h) {
		int top = gradientTop[style];
		int bottom = gradientBottom[style];
		// The focused colours replace the gradient only where the style sets ftop; otherwise a
		// focused item keeps its normal gradient.
		if (focused && focusTop[style] != -1) {
			top = focusTop[style];
			bottom = focusBottom[style];
		}
		if (top == -1 || h <= 0)
			return;
		// Each row mixes blue, green and red on their own at i/h of the way: top 0x000000, bottom
		// 0xff0000, h 4 gives red 255*2/4=127 on row 2, so 0x7f0000.
		for (int i = 0; i < h; i++) {
			int c = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int a = top >> shift & 0xff;
				c |= a + ((bottom >> shift & 0xff) - a) * i / h << shift;
			}
			graphics.setColor(c);
			graphics.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	static void drawText(int style, boolean focused, String text, int x, int y) {
		int color = focused && focusText[style] != -1 ? focusText[style] : textColors[style];
		// A fonts entry that is not a Font is bitmap font data, drawn by m20Worker.
		if (!(fonts[style] instanceof Font)) {
			m20Worker.drawString((Object[]) fonts[style], color, text, x, y);
			return;
		}
		graphics.setColor(color);
		graphics.setFont((Font) fonts[style]);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static int textWidth(int style, String text) {
		if (fonts[style] instanceof Font)
			return ((Font) fonts[style]).stringWidth(text);
		return m20Worker.measureWidth((Object[]) fonts[style], text);
	}

	static int lineHeight(int style) {
		if (fonts[style] instanceof Font)
			return ((Font) fonts[style]).getHeight();
		return m20Worker.getFontHeight((Object[]) fonts[style]);
	}

	static int charWidth(int style, char ch) {
		if (fonts[style] instanceof Font)
			return ((Font) fonts[style]).charWidth(ch);
		return m20Worker.charWidth((Object[]) fonts[style], ch);
	}

	// ---- painting ----

	static void pushClip(int x, int y, int w, int h) {
		// The current clip is saved before it is narrowed, so every pushClip needs a matching
		// popClip to restore it.
		clips[clipDepth++] = graphics.getClipX();
		clips[clipDepth++] = graphics.getClipY();
		clips[clipDepth++] = graphics.getClipWidth();
		clips[clipDepth++] = graphics.getClipHeight();
		graphics.clipRect(x, y, w, h);
	}

	static void popClip() {
		clipDepth -= 4;
		graphics.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
	}

	/** Whether the item's bounds meet the clip; an overlay's (36) always do, as it paints its children by the screen. */
	static boolean isVisible(Object[] e) {
		if (Widget.getType(e) == 36)
			return true;
		int x = Widget.getX(e);
		int y = Widget.getY(e);
		// Right and bottom edges are exclusive, so an item whose edge only touches the clip counts
		// as hidden.
		return x < graphics.getClipX() + graphics.getClipWidth() && x + Widget.getWidth(e) > graphics.getClipX()
				&& y < graphics.getClipY() + graphics.getClipHeight() && y + Widget.getHeight(e) > graphics.getClipY();
	}

	static boolean canPaint() {
		return updates == 0;
	}

	static void beginUpdate() {
		updates++;
	}

	static void endUpdate() {
		// Only the outermost endUpdate repaints, so nested updates give one repaint.
		if (--updates == 0)
			repaintAll();
	}

	static void repaint(int x, int y, int w, int h) {
		if (Main.canvas != null)
			Main.canvas.repaint(x, y, w, h);
	}

	static void repaintItem(Object[] e) {
		Widget.paintIfVisible(e);
	}

	static void repaintAll() {
		if (Main.canvas != null)
			Main.canvas.repaint();
	}

	/** t from 0 to 64 gives 0 to 255, fast at first and slowing down. */
	static int ease(int t) {
		// t=0 gives 0 and t=64 gives 255; t=32 gives 255-1024*255/4096 = 255-63 = 192, already
		// three quarters of the way.
		int rest = 64 - t;
		return 255 - rest * rest * 255 / 4096;
	}

	static void startAnimation(Object[] e) {
		synchronized (lock) {
			// The item is added only once, and the animator thread is started only when none is
			// running.
			if (!animated.contains(e))
				animated.addElement(e);
			if (animator == null) {
				animator = new Thread(new Runnable() {
					public void run() {
						animate();
					}
				});
				animator.start();
			}
		}
	}

	static void stopAnimation(Object[] e) {
		synchronized (lock) {
			animated.removeElement(e);
		}
	}

	/** The timer thread: repaints the animated items every 80 ms while there are any. */
	private static void animate() {
		while (true) {
			Env.sleep(80L);
			synchronized (lock) {
				// The thread clears animator and ends under the lock, so a later startAnimation
				// always sees either the live thread or none and starts a new one.
				if (animated.isEmpty()) {
					animator = null;
					return;
				}
				for (int i = animated.size() - 1; i >= 0; i--)
					repaintItem((Object[]) animated.elementAt(i));
			}
		}
	}

	static void layoutCustom(Object[] e, int x, int y, int width, int height) {
		// no custom items are built: they take no room
		Widget.setX(e, x);
		Widget.setY(e, y);
		Widget.setWidth(e, 0);
		Widget.setHeight(e, 0);
	}

	static void resizeCustom(Object[] e, int width, int height) {
	}

	static void paintCustom(Object[] e) {
	}

	// ---- screens ----

	static void setScreenSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		// Every screen and dialog in the stack is laid out again for the new size.
		for (int i = 0; i < stack.size(); i++)
			layout((Object[]) stack.elementAt(i));
	}

	static int dialogCount() {
		return stack.size();
	}

	static Object[] topDialog() {
		// The stack must hold at least the current screen; lastElement throws on an empty Vector.
		return (Object[]) stack.lastElement();
	}

	static Object[] contentOf(Object[] s) {
		return (Object[]) s[2];
	}

	/** Lays an item out full width at its natural height, within the given height. */
	private static void placeFullWidth(Object[] e, int height) {
		Widget.layout(e, 0, 0, screenWidth, height);
		// Widget.layout gives the natural height; resize then fixes the width to the whole screen.
		Widget.resize(e, screenWidth, Widget.getHeight(e));
	}

	/** Lays out the soft-key bar at the bottom and returns the height above it. */
	private static int areaHeight() {
		placeFullWidth(menuBar, screenHeight);
		// The bar is laid out at the top, then moved down so that its bottom meets the screen's
		// bottom.
		Widget.moveBy(menuBar, 0, screenHeight - Widget.getHeight(menuBar));
		return screenHeight - Widget.getHeight(menuBar);
	}

	/** Laid out, then stretched to the area above the soft-key bar. */
	static void layoutScreen(Object[] s) {
		int h = areaHeight();
		Widget.layout(contentOf(s), 0, 0, screenWidth, h);
		Widget.resize(contentOf(s), screenWidth, h);
	}

	/** Full width, centred in the area above the soft-key bar. */
	static void layoutDialog(Object[] d) {
		Object[] view = contentOf(d);
		int h = areaHeight();
		placeFullWidth(view, h);
		// With h=300 and a view 100 high, the view moves down by 100, leaving 100 above and below.
		Widget.moveBy(view, 0, (h - Widget.getHeight(view)) / 2);
	}

	private static void layout(Object[] s) {
		if ("dialog".equals(s[0]))
			layoutDialog(s);
		else
			layoutScreen(s);
	}

	/** Shows a screen or opens a dialog, built on first use. */
	static void go(String id) {
		Object[] s = (Object[]) built.get(id);
		boolean first = s == null;
		if (first) {
			Object[] node = (Object[]) pages.get(id);
			if (node == null)
				throw error("no screen " + id, 0);
			built.put(id, s = buildScreen(node));
		}
		// A dialog is pushed over what is shown and always counts as a first visit, so its focus
		// starts afresh; a screen replaces the whole stack, the old screen going onto history.
		if ("dialog".equals(s[0])) {
			stack.addElement(s);
			first = true;
		} else {
			if (screen != null)
				history.addElement(screen);
			leave();
			stack.addElement(screen = s);
		}
		enter(s, first);
	}

	/** Closes the top dialog, or returns to the screen before; exits on the first screen. */
	static void back() {
		if (stack.size() > 1) {
			// Closing a dialog lays out the entry now on top; it keeps its focus.
			stack.removeElementAt(stack.size() - 1);
			layout(topDialog());
			repaintAll();
		} else if (history.isEmpty()) {
			// back on the only screen with empty history ends the app.
			exitApp();
		} else {
			leave();
			stack.addElement(screen = (Object[]) history.lastElement());
			history.removeElementAt(history.size() - 1);
			// A screen from history is entered with first false, so it gets its focus back instead
			// of starting at the top.
			enter(screen, false);
		}
	}

	private static void leave() {
		// Leaving drops the menu, every dialog, every animation and the focus, and restores the
		// soft key.
		closeMenu();
		stack.removeAllElements();
		animated.removeAllElements();
		Widget.restoreSoftKey();
		Widget.focusItem = null;
	}

	private static void enter(Object[] s, boolean first) {
		Object[] view = contentOf(s);
		layout(s);
		if (first) {
			Widget.navigate(view, true, true);
		} else {
			// Callbacks are muted while focus is put back, so returning to a screen does not fire
			// its focus commands.
			Widget.callbacksMuted = true;
			Widget.restoreFocus(Widget.getContent(view));
			Widget.callbacksMuted = false;
		}
		Widget.activate(view);
		repaintAll();
	}

	private static Object[] buildScreen(Object[] node) {
		// Slots: tag, id, scroll view, menu node, soft1 command, soft2 command, as in the class
		// comment.
		Object[] s = {Xml.tagName(node), Xml.attr(node, "id"), null, null, Xml.attr(node, "soft1"), Xml.attr(node, "soft2")};
		Vector page = new Vector();
		int count = Xml.childCount(node);
		for (int i = 0; i < count; i++) {
			Object[] child = Xml.child(node, i);
			// The menu element is kept as XML for openMenu and is not built into the page.
			if ("menu".equals(Xml.tagName(child)))
				s[3] = child;
			else
				page.addElement(build(child));
		}
		// The page's items go into a vertical container (type 0) wrapped in a scroll view with the
		// node's snap value.
		s[2] = Widget.createScroll(Widget.createContainer(0, 0, page, 1, null, 0), 0, Integer.MAX_VALUE, 0,
				Integer.MAX_VALUE, Xml.attr(node, "snap"));
		return s;
	}

	/** An image item's src, or a frames item's value, of $name binds the item to that variable. */
	private static Object[] bindImage(Object[] e, String source) {
		if (source != null && source.startsWith("$"))
			Env.bind(e, source.substring(1));
		return e;
	}

	/** Creates the widget for one element of the app description. */
	static Object[] build(Object[] n) {
		String tag = Xml.tagName(n);
		// Attributes left out fall back to style 0, left alignment and sizes from 0 to
		// Integer.MAX_VALUE.
		int style = Xml.intAttr(n, "style", 0);
		String cmd = Xml.attr(n, "cmd");
		String focus = Xml.attr(n, "focus");
		String value = Xml.attr(n, "value");
		int align = alignment(Xml.attr(n, "align"));
		int minw = Xml.intAttr(n, "minw", 0);
		int maxw = Xml.intAttr(n, "maxw", Integer.MAX_VALUE);
		int minh = Xml.intAttr(n, "minh", 0);
		int maxh = Xml.intAttr(n, "maxh", Integer.MAX_VALUE);
		Vector children = new Vector();
		int count = Xml.childCount(n);
		// Children are built first, depth first, whatever the tag.
		for (int i = 0; i < count; i++)
			children.addElement(build(Xml.child(n, i)));
		if ("v".equals(tag))
			return Widget.createContainer(0, style, children, 1, value, align);
		if ("h".equals(tag))
			return Widget.createContainer(1, style, children, 1, value, align);
		if ("grid".equals(tag))
			return Widget.createContainer(26, style, children, Xml.intAttr(n, "columns", 1), value, align);
		if ("text".equals(tag))
			return Widget.createTextField(Xml.intAttr(n, "type", 15), style, align, Xml.attr(n, "hint"),
					Xml.intAttr(n, "max", Integer.MAX_VALUE), cmd, focus, minw, maxw, value, Xml.attr(n, "mask"),
					Xml.attr(n, "tag"));
		String src = Xml.attrOr(n, "src", "");
		if ("img".equals(tag))
			return bindImage(Widget.createImageItem(cmd, focus, Xml.hasAttr(n, "plain"), src.startsWith("$") ? "" : src), src);
		if ("anim".equals(tag))
			return bindImage(Widget.createAnimation(cmd, focus, 1, 100, src.startsWith("$") ? "" : src), src);
		if ("frames".equals(tag)) {
			// A frames item is an animation retyped 35; its value, not its src, names the variable
			// that picks the frame.
			Object[] e = Widget.createAnimation(cmd, focus, 1, 100, src);
			Widget.setType(e, 35);
			return bindImage(e, value);
		}
		if ("ticker".equals(tag))
			return Widget.createTicker(style, Xml.intAttr(n, "speed", 20), minw, maxw, value);
		if ("eq".equals(tag)) {
			Object[] e = Widget.createEqualizer(style, minw, maxw, minh, maxh, "");
			setCustomValue(e, value);
			return e;
		}
		if ("stack".equals(tag))
			return Widget.createStack(children, Xml.intAttr(n, "active", 0), 30);
		if ("overlay".equals(tag)) {
			// children are placed by their centres, in thousandths of the screen
			for (int i = 0; i < count; i++) {
				// 500 is the default for both, the centre of the screen.
				Widget.setX((Object[]) children.elementAt(i), Xml.intAttr(Xml.child(n, i), "x", 500));
				Widget.setY((Object[]) children.elementAt(i), Xml.intAttr(Xml.child(n, i), "y", 500));
			}
			return Widget.createStack(children, Xml.intAttr(n, "active", 0), 36);
		}
		if ("scroll".equals(tag))
			return Widget.createScroll((Object[]) children.elementAt(0), minw, maxw, minh, maxh, Xml.attr(n, "snap"));
		if ("sep".equals(tag))
			return Widget.createSeparator(Xml.hasAttr(n, "vertical"), Xml.hasAttr(n, "strong"));
		if ("spacer".equals(tag))
			return Widget.createSpacer(Xml.intAttr(n, "w", 0), Xml.intAttr(n, "h", 0));
		if ("cmd".equals(tag))
			return Widget.createCommandItem(cmd);
		if ("viewer".equals(tag))
			return Widget.createViewer();
		// An unknown tag stops the build with an error.
		throw error("tag " + tag, 0);
	}

	// ---- commands ----

	/** Queues a command; the runner thread runs them one at a time, in order. */
	static void runCommand(String cmd) {
		// null and empty commands are ignored, so a soft key or item without one does nothing.
		if (cmd == null || cmd.length() == 0)
			return;
		synchronized (queue) {
			queue.addElement(cmd);
			// The runner clears itself under the same queue lock when the queue is empty, so a
			// command added here is always run by a live runner or a new one.
			if (runner == null) {
				runner = new Thread(new Runnable() {
					public void run() {
						runQueue();
					}
				});
				runner.start();
			}
		}
	}

	private static void runQueue() {
		while (true) {
			String cmd;
			synchronized (queue) {
				if (queue.isEmpty()) {
					runner = null;
					return;
				}
				// The command is read but left first in the queue while it runs, and removed only
				// after.
				cmd = (String) queue.firstElement();
			}
			try {
				// Text items with a tag copy their values into variables first, so $tag in this
				// command sees what the user typed.
				synchronized (lock) {
					for (int i = 0; i < stack.size(); i++)
						collectTags(contentOf((Object[]) stack.elementAt(i)));
				}
				// The command is split before substitution, so a ';' inside a variable's value
				// stays in its statement: "set a 1; go $next" with next "home" runs "set a 1",
				// then "go home".
				Vector statements = split(cmd, ';');
				for (int i = 0; i < statements.size(); i++) {
					String statement = substitute(((String) statements.elementAt(i)).trim());
					if (statement.length() > 0)
						execute(statement);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			synchronized (queue) {
				queue.removeElementAt(0);
			}
		}
	}

	/** Every text item with a tag puts its value into the variable the tag names. */
	private static void collectTags(Object[] e) {
		int type = Widget.getType(e);
		if (Widget.isContainer(e)) {
			for (int i = 0; i < Widget.getChildCount(e); i++)
				collectTags(Widget.getChild(e, i));
		} else if (type == 16) {
			collectTags(Widget.getContent(e));
		} else if (type >= 2 && type <= 15 && type != 10 || type == 38) {
			if (Widget.getTag(e) != null)
				Env.put(Widget.getTag(e), Widget.getValue(e));
		}
	}

	/** Replaces each $name with the variable's value. */
	private static String substitute(String s) {
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i++);
			if (ch != '$') {
				out.append(ch);
				continue;
			}
			int start = i;
			// A name is made of letters, digits, '_' and '-'; a variable with no value becomes "".
			while (i < s.length() && (Character.isDigit(s.charAt(i)) || Character.isLowerCase(s.charAt(i))
					|| Character.isUpperCase(s.charAt(i)) || "_-".indexOf(s.charAt(i)) >= 0))
				i++;
			String value = Env.lookup(s.substring(start, i));
			out.append(value == null ? "" : value);
		}
		return out.toString();
	}

	/** The statement's words; the last of count takes the rest, missing ones are null. */
	private static String[] words(String s, int count) {
		String[] w = new String[count];
		for (int i = 0; i < count && s != null; i++) {
			// words("set greeting hello world", 3) gives "set", "greeting", "hello world"; a short
			// statement leaves the missing words null.
			int space = i < count - 1 ? s.indexOf(' ') : -1;
			w[i] = space < 0 ? s : s.substring(0, space);
			s = space < 0 ? null : s.substring(space + 1).trim();
		}
		return w;
	}

	/** The number of words each command takes; the last takes the rest of the statement. */
	private static int wordCount(String name) {
		// sms takes 4 words, set, url, save, load, copy and gps take 3, the rest 2; the spaces
		// around each name keep a part of a name from matching.
		return "sms".equals(name) ? 4 : " set url save load copy gps ".indexOf(" " + name + " ") >= 0 ? 3 : 2;
	}

	private static void execute(String statement) throws Exception {
		// Two words are enough to read the command's name, which sets how many words to split
		// into.
		String name = words(statement, 2)[0];
		String[] w = words(statement, wordCount(name));
		// File, network, SMS, GPS and light commands run outside the lock so they do not hold up
		// input and painting; screen and variable commands take the lock.
		if ("save".equals(name))
			fileWorker.writeStream(w[1], new ByteArrayInputStream((w[2] == null ? "" : w[2]).getBytes("UTF-8")));
		else if ("load".equals(name))
			put(w[1], fileWorker.readBytes(w[2]));
		else if ("copy".equals(name))
			fileWorker.copyResource(w[1], w[2]);
		else if ("delete".equals(name))
			fileWorker.deleteEntry(w[1]);
		else if ("sms".equals(name))
			put(w[1], smsWorker.sendSms(w[2], w[3] == null ? "" : w[3]));
		else if ("url".equals(name))
			put(w[1], m20Worker.openUrl(w[2]));
		else if ("gps".equals(name)) {
			// waits up to 240 s for a fix
			gpsWorker.start();
			put(w[1], gpsWorker.getLatitude());
			put(w[2], gpsWorker.getLongitude());
		} else if ("light".equals(name))
			lightWorker.setPulsing("on".equals(w[1]));
		else
			synchronized (lock) {
				if ("go".equals(name))
					go(w[1]);
				else if ("back".equals(name))
					back();
				else if ("exit".equals(name))
					exitApp();
				else if ("set".equals(name))
					Env.put(w[1], w[2] == null ? "" : w[2]);
				else if ("view".equals(name))
					Env.view(w[1]);
				else
					throw error("command " + name, 0);
			}
	}

	/** Puts a result into a variable: text, or bytes read as UTF-8 text ("" for none). */
	private static void put(String var, Object value) throws IOException {
		// Bytes are decoded as UTF-8, and null is stored as "".
		if (!(value instanceof String))
			value = value == null ? "" : new String((byte[]) value, "UTF-8");
		synchronized (lock) {
			Env.put(var, (String) value);
		}
	}

	// ---- menu ----

	static void openMenu() {
		// The items come from the top dialog's menu node, each one a label with its text and
		// command.
		Object[] node = (Object[]) topDialog()[3];
		Vector items = new Vector();
		for (int i = 0; i < Xml.childCount(node); i++) {
			Object[] item = Xml.child(node, i);
			items.addElement(label(1, 0, Xml.attr(item, "text"), Xml.attr(item, "cmd")));
		}
		menu = Widget.createScroll(Widget.createContainer(0, 1, items, 1, null, 0), 0, Integer.MAX_VALUE, 0,
				Integer.MAX_VALUE, null);
		int h = areaHeight();
		placeFullWidth(menu, h);
		// The menu is aligned with the bottom of the area above the soft-key bar.
		Widget.moveBy(menu, 0, h - Widget.getHeight(menu));
		Widget.navigate(menu, true, false);
		menuOpen = true;
		popups.addElement(menu);
		repaintAll();
	}

	static void closeMenu() {
		menuOpen = false;
		// popups is cleared as a whole, since the menu is the only popup this class adds.
		popups.removeAllElements();
		menu = null;
		repaintAll();
	}

	// ---- items and images ----

	/** null shows "", $name binds the item to that variable, other text is shown as given. */
	static void setCustomValue(Object[] e, String value) {
		if (value != null && value.startsWith("$"))
			Env.bind(e, value.substring(1));
		else
			Widget.setValue(e, value == null ? "" : value);
	}

	/** Throws where the image is missing; Widget then shows missingImage. */
	static Image loadImage(String source) {
		// Loaded images are cached by source; a failed load throws and caches nothing.
		Image image = (Image) images.get(source);
		if (image == null)
			images.put(source, image = createImage(source, imageData(source)));
		return image;
	}

	/** The bytes of a JAR resource, else of a file through FileWorker. */
	static byte[] imageData(String name) {
		try {
			InputStream is = Main0.class.getResourceAsStream(name);
			// A JAR resource is tried first, then a file read by fileWorker.
			byte[] data = is != null ? readAll(is, 1024) : fileWorker.readBytes(name);
			if (data == null)
				throw new IOException("no image " + name);
			return data;
		} catch (IOException ex) {
			throw error(ex.toString(), 0);
		}
	}

	static Image createImage(String name, byte[] data) {
		return Image.createImage(data, 0, data.length);
	}

	static void requestImage(Object[] e, String source, Image image) {
		Widget.onImageLoaded(e, source, image);
		Widget.requestRepaint(e);
	}

	static void releaseImage(String path) {
		images.remove(path);
	}

	// ---- editor ----

	static TextBox createEditor(Object[] e, int type, Object[] screen, String title, int maxLength) {
		// The box starts with the item's value; the caller shows it, and Main.commandAction writes
		// the text back into editing on OK.
		TextBox box = new TextBox(title, Widget.getValue(e), maxLength, Widget.profileFlag(type));
		box.addCommand(new Command("OK", Command.OK, 1));
		box.addCommand(new Command("Back", Command.BACK, 1));
		box.setCommandListener(Main.instance);
		String mode = (String) Main.settings.get("midc-input-mode");
		// midc-input-mode from the description's root attributes is passed on to m20Worker for the
		// box.
		if (mode != null)
			m20Worker.setInputMode(box, mode);
		editing = e;
		return box;
	}

	static void show(Displayable d) {
		Display.getDisplay(Main.instance).setCurrent(d);
	}
}
