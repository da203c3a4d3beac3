/*
 * Drives the running app through Phone on its main screen. The tests check the first paint (screen
 * width, soft-key labels and style colours), key navigation and scrolling through a grid and a row
 * list, commands fired by FIRE, and pointer taps and drags. Each test starts from the same focus,
 * which the setup reaches from whatever state an earlier test left.
 */
package mc;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class AppTest {
	/**
	 * Returns to the main screen, then presses UP fifteen times and LEFT once to push focus to the
	 * top-left item, whatever an earlier test focused.
	 */
	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.home();
		for (int i = 0; i < 15; i++)
			Phone.key(Phone.UP);
		Phone.key(Phone.LEFT);
	}

	@Test
	public void startsOnFirstScreenPaintedWithStylesAndSoftKeys() {
		assertEquals(176, Main0.screenWidth);
		assertEquals("Second", Phone.focusedText());
		assertEquals("Menu", Widget.getValue(Widget.getChild(Main0.menuBar, 0)));
		assertEquals("Back", Widget.getValue(Widget.getChild(Main0.menuBar, 1)));
		int[] rgb = Phone.paint();
		// Pixel (2, 0) lies in the top bar, and the next check reads the menu bar's top row; both
		// colours come from the app's styles.
		assertEquals(0xaa3300, Phone.pixel(rgb, 2, 0));
		assertEquals(0x335577, Phone.pixel(rgb, 2, Widget.getY(Main0.menuBar)));
		Object[] second = Phone.focused();
		// One pixel right of the focused item's left edge, so the focus background is sampled
		// rather than a border.
		assertEquals(0x3366cc, Phone.pixel(rgb, Widget.getX(second) + 1, Widget.getY(second)));
	}

	@Test
	public void keysMoveFocusAndFireRunsCommands() throws Exception {
		Phone.key(Phone.RIGHT);
		assertEquals("Exit", Phone.focusedText());
		Phone.key(Phone.LEFT);
		Phone.key(Phone.DOWN);
		assertEquals("Text", Phone.focusedText());
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		assertEquals("A2", Phone.focusedText());
		Phone.key(Phone.DOWN);
		assertEquals("B2", Phone.focusedText());
		// Captured before the eight DOWN presses. Scrolling may move the rows container, the outer
		// view or both, so the check adds the two offsets.
		Object[] view = Main0.contentOf(Main0.screen);
		for (int i = 0; i < 8; i++)
			Phone.key(Phone.DOWN);
		assertEquals("Row 8", Phone.focusedText());
		Object[] rows = Widget.getParent(Widget.getParent(Phone.focused()));
		assertTrue(Widget.getScrollY(rows) + Widget.getScrollY(view) > 0);
		Phone.key(Phone.FIRE);
		// FIRE on a row runs its command, which sets the title variable to the row's text.
		assertEquals("Row 8", Env.lookup("title"));
		for (int i = 0; i < 12; i++)
			Phone.key(Phone.UP);
		assertEquals("Exit", Phone.focusedText());
		Phone.key(Phone.LEFT);
		// From Exit, LEFT returns to Second. FIRE there opens the "second" screen, and FIRE again
		// comes back with focus restored.
		Phone.key(Phone.FIRE);
		assertEquals("second", Main0.screen[1]);
		Phone.key(Phone.FIRE);
		assertEquals("main", Main0.screen[1]);
		assertEquals("Second", Phone.focusedText());
	}

	@Test
	public void pointerTapsDragsAndSnaps() throws Exception {
		// Child indexes walk from the page to the third cell of a grid row; the tap lands 2 pixels
		// inside its corner.
		Object[] a3 = Widget.getChild(Widget.getChild(Widget.getChild(Widget.getChild(Widget.getContent(Main0.contentOf(Main0.screen)), 0), 4), 0), 2);
		Phone.tap(Widget.getX(a3) + 2, Widget.getY(a3) + 2);
		assertEquals("A3", Phone.focusedText());
		assertEquals("A3", Env.lookup("title"));
		Object[] rows = Widget.getChild(Widget.getChild(Widget.getContent(Main0.contentOf(Main0.screen)), 0), 6);
		int y = Widget.getY(rows) + Widget.getHeight(rows) - 5;
		// Drags 40 pixels upward from 5 pixels above the list's bottom edge, with one midpoint,
		// which should scroll the list down.
		Phone.drag(20, y, 20, y - 40);
		assertTrue(Widget.getScrollY(rows) > 0);
		// Taps 3 pixels inside the right edge, halfway down, so that it hits whichever row is
		// shown there after the scroll.
		Phone.tap(Widget.getX(rows) + Widget.getWidth(rows) - 3, Widget.getY(rows) + Widget.getHeight(rows) / 2);
		assertTrue(Phone.focusedText().startsWith("Row "));
		Object[] list = Widget.getContent(rows);
		// Exactly one row may report selected index 0, which means the tap moved focus rather than
		// adding a second mark.
		int focusedRows = 0;
		for (int i = 0; i < Widget.getChildCount(list); i++)
			if (Widget.getSelectedIndex(Widget.getChild(list, i)) == 0)
				focusedRows++;
		assertEquals(1, focusedRows);
	}
}
