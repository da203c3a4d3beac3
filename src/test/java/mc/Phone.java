package mc;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts mc.Main in MicroEmulator in this JVM and drives it through MainCanvas. */
class Phone {
	/**
	 * Negative codes are the navigation and soft keys. Character keys are sent as their own char
	 * values, as TextTest does.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/**
	 * Synchronized and guarded by Main.instance, so the MIDlet starts once per JVM however many
	 * test classes call this.
	 */
	static synchronized void start() throws Exception {
		if (Main.instance == null) {
			// The system class loader lets the tests and the app share static fields such as
			// Main0.screen.
			Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "mc.Main"});
			// Waits at most 5 s (500 × 10 ms) for the canvas to show.
			for (int i = 0; i < 500 && (Main.canvas == null || !Main.canvas.isShown()); i++)
				Thread.sleep(10);
		}
		idle();
	}

	/** Closes the dialogs and goes back to the main screen. */
	static void home() throws InterruptedException {
		// Goes back until a single dialog is left and it is the main screen.
		while (Main0.dialogCount() > 1 || !"main".equals(Main0.screen[1]))
			run("back");
	}

	/** Shows that screen unless it is shown. */
	static void at(String id) throws InterruptedException {
		if (!id.equals(Main0.screen[1]))
			run("go " + id);
	}

	/** Waits until the command queue is empty. */
	static void idle() throws InterruptedException {
		// Gives up after 30 s (3000 × 10 ms) without failing. The caller then asserts on whatever
		// state exists.
		for (int i = 0; i < 3000 && !Main0.queue.isEmpty(); i++)
			Thread.sleep(10);
	}

	/**
	 * Press, release, then wait, so any command the key queued has run before the caller asserts.
	 */
	static void key(int code) throws InterruptedException {
		Main.canvas.keyPressed(code);
		Main.canvas.keyReleased(code);
		idle();
	}

	static void tap(int x, int y) throws InterruptedException {
		Main.canvas.pointerPressed(x, y);
		Main.canvas.pointerReleased(x, y);
		idle();
	}

	static void drag(int x, int y, int toX, int toY) throws InterruptedException {
		Main.canvas.pointerPressed(x, y);
		// One midpoint event before the end point means the widget sees the move in two steps.
		Main.canvas.pointerDragged((x + toX) / 2, (y + toY) / 2);
		Main.canvas.pointerDragged(toX, toY);
		Main.canvas.pointerReleased(toX, toY);
		idle();
	}

	static void run(String command) throws InterruptedException {
		Main0.runCommand(command);
		idle();
	}

	/** The item of the top screen's page at this path of child indexes. */
	static Object[] page(int... path) {
		Object[] e = Widget.getChild(Widget.getContent(Main0.contentOf(Main0.topDialog())), 0);
		for (int i : path)
			e = Widget.getChild(e, i);
		return e;
	}

	/** The text item of the top screen with that tag or value. */
	static Object[] item(String tag) {
		return find(Main0.contentOf(Main0.topDialog()), tag);
	}

	private static Object[] find(Object[] e, String tag) {
		int type = Widget.getType(e);
		// Type 16 holds one content element instead of children, so the search goes into it.
		if (type == 16)
			return find(Widget.getContent(e), tag);
		for (int i = 0; Widget.isContainer(e) && i < Widget.getChildCount(e); i++) {
			Object[] found = find(Widget.getChild(e, i), tag);
			if (found != null)
				return found;
		}
		// Only types 2 to 15 except 10, and type 38, can match, by tag or by shown value.
		// Containers are never returned.
		return (type >= 2 && type <= 15 && type != 10 || type == 38) && (tag.equals(Widget.getTag(e)) || tag.equals(Widget.getValue(e))) ? e : null;
	}

	/** Scrolls the top screen so that the item shows; returns the item's y on the screen. */
	static int reveal(Object[] e) {
		// Holding the lock stops painting from changing the scroll while it is set and read.
		synchronized (Main0.lock) { // painting moves scrolled content for a while
			Object[] view = Main0.contentOf(Main0.topDialog());
			int top = Widget.getY(e) - Widget.getY(view);
			if (top < Widget.getScrollY(view) || top + Widget.getHeight(e) > Widget.getScrollY(view) + Widget.getHeight(view))
				Widget.setScrollY(view, Math.min(top, Widget.getHeight(Widget.getContent(view)) - Widget.getHeight(view)));
			// Cleared so the ongoing scroll movement does not pull the view away again.
			Widget.shiftTarget = null;
			// Item y minus scroll: an item at 250 with scrollY 100 shows at 150.
			return Widget.getY(e) - Widget.getScrollY(view);
		}
	}

	/** Taps the middle of an item of the top screen, scrolled into view first. */
	static void tapItem(Object[] e) throws InterruptedException {
		tap(Widget.getX(e) + Widget.getWidth(e) / 2, reveal(e) + Widget.getHeight(e) / 2);
	}

	/** The virtual keyboard's key that types this text, or the alt key with this command or state. */
	static Object[] vkey(String text) {
		Object[] keyboard = Widget.getChild(Widget.getContent(Main0.contentOf(Main0.screen)), 1);
		for (int r = 0; r < Widget.getChildCount(keyboard); r++)
			for (int k = 0; k < Widget.getChildCount(Widget.getChild(keyboard, r)); k++) {
				Object[] key = Widget.getChild(Widget.getChild(keyboard, r), k);
				if (text.equals(Main0.refs(key)[1]) || text.equals(Main0.refs(key)[2]))
					return key;
			}
		return null;
	}

	static boolean keyboardShown() {
		// The keyboard is the page's second child, so more than one child means it is shown.
		return Widget.getChildCount(Widget.getContent(Main0.contentOf(Main0.screen))) > 1;
	}

	/** The focused leaf item of the top screen or dialog. */
	static Object[] focused() {
		return focused(Main0.contentOf(Main0.topDialog()));
	}

	static Object[] focused(Object[] e) {
		// Descends through selected children. It stops at a leaf, or where the selected index is
		// below 0.
		while (Widget.getSelectedIndex(e) >= 0 && (Widget.isContainer(e) || Widget.getType(e) == 16))
			e = Widget.getType(e) == 16 ? Widget.getContent(e) : Widget.getChild(e, Widget.getSelectedIndex(e));
		return e;
	}

	static String focusedText() {
		return Widget.getValue(focused());
	}

	static String focusedText(Object[] view) {
		return Widget.getValue(focused(view));
	}

	/** Paints the app into a new image and returns its pixels, row by row. */
	static int[] paint() {
		Image image = Image.createImage(Main0.screenWidth, Main0.screenHeight);
		Main.paint(image.getGraphics());
		int[] rgb = new int[Main0.screenWidth * Main0.screenHeight];
		image.getRGB(rgb, 0, Main0.screenWidth, 0, 0, Main0.screenWidth, Main0.screenHeight);
		return rgb;
	}

	/** What the emulator's screen shows, row by row: it repaints only the areas the app asks for. */
	static int[] shown() throws InterruptedException {
		// Gives the emulator time to repaint, then reads under the lock so painting cannot change
		// the buffer mid-read.
		Thread.sleep(200);
		synchronized (Main0.lock) {
			return org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData();
		}
	}

	static int pixel(int[] rgb, int x, int y) {
		// getRGB gives ARGB, so alpha is masked off to compare against 0xRRGGBB colours.
		return rgb[y * Main0.screenWidth + x] & 0xffffff;
	}
}
