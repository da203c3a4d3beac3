/*
 * Implements the behaviour of a tree of Object[] widget nodes. Each operation (focus, navigation,
 * key and pointer input, layout, resize, painting, value access) is a switch on the node's type
 * code, which hands off to type-specific helpers and recurses through children, the active child
 * or the wrapped content. Focus moves down through navigate and is reported back up through
 * childFocused. Text editing, multi-tap input, the virtual keyboard, scroll animation and pointer
 * hit-testing keep their state in static fields shared by all nodes, so only one item is edited at
 * a time. A node is laid out at the origin and then moved into place with moveBy before it is
 * painted.
 */
package mc;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Widget tree helpers. A widget is an Object[] node: Main0.ints(node) holds
 * [type, x, y, width, height, state, style, ...] and Main0.refs(node) holds
 * [parent, ...]; the remaining slots depend on the widget type.
 */
final class Widget {
	/**
	 * One-shot flag set by containerKey when up or down moves between grid rows; the next
	 * focusContainer clears it and tries the child at savedIndex first.
	 */
	static boolean keepColumn;
	/**
	 * Selected index inside the grid row being left, so the row focused next can pick the same
	 * column.
	 */
	static int savedIndex;
	/**
	 * Nearest scroll-view ancestor, found by containerReveal. It is set only while that call runs,
	 * so nested container reveals during the same walk reuse it.
	 */
	static Object[] scrollRoot;
	/**
	 * When true, fireFocusCommand skips focus commands, so focus can change without running them.
	 */
	static boolean callbacksMuted;
	/**
	 * Caret position in focusItem's text, counted in characters: 0 is before the first character
	 * and text.length() is after the last.
	 */
	static int caretPos = 0;
	/**
	 * The text item being edited. Caret painting, password masking, virtual-keyboard keys and
	 * closeInput all compare against it.
	 */
	static Object[] focusItem;
	/**
	 * Loaded once when the class initialises. Its "l"/"u" + key-code attributes give the multi-tap
	 * character sets, and a "single" attribute turns on single-case mode.
	 */
	static Object[] keyResources = Xml.load("init-te");
	/**
	 * Second soft-key label saved while that key shows the clear label; null when nothing is
	 * saved, which stops a second save from overwriting the first.
	 */
	static String savedSoftKey;
	/**
	 * Characters after which new text begins in the capitalising mode. needsShift calls indexOf on
	 * it, so it must be assigned before needsShift runs on non-empty text.
	 */
	static String wordBreakChars;
	/**
	 * Time of the last accepted key press, in milliseconds. A second press of the same key within
	 * 690 ms of it cycles the character instead of adding a new one.
	 */
	static long lastKeyTime;
	/**
	 * Key code of the last press. 0 after a reset, so the next press cannot count as a repeat.
	 */
	static int lastKey;
	/**
	 * Position in the current key's multi-tap set. Set to -1 before a fresh key, so the first
	 * nextKeyChar yields index 0.
	 */
	static int cycleIndex;
	/** 0 = Abc, 1 = ABC, 2 = abc, 4 = digits. */
	private static int inputMode;
	/**
	 * True from handleKeyPress until onKeyEnd. While set, further presses are ignored, and onTick
	 * takes it as a key still held down.
	 */
	static boolean pendingCursorMove;
	/**
	 * Virtual keyboard description node. When null, no keyboard is built. Its rowHeight, style and
	 * keyStyle attributes apply to every row and key.
	 */
	static Object[] keyboardTable;
	/**
	 * Timer thread started by the latest key press. onTick acts only when it is still this thread,
	 * so replacing or clearing it cancels earlier timers.
	 */
	static volatile Thread keyThread;
	/**
	 * hitX and hitY are the reference point of the nearest-item search, set by scrollFindAt to the
	 * centre of the visible area in content coordinates.
	 */
	static int hitX;
	static int hitY;
	/**
	 * Nearest focusable item found so far and its squared distance. findAt only ever lowers
	 * hitDistance, and scrollFindAt clears hitItem after using it.
	 */
	static Object[] hitItem;
	static int hitDistance;
	/**
	 * Scroll jump still to be animated, in pixels: new position minus old. paintScroll draws the
	 * content offset by a shrinking share of it.
	 */
	static volatile int shiftX;
	private static volatile int shiftY;
	/**
	 * Wall-clock time in milliseconds at which the scroll animation of shiftTarget ends.
	 */
	static long shiftUntil;
	/**
	 * Scroll view currently animating, or null. scrollReveal starts a new animation only when this
	 * is null or already the same view.
	 */
	static volatile Object[] shiftTarget;
	/**
	 * Virtual key under an active pointer press; cleared again by keyReleased.
	 */
	private static Object[] pressedItem;
	/**
	 * Last size offered to the viewer item while the viewer was inactive.
	 */
	static int viewerWidth;
	static int viewerHeight;

	/**
	 * Maps a text field type to MIDP TextField constraints. Type 2 gets DECIMAL only when
	 * microedition.profiles mentions "2.0" and ANY otherwise. Type 9 combines PASSWORD with
	 * NUMERIC. Any other type throws through Main0.error.
	 */
	static int profileFlag(int type) {
		switch (type) {
		case 2:
			if (Main0.property("microedition.profiles", "").indexOf("2.0") >= 0)
				return TextField.DECIMAL;
			return TextField.ANY;
		case 3:
			return TextField.ANY;
		case 4:
			return TextField.EMAILADDR;
		case 5:
			return TextField.NUMERIC;
		case 6:
			return TextField.PASSWORD;
		case 7:
			return TextField.PHONENUMBER;
		case 8:
			return TextField.URL;
		case 9:
			return TextField.PASSWORD | TextField.NUMERIC;
		default:
			throw Main0.error("tMT", type);
		}
	}

