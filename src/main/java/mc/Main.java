/*
 * A MIDlet that sets the app up once, shows its full-screen canvas and turns the canvas's keys,
 * pointer and paint calls into calls on Main0 and Widget. Each handler holds Main0.lock, the lock
 * that the animator and command threads also take. Input goes to the open menu, the soft-key bar
 * or the top dialog's content, and the handler then asks for a full repaint. Painting draws the
 * screens in the stack from the bottom up, then the soft-key bar, then the menu. commandAction
 * takes the editor's OK or Back and returns to the canvas.
 */
package mc;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the app and routes the canvas's keys, pointer and painting into the screens.
 */
public class Main extends MIDlet implements CommandListener {
	static Main instance;
	static MainCanvas canvas;
	/** The attributes of the app description's root. */
	static Hashtable settings;
	private static int pressX;
	private static int pressY;
	private static int lastX;
	private static int lastY;
	/** Whether the pointer went further than a tap since it was pressed: its release taps nothing. */
	private static boolean moved;

	protected void startApp() {
		// startApp may be called again after pauseApp; the instance check keeps set-up and the
		// first go from running twice.
		if (instance != null)
			return;
		instance = this;
		String first = Main0.setup();
		canvas = new MainCanvas();
		canvas.setFullScreenMode(true);
		canvas.setCommandListener(this);
		// go lays out and focuses the first screen; it runs under the same lock that the input and
		// paint handlers take.
		synchronized (Main0.lock) {
			Main0.go(first);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** The canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), 0 where the key has none. */
	static int mapKey(int keyCode) {
		try {
			return canvas.getGameAction(keyCode);
		} catch (Exception ex) {
			return 0;
		}
	}

	static void onKeyPressed(int keyCode, int action) {
		synchronized (Main0.lock) {
			Object[] top = Main0.topDialog();
			if (Main0.menuOpen) {
				// The handlers treat -6 as the left soft key and -7 as the right one; a pointer
				// tap on the soft-key bar is turned into these codes.
				if (keyCode == -6 || keyCode == -7) {
					Main0.closeMenu();
				} else {
					Widget.handleKey(Main0.menu, keyCode, action);
					if (action == Canvas.FIRE)
						Main0.closeMenu();
				}
			} else if (keyCode == -6) {
				// top[3] is the screen's menu node: where there is one, the left soft key opens
				// the menu instead of running the soft1 command in top[4].
				if (top[3] != null)
					Main0.openMenu();
				else
					Main0.runCommand((String) top[4]);
			} else if (keyCode == -7) {
				// while a field has text the right soft key is its Clear key
				if (Widget.savedSoftKey != null)
					Widget.handleKey(Main0.contentOf(top), -8, 0);
				else
					Main0.runCommand((String) top[5]);
			} else {
				// Any other key goes to the scroll view of the top dialog, or of the screen when
				// no dialog is open.
				Widget.handleKey(Main0.contentOf(top), keyCode, action);
			}
			Main0.repaintAll();
		}
	}

	static void onKeyReleased(int keyCode, int action) {
		Widget.onKeyEnd(keyCode);
	}

	static void onPointerPressed(int x, int y) {
		synchronized (Main0.lock) {
			pressX = lastX = x;
			pressY = lastY = y;
			moved = false;
			// A press on the soft-key bar, at or below its y, is not passed on; the release turns
			// it into a soft key.
			if (!Main0.menuOpen && y < Widget.getY(Main0.menuBar))
				Widget.pointerPressed(Main0.contentOf(Main0.topDialog()), x, y);
			Main0.repaintAll();
		}
	}

	static void onPointerDragged(int x, int y) {
		synchronized (Main0.lock) {
			// content follows the finger
			Main0.dragDx = lastX - x;
			Main0.dragDy = lastY - y;
			lastX = x;
			lastY = y;
			// moved compares the Manhattan distance from the press point with 8 px, and once true
			// it stays true until the next press: a press at (10,10) dragged to (15,14) gives
			// 5+4=9, so the release taps nothing.
			moved |= Math.abs(x - pressX) + Math.abs(y - pressY) > 8;
			if (!Main0.menuOpen)
				Widget.pointerDragged(Main0.contentOf(Main0.topDialog()), x, y);
			Main0.repaintAll();
		}
	}

	static void onPointerReleased(int x, int y) {
		synchronized (Main0.lock) {
			Object[] view = Main0.contentOf(Main0.topDialog());
			if (Main0.menuOpen) {
				if (y >= Widget.getY(Main0.menu) && y < Widget.getY(Main0.menuBar))
					Widget.pointerReleased(Main0.menu, x, y);
				Main0.closeMenu();
			} else if (y >= Widget.getY(Main0.menuBar)) {
				// The left half of the bar acts as key -6 and the right half as -7, with no game
				// action.
				onKeyPressed(x < Main0.screenWidth / 2 ? -6 : -7, 0);
			} else if (!moved && !Widget.pointerReleased(view, x, y)) {
				// Before findAt the hit search is reset to no item at the largest distance, so the
				// first item it finds is always closer.
				Widget.hitItem = null;
				Widget.hitDistance = Integer.MAX_VALUE;
				Widget.findAt(view, x, y);
			}
			Main0.repaintAll();
		}
	}

	static void paint(Graphics g) {
		synchronized (Main0.lock) {
			Main0.graphics = g;
			// Both times are set from one clock reading, so every item painted in this pass sees
			// the same time.
			Main0.paintTime = Main0.frameTime = System.currentTimeMillis();
			g.setColor(0xffffff);
			g.fillRect(0, 0, Main0.screenWidth, Main0.screenHeight);
			// Index 0 is the bottom screen, so dialogs are drawn later, over it.
			for (int i = 0; i < Main0.dialogCount(); i++)
				Widget.render(Main0.contentOf((Object[]) Main0.stack.elementAt(i)));
			Widget.render(Main0.menuBar);
			if (Main0.menuOpen)
				Widget.render(Main0.menu);
		}
	}

	/** OK and Back of the editor. */
	public void commandAction(Command c, Displayable d) {
		synchronized (Main0.lock) {
			// Only OK copies the text into the item being edited; Back leaves the item as it was,
			// and both return to the canvas.
			if (c.getCommandType() == Command.OK)
				Widget.setValue(Main0.editing, ((TextBox) d).getString());
		}
		Main0.show(canvas);
	}
}
