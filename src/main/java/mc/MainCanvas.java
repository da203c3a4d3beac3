/*
 * Forwards key press and release, pointer and paint events from this canvas to static handlers in
 * Main, passing each key both raw and through Main.mapKey.
 */
package mc;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
	MainCanvas() {}
	
	public final void setCommandListener(final CommandListener commandListener) {
		super.setCommandListener(commandListener);
		// Main0 gets the canvas dimensions whenever a command listener is set, because this is the
		// only place they are reported.
		Main0.setScreenSize(getWidth(), getHeight());
	}

	protected final void keyPressed(final int keyCode) {
		// The raw key code goes along with the mapped value, so handlers can use either one.
		Main.onKeyPressed(keyCode, Main.mapKey(keyCode));
	}

	protected final void keyReleased(final int keyCode) {
		Main.onKeyReleased(keyCode, Main.mapKey(keyCode));
	}

	protected final void pointerPressed(final int x, final int y) {
		Main.onPointerPressed(x, y);
	}

	protected final void pointerReleased(final int x, final int y) {
		Main.onPointerReleased(x, y);
	}

	protected final void pointerDragged(final int x, final int y) {
		Main.onPointerDragged(x, y);
	}

	public final void paint(final Graphics g) {
		Main.paint(g);
	}
}