	/**
	 * True for the types that hold a child list: 0, 1, 26, 30 and 36. A node without an int array
	 * is not a widget and yields false before getType is reached.
	 */
	static boolean isContainer(Object[] e) {
		if (Main0.ints(e) == null)
			return false;
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
		case 30:
		case 36:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Walks a subtree and restarts what a visible item needs. Containers recurse into every child.
	 * Focused editable fields resume editing. A scroll view or type 33 restarts its animation only
	 * if it is the current shift target. Types 24, 25 and 35 always animate, and type 27 animates
	 * only when it has text.
	 */
	static void activate(Object[] e) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
		case 30:
		case 36: {
			int count = getChildCount(e);
			for (int i = 0; i < count; i++)
				activate(getChild(e, i));
			return;
		}
		case 11:
		case 12:
		case 13:
		case 38:
			if (getSelectedIndex(e) != -1)
				beginEdit(e);
			return;
		case 16:
		case 33:
			if (shiftTarget == e)
				Main0.startAnimation(e);
			activate(getContent(e));
			return;
		case 24:
		case 25:
		case 35:
			Main0.startAnimation(e);
			return;
		case 27:
			if (!"".equals(getText(e)))
				Main0.startAnimation(e);
			return;
		default:
			return;
		}
	}

	/**
	 * Tells whether an item can take focus. Containers 0, 1 and 26 qualify when any child does, or
	 * when empty. Images and types 14 and 15 need a command. Wrappers and stacks ask their content
	 * or active child. Unknown types throw.
	 */
	static boolean hasContent(Object[] e) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return hasSelectableChild(e);
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 37:
		case 38:
			return true;
		case 10:
		case 23:
		case 24:
		case 35:
		case 14:
		case 15:
			return getCommand(e) != null;
		case 16:
		case 33:
			return hasContent(getContent(e));
		case 17:
			return true;
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 25:
		case 27:
		case 29:
		case 34:
			return false;
		case 30:
		case 36:
			return hasContent(getChild(e, getActiveIndex(e)));
		default:
			throw Main0.error("iA", getType(e));
		}
	}

	/**
	 * Reports that child took focus, walking upward. Each level records which child holds focus. A
	 * leaf reaching the default branch marks itself focused (index 0). A type-11 field also
	 * becomes focusItem, with lower case when its text ends in a non-break character.
	 */
	static void childFocused(Object[] e, Object[] child) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			containerChildFocused(e, child);
			return;
		case 16:
			scrollChildFocused(e);
			return;
		case 23:
			focusInParent(e);
			return;
		case 33:
			childFocused(getParent(e), e);
			return;
		// The overlay only swaps its selection: the old selected child loses focus and the new one
		// is selected. Focus is not reported further up.
		case 36: {
			int sel;
			if ((sel = getSelectedIndex(e)) >= 0)
				detach(getChild(e, sel));
			setSelectedIndex(e, indexOfChild(e, child));
			return;
		}
		default:
			setSelectedIndex(e, 0);
			if (getType(e) == 11) {
				focusItem = e;
				inputMode = needsShift(e) ? 2 : 0;
			}
			childFocused(getParent(e), e);
			return;
		}
	}

	/**
	 * Removes focus from a subtree. Containers pass it to their focused child, editable fields
	 * close their editor, images and scroll views clear their state, and purely visual types do
	 * nothing. Unknown types throw.
	 */
	private static void detach(Object[] e) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			containerDetach(e);
			return;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 38:
			closeInput(e);
			return;
		case 10:
		case 23:
		case 24:
		case 35:
			detachImage(e);
			return;
		case 16:
			detachScroll(e);
			return;
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 25:
		case 27:
		case 29:
		case 34:
			return;
		case 30:
			detach(getChild(e, getActiveIndex(e)));
			return;
		case 31:
		case 33:
			detach(getContent(e));
			return;
		case 36: {
			int sel = getSelectedIndex(e);
			Vector children = getChildren(e);
			if (sel >= 0)
				detach((Object[]) children.elementAt(sel));
			return;
		}
		default:
			throw Main0.error("us", getType(e));
		}
	}

	/**
	 * Tries to give e focus, entering from the start when forward is true and from the end
	 * otherwise. With reveal set, the item must first scroll into view, and a refused reveal means
	 * refused focus. Returns true when focus was taken. A command item (17) runs its command and
	 * still refuses, and an overlay (36) refuses.
	 */
	static boolean navigate(Object[] e, boolean forward, boolean reveal) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return focusContainer(e, forward, reveal);
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 38:
			return focusTextItem(e, reveal);
		case 10:
		case 23:
		case 24:
		case 35:
			return focusImage(e, reveal);
		case 16:
			return focusScroll(e, forward, reveal);
		case 17:
			Main0.runCommand(getCommand(e));
			return false;
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 25:
		case 27:
		case 29:
		case 34:
			return false;
		case 30:
			return navigate(getChild(e, getActiveIndex(e)), forward, reveal);
		case 31:
		case 33:
			return navigate(getContent(e), forward, reveal);
		case 36:
			return false;
		default:
			throw Main0.error("se", getType(e));
		}
	}

	/**
	 * Whether an item takes extra space along the given axis. Text fields stretch only
	 * horizontally, and only when their maximum width is Integer.MAX_VALUE. Separators 18 and 20
	 * stretch vertically, 19 and 21 horizontally. Types 29 and 34 stretch both ways. Containers
	 * stretch when one of their priority-1 or priority-2 children does.
	 */
	private static boolean isExpandable(Object[] e, boolean vertical) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return hasExpandableChild(e, vertical);
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 38:
			return !vertical && getMaxWidth(e) == Integer.MAX_VALUE;
		case 10:
		case 24:
		case 35:
			return false;
		case 14:
			return !vertical && getMaxWidth(e) == Integer.MAX_VALUE && !"".equals(getText(e));
		case 15:
			return false;
		case 16:
			return vertical && getMaxHeight(e) == Integer.MAX_VALUE || !vertical && getMaxWidth(e) == Integer.MAX_VALUE;
		case 17:
			return false;
		case 18:
		case 20:
			return vertical;
		case 19:
		case 21:
			return !vertical;
		case 22:
		case 23:
			return false;
		case 25:
			return !vertical;
		case 27:
			return vertical && getMaxHeight(e) == Integer.MAX_VALUE || !vertical && getMaxWidth(e) == Integer.MAX_VALUE;
		case 29:
		case 34:
			return true;
		case 30:
		case 36:
			return isExpandable(getChild(e, getActiveIndex(e)), vertical);
		case 31:
		case 33:
			return isExpandable(getContent(e), vertical);
		case 37:
			return keyExpandable(e, vertical);
		default:
			throw Main0.error("iE", getType(e));
		}
	}

	/**
	 * Layout order for a child: containers lay out priority 2 first, then 1, then 0, so images and
	 * spacers get their size before text and command items. A ticker with a bounded width counts
	 * as 2, an unbounded one as 1.
	 */
	private static int layoutPriority(Object[] e) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return 1;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 38:
			return 1;
		case 10:
		case 22:
		case 23:
		case 24:
		case 35:
			return 2;
		case 16:
			return 1;
		case 17:
			return 0;
		case 18:
		case 19:
			return 1;
		case 20:
		case 21:
			return 0;
		case 25:
			if (getMaxWidth(e) != Integer.MAX_VALUE)
				return 2;
			return 1;
		case 27:
			return 1;
		case 29:
		case 34:
			return 2;
		case 30:
		case 36:
			return layoutPriority(getChild(e, getActiveIndex(e)));
		case 31:
		case 33:
			return layoutPriority(getContent(e));
		case 37:
			return keyPriority(e);
		default:
			throw Main0.error("gP", getType(e));
		}
	}

	/**
	 * Non-forced reveal: a scroll view that cannot show the whole rectangle in one step reports
	 * failure instead of stepping repeatedly.
	 */
	private static boolean reveal(Object[] e, int x, int y, int width, int height) {
		return revealRect(e, x, y, width, height, false);
	}

	/**
	 * Asks the nearest container or scroll view above e to bring the rectangle into view. Other
	 * types pass the request to their parent unchanged, and an overlay ends the walk with success.
	 * force lets scroll views take up to 100 steps.
	 */
	static boolean revealRect(Object[] e, int x, int y, int width, int height, boolean force) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return containerReveal(e, x, y, width, height, force);
		case 16:
			return scrollReveal(e, x, y, width, height, force);
		case 36:
			return true;
		default:
			return revealRect(getParent(e), x, y, width, height, force);
		}
	}

	/**
	 * Routes a key to an item. Returns true when consumed, so the caller does not act on it again.
	 * Containers offer the key to their focused child first, and stacks to the active child.
	 */
	static boolean handleKey(Object[] e, int keyCode, int action) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return containerKey(e, keyCode, action);
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 38:
			return handleInputKey(e, keyCode, action);
		case 10:
		case 23:
		case 24:
		case 35:
			return imageKey(e, action);
		case 16:
			return scrollKey(e, keyCode, action);
		case 27:
		case 29:
		case 34:
			return false;
		case 30:
		case 36:
			return handleKey(getChild(e, getActiveIndex(e)), keyCode, action);
		case 31:
		case 33:
			return handleKey(getContent(e), keyCode, action);
		default:
			return false;
		}
	}

	/**
	 * Only containers, scroll views and virtual keys react to a press. A scroll view adds its
	 * scroll offset, turning view coordinates into content coordinates before its content sees the
	 * point.
	 */
	static boolean pointerPressed(Object[] e, int x, int y) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return containerPointerPressed(e, x, y);
		case 16:
			return pointerPressed(getContent(e), x + getScrollX(e), y + getScrollY(e));
		case 37:
			return keyPressed(e);
		default:
			return false;
		}
	}

	/**
	 * Pointer release per type. Text and image items focus themselves and act, stacks fall back to
	 * command items, and wrappers and scroll views pass the point on.
	 */
	static boolean pointerReleased(Object[] e, int x, int y) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return containerPointerReleased(e, x, y);
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 38:
			return textPointerReleased(e);
		case 10:
		case 23:
		case 24:
		case 35:
			return imagePointerReleased(e);
		case 16:
			return scrollPointerReleased(e, x, y);
		case 27:
		case 29:
		case 34:
			return false;
		case 30:
			return stackPointerReleased(e, x, y);
		case 31:
		case 33:
			return pointerReleased(getContent(e), x, y);
		case 36:
			return pointerReleased(getChild(e, getActiveIndex(e)), x, y);
		case 37:
			return keyReleased(e);
		default:
			return false;
		}
	}

	/**
	 * Hit search used when a tap on a snapping scroll view lands on nothing. Returns true when a
	 * virtual key or a child container claims the point. Every other focusable item only records
	 * itself if its centre is nearer to (hitX, hitY) than the best so far.
	 */
	static boolean findAt(Object[] e, int x, int y) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return containerFindAt(e, x, y);
		case 16:
			return scrollFindAt(e, x, y);
		case 30:
		case 36:
			return findAt(getChild(e, getActiveIndex(e)), x, y);
		case 33:
			return findAt(getContent(e), x, y);
		case 37:
			return keyFindAt(e, x, y);
		default:
			// remember the focusable item whose center is nearest to (hitX, hitY)
			if (hasContent(e)) {
				int cx = getX(e) + getWidth(e) / 2;
				int cy = getY(e) + getHeight(e) / 2;
				int dist;
				// Squared distance, so no square root is needed. Example: reference point (100,
				// 100) and a centre at (110, 90) give 100 + 100 = 200, which replaces the best
				// only if hitDistance is larger.
				if ((dist = (hitX - cx) * (hitX - cx) + (hitY - cy) * (hitY - cy)) < hitDistance) {
					hitDistance = dist;
					hitItem = e;
				}
			}
			return false;
		}
	}

	/**
	 * Returns true when the drag may scroll an enclosing scroll view. Points not over a child, and
	 * plain items, return true. A virtual key returns false for a point outside its bounds.
	 */
	static boolean pointerDragged(Object[] e, int x, int y) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return containerPointerDragged(e, x, y);
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 15:
		case 38:
			return true;
		case 16:
			return scrollPointerDragged(e, x, y);
		case 30:
		case 36:
			return pointerDragged(getChild(e, getActiveIndex(e)), x, y);
		case 33:
			return pointerDragged(getContent(e), x, y);
		case 37:
			return keyDragged(e, x, y);
		default:
			return true;
		}
	}

	/**
	 * Repaints a rectangle given in e's coordinates. At each scroll-view ancestor the rectangle
	 * moves into view coordinates and is clipped to the view, so only the visible part reaches
	 * Main0.repaint. Example: view at y 50 with height 100 and scrollY 30; a rectangle at y 60 of
	 * height 20 becomes y 30, is clipped to y 50, and ends at 50 with height 0.
	 */
	private static void repaintClipped(Object[] e, int x, int y, int width, int height) {
		switch (getType(e)) {
		case 16: {
			x -= getScrollX(e);
			y -= getScrollY(e);
			int right = x + width;
			int bottom = y + height;
			int left = getX(e);
			int top = getY(e);
			int maxRight = left + getWidth(e);
			int maxBottom = top + getHeight(e);
			if (x < left)
				x = left;
			if (y < top)
				y = top;
			if (right > maxRight)
				right = maxRight;
			if (bottom > maxBottom)
				bottom = maxBottom;
			width = right - x;
			height = bottom - y;
			break;
		}
		default:
			break;
		}
		Object[] parent;
		if ((parent = getParent(e)) != null) {
			repaintClipped(parent, x, y, width, height);
			return;
		}
		Main0.repaint(x, y, width, height);
	}

	/**
	 * Lays out again the topmost dialog after e changed size. A node without a parent is ignored.
	 * layoutScreen is used when that dialog is the current screen, and nothing happens when no
	 * dialog is open.
	 */
	static void relayout(Object[] e) {
		if (getParent(e) == null)
			return;
		Object[] dialog = null;
		Object[] screen = Main0.screen;
		if (Main0.dialogCount() > 0)
			dialog = Main0.topDialog();
		if (dialog != null) {
			if (dialog == screen) {
				Main0.layoutScreen(dialog);
				return;
			}
			Main0.layoutDialog(dialog);
		}
	}

	/**
	 * Positions e at (x, y) with width by height available. Each type sets its own bounds, often
	 * smaller than what is offered, and callers read them back with getWidth/getHeight. Unknown
	 * types throw.
	 */
	static void layout(Object[] e, int x, int y, int width, int height) {
		switch (getType(e)) {
		case 0:
		case 26:
			layoutVertical(e, x, y, width, height);
			return;
		case 1:
			layoutHorizontal(e, x, y, width, height);
			return;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 38:
			layoutTextItem(e, x, y, width, height);
			return;
		case 10:
		case 23:
		case 24:
		case 35:
			layoutImage(e, x, y);
			return;
		case 16:
			layoutScroll(e, x, y, width, height);
			return;
		case 17:
		case 22:
			setX(e, x);
			setY(e, y);
			return;
		case 18:
		case 19:
		case 20:
		case 21:
			layoutSeparator(e, x, y);
			return;
		case 25:
			layoutTicker(e, x, y, width);
			return;
		case 27:
			layoutEqualizer(e, x, y);
			return;
		case 29:
			layoutViewer(e, x, y);
			return;
		case 30:
			layoutStack(e, x, y, width, height);
			return;
		case 31:
		case 33:
		case 34:
			Main0.layoutCustom(e, x, y, width, height);
			return;
		case 36:
			layoutOverlay(e, x, y, width, height);
			return;
		case 37:
			layoutKey(e, x, y);
			return;
		default:
			throw Main0.error("pa", getType(e));
		}
	}

	/**
	 * Second pass after layout: offers a new size so that expanding items can grow into the space
	 * that remains. Types without a case keep the size from layout.
	 */
	static void resize(Object[] e, int width, int height) {
		switch (getType(e)) {
		case 0:
		case 26:
			resizeVertical(e, width, height);
			return;
		case 1:
			resizeHorizontal(e, width, height);
			return;
		case 16:
			resizeScroll(e, width, height);
			return;
		case 18:
		case 19:
		case 20:
		case 21:
			resizeSeparator(e, width, height);
			return;
		case 25:
			resizeTicker(e, width);
			return;
		case 27:
			resizeEqualizer(e, width, height);
			return;
		case 29:
			resizeViewer(e, width, height);
			return;
		case 30:
		case 36:
			resizeStack(e, width, height);
			return;
		case 33:
		case 34:
			Main0.resizeCustom(e, width, height);
			return;
		case 37:
			resizeKey(e, width);
			return;
		default:
			return;
		}
	}

	/**
	 * Moves a subtree by (dx, dy). Scroll views and type 33 move their content too. Overlays do
	 * not move, because paintOverlay reads their children's stored positions as screen fractions.
	 */
	static void moveBy(Object[] e, int dx, int dy) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
		case 30:
			moveContainer(e, dx, dy);
			return;
		case 16:
		case 33:
			setX(e, getX(e) + dx);
			setY(e, getY(e) + dy);
			moveBy(getContent(e), dx, dy);
			return;
		case 36:
			return;
		default:
			setX(e, getX(e) + dx);
			setY(e, getY(e) + dy);
			return;
		}
	}

	/**
	 * Paints e and its subtree with Main0's current graphics, in the positions set by layout.
	 * Types 17 to 22 draw nothing, and unknown types throw.
	 */
	static void render(Object[] e) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			paintContainer(e);
			return;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 38:
			paintText(e);
			return;
		case 10:
		case 23:
		case 24:
			paintImage(e);
			return;
		case 16:
			paintScroll(e);
			return;
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			return;
		case 25:
			paintTicker(e);
			return;
		case 27:
			paintEqualizer(e);
			return;
		case 29:
		case 34:
			paintViewer(e);
			return;
		case 30:
			paintStack(e);
			return;
		case 31:
		case 33:
			Main0.paintCustom(e);
			return;
		case 35:
			paintFrame(e);
			return;
		case 36:
			paintOverlay(e);
			return;
		case 37:
			paintKey(e);
			return;
		default:
			throw Main0.error("dr", getType(e));
		}
	}

	/**
	 * Value of an item as a string. Containers, tickers and equalizers give their text slot,
	 * inputs and images their text value, and purely structural types give "". Unknown types
	 * throw.
	 */
	static String getValue(Object[] e) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			return getText(e);
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 23:
		case 24:
		case 35:
		case 38:
			return getTextValue(e);
		case 25:
		case 27:
			return getText(e);
		case 29:
		case 34:
		case 30:
		case 36:
		case 32:
		case 33:
			return "";
		default:
			throw Main0.error("gSV2", getType(e));
		}
	}

	/**
	 * Image types load the new source through setImageSource. Every other type, including
	 * containers and text fields at creation, hands the value to Main0.setCustomValue.
	 */
	static void setSource(Object[] e, String value) {
		switch (getType(e)) {
		case 10:
		case 23:
		case 24:
		case 35:
			setImageSource(e, value);
			return;
		default:
			Main0.setCustomValue(e, value);
			return;
		}
	}

	/**
	 * Sets the value shown by an item. A ticker trims the text and sets its repeat period to the
	 * text width plus a 50-pixel gap. An equalizer starts animating once it has text. Structural
	 * types ignore the value, and unknown types throw.
	 */
	static void setValue(Object[] e, String value) {
		switch (getType(e)) {
		case 0:
		case 1:
		case 26:
			setText(e, value);
			return;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 38:
			setTextValue(e, value);
			return;
		case 25: {
			String text = value == null ? "" : value.trim();
			setText(e, text);
			setPeriod(e, Main0.textWidth(getStyle(e), text) + 50);
			return;
		}
		case 27:
			setText(e, value);
			if (!"".equals(getText(e)))
				Main0.startAnimation(e);
			return;
		case 29:
		case 34:
		case 30:
		case 36:
		case 32:
		case 33:
			return;
		default:
			throw Main0.error("sSV", getType(e));
		}
	}

	static void requestRepaint(Object[] e) {
		Main0.repaintItem(e);
	}

	/**
	 * While a menu is open, only the menu and the menu bar repaint, so items behind it do not draw
	 * over it.
	 */
	static void paintIfVisible(Object[] e) {
		if (!Main0.menuOpen || e == Main0.menu || e == Main0.menuBar) {
			Object[] parent = getParent(e);
			int x = getX(e);
			int y = getY(e);
			int width = getWidth(e);
			int height = getHeight(e);
			if (parent != null) {
				repaintClipped(parent, x, y, width, height);
				return;
			}
			Main0.repaint(x, y, width, height);
		}
	}

	/**
	 * Reveals e's own bounds, non-forced.
	 */
	private static boolean revealSelf(Object[] e) {
		return reveal(e, getX(e), getY(e), getWidth(e), getHeight(e));
	}

	static void clipTo(Object[] e) {
		Main0.pushClip(getX(e), getY(e), getWidth(e), getHeight(e));
	}

	static int getType(Object[] e) {
		return Main0.ints(e)[0];
	}

	static void setType(Object[] e, int type) {
		Main0.ints(e)[0] = type;
	}

	static int getX(Object[] e) {
		return Main0.ints(e)[1];
	}

	static void setX(Object[] e, int x) {
		Main0.ints(e)[1] = x;
	}

	static int getY(Object[] e) {
		return Main0.ints(e)[2];
	}

	static void setY(Object[] e, int y) {
		Main0.ints(e)[2] = y;
	}

	static int getWidth(Object[] e) {
		return Main0.ints(e)[3];
	}

	static void setWidth(Object[] e, int width) {
		Main0.ints(e)[3] = width;
	}

	static int getHeight(Object[] e) {
		return Main0.ints(e)[4];
	}

	static void setHeight(Object[] e, int height) {
		Main0.ints(e)[4] = height;
	}

	/** Focus state: -1 when not focused, else 0 or the focused child's index. */
	static int getSelectedIndex(Object[] e) {
		return Main0.ints(e)[5];
	}

	/**
	 * Containers also use -2: focusable but with no focused child, set for an empty container or
	 * before restoreFocus searches again. containerKey ignores arrows in that state, and
	 * paintContainer draws it as focused.
	 */
	private static void setSelectedIndex(Object[] e, int index) {
		Main0.ints(e)[5] = index;
	}

	private static int getStyle(Object[] e) {
		return Main0.ints(e)[6];
	}

	private static void setStyle(Object[] e, int style) {
		Main0.ints(e)[6] = style;
	}

	static Object[] getParent(Object[] e) {
		return (Object[]) Main0.refs(e)[0];
	}

	static void setParent(Object[] e, Object[] parent) {
		Main0.refs(e)[0] = parent;
	}

	/**
	 * A container node has 9 int slots and 3 reference slots and starts unfocused. Columns are
	 * stored before the children because setChildren groups grid cells by them. The value goes
	 * through setSource, which hands it to Main0.setCustomValue.
	 */
	static Object[] createContainer(int type, int style, Vector children, int columns, String value, int align) {
		Object[] e;
		setType(e = Main0.newNode(9, 3), type);
		setStyle(e, style);
		setSelectedIndex(e, -1);
		setColumns(e, columns);
		setChildren(e, children);
		setSource(e, value);
		setAlign(e, align);
		return e;
	}

	/**
	 * Makes e the parent of each child. A grid (26) pads its cells to whole rows and stores the
	 * row containers as its children instead. Example: 5 cells with 3 columns gain one spacer and
	 * become 2 rows of 3. A horizontal container's column count becomes its child count.
	 */
	static void setChildren(Object[] e, Vector children) {
		if (getType(e) == 26) {
			// a grid keeps its cells grouped into horizontal rows
			Vector rows = new Vector();
			padToMultiple(children, getColumns(e));
			int rowCount = children.size() / getColumns(e);
			for (int i = 0; i < rowCount; i++)
				addRow(e, rows, children, i);
			setChildList(e, rows);
			int size = rows.size();
			for (int i = 0; i < size; i++)
				setParent((Object[]) rows.elementAt(i), e);
			return;
		}
		setChildList(e, children);
		int size = children.size();
		for (int i = 0; i < size; i++)
			setParent((Object[]) children.elementAt(i), e);
		if (getType(e) == 1)
			setColumns(e, children.size());
	}

	/**
	 * Lays out the top dialog, then focuses again the child that had focus, without revealing it.
	 * If that index is now out of range, selection becomes -2 and a fresh search from the first
	 * child runs twice: first with reveal, then without if revealing failed.
	 */
	static void restoreFocus(Object[] e) {
		Main0.layoutScreen(Main0.topDialog());
		if (getChildCount(e) > 0 && getSelectedIndex(e) != -1) {
			if (getSelectedIndex(e) >= 0 && getSelectedIndex(e) < getChildCount(e)) {
				focusChild(e, getChild(e, getSelectedIndex(e)), getSelectedIndex(e), true, false);
				return;
			}
			setSelectedIndex(e, -2);
			focusContainer(e, true, true);
			focusContainer(e, true, false);
		}
	}

	/**
	 * Adds zero-size spacers until the count divides evenly. Example: 7 items and 3 columns get 2
	 * spacers. columns must not be 0, since % by zero throws.
	 */
	private static void padToMultiple(Vector items, int columns) {
		if (items.size() % columns != 0) {
			int missing = columns - items.size() % columns;
			for (int i = 0; i < missing; i++)
				items.addElement(createSpacer(0, 0));
		}
	}

	/**
	 * Builds one horizontal row from cells [row * columns, row * columns + columns). The row
	 * inherits the grid's style and alignment. Its column argument of -1 is replaced by
	 * setChildren with the cell count.
	 */
	private static void addRow(Object[] e, Vector rows, Vector items, int row) {
		Vector cells = new Vector();
		int start = row * getColumns(e);
		int columns = getColumns(e);
		for (int i = 0; i < columns; i++)
			cells.addElement(items.elementAt(start + i));
		rows.addElement(createContainer(1, getStyle(e), cells, -1, null, getAlign(e)));
	}

	/**
	 * An empty container counts as selectable, so it can hold focus in state -2.
	 */
	private static boolean hasSelectableChild(Object[] e) {
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			if (hasContent(getChild(e, i)))
				return true;
		}
		return getChildCount(e) == 0;
	}

	/**
	 * Enters a container. If a child already has focus, the move goes on inside it. Otherwise the
	 * saved grid column is tried once, then the first (or, going backward, the last) focusable
	 * child. Command items (17) are skipped because navigating them runs their command. An empty
	 * container takes focus as -2.
	 */
	private static boolean focusContainer(Object[] e, boolean forward, boolean reveal) {
		int sel;
		if ((sel = getSelectedIndex(e)) >= 0)
			return navigate(getChild(e, sel), forward, reveal);
		if (keepColumn) {
			keepColumn = false;
			Object[] child;
			if (hasContent(child = getChild(e, savedIndex)))
				return focusChild(e, child, savedIndex, forward, reveal);
		}
		if (forward) {
			int count = getChildCount(e);
			for (int i = 0; i < count; i++) {
				Object[] child;
				if (hasContent(child = getChild(e, i)) && getType(child) != 17)
					return focusChild(e, child, i, forward, reveal);
			}
		} else {
			for (int i = getChildCount(e) - 1; i >= 0; i--) {
				Object[] child;
				if (hasContent(child = getChild(e, i)) && getType(child) != 17)
					return focusChild(e, child, i, forward, reveal);
			}
		}
		if (getChildCount(e) == 0) {
			setSelectedIndex(e, -2);
			return true;
		}
		return false;
	}

	/**
	 * The previously focused child is detached only after the new child accepts focus, so a
	 * refused move leaves the old focus intact; a child focused again (restoreFocus) stays focused.
	 */
	private static boolean focusChild(Object[] e, Object[] child, int index, boolean forward, boolean reveal) {
		// Focus moves only if the child accepts it, so navigate runs before the old selection is
		// touched.
		if (navigate(child, forward, reveal)) {
			int sel;
			if ((sel = getSelectedIndex(e)) >= 0 && sel != index)
				detach(getChild(e, sel));
			setSelectedIndex(e, index);
			if (Main0.hasFocusStyle(getStyle(e)))
				requestRepaint(e);
			return true;
		}
		return false;
	}

	/**
	 * Records that child took focus. With a null child, the container picks one by navigating
	 * forward. Nothing happens when the index is unchanged. Only a container that was unfocused
	 * (-1) reports upward, since the ancestors of a focused container already point at it.
	 */
	private static void containerChildFocused(Object[] e, Object[] child) {
		int old = getSelectedIndex(e);
		int index;
		if (child != null) {
			index = indexOfChild(e, child);
		} else {
			navigate(e, true, false);
			index = getSelectedIndex(e);
		}
		if (old == index)
			return;
		if (old >= 0)
			detach(getChild(e, old));
		setSelectedIndex(e, index);
		if (old == -1) {
			if (Main0.hasFocusStyle(getStyle(e)))
				requestRepaint(e);
			childFocused(getParent(e), e);
		}
	}

	/**
	 * Handles a key for a container. The focused child gets it first. Otherwise arrows along the
	 * container's axis move focus to the nearest focusable sibling in that direction. When such a
	 * sibling exists, the key counts as consumed even if it refuses focus. With no sibling, or in
	 * state -1 or -2, the key goes back to the caller.
	 */
	private static boolean containerKey(Object[] e, int keyCode, int action) {
		int sel;
		if ((sel = getSelectedIndex(e)) >= 0 && handleKey(getChild(e, sel), keyCode, action))
			return true;
		if (sel != -2 && sel != -1) {
			// Type 1 is horizontal only and type 0 vertical only; a grid (26) reacts to both axes.
			boolean vertical = getType(e) != 1;
			boolean horizontal = getType(e) != 0;
			int target = -1;
			if (vertical && action == Canvas.UP || horizontal && action == Canvas.LEFT) {
				for (int i = sel - 1; i >= 0; i--) {
					if (hasContent(getChild(e, i))) {
						target = i;
						break;
					}
				}
			} else if (vertical && action == Canvas.DOWN || horizontal && action == Canvas.RIGHT) {
				int count = getChildCount(e);
				for (int i = sel + 1; i < count; i++) {
					if (hasContent(getChild(e, i))) {
						target = i;
						break;
					}
				}
			}
			if (target != -1) {
				if (getType(e) == 26 && (action == Canvas.UP || action == Canvas.DOWN)) {
					// moving between grid rows keeps the column
					keepColumn = true;
					savedIndex = getSelectedIndex(getChild(e, sel));
				}
				// Moving down or right enters the target from its start, moving up or left from
				// its end. The old child loses focus only after the target accepted it.
				if (navigate(getChild(e, target), vertical && action == Canvas.DOWN || horizontal && action == Canvas.RIGHT, true)) {
					setSelectedIndex(e, target);
					detach(getChild(e, sel));
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Finds the first child whose half-open bounds contain the point and forwards the press if
	 * that child can take focus. A hit on a non-focusable child, or no hit at all, makes the
	 * container try to take focus itself and return false.
	 */
	private static boolean containerPointerPressed(Object[] e, int x, int y) {
		int i = 0;
		int count = getChildCount(e);
		while (i < count) {
			Object[] child;
			int cx = getX(child = getChild(e, i));
			int cy = getY(child);
			int cw = getWidth(child);
			int ch = getHeight(child);
			if (x < cx || x >= cx + cw || y < cy || y >= cy + ch) {
				i++;
				continue;
			}
			if (hasContent(child))
				return pointerPressed(child, x, y);
			break;
		}
		if (hasContent(e) && navigate(e, true, false))
			childFocused(getParent(e), e);
		return false;
	}

	/**
	 * Same search as for a press. The release goes to the focusable child under the point.
	 * Otherwise the container focuses itself and reports it upward.
	 */
	private static boolean containerPointerReleased(Object[] e, int x, int y) {
		int i = 0;
		int count = getChildCount(e);
		while (i < count) {
			Object[] child;
			int cx = getX(child = getChild(e, i));
			int cy = getY(child);
			int cw = getWidth(child);
			int ch = getHeight(child);
			if (x < cx || x >= cx + cw || y < cy || y >= cy + ch) {
				i++;
				continue;
			}
			if (hasContent(child))
				return pointerReleased(child, x, y);
			break;
		}
		if (hasContent(e) && navigate(e, true, false))
			childFocused(getParent(e), e);
		return false;
	}

	/**
	 * The drag goes to the first child containing the point. Over empty space the container allows
	 * scrolling.
	 */
	private static boolean containerPointerDragged(Object[] e, int x, int y) {
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			Object[] child;
			int cx = getX(child = getChild(e, i));
			int cy = getY(child);
			int cw = getWidth(child);
			int ch = getHeight(child);
			if (x >= cx && x < cx + cw && y >= cy && y < cy + ch)
				return pointerDragged(child, x, y);
		}
		return true;
	}

	/**
	 * Children are searched in order, and the first one that claims the point ends the search.
	 */
	private static boolean containerFindAt(Object[] e, int x, int y) {
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			if (findAt(getChild(e, i), x, y))
				return true;
		}
		return false;
	}

	/**
	 * When the whole container fits inside the nearest scroll view, all of it is revealed rather
	 * than just the rectangle, so its box and neighbouring items come into view together.
	 * scrollRoot is cleared only by the call that found it, so reveals nested inside it keep it.
	 */
	private static boolean containerReveal(Object[] e, int x, int y, int width, int height, boolean force) {
		boolean foundScroll = false;
		if (scrollRoot == null) {
			Object[] ancestor;
			for (Object[] node = e; (ancestor = getParent(node)) != null; node = ancestor) {
				if (getType(ancestor) == 16) {
					scrollRoot = ancestor;
					foundScroll = true;
					break;
				}
			}
		}
		Object[] parent;
		int rx;
		int ry;
		int rw;
		int rh;
		if (getWidth(e) <= getWidth(scrollRoot) && getHeight(e) <= getHeight(scrollRoot)) {
			// the whole container fits into the view: reveal all of it
			parent = getParent(e);
			rx = getX(e);
			ry = getY(e);
			rw = getWidth(e);
			rh = getHeight(e);
		} else {
			parent = getParent(e);
			rx = x;
			ry = y;
			rw = width;
			rh = height;
		}
		boolean result = revealRect(parent, rx, ry, rw, rh, force);
		if (foundScroll)
			scrollRoot = null;
		return result;
	}

	/**
	 * Clears focus, including the empty-container state -2, and repaints if the style draws focus
	 * differently.
	 */
	private static void containerDetach(Object[] e) {
		int sel;
		if ((sel = getSelectedIndex(e)) != -1) {
			if (sel >= 0)
				detach(getChild(e, sel));
			setSelectedIndex(e, -1);
			if (Main0.hasFocusStyle(getStyle(e)))
				requestRepaint(e);
		}
	}

	/**
	 * Stacks children top to bottom. Non-expanding children are laid out first, by priority, each
	 * given all the height left. Expanding children then share what remains, each taking remaining
	 * / count-still-to-place. Example: 90 px and 3 expanding children offer 30, then 60/2 = 30,
	 * then 30/1 = 30 if each takes all it is offered. Children are laid out at (0, 0) so that
	 * moveBy can then shift them by their final position.
	 */
	private static void layoutVertical(Object[] e, int x, int y, int width, int height) {
		setX(e, x);
		setY(e, y);
		// Padding is indexed left, top, right, bottom.
		int[] pad = Main0.padding[getStyle(e)];
		int innerWidth = width - pad[0] - pad[2];
		int remaining = height - pad[1] - pad[3];
		int maxWidth = 0;
		// fixed-size children first, highest priority first
		for (int priority = 2; priority >= 0; priority--) {
			int count = getChildCount(e);
			for (int i = 0; i < count; i++) {
				Object[] child;
				if (layoutPriority(child = getChild(e, i)) == priority && !isExpandable(child, true)) {
					layout(child, 0, 0, innerWidth, remaining);
					remaining = Math.max(0, remaining - getHeight(child));
					if (maxWidth < getWidth(child))
						maxWidth = getWidth(child);
				}
			}
		}
		// expandable children share what is left
		for (int priority = 2; priority >= 0; priority--) {
			int expandable = countExpandable(e, priority, true);
			int count = getChildCount(e);
			for (int i = 0; i < count; i++) {
				Object[] child;
				if (layoutPriority(child = getChild(e, i)) == priority && isExpandable(child, true)) {
					// expandable-- runs after the division, so the divisor counts the current
					// child and the last child gets everything left; it is at least 1 because this
					// child was counted.
					layout(child, 0, 0, innerWidth, remaining / expandable--);
					remaining = Math.max(0, remaining - getHeight(child));
					if (maxWidth < getWidth(child))
						maxWidth = getWidth(child);
				}
			}
		}
		int cx = x + pad[0];
		int cy = y + pad[1];
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			Object[] child = getChild(e, i);
			// Alignment 0 keeps the child left, 1 centres it and 2 right-aligns it. Example:
			// maxWidth 100, child width 60, align 1 gives an offset of 20.
			moveBy(child, cx + getAlign(e) * (maxWidth - getWidth(child)) / 2, cy);
			cy += getHeight(child);
		}
		int bottom = cy + pad[3];
		setWidth(e, maxWidth + pad[0] + pad[2]);
		setHeight(e, bottom - getY(e));
	}

	/**
	 * Horizontal counterpart of layoutVertical. Widths are shared out in the same priority order,
	 * children are placed left to right, and each is aligned vertically within the tallest child.
	 */
	private static void layoutHorizontal(Object[] e, int x, int y, int width, int height) {
		setX(e, x);
		setY(e, y);
		int[] pad = Main0.padding[getStyle(e)];
		int remaining = width - pad[0] - pad[2];
		int innerHeight = height - pad[1] - pad[3];
		int maxHeight = 0;
		for (int priority = 2; priority >= 0; priority--) {
			int count = getChildCount(e);
			for (int i = 0; i < count; i++) {
				Object[] child;
				if (layoutPriority(child = getChild(e, i)) == priority && !isExpandable(child, false)) {
					layout(child, 0, 0, remaining, innerHeight);
					remaining = Math.max(0, remaining - getWidth(child));
					if (maxHeight < getHeight(child))
						maxHeight = getHeight(child);
				}
			}
		}
		for (int priority = 2; priority >= 0; priority--) {
			int expandable = countExpandable(e, priority, false);
			int count = getChildCount(e);
			for (int i = 0; i < count; i++) {
				Object[] child;
				if (layoutPriority(child = getChild(e, i)) == priority && isExpandable(child, false)) {
					layout(child, 0, 0, remaining / expandable--, innerHeight);
					remaining = Math.max(0, remaining - getWidth(child));
					if (maxHeight < getHeight(child))
						maxHeight = getHeight(child);
				}
			}
		}
		int cx = x + pad[0];
		int cy = y + pad[1];
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			Object[] child = getChild(e, i);
			moveBy(child, cx, cy + getAlign(e) * (maxHeight - getHeight(child)) / 2);
			cx += getWidth(child);
		}
		setWidth(e, cx + pad[2] - getX(e));
		setHeight(e, maxHeight + pad[1] + pad[3]);
	}

	/**
	 * Grows or shrinks the children vertically by extra, the difference between the requested and
	 * the current height. Non-expanding children are offered all of extra. Expanding ones get an
	 * equal share of what is left at their priority. Whatever a child actually takes is
	 * subtracted. Example: extra 40 and two expanding children give +20 to the first and, if it
	 * takes it, 20/1 = +20 to the second. Children are then moved by the difference from their
	 * current position.
	 */
	private static void resizeVertical(Object[] e, int width, int height) {
		int[] pad = Main0.padding[getStyle(e)];
		int extra = height - getHeight(e);
		int innerWidth = width - pad[0] - pad[2];
		int maxWidth = 0;
		for (int priority = 2; priority >= 0; priority--) {
			int expandable = countExpandable(e, priority, true);
			int count = getChildCount(e);
			for (int i = 0; i < count; i++) {
				Object[] child;
				if (layoutPriority(child = getChild(e, i)) == priority) {
					int oldHeight = getHeight(child);
					if (!isExpandable(child, true))
						resize(child, innerWidth, getHeight(child) + extra);
					else
						resize(child, innerWidth, oldHeight + extra / expandable--);
					extra -= getHeight(child) - oldHeight;
					if (maxWidth < getWidth(child))
						maxWidth = getWidth(child);
				}
			}
		}
		int cx = getX(e) + pad[0];
		int cy = getY(e) + pad[1];
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			Object[] child = getChild(e, i);
			moveBy(child, cx + getAlign(e) * (maxWidth - getWidth(child)) / 2 - getX(child), cy - getY(child));
			cy += getHeight(child);
		}
		int bottom = cy + pad[3];
		setWidth(e, maxWidth + pad[0] + pad[2]);
		setHeight(e, bottom - getY(e));
	}

	/**
	 * Horizontal counterpart of resizeVertical: widths change by shares of the extra width, and
	 * children are moved back into a row aligned within the tallest child.
	 */
	private static void resizeHorizontal(Object[] e, int width, int height) {
		int[] pad = Main0.padding[getStyle(e)];
		int extra = width - getWidth(e);
		int innerHeight = height - pad[1] - pad[3];
		int maxHeight = 0;
		for (int priority = 2; priority >= 0; priority--) {
			int expandable = countExpandable(e, priority, false);
			int count = getChildCount(e);
			for (int i = 0; i < count; i++) {
				Object[] child;
				if (layoutPriority(child = getChild(e, i)) == priority) {
					int oldWidth = getWidth(child);
					if (!isExpandable(child, false))
						resize(child, getWidth(child) + extra, innerHeight);
					else
						resize(child, oldWidth + extra / expandable--, innerHeight);
					extra -= getWidth(child) - oldWidth;
					if (maxHeight < getHeight(child))
						maxHeight = getHeight(child);
				}
			}
		}
		int cx = getX(e) + pad[0];
		int cy = getY(e) + pad[1];
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			Object[] child = getChild(e, i);
			moveBy(child, cx - getX(child), cy + getAlign(e) * (maxHeight - getHeight(child)) / 2 - getY(child));
			cx += getWidth(child);
		}
		setWidth(e, cx + pad[2] - getX(e));
		setHeight(e, maxHeight + pad[1] + pad[3]);
	}

	/**
	 * Moves the container box and every child by the same amount, so relative positions stay the
	 * same.
	 */
	private static void moveContainer(Object[] e, int dx, int dy) {
		setX(e, getX(e) + dx);
		setY(e, getY(e) + dy);
		int count = getChildCount(e);
		for (int i = 0; i < count; i++)
			moveBy(getChild(e, i), dx, dy);
	}

	/**
	 * Counts the expanding children of one priority. This count is the divisor that layout and
	 * resize use to split the remaining space at that priority.
	 */
	private static int countExpandable(Object[] e, int priority, boolean vertical) {
		int result = 0;
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			Object[] child;
			if (layoutPriority(child = getChild(e, i)) == priority && isExpandable(child, vertical))
				result++;
		}
		return result;
	}

	/**
	 * Draws the box, as focused for any state other than -1, then the children in order, so later
	 * children paint over earlier ones.
	 */
	private static void paintContainer(Object[] e) {
		if (!Main0.isVisible(e))
			return;
		boolean focused = getSelectedIndex(e) != -1;
		Main0.drawBox(getStyle(e), focused, getX(e), getY(e), getWidth(e), getHeight(e));
		int count = getChildCount(e);
		for (int i = 0; i < count; i++)
			render(getChild(e, i));
	}

	/**
	 * Priority-0 children, command items and thin separators, do not make their container
	 * expanding.
	 */
	private static boolean hasExpandableChild(Object[] e, boolean vertical) {
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			if (layoutPriority(getChild(e, i)) > 0 && isExpandable(getChild(e, i), vertical))
				return true;
		}
		return false;
	}

	/**
	 * Moves child to index among its siblings and keeps the selection on the same child. The index
	 * applies after removal. Example: [A, B, C] with C selected, moving A to 2 gives [B, C, A],
	 * and the selection becomes 1.
	 */
	static void moveChild(Object[] child, int index) {
		Object[] parent;
		Vector children = getChildren(parent = getParent(child));
		int sel = getSelectedIndex(parent);
		Object[] selected = null;
		if (sel >= 0)
			selected = (Object[]) children.elementAt(sel);
		children.removeElement(child);
		children.insertElementAt(child, index);
		if (sel >= 0)
			setSelectedIndex(parent, children.indexOf(selected));
	}

	static Object[] getChild(Object[] e, int index) {
		return (Object[]) getChildren(e).elementAt(index);
	}

	private static int indexOfChild(Object[] e, Object[] child) {
		return getChildren(e).indexOf(child);
	}

	static int getChildCount(Object[] e) {
		return getChildren(e).size();
	}

	/**
	 * Int slots from 7 on have a different meaning per type: for containers 7 is the column count
	 * and 8 the alignment, for text items 7 is line alignment, for tickers speed, for stacks the
	 * active index, for images the frame delay, and for scroll views, equalizers and keys the
	 * minimum height.
	 */
	private static int getColumns(Object[] e) {
		return Main0.ints(e)[7];
	}

	private static void setColumns(Object[] e, int columns) {
		Main0.ints(e)[7] = columns;
	}

	private static int getAlign(Object[] e) {
		return Main0.ints(e)[8];
	}

	private static void setAlign(Object[] e, int align) {
		Main0.ints(e)[8] = align;
	}

	/**
	 * Reference slot 1 is likewise shared: the child list for containers, the command string for
	 * text, image and command items, and the wrapped content for scroll views.
	 */
	private static Vector getChildren(Object[] e) {
		return (Vector) Main0.refs(e)[1];
	}

	private static void setChildList(Object[] e, Vector children) {
		Main0.refs(e)[1] = children;
	}

	/**
	 * A text item has 11 int and 9 reference slots. The placeholder is replaced by its Env
	 * translation when that exists and is non-empty, and a null placeholder becomes "". The
	 * initial value goes through setSource, and the line list starts empty until the first layout.
	 */
	static Object[] createTextField(int type, int style, int lineAlign, String placeholder, int maxLength,
			String command, String focusCommand, int minWidth, int maxWidth, String value, String mask, String tag) {
		Object[] e;
		setType(e = Main0.newNode(11, 9), type);
		setStyle(e, style);
		setLineAlign(e, lineAlign);
		setSelectedIndex(e, -1);
		String hint;
		if (placeholder == null) {
			hint = "";
		} else {
			String translated;
			if ((translated = Env.lookup(placeholder)) != null && !"".equals(translated))
				placeholder = translated;
			hint = placeholder;
		}
		setPlaceholder(e, hint);
		setMaxLength(e, maxLength);
		setCommand(e, command);
		setFocusCommand(e, focusCommand);
		setSource(e, value);
		setMinWidth(e, minWidth);
		setMaxWidth(e, maxWidth);
		setLines(e, new Vector());
		setMask(e, mask);
		setTag(e, tag);
		return e;
	}

	/**
	 * Editable types start editing as soon as they take focus. A refused reveal leaves the item
	 * unfocused.
	 */
	private static boolean focusTextItem(Object[] e, boolean reveal) {
		if (reveal && !revealSelf(e))
			return false;
		setSelectedIndex(e, 0);
		if (isEditable(e))
			beginEdit(e);
		requestRepaint(e);
		fireFocusCommand(e);
		return true;
	}

	/**
	 * Runs the focus command unless callbacks are muted.
	 */
	private static void fireFocusCommand(Object[] e) {
		if (!callbacksMuted)
			Main0.runCommand(getFocusCommand(e));
	}

	/**
	 * Unfocuses the item. If it is the item being edited, editing ends: focusItem is cleared, the
	 * soft key gets its label back and the virtual keyboard is removed.
	 */
	private static void closeInput(Object[] e) {
		setSelectedIndex(e, -1);
		requestRepaint(e);
		if (isEditable(e)) {
			updateDisplay(e);
			if (focusItem == e) {
				updateDisplay(e);
				focusItem = null;
				restoreSoftKey();
				hideKeyboard(e);
			}
			Main0.stopAnimation(e);
		}
	}

	private static String getTextValue(Object[] e) {
		return getText(e);
	}

	/**
	 * The same text does nothing, so no relayout happens. A numeric password field (9) keeps only
	 * text that parses as an int: "12a" or "" is stored as "".
	 */
	private static void setTextValue(Object[] e, String value) {
		if (value.equals(getText(e)))
			return;
		if (getType(e) == 9) {
			// numeric fields reject text that does not parse
			try {
				Integer.parseInt(value);
				setText(e, value);
			} catch (NumberFormatException ex) {
				setText(e, "");
			}
		} else {
			setText(e, value);
		}
		relayout(e);
	}

	private static String getMaskedText(Object[] e) {
		// The mask is applied to the display text, so placeholders and star strings are masked
		// too, but only when the real text is non-empty.
		String mask = getMask(e);
		String text = getDisplayText(e);
		// Mask characters other than 'a' are copied literally; mask "aa-aa" over "1234" yields
		// "12-34".
		if (mask != null && getText(e).length() != 0) {
			// each 'a' in the mask takes the next character of the text
			StringBuffer buffer = new StringBuffer(mask.length());
			int length = mask.length();
			int next = 0;
			for (int i = 0; i < length; i++) {
				if (mask.charAt(i) == 'a') {
					if (next < text.length())
						buffer.append(text.charAt(next++));
				} else {
					// Literals are copied even after the text runs out: mask "aa-aa" over "12"
					// yields "12-".
					buffer.append(mask.charAt(i));
				}
			}
			return buffer.toString();
		}
		return text;
	}

	/**
	 * Text to lay out for each type. Type 2 always shows its placeholder. Types 3, 4, 5 and 8 show
	 * the text, else the placeholder, else a single space so the field keeps a line of height.
	 * Password types 6 and 9 show five stars whatever the length. Phone fields (7) are filtered.
	 */
	private static String getDisplayText(Object[] e) {
		String text = getText(e);
		switch (getType(e)) {
		case 2:
			return getPlaceholder(e);
		case 3:
		case 4:
		case 5:
		case 8:
			if (text.length() == 0) {
				if (getPlaceholder(e).length() == 0)
					return " ";
				return getPlaceholder(e);
			}
			return text;
		case 6:
			if (text.length() == 0)
				return getPlaceholder(e);
			return "*****";
		case 7:
			if (text.length() == 0)
				return getPlaceholder(e);
			return filterText(e, "0123456789#+", getPlaceholder(e));
		case 9:
			if (text.length() == 0)
				return getPlaceholder(e);
			return "*****";
		case 11:
		case 12:
		case 13:
		case 14:
			return text;
		case 38: {
			// password: everything hidden except the character just typed
			StringBuffer buffer = new StringBuffer(text.length());
			// Caret position for the field being edited; any other field behaves as if the caret
			// were at the end.
			int pos = e == focusItem ? caretPos : text.length();
			long elapsed = System.currentTimeMillis() - lastKeyTime;
			// Example: text "abc" with the caret at 3 shows "**c" within 690 ms of the last key
			// and "***" after it. With the caret at 1 it shows "a**". Empty text gives "".
			if (text.length() > 0 && pos <= text.length()) {
				int hidden = pos - 1;
				for (int i = 0; i < hidden; i++)
					buffer.append('*');
				if (elapsed <= 690L && pos > 0)
					buffer.append(text.charAt(pos - 1));
				else
					buffer.append('*');
				int length = text.length();
				for (int i = pos; i < length; i++)
					buffer.append('*');
			}
			return buffer.toString();
		}
		default:
			return text;
		}
	}

	/**
	 * Keeps characters from allowed, and each character of extra once. Example: allowed digits and
	 * extra "()" turn "(12)(3)" into "(12)3", because the second '(' and ')' are no longer in
	 * extra.
	 */
	private static String filterText(Object[] e, String allowed, String extra) {
		String text = getText(e);
		StringBuffer buffer = new StringBuffer(text.length());
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			if (allowed.indexOf(ch) != -1) {
				buffer.append(ch);
			} else {
				int index;
				if ((index = extra.indexOf(ch)) != -1) {
					buffer.append(ch);
					extra = new StringBuffer(extra).deleteCharAt(index).toString();
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Key handling for text items. Editable items: key code 10 runs the command. Codes 8 and -8
	 * delete unless the action is FIRE. Arrows move the caret only for codes below 32, so
	 * printable keys mapped to game actions are still typed. Up and down are handed back for
	 * navigation. Everything else is typed. Non-editable fields open Main0's full editor on FIRE,
	 * and types 14 and 15 run their command instead.
	 */
	private static boolean handleInputKey(Object[] e, int keyCode, int action) {
		int type = getType(e);
		if (isEditable(e)) {
			if (keyCode == 10) {
				if (getCommand(e) != null)
					Main0.runCommand(getCommand(e));
				return true;
			}
			// -8 is the clear key
			if (keyCode != 8 && keyCode != -8 || action == Canvas.FIRE) {
				if (action == Canvas.RIGHT && keyCode < 32) {
					// Returning false at either end of the text lets the container move focus to
					// the neighbouring item.
					if (caretPos == getText(e).length())
						return false;
					caretPos++;
					return true;
				}
				if (action == Canvas.LEFT && keyCode < 32) {
					if (caretPos > 0) {
						caretPos--;
						return true;
					}
					return false;
				}
				if (action == Canvas.DOWN && keyCode < 32)
					return false;
				if (action == Canvas.UP && keyCode < 32)
					return false;
				if (action == Canvas.FIRE && keyCode < 32 && keyCode != 10 && getCommand(e) != null) {
					Main0.runCommand(getCommand(e));
					return true;
				}
				return handleKeyPress(e, keyCode);
			}
			return handleKeyPress(e, -8);
		}
		if (action == Canvas.FIRE) {
			if (type != 14 && type != 15) {
				Main0.show(Main0.createEditor(e, type, Main0.screen, getPlaceholder(e), getMaxLength(e)));
				return true;
			}
			Main0.runCommand(getCommand(e));
		}
		return false;
	}

	/**
	 * Makes e the item being edited. Input mode: single mode is always lower case. Type 11 is
	 * capitalised after a word break, type 13 starts in digits, type 38 in lower case, and type 12
	 * keeps the current mode. Multi-tap state is cleared and the caret goes to the end.
	 */
	private static void beginEdit(Object[] e) {
		focusItem = e;
		if (!isSingleMode()) {
			if (getType(e) == 11)
				inputMode = needsShift(e) ? 2 : 0;
			else if (getType(e) == 13)
				inputMode = 4;
			else if (getType(e) == 38)
				inputMode = 2;
		} else {
			inputMode = 2;
		}
		lastKeyTime = 0L;
		lastKey = 0;
		cycleIndex = 0;
		caretPos = getText(e).length();
		// Restoring before stashing makes the saved label the original one even when another field
		// stashed it first.
		restoreSoftKey();
		if (getText(e).length() > 0)
			stashSoftKey();
		Main0.startAnimation(e);
		showKeyboard(e);
	}

	private static void showKeyboard(Object[] e) {
		showVirtualKeyboard(e, "normal");
	}

	/**
	 * Only on pointer devices: replaces any keyboard already attached to the screen content with
	 * the named one, appended as the content's second child, then relays out and reveals e so the
	 * keyboard does not cover it.
	 */
	private static void showVirtualKeyboard(Object[] e, String name) {
		if (Main.canvas != null && Main.canvas.hasPointerEvents()) {
			Object[] keyboard;
			if ((keyboard = createKeyboard(name)) == null)
				return;
			Object[] screen;
			if ((screen = Main0.screen) == null)
				return;
			Object[] content;
			Vector children;
			if ((children = getChildren(content = getContent(Main0.contentOf(screen)))).size() > 1)
				children.setSize(1);
			setParent(keyboard, content);
			children.addElement(keyboard);
			relayout(content);
			requestRepaint(content);
			revealSelf(e);
		}
	}

	/**
	 * By the rule showVirtualKeyboard keeps, a second child of the screen content means a keyboard
	 * is shown.
	 */
	private static boolean isKeyboardShown() {
		return getChildren(getContent(Main0.contentOf(Main0.screen))).size() > 1;
	}

	/**
	 * Returns null when no keyboard of that name matches the locale. Otherwise builds a one-column
	 * vertical container of key rows.
	 */
	private static Object[] createKeyboard(String name) {
		Object[] layout;
		if ((layout = findLocaleKeyboard(name)) == null)
			return null;
		return createContainer(0, 0, buildRows(layout), 1, null, Main0.alignment(null));
	}

	private static Vector buildRows(Object[] layout) {
		// Defaults: 25-pixel rows and style 0 for rows and keys.
		int rowHeight = Xml.intAttr(keyboardTable, "rowHeight", 25);
		int style = Xml.intAttr(keyboardTable, "style", 0);
		int keyStyle = Xml.intAttr(keyboardTable, "keyStyle", 0);
		Vector rows = new Vector(Xml.childCount(layout));
		int count = Xml.childCount(layout);
		for (int i = 0; i < count; i++)
			rows.addElement(buildRow(Xml.child(layout, i), rowHeight, style, keyStyle));
		return rows;
	}

	private static Object[] buildRow(Object[] row, int rowHeight, int style, int keyStyle) {
		Vector keys = new Vector();
		int count = Xml.childCount(row);
		for (int i = 0; i < count; i++)
			addKeyItems(keys, Xml.child(row, i), rowHeight, keyStyle);
		return createContainer(1, style, keys, -1, null, Main0.alignment(null));
	}

	/**
	 * A "key" element gives one key for each space-separated string in its keys attribute. "space"
	 * gives a key that types ' '. "alt" gives an image key carrying a command or a keyboard state.
	 * Other tags are ignored.
	 */
	private static void addKeyItems(Vector keys, Object[] node, int rowHeight, int keyStyle) {
		String tag = Xml.tagName(node);
		if ("alt".equals(tag)) {
			keys.addElement(createAltKey(rowHeight, Xml.attr(node, "cmd"), Xml.attr(node, "state"), Xml.attr(node, "im")));
		} else if ("key".equals(tag)) {
			Vector chars = Main0.split(Xml.attrOr(node, "keys", ""), ' ');
			int size = chars.size();
			for (int i = 0; i < size; i++)
				keys.addElement(createKey(rowHeight, (String) chars.elementAt(i), keyStyle));
		} else if ("space".equals(tag)) {
			keys.addElement(createKey(rowHeight, " ", keyStyle));
		}
	}

	/**
	 * Picks the keyboard named name: first one listed for "language+MCC", then one listed for the
	 * language alone, then one with no locale attribute. A later match of the same kind replaces
	 * an earlier one. The locale string is published to Env even when a part is missing; Java
	 * string concatenation then writes "null", as in "en+null".
	 */
	private static Object[] findLocaleKeyboard(String name) {
		if (keyboardTable == null)
			return null;
		String lang = getLocaleLanguage();
		String mcc = getMccCode();
		Env.put("midcVirtualKeyboardLocale", lang + "+" + mcc);
		String langMcc = lang != null && mcc != null ? lang + "+" + mcc : null;
		Object[] byLangMcc = null;
		Object[] byLang = null;
		Object[] fallback = null;
		int count = Xml.childCount(keyboardTable);
		for (int i = 0; i < count; i++) {
			Object[] node = Xml.child(keyboardTable, i);
			if (name.equals(Xml.attr(node, "name"))) {
				Vector locales;
				if (containsLocale(locales = Main0.splitList(Xml.attrOr(node, "locale", "")), langMcc))
					byLangMcc = node;
				else if (containsLocale(locales, lang))
					byLang = node;
				else if (!Xml.hasAttr(node, "locale"))
					fallback = node;
			}
		}
		if (byLangMcc != null)
			return byLangMcc;
		if (byLang != null)
			return byLang;
		return fallback;
	}

	/**
	 * A null locale never matches.
	 */
	private static boolean containsLocale(Vector locales, String locale) {
		if (locale == null)
			return false;
		int size = locales.size();
		for (int i = 0; i < size; i++) {
			if (locale.equals((String) locales.elementAt(i)))
				return true;
		}
		return false;
	}

	/** The mobile country code: the first three digits of the IMSI, if a property exposes it. */
	private static String getMccCode() {
		// Each key is tried as written and in lower case, and the first non-blank value wins.
		// Later keys are looked up only while nothing has been found.
		String imsi = getSystemProperty(null, "com.lge.net.mcc");
		imsi = getSystemProperty(imsi, "IMSI");
		imsi = getSystemProperty(imsi, "phone.imsi");
		imsi = getSystemProperty(imsi, "com.nokia.mid.mobinfo.IMSI");
		imsi = getSystemProperty(imsi, "com.nokia.mid.imsi");
		imsi = getSystemProperty(imsi, "com.sonyericsson.imsi");
		imsi = getSystemProperty(imsi, "com.lge.net.hmcc");
		// Only values longer than three characters are cut to their first three; shorter ones come
		// back unchanged.
		if (imsi != null && imsi.length() > 3)
			imsi = imsi.substring(0, 3);
		return imsi;
	}

	/**
	 * The literal string "null" counts as missing, like null and "".
	 */
	private static boolean isBlank(String value) {
		return value == null || value.equals("null") || value.equals("");
	}

	private static String getSystemProperty(String value, String key) {
		return lookupProperty(lookupProperty(value, key), key.toLowerCase());
	}

	/**
	 * Keeps an earlier non-blank value. Any Throwable from System.getProperty counts as no value.
	 */
	private static String lookupProperty(String value, String key) {
		if (!isBlank(value))
			return value;
		try {
			return System.getProperty(key);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The locale setting overrides microedition.locale. The result is the lower-case part before
	 * the first '-', cut to two letters: "en-US" gives "en" and "eng" gives "en".
	 */
	private static String getLocaleLanguage() {
		String locale;
		if ((locale = (String) Main.settings.get("midc-locale")) == null)
			locale = System.getProperty("microedition.locale");
		if (locale == null)
			return null;
		String lang;
		int dash;
		if ((dash = (lang = locale.trim().toLowerCase()).indexOf('-')) != -1)
			lang = lang.substring(0, dash);
		if (lang.length() <= 2)
			return lang;
		return lang.substring(0, 2);
	}

	/**
	 * Drops the keyboard child from the screen content, if present, and reveals e again in the
	 * smaller layout.
	 */
	private static void hideKeyboard(Object[] e) {
		Object[] content;
		Vector children;
		if ((children = getChildren(content = getContent(Main0.contentOf(Main0.screen)))).size() > 1) {
			children.setSize(1);
			relayout(content);
			requestRepaint(content);
			revealSelf(e);
		}
	}

	/**
	 * Applies one key to the edited text. Returns false for a delete on empty text or a full
	 * field. Runs under Main0.lock, which onTick also takes, so the timer cannot change the text
	 * at the same time. A delete (-8) removes the character before the caret. The same multi-tap
	 * key within 690 ms replaces that character with the next one in its set. '#' switches case.
	 * Any other key inserts a character. A new timer thread starts whenever the text or the mode
	 * was handled.
	 */
	private static boolean handleKeyPress(Object[] e, int keyCode) {
		if (pendingCursorMove)
			return true;
		// Cancels the timer of the previous key, so its onTick ignores the held-key logic.
		clearThread();
		synchronized (Main0.lock) {
			long elapsed = System.currentTimeMillis() - lastKeyTime;
			pendingCursorMove = true;
			boolean replace = false;
			int ch = keyCode;
			if (keyCode == -8) {
				if (getText(e).length() == 0)
					return false;
				replace = true;
			} else if (!isKeyboardShown() && isAlphaMode() && elapsed <= 690L && keyCode == lastKey
					&& hasMultiple(cycleChars(keyCode))) {
				// the same key again within the timeout cycles to its next character
				replace = true;
				ch = nextKeyChar(keyCode);
			} else {
				if (!isKeyboardShown() && keyCode == Canvas.KEY_POUND && inputMode != 4 && !isSingleMode()) {
					// '#' switches the letter case
					inputMode = inputMode != 0 && inputMode != 1 ? needsShift(e) ? 1 : 0 : 2;
					lastKeyTime = System.currentTimeMillis();
					lastKey = keyCode;
					(keyThread = new Thread(Env.keyTimer(e))).start();
					return true;
				}
				if (getText(e).length() >= getMaxLength(e))
					return false;
				if (!isKeyboardShown() && inputMode != 4) {
					// Abc capitalises only the first letter after a reset: once lastKey is set,
					// the mode drops to lower case before the letter is chosen.
					if (inputMode == 0 && lastKey != 0)
						inputMode = 2;
					// -1 makes nextKeyChar start at the first character of the set.
					cycleIndex = -1;
					ch = nextKeyChar(keyCode);
				}
			}
			boolean moveLeft = false;
			if (keyCode == -8 && caretPos > 0 && getText(e).length() > 0)
				moveLeft = true;
			if (replace)
				deleteCharBeforeCursor(e);
			if (moveLeft && caretPos > 0)
				caretPos--;
			if (ch > 0) {
				String text = getText(e);
				// A replacement goes in where the deleted character was, one place before the
				// caret.
				if (replace)
					setText(e, text.substring(0, caretPos - 1) + (char) ch + text.substring(caretPos - 1));
				else
					setText(e, text.substring(0, caretPos) + (char) ch + text.substring(caretPos));
				// The caret moves past a new character, but not after an in-place cycle of the
				// same key within the timeout, because the replaced character already sat before
				// the caret. Digit mode, the virtual keyboard and single mode always advance it on
				// a fresh insert.
				if (inputMode != 4) {
					if (keyCode != lastKey || elapsed > 690L)
						caretPos++;
					else if (isKeyboardShown() || !replace && isSingleMode())
						caretPos++;
				} else {
					caretPos++;
				}
			} else if (replace) {
				// After a delete, lower case on empty text goes back to Abc, and Abc with a letter
				// before the caret goes to lower case.
				if (inputMode == 2 && getText(e).length() == 0)
					inputMode = 0;
				else if (inputMode == 0 && needsShift(e))
					inputMode = 2;
			}
			updateDisplay(e);
			// A pure delete resets lastKey so the next press cannot cycle. The first typed
			// character turns the second soft key into clear, and emptying the field restores it.
			if (replace && ch <= 0) {
				lastKey = 0;
				lastKeyTime = 0L;
				if (getText(e).length() == 0)
					restoreSoftKey();
			} else {
				lastKeyTime = System.currentTimeMillis();
				lastKey = keyCode;
				if (getText(e).length() == 1 && !replace)
					stashSoftKey();
			}
			(keyThread = new Thread(Env.keyTimer(e))).start();
			return true;
		}
	}

	private static boolean isSingleMode() {
		return Xml.hasAttr(keyResources, "single");
	}

	/**
	 * Reflows the text in place between beginUpdate and endUpdate. Only a change of height,
	 * meaning a different number of lines, relays out the dialog and repaints the whole screen.
	 */
	private static void updateDisplay(Object[] e) {
		Main0.beginUpdate();
		int oldHeight = getHeight(e);
		layoutTextItem(e, getX(e), getY(e), getWidth(e), getHeight(e));
		if (oldHeight != getHeight(e)) {
			relayout(e);
			Main0.repaintAll();
		}
		Main0.endUpdate();
	}

	private static void deleteCharBeforeCursor(Object[] e) {
		// Does nothing on empty text or with the caret at 0. The caret itself is left for the
		// caller to move.
		if (getText(e).length() > 0) {
			if (caretPos <= 0)
				return;
			String text = getText(e);
			setText(e, text.substring(0, caretPos - 1) + text.substring(caretPos));
		}
	}

	/** Turns the second soft key into a clear key while the field has text. */
	private static void stashSoftKey() {
		// The midc-clearkey setting turns off the label swap.
		if (Main.settings.containsKey("midc-clearkey"))
			return;
		if (Env.has("midc-soft2") && savedSoftKey == null) {
			savedSoftKey = Env.lookup(Env.lookup("midc-soft2"));
			Env.put(Env.lookup("midc-soft2"), Env.lookup("midc-clear"));
		}
	}

	static void restoreSoftKey() {
		if (Main.settings.containsKey("midc-clearkey"))
			return;
		if (Env.has("midc-soft2") && savedSoftKey != null) {
			Env.put(Env.lookup("midc-soft2"), savedSoftKey);
			savedSoftKey = null;
		}
	}

	private static boolean needsShift(Object[] e) {
		// True when the text ends in a character that is not a word break. Empty text gives false,
		// which selects Abc.
		return getText(e).length() > 0 && wordBreakChars.indexOf(getText(e).charAt(getText(e).length() - 1)) == -1;
	}

	/**
	 * Advances through the key's set modulo length - 1, so the last character of the set is never
	 * reached by cycling. Example: with 4 characters the index runs 0, 1, 2, 0. Lower case (mode
	 * 2) lowers the character, and other modes raise it. A key without a set types its own code.
	 */
	private static int nextKeyChar(int keyCode) {
		String chars;
		if (hasMultiple(chars = cycleChars(keyCode))) {
			cycleIndex = (cycleIndex + 1) % (chars.length() - 1);
			if (inputMode == 2)
				return Character.toLowerCase(chars.charAt(cycleIndex));
			return Character.toUpperCase(chars.charAt(cycleIndex));
		}
		return keyCode;
	}

	/**
	 * A set needs at least three characters to cycle.
	 */
	private static boolean hasMultiple(String chars) {
		return chars != null && chars.length() > 2;
	}

	/**
	 * The attribute name is "l" or "u" followed by the decimal key code. Only mode 2 reads the
	 * lower-case set.
	 */
	private static String cycleChars(int keyCode) {
		return Xml.attr(keyResources, (inputMode == 2 ? "l" : "u") + keyCode);
	}

	private static boolean isAlphaMode() {
		return inputMode == 0 || inputMode == 1 || inputMode == 2;
	}

	private static boolean isEditable(Object[] e) {
		return getType(e) == 11 || getType(e) == 13 || getType(e) == 12 || getType(e) == 38;
	}

	/**
	 * Ends a key press. Further presses are accepted again, the timer is cancelled and a '#'
	 * release forgets the key. Always returns false.
	 */
	static boolean onKeyEnd(int keyCode) {
		pendingCursorMove = false;
		if (keyCode == Canvas.KEY_POUND)
			lastKey = 0;
		clearThread();
		return false;
	}

	/**
	 * Runs on the timer thread 690 ms after a press and does nothing if a newer press or a release
	 * replaced the thread. '#' still pending after the delay switches digit mode. In digit mode
	 * that press already typed '#', so the '#' is deleted before digit mode is left.
	 */
	static void onTick(Object[] e) {
		Env.sleep(690L);
		if (keyThread != Thread.currentThread())
			return;
		synchronized (Main0.lock) {
			if (lastKey == Canvas.KEY_POUND) {
				// '#' held down toggles digit mode
				if (inputMode == 4) {
					deleteCharBeforeCursor(e);
					caretPos--;
					updateDisplay(e);
					inputMode = needsShift(e) ? 2 : 0;
				} else {
					inputMode = 4;
				}
				lastKey = 0;
			} else if (lastKey > 0 && inputMode == 0) {
				inputMode = 2;
			}
			// A key still down after the delay swaps the letter it produced for the character of
			// its key code. setTextOrDefault then updates the laid-out text without a reflow, so
			// the number of characters on the line is unchanged.
			if (pendingCursorMove && lastKey > 0 && inputMode != 4 && getText(e).length() > 0) {
				// a key still held down enters its digit instead of the letter
				String text = getText(e);
				setText(e, text.substring(0, caretPos - 1) + (char) lastKey + text.substring(caretPos));
				setTextOrDefault(e, getText(e));
			}
		}
	}

	private static void clearThread() {
		keyThread = null;
	}

	/**
	 * A tap focuses the item if needed. Editable fields then show the virtual keyboard, other
	 * fields open Main0's full editor, and types 14 and 15 run their command. Always consumed.
	 */
	private static boolean textPointerReleased(Object[] e) {
		if (hasContent(e) && getSelectedIndex(e) == -1) {
			navigate(e, true, true);
			childFocused(getParent(e), e);
			requestRepaint(e);
		}
		int type;
		if ((type = getType(e)) != 14 && type != 15) {
			if (isEditable(e))
				showKeyboard(e);
			else
				Main0.show(Main0.createEditor(e, type, Main0.screen, getPlaceholder(e), getMaxLength(e)));
		} else {
			Main0.runCommand(getCommand(e));
		}
		return true;
	}

	/**
	 * Lays out a text item. If the width is unchanged, an editable field adjusts only the end of
	 * its last line by the change in length and stops there while that line still fits. A
	 * non-editable field with unchanged text only recomputes its height. Otherwise the text is
	 * wrapped again within the width clamped to [minWidth, maxWidth]. Types 14 and 15 with empty
	 * text collapse to 0 x 0.
	 */
	private static void layoutTextItem(Object[] e, int x, int y, int width, int height) {
		setX(e, x);
		setY(e, y);
		String oldText = getFullText(e);
		String text = getMaskedText(e);
		int[] pad = Main0.padding[getStyle(e)];
		if (getWidth(e) == width) {
			if (isEditable(e)) {
				// while typing only the last line can change
				setTextOrDefault(e, text);
				if (text.length() == oldText.length() || getLines(e).size() == 0)
					return;
				Object[] last = (Object[]) getLines(e).elementAt(getLines(e).size() - 1);
				// Example: "hello" becoming "hello!" moves the last line's end by +1. If that line
				// is still narrower than the inner width, no re-wrap happens.
				setLineEnd(last, getLineEnd(last) + text.length() - oldText.length());
				if (getLineStart(last) < getLineEnd(last)
						&& Main0.textWidth(getStyle(e), text.substring(getLineStart(last), getLineEnd(last))) < width
								- Main0.padding[getStyle(e)][0] - Main0.padding[getStyle(e)][2])
					return;
			} else if (text.equals(oldText)) {
				setHeight(e, getLines(e).size() > 0
						? getLineY((Object[]) getLines(e).lastElement()) + Main0.lineHeight(getStyle(e)) - y + pad[1] + pad[3]
						: 0);
				return;
			}
		}
		if (getType(e) != 14 && getType(e) != 15 || !"".equals(text)) {
			if (width > getMaxWidth(e))
				width = getMaxWidth(e);
			else if (width < getMinWidth(e))
				width = getMinWidth(e);
			getLines(e).removeAllElements();
			layoutText(e, x + pad[0], y + pad[1], width - pad[0] - pad[2], text);
			setWidth(e, getWidth(e) + pad[0] + pad[2]);
			setHeight(e, getHeight(e) + pad[1] + pad[3]);
			// Text narrower than minWidth is aligned within minWidth, and the item takes that
			// width.
			if (getWidth(e) < getMinWidth(e)) {
				alignLine(getLines(e), 0, getWidth(e), getMinWidth(e), getLineAlign(e));
				setWidth(e, getMinWidth(e));
			}
			return;
		}
		getLines(e).removeAllElements();
		setWidth(e, 0);
		setHeight(e, 0);
	}

	/** Word-wraps the text into line items that fit the given width. */
	private static void layoutText(Object[] e, int x, int y, int width, String text) {
		// The width starts as the full inner width. Type 15 later shrinks it to a single line.
		setWidth(e, width);
		Vector lines = new Vector();
		int lineAlign = getLineAlign(e);
		int lineWidth = 0;
		int rowHeight = 0;
		int lineStart = 0;
		// wordWidth is the width of the word since the last space, and breakAt is the index after
		// that space, where a wrapped line starts.
		int wordWidth = 0;
		int breakAt = 0;
		int lineX = x;
		int lineY = y;
		int firstLine = 0;
		int style;
		int fontHeight = Main0.lineHeight(style = getStyle(e));
		int spaceWidth = Main0.charWidth(style, ' ');
		if (0 < fontHeight)
			rowHeight = fontHeight;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			int chWidth = Main0.charWidth(style, ch);
			// Example with 10 px characters, width 50 and text "ab cdef": at 'e' the line would
			// reach 60, so it ends at breakAt 3. The trailing space is trimmed, giving line "ab"
			// (20 px). The next line starts at index 3 with width 30, for "cd" plus 'e'.
			if (ch == '\n' || lineWidth + chWidth > width) {
				int end;
				int savedWidth = 0;
				int savedTrim = 0;
				boolean finish;
				if (ch == '\n') {
					end = i;
					breakAt = i + 1;
					// A newline adds no width, so the next line starts at 0.
					wordWidth = -chWidth;
					finish = true;
				} else if (lineStart == breakAt && lineX == x) {
					// a single word wider than the line is broken inside
					end = i;
					breakAt = i;
					wordWidth = 0;
					finish = true;
				} else {
					end = breakAt;
					savedWidth = lineWidth;
					savedTrim = wordWidth;
					finish = false;
				}
				while (true) {
					if (finish) {
						if (end > lineStart && text.charAt(end - 1) == ' ') {
							// drop trailing spaces
							end--;
							savedWidth = lineWidth;
							savedTrim = spaceWidth;
							finish = false;
							continue;
						}
						if (lineStart < end) {
							lines.addElement(createLine(lineStart, end, lineX - x, lineY - y));
							lineWidth = Main0.textWidth(style, text.substring(lineStart, end));
						}
						alignLine(lines, firstLine, lineWidth, width, lineAlign);
						firstLine = lines.size();
						lineX = x;
						lineY += rowHeight;
						// The new line already holds the carried word plus the character that did
						// not fit.
						lineWidth = wordWidth + chWidth;
						rowHeight = fontHeight;
						lineStart = breakAt;
						break;
					}
					lineWidth = savedWidth - savedTrim;
					finish = true;
				}
			} else {
				if (ch == ' ') {
					breakAt = i + 1;
					wordWidth = 0;
				} else {
					wordWidth = wordWidth + chWidth;
				}
				lineWidth += chWidth;
			}
		}
		// No final line is added when the text ended exactly on a break, or when a type-14 item is
		// empty; rowHeight 0 then keeps an empty row out of the height. An empty field of another
		// type keeps one line.
		if (lineStart >= text.length() && (text.length() != 0 || getType(e) == 14)) {
			rowHeight = 0;
		} else {
			int end = text.length();
			lines.addElement(createLine(lineStart, end, lineX - x, lineY - y));
			lineWidth = Main0.textWidth(style, text.substring(lineStart, end));
		}
		// A one-line type-15 item shrinks to its text width instead of being aligned.
		if (getType(e) == 15 && lineY == y)
			setWidth(e, lineWidth);
		else
			alignLine(lines, firstLine, lineWidth, width, lineAlign);
		setHeight(e, lineY - y + rowHeight);
		setLines(e, lines);
		setTextOrDefault(e, text);
	}

	private static void alignLine(Vector lines, int first, int lineWidth, int width, int align) {
		if (align == 0)
			return;
		int dx = (width - lineWidth) * align / 2;
		int size = lines.size();
		for (int i = first; i < size; i++) {
			Object[] line = (Object[]) lines.elementAt(i);
			setLineX(line, getLineX(line) + dx);
		}
	}

	private static void paintText(Object[] e) {
		if (!Main0.isVisible(e))
			return;
		// Clips to its own bounds while editing or while popups are open, so the caret and the
		// mode box stay inside.
		boolean clipped = focusItem == e || Main0.popups.size() > 0;
		if (clipped)
			clipTo(e);
		try {
			if (!Main0.canPaint())
				return;
			boolean focused = getSelectedIndex(e) == 0;
			int x = getX(e);
			int y = getY(e);
			int style = getStyle(e);
			Main0.drawBox(style, focused, x, y, getWidth(e), getHeight(e));
			int textX = x + Main0.padding[style][0];
			int textY = y + Main0.padding[style][1];
			String text = getFullText(e);
			// A password being edited is painted from its live display text, so the last typed
			// character can show.
			if (getType(e) == 38 && e == focusItem)
				text = getDisplayText(e);
			Vector lines = getLines(e);
			int size = lines.size();
			for (int i = 0; i < size; i++) {
				Object[] line = (Object[]) lines.elementAt(i);
				String part = text.substring(getLineStart(line), getLineEnd(line));
				Main0.drawText(style, focused, part, getLineX(line) + textX, getLineY(line) + textY);
				// The caret sits on the line whose range (start, end] holds it, or on the first
				// line when it is at 0.
				if (focusItem == e && (caretPos == 0 && i == 0 || caretPos > getLineStart(line) && caretPos <= getLineEnd(line)))
					paintCaret(e, textX, textY, style, line, part);
			}
		} finally {
			if (clipped)
				Main0.popClip();
		}
	}

	/**
	 * The caret x is the text width of the line up to the caret. It blinks on for 575 of every 925
	 * ms, and only once no multi-tap cycle is pending. The mode label goes in a box at the top
	 * right, or at the left when it would cover the caret. Example: item at x 0, width 100, label
	 * 20 gives x 70, and a caret at 70 or beyond moves it to x 10.
	 */
	private static void paintCaret(Object[] e, int x, int y, int style, Object[] line, String part) {
		Main0.graphics.setColor(Main0.accentColors[style]);
		int caretX = getLineX(line) + x + Main0.textWidth(style, part.substring(0, caretPos - getLineStart(line)));
		// blinking caret, hidden while a key is still cycling
		if (Main0.frameTime % 925L < 575L && (inputMode == 4 || lastKey == Canvas.KEY_POUND || Main0.frameTime - lastKeyTime > 690L))
			Main0.graphics.fillRect(caretX, getLineY(line) + y, 2, Main0.lineHeight(style));
		if (!isKeyboardShown() && !isSingleMode()) {
			String mode = inputMode == 0 ? "Abc" : inputMode == 1 ? "ABC" : inputMode == 2 ? "abc" : "123";
			Main0.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int modeWidth = Main0.graphics.getFont().stringWidth(mode) + 1;
			int modeX;
			if ((modeX = getX(e) + getWidth(e) - 10 - modeWidth) <= caretX)
				modeX = getX(e) + 10;
			Main0.graphics.fillRect(modeX, getY(e), modeWidth, Main0.graphics.getFont().getBaselinePosition() + 2);
			Main0.graphics.setColor(Main0.textColors[style]);
			Main0.graphics.drawString(mode, modeX + 1, getY(e) + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * An empty value stores the placeholder as the laid-out text, so layout and painting show it.
	 */
	private static void setTextOrDefault(Object[] e, String value) {
		if ("".equals(value) && !"".equals(getPlaceholder(e)))
			value = getPlaceholder(e);
		setFullText(e, value);
	}

	/**
	 * Text items use int slots 7 to 10 for line alignment, maximum length, minimum width and
	 * maximum width.
	 */
	private static int getLineAlign(Object[] e) {
		return Main0.ints(e)[7];
	}

	private static void setLineAlign(Object[] e, int align) {
		Main0.ints(e)[7] = align;
	}

	private static int getMaxLength(Object[] e) {
		return Main0.ints(e)[8];
	}

	private static void setMaxLength(Object[] e, int length) {
		Main0.ints(e)[8] = length;
	}

	private static int getMinWidth(Object[] e) {
		return Main0.ints(e)[9];
	}

	private static void setMinWidth(Object[] e, int width) {
		Main0.ints(e)[9] = width;
	}

	private static int getMaxWidth(Object[] e) {
		return Main0.ints(e)[10];
	}

	private static void setMaxWidth(Object[] e, int width) {
		Main0.ints(e)[10] = width;
	}

	/**
	 * Text item references: 1 command, 2 raw text, 3 focus command, 4 line list, 5 laid-out text,
	 * 6 placeholder, 7 mask, 8 tag. Keys and image items also use slots 1 and 2, and slot 4 for
	 * their image.
	 */
	static String getCommand(Object[] e) {
		return (String) Main0.refs(e)[1];
	}

	private static void setCommand(Object[] e, String command) {
		Main0.refs(e)[1] = command;
	}

	private static String getText(Object[] e) {
		return (String) Main0.refs(e)[2];
	}

	private static void setText(Object[] e, String text) {
		Main0.refs(e)[2] = text;
	}

	private static String getFocusCommand(Object[] e) {
		return (String) Main0.refs(e)[3];
	}

	private static void setFocusCommand(Object[] e, String command) {
		Main0.refs(e)[3] = command;
	}

	private static Vector getLines(Object[] e) {
		return (Vector) Main0.refs(e)[4];
	}

	private static void setLines(Object[] e, Vector lines) {
		Main0.refs(e)[4] = lines;
	}

	/** The text the current line items were laid out for. */
	private static String getFullText(Object[] e) {
		return (String) Main0.refs(e)[5];
	}

	private static void setFullText(Object[] e, String text) {
		Main0.refs(e)[5] = text;
	}

	private static String getPlaceholder(Object[] e) {
		return (String) Main0.refs(e)[6];
	}

	private static void setPlaceholder(Object[] e, String text) {
		Main0.refs(e)[6] = text;
	}

	private static String getMask(Object[] e) {
		return (String) Main0.refs(e)[7];
	}

	private static void setMask(Object[] e, String mask) {
		Main0.refs(e)[7] = mask;
	}

	static String getTag(Object[] e) {
		return (String) Main0.refs(e)[8];
	}

	private static void setTag(Object[] e, String tag) {
		Main0.refs(e)[8] = tag;
	}

	/**
	 * Tickers have 11 int and 3 reference slots. The speed goes in slot 7, and the text is passed
	 * to setSource.
	 */
	static Object[] createTicker(int style, int speed, int minWidth, int maxWidth, String text) {
		Object[] e;
		setType(e = Main0.newNode(11, 3), 25);
		setStyle(e, style);
		setSpeed(e, speed);
		setSource(e, text);
		setMinWidth(e, minWidth);
		setMaxWidth(e, maxWidth);
		return e;
	}

	/**
	 * Width is clamped to [minWidth, maxWidth]. Height is one line plus the top and bottom
	 * padding.
	 */
	private static void layoutTicker(Object[] e, int x, int y, int width) {
		setX(e, x);
		setY(e, y);
		if (width > getMaxWidth(e))
			width = getMaxWidth(e);
		else if (width < getMinWidth(e))
			width = getMinWidth(e);
		setWidth(e, width);
		int style = getStyle(e);
		setHeight(e, Main0.lineHeight(style) + Main0.padding[style][1] + Main0.padding[style][3]);
	}

	private static void resizeTicker(Object[] e, int width) {
		if (width > getMaxWidth(e))
			width = getMaxWidth(e);
		setWidth(e, width);
	}

	/**
	 * Draws copies of the text every period pixels, shifted by (frameTime * speed / 1000) %
	 * period, until past the right edge. Example: speed 40, period 200 and frameTime 2500 shift by
	 * 100. A negative speed starts at -period and moves right. The clip is pushed before the
	 * visibility check, so popClip in finally always balances it.
	 */
	private static void paintTicker(Object[] e) {
		clipTo(e);
		try {
			if (!Main0.isVisible(e))
				return;
			int period = getPeriod(e);
			int x = (getSpeed(e) < 0 ? -period : getX(e)) - (int) (Main0.frameTime * getSpeed(e) / 1000L % period);
			int textY = getY(e) + Main0.padding[getStyle(e)][1];
			String text = getText(e);
			int end = getX(e) + getWidth(e) + period;
			for (; x < end; x += period)
				Main0.drawText(getStyle(e), false, text, x, textY);
		} finally {
			Main0.popClip();
		}
	}

	private static int getSpeed(Object[] e) {
		return Main0.ints(e)[7];
	}

	private static void setSpeed(Object[] e, int speed) {
		Main0.ints(e)[7] = speed;
	}

	private static int getPeriod(Object[] e) {
		return Main0.ints(e)[8];
	}

	private static void setPeriod(Object[] e, int period) {
		Main0.ints(e)[8] = period;
	}

	/**
	 * Stacks (30) and overlays (36) have 8 int and 2 reference slots, and start unfocused with the
	 * given active child.
	 */
	static Object[] createStack(Vector children, int active, int type) {
		Object[] e;
		setType(e = Main0.newNode(8, 2), type);
		setSelectedIndex(e, -1);
		setActiveIndex(e, active);
		setChildren(e, children);
		return e;
	}

	/**
	 * The active child is laid out at its stored position with the whole screen available, and the
	 * overlay takes its size. The other children are laid out at their own stored positions with
	 * that size. Those positions are read as screen fractions by paintOverlay.
	 */
	private static void layoutOverlay(Object[] e, int x, int y, int width, int height) {
		if (getChildCount(e) == 0)
			return;
		int screenWidth = Main0.screenWidth;
		int screenHeight = Main0.screenHeight;
		Object[] active = getChild(e, getActiveIndex(e));
		setX(e, x);
		setY(e, y);
		layout(active, getX(active), getY(active), screenWidth, screenHeight);
		int activeWidth = getWidth(active);
		int activeHeight = getHeight(active);
		setWidth(e, activeWidth);
		setHeight(e, activeHeight);
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			Object[] child;
			int cx = getX(child = getChild(e, i));
			int cy = getY(child);
			if (active != child)
				layout(child, cx, cy, activeWidth, activeHeight);
		}
	}

	/**
	 * Every child gets the bounds of the active child, so switching the active index needs no new
	 * layout.
	 */
	private static void layoutStack(Object[] e, int x, int y, int width, int height) {
		if (getChildCount(e) == 0)
			return;
		Object[] active;
		layout(active = getChild(e, getActiveIndex(e)), x, y, width, height);
		int ax = getX(active);
		int ay = getY(active);
		int aw = getWidth(active);
		int ah = getHeight(active);
		setX(e, ax);
		setY(e, ay);
		setWidth(e, aw);
		setHeight(e, ah);
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			if (active != getChild(e, i))
				layout(getChild(e, i), ax, ay, aw, ah);
		}
	}

	/**
	 * The active child is resized first, and the others then get its resulting size.
	 */
	private static void resizeStack(Object[] e, int width, int height) {
		if (getChildCount(e) == 0)
			return;
		Object[] active;
		resize(active = getChild(e, getActiveIndex(e)), width, height);
		int aw = getWidth(active);
		int ah = getHeight(active);
		setWidth(e, aw);
		setHeight(e, ah);
		int count = getChildCount(e);
		for (int i = 0; i < count; i++) {
			if (active != getChild(e, i))
				resize(getChild(e, i), aw, ah);
		}
	}

	/**
	 * If the active child does not consume the release, the first command item after the active
	 * index runs its command.
	 */
	private static boolean stackPointerReleased(Object[] e, int x, int y) {
		if (pointerReleased(getChild(e, getActiveIndex(e)), x, y))
			return true;
		int count = getChildCount(e);
		for (int i = getActiveIndex(e) + 1; i < count; i++) {
			Object[] child;
			if (getType(child = getChild(e, i)) == 17) {
				Main0.runCommand(getCommand(child));
				return true;
			}
		}
		return false;
	}

	private static void paintOverlay(Object[] e) {
		if (!Main0.isVisible(e))
			return;
		// Children are painted from last to first, so child 0 ends up on top.
		for (int i = getChildCount(e) - 1; i >= 0; i--) {
			Object[] child;
			int cx = getX(child = getChild(e, i));
			int cy = getY(child);
			// child positions are in thousandths of the screen and name the child's center
			int px = cx * Main0.screenWidth / 1000 - getWidth(child) / 2;
			int py = cy * Main0.screenHeight / 1000 - getHeight(child) / 2;
			int dx = px - cx;
			int dy = py - cy;
			moveBy(child, dx, dy);
			render(child);
			moveBy(child, -dx, -dy);
		}
	}

	private static void paintStack(Object[] e) {
		if (!Main0.isVisible(e))
			return;
		// Painted last to first, so the first child ends up on top.
		for (int i = getChildCount(e) - 1; i >= 0; i--)
			render(getChild(e, i));
	}

	private static int getActiveIndex(Object[] e) {
		return Main0.ints(e)[7];
	}

	private static void setActiveIndex(Object[] e, int index) {
		Main0.ints(e)[7] = index;
	}

	/**
	 * A scroll view has 14 int and 2 reference slots and wraps a single content node. The snap
	 * string "t" turns on tap-to-nearest-item.
	 */
	static Object[] createScroll(Object[] content, int minWidth, int maxWidth, int minHeight, int maxHeight,
			String snap) {
		Object[] e;
		setType(e = Main0.newNode(14, 2), 16);
		setSelectedIndex(e, -1);
		setParent(content, e);
		setContent(e, content);
		setMinWidth(e, minWidth);
		setMaxWidth(e, maxWidth);
		setMinHeight(e, minHeight);
		setMaxHeight(e, maxHeight);
		setSnap(e, "t".equals(snap));
		return e;
	}

	/**
	 * The scroll view counts as focused only when its content accepted focus.
	 */
	private static boolean focusScroll(Object[] e, boolean forward, boolean reveal) {
		if (navigate(getContent(e), forward, reveal)) {
			setSelectedIndex(e, 0);
			return true;
		}
		return false;
	}

	private static void detachScroll(Object[] e) {
		setSelectedIndex(e, -1);
		detach(getContent(e));
	}

	/**
	 * Marks the view focused and reports upward unless it is a root.
	 */
	private static void scrollChildFocused(Object[] e) {
		setSelectedIndex(e, 0);
		if (getParent(e) != null)
			childFocused(getParent(e), e);
	}

	/**
	 * Content gets the key first. An unconsumed arrow then scrolls toward that edge and stays
	 * consumed while the edge is still out of view after this step. Once the edge is reached, or
	 * for FIRE or non-arrow keys, the key goes back so the container can move focus.
	 */
	private static boolean scrollKey(Object[] e, int keyCode, int action) {
		if (!handleKey(getContent(e), keyCode, action))
			return action != Canvas.FIRE && !scrollByKey(e, action);
		return true;
	}

	private static boolean scrollPointerReleased(Object[] e, int x, int y) {
		return pointerReleased(getContent(e), x + getScrollX(e), y + getScrollY(e));
	}

	/**
	 * When the content allows it, the pending drag (Main0.dragDx/dragDy) scrolls the view, and
	 * only the part actually used is removed. Example: dragDy 30 with only 10 px left before the
	 * end leaves 20 for an outer scroll view.
	 */
	private static boolean scrollPointerDragged(Object[] e, int x, int y) {
		if (pointerDragged(getContent(e), x + getScrollX(e), y + getScrollY(e))) {
			int oldX = getScrollX(e);
			int oldY = getScrollY(e);
			setScrollPos(e, oldX + Main0.dragDx, oldY + Main0.dragDy);
			int newX = getScrollX(e);
			int newY = getScrollY(e);
			if (oldX != newX || oldY != newY) {
				Main0.dragDx -= newX - oldX;
				Main0.dragDy -= newY - oldY;
				requestRepaint(e);
			}
		}
		return true;
	}

	/**
	 * Inside the view, the reference point becomes the centre of the visible area in content
	 * coordinates. If no child claims the point and snap is on, the nearest focusable item is
	 * revealed (forced), focused and reported upward.
	 */
	private static boolean scrollFindAt(Object[] e, int x, int y) {
		int left = getX(e);
		int top = getY(e);
		int width = getWidth(e);
		int height = getHeight(e);
		if (x >= left && x < left + width && y >= top && y < top + height) {
			int sx = getScrollX(e);
			int sy = getScrollY(e);
			hitX = left + sx + width / 2;
			hitY = top + sy + height / 2;
			if (findAt(getContent(e), x + sx, y + sy))
				return true;
			if (!isSnap(e))
				return false;
			Object[] nearest;
			if ((nearest = hitItem) == null)
				return false;
			int nx = getX(nearest);
			int ny = getY(nearest);
			int nw = getWidth(nearest);
			int nh = getHeight(nearest);
			hitItem = null;
			scrollReveal(e, nx, ny, nw, nh, true);
			navigate(nearest, true, false);
			childFocused(getParent(nearest), nearest);
			return true;
		}
		return false;
	}

	/**
	 * Reveals a zero-thickness strip at the content edge for the arrow. Other actions return true,
	 * which scrollKey treats as not consumed.
	 */
	private static boolean scrollByKey(Object[] e, int action) {
		Object[] content = getContent(e);
		switch (action) {
		case Canvas.UP:
			return reveal(e, getScrollX(e) + getX(e), getY(e), getWidth(e), 0);
		case Canvas.LEFT:
			return reveal(e, getX(e), getScrollY(e) + getY(e), 0, getHeight(e));
		case Canvas.RIGHT:
			return reveal(e, getX(e) + getWidth(content), getScrollY(e) + getY(e), 0, getHeight(e));
		case Canvas.DOWN:
			return reveal(e, getScrollX(e) + getX(e), getY(e) + getHeight(content), getWidth(e), 0);
		default:
			return true;
		}
	}

	/**
	 * With animations on and no other view animating, a change of scroll position starts a 500 ms
	 * animation. It stores the jump so paintScroll can draw the content starting from the old
	 * position.
	 */
	private static boolean scrollReveal(Object[] e, int x, int y, int width, int height, boolean force) {
		int oldX = getScrollX(e);
		int oldY = getScrollY(e);
		boolean result = scrollRevealRect(e, x, y, width, height, force);
		if (Main0.animations) {
			int newX = getScrollX(e);
			int newY = getScrollY(e);
			if ((shiftTarget == null || shiftTarget == e) && (oldX != newX || oldY != newY)) {
				// animate the jump over the next 500 ms
				shiftX = newX - oldX;
				shiftY = newY - oldY;
				shiftUntil = System.currentTimeMillis() + 500L;
				shiftTarget = e;
				Main0.startAnimation(e);
			}
		}
		return result;
	}

	/**
	 * Scrolls so the rectangle, in content coordinates, is visible, then asks the parent to reveal
	 * the visible part. A rectangle larger than the view is narrowed to the view around its
	 * centre. Example: height 300 in a 100-pixel view becomes y + 100 with height 100. Forced mode
	 * takes up to 100 steps, and otherwise a rectangle not reached in one step returns false.
	 */
	private static boolean scrollRevealRect(Object[] e, int x, int y, int width, int height, boolean force) {
		int left = getX(e);
		int top = getY(e);
		int viewWidth = getWidth(e);
		int viewHeight = getHeight(e);
		if (width > viewWidth) {
			x += (width - viewWidth) >> 1;
			width = viewWidth;
		}
		if (height > viewHeight) {
			y += (height - viewHeight) >> 1;
			height = viewHeight;
		}
		if (force) {
			for (int i = 0; i < 100 && !fitBounds(e, x, y, width, height); i++) {
			}
		} else if (!fitBounds(e, x, y, width, height)) {
			return false;
		}
		// A rectangle narrower than the view and outside it horizontally is centred across.
		if (width < getWidth(e) && (x < getScrollX(e) + left || x + width > getScrollX(e) + left + viewWidth))
			setScrollPos(e, x + (width - viewWidth) / 2, getScrollY(e));
		// Pulls the scroll back when it runs past the content end, never below 0.
		if (viewWidth + getScrollX(e) > getWidth(getContent(e)))
			setScrollX(e, Math.max(0, getScrollX(e) + (getWidth(getContent(e)) - viewWidth - getScrollX(e))));
		if (viewHeight + getScrollY(e) > getHeight(getContent(e)))
			setScrollY(e, Math.max(0, getScrollY(e) + (getHeight(getContent(e)) - viewHeight - getScrollY(e))));
		// The visible part of the rectangle, in the parent's coordinates, is what the ancestors
		// must reveal.
		int x1 = x - getScrollX(e);
		int y1 = y - getScrollY(e);
		int x2 = x1 + width;
		int y2 = y1 + height;
		if (x1 < left)
			x1 = left;
		if (y1 < top)
			y1 = top;
		if (x2 > left + viewWidth)
			x2 = left + viewWidth;
		if (y2 > top + viewHeight)
			y2 = top + viewHeight;
		if (getParent(e) != null && !revealRect(getParent(e), x1, y1, x2 - x1, y2 - y1, force))
			return false;
		return true;
	}

	/** Scrolls towards the rectangle, vertically by at most three quarters of the view per call. */
	private static boolean fitBounds(Object[] e, int x, int y, int width, int height) {
		int sx = getScrollX(e);
		int sy = getScrollY(e);
		boolean fits = true;
		if (y < getY(e) + sy) {
			// A vertical step is at most height - height/4, three quarters of the view. Example: a
			// 100-pixel view moves at most 75 px per call.
			setScrollPos(e, sx, sy - Math.min(getHeight(e) - (getHeight(e) >> 2), sy + getY(e) - y));
			if (y < getY(e) + getScrollY(e))
				fits = false;
		}
		if (y + height > getY(e) + sy + getHeight(e)) {
			setScrollPos(e, sx, sy + Math.min(getHeight(e) - (getHeight(e) >> 2), y + height - (sy + getY(e) + getHeight(e))));
			if (y + height > getY(e) + getScrollY(e) + getHeight(e))
				fits = false;
		}
		// Horizontal moves jump straight to the edge, limited only by setScrollPos.
		if (x < getX(e) + sx) {
			setScrollPos(e, x - getX(e), getScrollY(e));
			if (x < getX(e) + getScrollX(e))
				fits = false;
		}
		if (x + width > getX(e) + sx + getWidth(e)) {
			setScrollPos(e, x + width - getX(e) - getWidth(e), getScrollY(e));
			if (x + width > getX(e) + getScrollX(e) + getWidth(e))
				fits = false;
		}
		if (!fits)
			return false;
		// Once the rectangle fits, it is centred in the view as far as clamping allows. Example:
		// view at y 0, height 100, rectangle y 300 height 20 give scrollY 260, which puts the
		// rectangle at 40..60 in the view.
		if (width < getWidth(e))
			setScrollPos(e, x - getX(e) + (width - getWidth(e)) / 2, getScrollY(e));
		if (height < getHeight(e))
			setScrollPos(e, getScrollX(e), y - getY(e) + (height - getHeight(e)) / 2);
		return true;
	}

	/**
	 * Clamps the scroll to [0, content size - view size], and content smaller than the view keeps
	 * 0. Example: content 300, view 100, request 250 gives 200. Repaints only when the position
	 * changes.
	 */
	private static void setScrollPos(Object[] e, int sx, int sy) {
		Object[] content = getContent(e);
		if (sx + getWidth(e) > getWidth(content))
			sx = getWidth(content) - getWidth(e);
		if (sy + getHeight(e) > getHeight(content))
			sy = getHeight(content) - getHeight(e);
		int newX = Math.max(sx, 0);
		int newY = Math.max(sy, 0);
		if (newX != getScrollX(e) || newY != getScrollY(e)) {
			setScrollX(e, newX);
			setScrollY(e, newY);
			requestRepaint(e);
		}
	}

	/**
	 * The view size is clamped to its minimum and maximum, and the content is laid out at the
	 * view's position with that size. The view then shrinks to content that is smaller than it but
	 * larger than the minimum.
	 */
	private static void layoutScroll(Object[] e, int x, int y, int width, int height) {
		setX(e, x);
		setY(e, y);
		if (width > getMaxWidth(e))
			width = getMaxWidth(e);
		else if (width < getMinWidth(e))
			width = getMinWidth(e);
		if (height > getMaxHeight(e))
			height = getMaxHeight(e);
		else if (height < getMinHeight(e))
			height = getMinHeight(e);
		Object[] content;
		layout(content = getContent(e), x, y, width, height);
		if (getWidth(content) < width && getWidth(content) > getMinWidth(e))
			width = getWidth(content);
		if (getHeight(content) < height && getHeight(content) > getMinHeight(e))
			height = getHeight(content);
		setWidth(e, width);
		setHeight(e, height);
	}

	/**
	 * The content is resized by the same difference as the view, then the view shrinks to content
	 * that is smaller than it but above the minimum.
	 */
	private static void resizeScroll(Object[] e, int width, int height) {
		Object[] content;
		resize(content = getContent(e), getWidth(content) + width - getWidth(e), getHeight(content) + height - getHeight(e));
		if (getWidth(content) < width && getWidth(content) > getMinWidth(e))
			width = getWidth(content);
		if (getHeight(content) < height && getHeight(content) > getMinHeight(e))
			height = getHeight(content);
		setWidth(e, width);
		setHeight(e, height);
	}

	/**
	 * Draws the content shifted by the scroll, plus the part of the animated jump still to go.
	 * That part is amount / 255 of the jump, where amount is 255 minus Main0.ease of the elapsed
	 * time in 64ths. Example: 250 ms left passes 32. The content is moved by -scroll only while
	 * painting, so its stored positions stay in content coordinates.
	 */
	private static void paintScroll(Object[] e) {
		clipTo(e);
		try {
			if (!Main0.isVisible(e))
				return;
			int sx = getScrollX(e);
			int sy = getScrollY(e);
			if (Main0.animations && shiftTarget != null) {
				int left = (int) (shiftUntil - Main0.paintTime);
				if (e == shiftTarget && left > 0) {
					int amount = 255 - Main0.ease(64 - left * 64 / 500);
					sx -= amount * shiftX / 255;
					sy -= amount * shiftY / 255;
				}
				// Any view that finds the time used up ends the animation, so it stops even if the
				// animating view is no longer painted.
				if (left <= 0) {
					Main0.stopAnimation(shiftTarget);
					shiftTarget = null;
				}
			}
			Object[] content = getContent(e);
			if (sx != 0 || sy != 0)
				moveBy(content, -sx, -sy);
			render(content);
			if (sx != 0 || sy != 0)
				moveBy(content, sx, sy);
		} finally {
			Main0.popClip();
		}
	}

	/**
	 * Limits a long to [min, max] before narrowing it. Example: 5,000,000,000 with max
	 * Integer.MAX_VALUE gives Integer.MAX_VALUE.
	 */
	static int clamp(long value, int min, int max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return (int) value;
	}

	/**
	 * Scroll views use int slot 11 for scrollY, 12 for scrollX and 13 for snap, besides 7 to 10
	 * for the size limits.
	 */
	static int getScrollY(Object[] e) {
		return Main0.ints(e)[11];
	}

	static void setScrollY(Object[] e, int scrollY) {
		Main0.ints(e)[11] = scrollY;
	}

	static int getScrollX(Object[] e) {
		return Main0.ints(e)[12];
	}

	static void setScrollX(Object[] e, int scrollX) {
		Main0.ints(e)[12] = scrollX;
	}

	/** Whether a pointer tap focuses the nearest item. */
	private static boolean isSnap(Object[] e) {
		return Main0.ints(e)[13] != 0;
	}

	private static void setSnap(Object[] e, boolean snap) {
		Main0.ints(e)[13] = snap ? 1 : 0;
	}

	static Object[] getContent(Object[] e) {
		return (Object[]) Main0.refs(e)[1];
	}

	static void setContent(Object[] e, Object[] content) {
		Main0.refs(e)[1] = content;
	}

	/**
	 * A command item has no size: layout only sets its position, and navigating to it runs its
	 * command instead of focusing it.
	 */
	static Object[] createCommandItem(String command) {
		Object[] e;
		setType(e = Main0.newNode(7, 2), 17);
		setSelectedIndex(e, -1);
		setCommand(e, command);
		return e;
	}

	/**
	 * vertical selects 18 (strong) or 20, which stretch vertically; otherwise 19 (strong) or 21,
	 * which stretch horizontally.
	 */
	static Object[] createSeparator(boolean vertical, boolean strong) {
		Object[] e;
		setType(e = Main0.newNode(7, 1), vertical ? strong ? 18 : 20 : strong ? 19 : 21);
		setSelectedIndex(e, -1);
		return e;
	}

	/**
	 * A separator starts at 0 x 0. resizeSeparator then gives it the full length along its axis
	 * and 0 across.
	 */
	private static void layoutSeparator(Object[] e, int x, int y) {
		setX(e, x);
		setY(e, y);
		setWidth(e, 0);
		setHeight(e, 0);
	}

	private static void resizeSeparator(Object[] e, int width, int height) {
		int type;
		if ((type = getType(e)) != 21 && type != 19) {
			setWidth(e, 0);
			setHeight(e, height);
		} else {
			setWidth(e, width);
			setHeight(e, 0);
		}
	}

	/**
	 * A spacer keeps the size it was created with: layout sets only its position.
	 */
	static Object[] createSpacer(int width, int height) {
		Object[] e;
		setType(e = Main0.newNode(7, 1), 22);
		setSelectedIndex(e, -1);
		setWidth(e, width);
		setHeight(e, height);
		return e;
	}

	/**
	 * A text key has its height fixed through minHeight and maxHeight and takes its width from the
	 * row during resize.
	 */
	private static Object[] createKey(int height, String text, int style) {
		Object[] e;
		setType(e = Main0.newNode(10, 5), 37);
		setSelectedIndex(e, -1);
		setStyle(e, style);
		setMinHeight(e, height);
		setMaxHeight(e, height);
		setText(e, text);
		return e;
	}

	/**
	 * An image key's text slot holds the name of the keyboard to switch to, and its command slot
	 * the action; the image comes from the given path.
	 */
	private static Object[] createAltKey(int height, String command, String state, String image) {
		Object[] e;
		setType(e = Main0.newNode(10, 5), 37);
		setSelectedIndex(e, -1);
		setMinHeight(e, height);
		setMaxHeight(e, height);
		setCommand(e, command);
		setText(e, state);
		setImage(e, loadImage(image));
		return e;
	}

	/**
	 * Shows the key as pressed (index 0) and remembers it for the drag and the release.
	 */
	private static boolean keyPressed(Object[] e) {
		setSelectedIndex(e, 0);
		requestRepaint(e);
		pressedItem = e;
		return true;
	}

	/**
	 * Inside this key: if it is the pressed key, it shows as pressed again; if it is another key,
	 * the originally pressed one is shown as released. The point being inside returns true,
	 * outside returns false.
	 */
	private static boolean keyDragged(Object[] e, int x, int y) {
		int left = getX(e);
		int top = getY(e);
		int width = getWidth(e);
		int height = getHeight(e);
		if (x >= left && x < left + width && y >= top && y < top + height) {
			if (pressedItem != null) {
				Object[] changed;
				if (pressedItem == e) {
					if (getSelectedIndex(e) != -1)
						return true;
					setSelectedIndex(e, 0);
					changed = e;
				} else {
					if (getSelectedIndex(pressedItem) != 0)
						return true;
					setSelectedIndex(pressedItem, -1);
					changed = pressedItem;
				}
				requestRepaint(changed);
			}
			return true;
		}
		return false;
	}

	/**
	 * A hit on the pressed key releases it, which types or runs it.
	 */
	private static boolean keyFindAt(Object[] e, int x, int y) {
		int left = getX(e);
		int top = getY(e);
		int width = getWidth(e);
		int height = getHeight(e);
		if (x >= left && x < left + width && y >= top && y < top + height) {
			if (pressedItem != null && pressedItem == e)
				return keyReleased(e);
			return true;
		}
		return false;
	}

	/**
	 * Shows the pressed key as released, then acts. An image key with a state switches to that
	 * keyboard; otherwise its command closes the keyboard, deletes (-8), or moves the caret with
	 * MIDP actions 2 (LEFT) and 5 (RIGHT). A text key types its first character.
	 */
	private static boolean keyReleased(Object[] e) {
		if (pressedItem != null) {
			setSelectedIndex(pressedItem, -1);
			requestRepaint(pressedItem);
		}
		if (getImage(e) != null) {
			String state = getText(e);
			String command = getCommand(e);
			if (state != null)
				showVirtualKeyboard(focusItem, state);
			else if ("close".equals(command))
				hideKeyboard(focusItem);
			else if ("clear".equals(command))
				typeKey(-8);
			else if ("left".equals(command))
				handleInputKey(focusItem, -1, 2);
			else if ("right".equals(command))
				handleInputKey(focusItem, -1, 5);
		} else {
			typeKey(getText(e).charAt(0));
		}
		requestRepaint(e);
		pressedItem = null;
		return true;
	}

	/**
	 * Feeds one character to the edited field as a press followed straight away by its release.
	 */
	private static void typeKey(int keyCode) {
		handleKeyPress(focusItem, keyCode);
		onKeyEnd(keyCode);
	}

	/**
	 * Text keys share the row width. Image keys keep their image width.
	 */
	private static boolean keyExpandable(Object[] e, boolean vertical) {
		return !vertical && getImage(e) == null;
	}

	private static int keyPriority(Object[] e) {
		if (getImage(e) != null)
			return 1;
		return 1;
	}

	/**
	 * Height is the row height from maxHeight. Width is the image width, or 0 for text keys until
	 * resize gives them a share.
	 */
	private static void layoutKey(Object[] e, int x, int y) {
		setX(e, x);
		setY(e, y);
		setHeight(e, getMaxHeight(e));
		setWidth(e, getImage(e) != null ? getImage(e).getWidth() : 0);
	}

	private static void resizeKey(Object[] e, int width) {
		if (getImage(e) == null)
			setWidth(e, width);
	}

	/**
	 * The image of an image key holds two looks stacked; the pressed look is the lower half, so
	 * the image is drawn shifted up by half its height. Text keys are drawn as a box with centred
	 * text. Example: width 40 and text width 10 put the text 15 px in.
	 */
	private static void paintKey(Object[] e) {
		clipTo(e);
		try {
			if (!Main0.isVisible(e))
				return;
			if (getImage(e) != null) {
				// the image holds the normal and the pressed look one above the other
				Image image = getImage(e);
				int y = getY(e);
				if (getSelectedIndex(e) == 0)
					y -= image.getHeight() / 2;
				Main0.graphics.drawImage(image, getX(e), y, Graphics.TOP | Graphics.LEFT);
			} else {
				boolean pressed = getSelectedIndex(e) == 0;
				int style = getStyle(e);
				int x = getX(e);
				int y = getY(e);
				int width = getWidth(e);
				int height = getHeight(e);
				Main0.drawBox(style, pressed, x, y, width, height);
				String text = getText(e);
				int textWidth = Main0.textWidth(style, text);
				int textHeight = Main0.lineHeight(style);
				Main0.drawText(style, pressed, text, x + (width - textWidth) / 2, y + (height - textHeight) / 2);
			}
		} finally {
			Main0.popClip();
		}
	}

	/**
	 * plain chooses type 10, a single image. Otherwise type 23, whose image stacks the normal and
	 * the focused look.
	 */
	static Object[] createImageItem(String command, String focusCommand, boolean plain, String source) {
		Object[] e;
		setType(e = Main0.newNode(10, 5), plain ? 10 : 23);
		setSelectedIndex(e, -1);
		setCommand(e, command);
		setFocusCommand(e, focusCommand);
		String path = source.trim();
		setText(e, path);
		setImage(e, loadImage(path));
		return e;
	}

	/**
	 * A query on the source overrides the frame count (len=) and frame delay (speed=) and is cut
	 * off the path. Example: "a.png?len=4&speed=100" gives 4 frames, a delay of 100 and the path
	 * "a.png".
	 */
	static Object[] createAnimation(String command, String focusCommand, int frameCount, int frameDelay, String source) {
		Object[] e;
		setType(e = Main0.newNode(10, 5), 24);
		setFrameCount(e, frameCount);
		setFrameDelay(e, frameDelay);
		setSelectedIndex(e, -1);
		setCommand(e, command);
		setFocusCommand(e, focusCommand);
		String path;
		int query;
		if ((query = (path = source.trim()).indexOf('?')) != -1) {
			setFrameCount(e, parseIntParam(path, "len=", getFrameCount(e)));
			setFrameDelay(e, parseIntParam(path, "speed=", getFrameDelay(e)));
			path = path.substring(0, query);
		}
		setText(e, path);
		setImage(e, loadImage(path));
		return e;
	}

	/**
	 * An unchanged path does nothing. Otherwise the old image is released by its path and cleared,
	 * and Main0.requestImage gets the full source together with the result of loadImage on the
	 * path. An animation ignores its query when the paths are compared.
	 */
	private static void setImageSource(Object[] e, String value) {
		String source;
		String path = source = value.trim();
		int query;
		if (getType(e) == 24 && (query = source.indexOf('?')) != -1)
			path = source.substring(0, query);
		if (path.equals(getText(e)))
			return;
		if (getText(e) != null)
			Main0.releaseImage(getText(e));
		setText(e, path);
		setImage(e, null);
		Main0.requestImage(e, source, loadImage(path));
	}

	/**
	 * Stores the image and applies an animation's query. A relayout follows only when the image
	 * size differs from the current bounds.
	 */
	static void onImageLoaded(Object[] e, String source, Image image) {
		setImage(e, image);
		if (getType(e) == 24 && source.indexOf('?') != -1) {
			setFrameCount(e, parseIntParam(source, "len=", getFrameCount(e)));
			setFrameDelay(e, parseIntParam(source, "speed=", getFrameDelay(e)));
		}
		int width = getImage(e) == null ? 0 : getImage(e).getWidth();
		int height = getImage(e) == null ? 0 : getImage(e).getHeight();
		if (getWidth(e) != width || getHeight(e) != height)
			relayout(e);
	}

	/**
	 * An empty source gives no image. Any failure while loading gives Main0.missingImage instead.
	 */
	private static Image loadImage(String source) {
		Image image;
		try {
			image = "".equals(source) ? null : Main0.loadImage(source);
		} catch (Throwable t) {
			image = Main0.missingImage;
		}
		return image;
	}

	/**
	 * Reads the digits after the first occurrence of key, up to '&' or the end. Example:
	 * "len=4&speed=x" gives 4 for "len=", and the default for "speed=" because "x" does not parse.
	 */
	private static int parseIntParam(String query, String key, int defaultValue) {
		int index;
		if ((index = query.indexOf(key)) == -1)
			return defaultValue;
		int start = index + key.length();
		int end;
		if ((end = query.indexOf('&', start)) == -1)
			end = query.length();
		try {
			return Integer.parseInt(query.substring(start, end));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * A refused reveal means refused focus. Otherwise the image shows as focused and its focus
	 * command runs.
	 */
	private static boolean focusImage(Object[] e, boolean reveal) {
		if (reveal && !revealSelf(e))
			return false;
		setSelectedIndex(e, 0);
		requestRepaint(e);
		fireFocusCommand(e);
		return true;
	}

	private static void detachImage(Object[] e) {
		setSelectedIndex(e, -1);
		requestRepaint(e);
	}

	private static void focusInParent(Object[] e) {
		setSelectedIndex(e, 0);
		childFocused(getParent(e), e);
	}

	/**
	 * A tap on a focusable image focuses it, reports that upward and runs its command.
	 * Non-focusable images leave the tap to others.
	 */
	private static boolean imagePointerReleased(Object[] e) {
		if (hasContent(e)) {
			setSelectedIndex(e, 0);
			requestRepaint(e);
			childFocused(getParent(e), e);
			Main0.runCommand(getCommand(e));
			return true;
		}
		return false;
	}

	/**
	 * Only FIRE runs the command.
	 */
	private static boolean imageKey(Object[] e, int action) {
		if (action != Canvas.FIRE)
			return false;
		Main0.runCommand(getCommand(e));
		return true;
	}

	private static void layoutImage(Object[] e, int x, int y) {
		Image image = getImage(e);
		setX(e, x);
		setY(e, y);
		if (image == null) {
			setHeight(e, 0);
			setWidth(e, 0);
			return;
		}
		setWidth(e, image.getWidth());
		// Animations and frames items show one frame in height, type 23 half the image (normal and
		// focused looks stacked).
		if (getType(e) == 24 || getType(e) == 35)
			setHeight(e, image.getHeight() / getFrameCount(e));
		else if (getType(e) == 23)
			setHeight(e, image.getHeight() / 2);
		else
			setHeight(e, image.getHeight());
	}

	private static void paintImage(Object[] e) {
		Image image;
		if ((image = getImage(e)) == null)
			return;
		clipTo(e);
		try {
			if (!Main0.isVisible(e))
				return;
			int y = getY(e);
			// Example: frame delay 100, 4 frames and frameTime 1350 give frame 13 % 4 = 1, so the
			// image is drawn one frame height higher.
			if (getType(e) == 24)
				y = (int) (y - Main0.frameTime / getFrameDelay(e) % getFrameCount(e) * (image.getHeight() / getFrameCount(e)));
			else if (getType(e) == 23 && getSelectedIndex(e) == 0)
				y = y - image.getHeight() / 2;
			Main0.graphics.drawImage(image, getX(e), y, Graphics.TOP | Graphics.LEFT);
		} finally {
			Main0.popClip();
		}
	}

	/**
	 * Shows the frame stored through setFrame instead of one chosen by time.
	 */
	private static void paintFrame(Object[] e) {
		Image image;
		if ((image = getImage(e)) == null)
			return;
		clipTo(e);
		try {
			if (!Main0.isVisible(e))
				return;
			int y = getY(e) - getFrame(e) * image.getHeight() / getFrameCount(e);
			Main0.graphics.drawImage(image, getX(e), y, Graphics.TOP | Graphics.LEFT);
		} finally {
			Main0.popClip();
		}
	}

	/**
	 * Image items use int slot 7 for frame delay, 8 for frame count and 9 for the current frame,
	 * and reference slot 4 for the image.
	 */
	private static int getFrameDelay(Object[] e) {
		return Main0.ints(e)[7];
	}

	private static void setFrameDelay(Object[] e, int delay) {
		Main0.ints(e)[7] = delay;
	}

	private static int getFrameCount(Object[] e) {
		return Main0.ints(e)[8];
	}

	private static void setFrameCount(Object[] e, int count) {
		Main0.ints(e)[8] = count;
	}

	private static int getFrame(Object[] e) {
		return Main0.ints(e)[9];
	}

	static void setFrame(Object[] e, int frame) {
		Main0.ints(e)[9] = frame;
	}

	static Image getImage(Object[] e) {
		return (Image) Main0.refs(e)[4];
	}

	static void setImage(Object[] e, Image image) {
		Main0.refs(e)[4] = image;
	}

	/**
	 * An equalizer has 11 int and 3 reference slots, with size limits in slots 7 to 10.
	 */
	static Object[] createEqualizer(int style, int minWidth, int maxWidth, int minHeight, int maxHeight, String text) {
		Object[] e;
		setType(e = Main0.newNode(11, 3), 27);
		setStyle(e, style);
		setMinWidth(e, minWidth);
		setMaxWidth(e, maxWidth);
		setMinHeight(e, minHeight);
		setMaxHeight(e, maxHeight);
		setText(e, text);
		return e;
	}

	/**
	 * Starts at its minimum size and grows up to its maximum only through resize.
	 */
	private static void layoutEqualizer(Object[] e, int x, int y) {
		setX(e, x);
		setY(e, y);
		setWidth(e, getMinWidth(e));
		setHeight(e, getMinHeight(e));
	}

	private static void resizeEqualizer(Object[] e, int width, int height) {
		if (width > getMaxWidth(e))
			width = getMaxWidth(e);
		else if (width < getMinWidth(e))
			width = getMinWidth(e);
		if (height > getMaxHeight(e))
			height = getMaxHeight(e);
		else if (height < getMinHeight(e))
			height = getMinHeight(e);
		setWidth(e, width);
		setHeight(e, height);
	}

	/**
	 * Bars fill the box minus padding and are drawn focused when the selected index is 0.
	 */
	private static void paintEqualizer(Object[] e) {
		int style;
		Main0.drawBox(style = getStyle(e), getSelectedIndex(e) == 0, getX(e), getY(e), getWidth(e), getHeight(e));
		paintBars(e, getX(e) + Main0.padding[style][0], getY(e) + Main0.padding[style][1],
				getWidth(e) - Main0.padding[style][0] - Main0.padding[style][2],
				getHeight(e) - Main0.padding[style][1] - Main0.padding[style][3]);
	}

	private static void paintBars(Object[] e, int x, int y, int width, int height) {
		if (height < 5 || width < 8)
			return;
		Random random = new Random();
		// Bars are 8 px apart and 2 px narrower than their step; widths under 8 have no bar.
		int barCount = width / 8;
		int barStep;
		int barWidth = (barStep = width / barCount) - 2;
		int[] from = new int[3];
		int[] to = new int[3];
		int[] color = new int[3];
		int[] step = new int[3];
		int top = Main0.gradientTop[getStyle(e)];
		int bottom = Main0.gradientBottom[getStyle(e)];
		int peak = Main0.accentColors[getStyle(e)];
		int barX = x;
		for (int bar = 0; bar < barCount; bar++, barX += barStep) {
			// bars stay empty while there is no text, otherwise they get random heights
			int offset = "".equals(getText(e)) ? height : Math.abs(random.nextInt()) % (height / 2);
			from[0] = top >> 16 & 0xff;
			from[1] = top >> 8 & 0xff;
			from[2] = top & 0xff;
			to[0] = bottom >> 16 & 0xff;
			to[1] = bottom >> 8 & 0xff;
			to[2] = bottom & 0xff;
			int span;
			if ((span = height - offset) == 0)
				span = 1;
			for (int c = 0; c < 3; c++) {
				int diff;
				if ((diff = to[c] - from[c]) == 0)
					diff = 1;
				// Colours are fixed point in 1024ths, stepping from the top colour toward the
				// bottom colour over the bar's height. 261120 is 255 * 1024, the top of the range.
				step[c] = diff * 1024 / span;
				color[c] = from[c] * 1024;
			}
			int row = 0;
			for (int lineY = offset + y; lineY < height + y; lineY++, row++) {
				if (row == 0)
					Main0.graphics.setColor(peak);
				else
					Main0.graphics.setColor(color[0] / 1024, color[1] / 1024, color[2] / 1024);
				// Only even rows are filled, which gives a striped look. The first row of each bar
				// is always drawn in the accent colour.
				if (lineY % 2 == 0 || row == 0)
					Main0.graphics.fillRect(barX, lineY, barWidth, 1);
				for (int c = 0; c < 3; c++) {
					color[c] += step[c];
					if (color[c] > 261120)
						color[c] = 261120;
					if (color[c] < 0)
						color[c] = 0;
				}
			}
		}
	}

	/**
	 * Slot 7 is the minimum height and slot 8 the maximum for scroll views, equalizers and keys.
	 */
	private static int getMinHeight(Object[] e) {
		return Main0.ints(e)[7];
	}

	private static void setMinHeight(Object[] e, int height) {
		Main0.ints(e)[7] = height;
	}

	private static int getMaxHeight(Object[] e) {
		return Main0.ints(e)[8];
	}

	private static void setMaxHeight(Object[] e, int height) {
		Main0.ints(e)[8] = height;
	}

	/**
	 * A line node has 4 int slots and no references: start and end (exclusive) index the laid-out
	 * text, and x and y are relative to the text origin inside the padding.
	 */
	private static Object[] createLine(int start, int end, int x, int y) {
		Object[] line;
		setLineStart(line = Main0.newNode(4, 0), start);
		setLineEnd(line, end);
		setLineX(line, x);
		setLineY(line, y);
		return line;
	}

	private static int getLineStart(Object[] line) {
		return Main0.ints(line)[0];
	}

	private static void setLineStart(Object[] line, int start) {
		Main0.ints(line)[0] = start;
	}

	private static int getLineEnd(Object[] line) {
		return Main0.ints(line)[1];
	}

	private static void setLineEnd(Object[] line, int end) {
		Main0.ints(line)[1] = end;
	}

	private static int getLineX(Object[] line) {
		return Main0.ints(line)[2];
	}

	private static void setLineX(Object[] line, int x) {
		Main0.ints(line)[2] = x;
	}

	private static int getLineY(Object[] line) {
		return Main0.ints(line)[3];
	}

	private static void setLineY(Object[] line, int y) {
		Main0.ints(line)[3] = y;
	}

	/**
	 * Creating a viewer item also prepares the viewer through Env.initViewer.
	 */
	static Object[] createViewer() {
		Object[] e;
		setType(e = Main0.newNode(7, 1), 29);
		setSelectedIndex(e, -1);
		Env.initViewer();
		return e;
	}

	/**
	 * Registers e as the viewer's item. While the viewer is inactive, the item takes a 30 x 30
	 * size; while active, its size is left alone.
	 */
	private static void layoutViewer(Object[] e, int x, int y) {
		Env.viewerItem = e;
		setX(e, x);
		setY(e, y);
		if (!Env.viewer.isActive()) {
			setWidth(e, 30);
			setHeight(e, 30);
		}
	}

	/**
	 * While inactive, the offered size is taken by the item and recorded for the viewer.
	 */
	private static void resizeViewer(Object[] e, int width, int height) {
		if (!Env.viewer.isActive()) {
			viewerWidth = width;
			viewerHeight = height;
			setWidth(e, width);
			setHeight(e, height);
		}
	}

	/**
	 * The viewer paints itself at the item's position.
	 */
	private static void paintViewer(Object[] e) {
		int x = getX(e);
		int y = getY(e);
		Env.viewer.paint(x, y);
	}
}
