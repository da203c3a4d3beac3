package mc;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The app's variables and the items bound to them, the key timer, and the video viewer (one Env
 * instance, {@link #viewer}).
 */
final class Env {
	/**
	 * Variable name to its current text value.
	 */
	private static final Hashtable vars = new Hashtable();
	/** Variable name to the Vector of items bound to it. */
	private static final Hashtable bound = new Hashtable();

	static String lookup(String key) {
		return (String) vars.get(key);
	}

	static boolean has(String key) {
		return vars.containsKey(key);
	}

	/**
	 * Sets a variable and shows the new value in every item bound to it. Showing it may lay the
	 * screen out again, so the whole screen is repainted once after.
	 */
	static void put(String key, String value) {
		vars.put(key, value);
		Vector items = (Vector) bound.get(key);
		for (int i = 0; items != null && i < items.size(); i++)
			show((Object[]) items.elementAt(i), value);
		// Repaints only when some item shows the variable, so setting an unbound variable costs no
		// repaint.
		if (items != null)
			Main0.repaintAll();
	}

	/** Binds an item to a variable and shows the variable's value in it. */
	static void bind(Object[] e, String key) {
		Vector items = (Vector) bound.get(key);
		if (items == null)
			bound.put(key, items = new Vector());
		items.addElement(e);
		String value = lookup(key);
		// An unset variable shows as an empty value, never null.
		show(e, value == null ? "" : value);
	}

	private static void show(Object[] e, String value) {
		switch (Widget.getType(e)) {
		case 10:
		case 23:
		case 24:
			Widget.setSource(e, value);
			return;
		case 35:
			// the frame number, kept within the strip's frame count (ints slot 8)
			int frame;
			try {
				// Surrounding spaces are allowed, and text that is not a number shows frame 0.
				frame = Integer.parseInt(value.trim());
			} catch (NumberFormatException ex) {
				frame = 0;
			}
			Widget.setFrame(e, Widget.clamp(frame, 0, Main0.ints(e)[8] - 1));
			return;
		default:
			Widget.setValue(e, value);
		}
	}

	static void sleep(long ms) {
		try {
			// An interrupt only ends the sleep early.
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	/** The key timer thread's body: Widget.onTick decides what the key becomes. */
	static Runnable keyTimer(final Object[] e) {
		return new Runnable() {
			public void run() {
				Widget.onTick(e);
			}
		};
	}

	// ---- viewer ----

	static Env viewer;
	static Object[] viewerItem;
	/** The open Player and its VideoControl, kept as Object so that Env loads without MMAPI. */
	Object player;
	Object video;

	static void initViewer() {
		if (viewer == null)
			viewer = new Env();
	}

	boolean isActive() {
		return player != null;
	}

	/** Moves the video to where the viewer item is painted. */
	void paint(int x, int y) {
		if (video != null)
			((VideoControl) video).setDisplayLocation(x, y);
	}

	/** Plays the locator in the viewer item, sized to it; null closes the player. */
	static void view(String locator) throws Exception {
		initViewer();
		// Only one player is ever open: the old one is closed before a new locator plays, and a
		// null locator just closes it.
		if (viewer.player != null) {
			((Player) viewer.player).close();
			viewer.player = viewer.video = null;
		}
		if (locator != null) {
			Player player = Manager.createPlayer(locator);
			player.realize();
			VideoControl video = (VideoControl) player.getControl("VideoControl");
			// MMAPI refuses size and visibility calls until the display mode is set, so this comes
			// first.
			video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Main.canvas);
			video.setDisplaySize(Widget.viewerWidth, Widget.viewerHeight);
			video.setVisible(true);
			player.start();
			// The fields are set only after start returns, so a locator that fails to open leaves
			// the viewer inactive.
			viewer.player = player;
			viewer.video = video;
		}
		if (viewerItem != null)
			Main0.layoutScreen(Main0.screen);
		Main0.repaintAll();
	}
}
