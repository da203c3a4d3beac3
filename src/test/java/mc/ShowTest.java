/*
 * Checks the "show" screen and the dialog reached from the Menu soft key. The tests cover
 * variables bound into items, stacked and animated images, frame strips kept within range, a
 * scrolling ticker, an equalizer switched by a variable, stacked and centred overlay layouts, and
 * a bitmap font. Most checks paint into an offscreen image and count or compare pixels. Layout
 * values are read under Main0.lock, because painting moves content while it runs.
 */
package mc;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ShowTest {
	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.home();
	}

	private static void show() throws InterruptedException {
		Phone.run("go show");
	}

	@Test
	public void dialogsMenuSoftKeysAndBoundVariables() throws Exception {
		// SOFT1 opens the menu on its first entry; DOWN and FIRE pick the second entry, which
		// opens the "dlg" dialog.
		Phone.key(Phone.SOFT1);
		assertTrue(Main0.menuOpen);
		assertEquals("Show screen", Phone.focusedText(Main0.menu));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertFalse(Main0.menuOpen);
		assertEquals("dlg", Main0.topDialog()[1]);
		assertEquals("Title", Phone.focusedText());
		Phone.key(Phone.FIRE);
		assertEquals("From dialog", Env.lookup("title"));
		Phone.key(Phone.DOWN);
		// The dialog's second item closes it. The title set inside it appears on the page
		// underneath.
		Phone.key(Phone.FIRE);
		assertEquals(1, Main0.dialogCount());
		assertEquals("From dialog", Widget.getValue(Phone.page(0)));
		show();
		// Two commands separated by ';' run in turn; both the label and the ticker bound to news
		// update.
		Phone.run("set news Hello there; set level 2");
		assertEquals("Hello there", Widget.getValue(Phone.page(2)));
		assertEquals("Hello there", Widget.getValue(Phone.page(3)));
		assertEquals("2", Widget.getValue(Phone.page(4, 4)));
		// Slot 9 of the frame item's ints holds its current frame, here taken from level 2.
		assertEquals(2, Main0.ints(Phone.page(4, 3))[9]);
		Phone.key(Phone.SOFT2);
		assertEquals("main", Main0.screen[1]);
	}

	@Test
	public void imagesAnimationsAndFrames() throws Exception {
		show();
		Object[] logo = Phone.page(4, 0);
		assertEquals(48, Widget.getImage(logo).getWidth());
		// The 48-wide image fills a 20-high item because its two looks are stacked.
		assertEquals("two looks stacked", 20, Widget.getHeight(logo));
		assertSame(Main0.missingImage, Widget.getImage(Phone.page(4, 1)));
		Phone.tapItem(logo);
		assertEquals("Logo", Env.lookup("title"));
		// FIRE on the focused logo runs its command again, so title returns from "x" to "Logo".
		Phone.run("set title x");
		Phone.key(Phone.FIRE);
		assertEquals("Logo", Env.lookup("title"));
		Object[] anim = Phone.page(4, 2);
		Object[] frames = Phone.page(4, 3);
		// Samples the row 8 pixels into the animation, then again 250 ms later, by which time a
		// frame must have changed.
		int y = Phone.reveal(anim) + 8;
		int[] before = Phone.paint();
		Thread.sleep(250);
		int[] after = Phone.paint();
		assertNotEquals(Phone.pixel(before, Widget.getX(anim) + 8, y), Phone.pixel(after, Widget.getX(anim) + 8, y));
		assertEquals("one frame high", 16, Widget.getHeight(frames));
		Phone.run("set level 3");
		// Frame 3 is painted in 0xcccc00, and level 9 is clamped to frame 3, the highest.
		assertEquals(0xcccc00, Phone.pixel(Phone.paint(), Widget.getX(frames) + 8, y));
		Phone.run("set level 9");
		assertEquals("kept in range", 3, Main0.ints(frames)[9]);
	}

	@Test
	public void tickerEqualizerStackAndOverlay() throws Exception {
		show();
		Object[] ticker = Phone.page(3);
		int y = Phone.reveal(ticker) + Widget.getHeight(ticker) / 2;
		int[] before = Phone.paint();
		Thread.sleep(300);
		int[] after = Phone.paint();
		boolean moved = false;
		// Scans the full 176-pixel width on the ticker's middle row for any changed pixel.
		for (int x = 0; x < 176; x++)
			moved |= Phone.pixel(before, x, y) != Phone.pixel(after, x, y);
		assertTrue("ticker scrolls", moved);
		Object[] eq = Phone.page(5);
		Object[] centre = Widget.getChild(Phone.page(7), 0);
		// Repaints everything and waits, so the emulator's screen matches the app before the
		// equalizer starts.
		Main0.repaintAll();
		Thread.sleep(200);
		Phone.run("set music on");
		assertTrue("bars", count(Phone.paint(), eq, 0xcc0000) > 0);
		// One pixel inside the left edge of the centred child, with the screen's centre taken as x
		// 88 and y 110. The emulator's screen must show there what a full paint gives, so the
		// equalizer's repaints must not cover the overlay.
		int x = 88 - Widget.getWidth(centre) / 2 + 1;
		assertEquals("the overlay stays over the playing equalizer", Phone.pixel(Phone.paint(), x, 110), Phone.pixel(Phone.shown(), x, 110));
		Phone.run("set music");
		assertEquals(0, count(Phone.paint(), eq, 0xcc0000));
		Object[] stack = Phone.page(6);
		synchronized (Main0.lock) {
			// Both children of the stack share one origin.
			assertEquals(Widget.getY(Widget.getChild(stack, 1)), Widget.getY(Widget.getChild(stack, 0)));
			assertEquals(Widget.getX(Widget.getChild(stack, 1)), Widget.getX(Widget.getChild(stack, 0)));
		}
		Phone.reveal(Phone.page(7));
		int[] rgb = Phone.paint();
		assertEquals("centre child's box, centred on the screen", 0xaa3300,
				Phone.pixel(rgb, 88 - Widget.getWidth(centre) / 2 + 1, 110 - Widget.getHeight(centre) / 2));
	}

	@Test
	public void anEqualizerTakesTheSizeItIsGivenAndPaintsWhenNarrow() throws Exception {
		Object[] eq = Widget.createEqualizer(2, 10, 100, 10, 60, "on");
		synchronized (Main0.lock) {
			// Lays out, then shrinks to 12 pixels wide. Rendering into a spare image, with the
			// screen graphics restored in finally, must not throw.
			Widget.layout(eq, 0, 0, 176, 200);
			Widget.resize(eq, 50, 30);
			assertEquals(50, Widget.getWidth(eq));
			assertEquals(30, Widget.getHeight(eq));
			Widget.resize(eq, 12, 30);
			Graphics screen = Main0.graphics;
			Main0.graphics = Image.createImage(176, 200).getGraphics();
			try {
				Widget.render(eq);
			} finally {
				Main0.graphics = screen;
			}
		}
	}

	@Test
	public void bitmapFontMeasuresAndDrawsInStyleColour() throws Exception {
		show();
		Object[] p = Main0.m20Worker.loadFont("/font.png", null);
		// Loading the same image twice returns the same object.
		assertSame("a font shared by two styles is cached", p, Main0.m20Worker.loadFont("/font.png", null));
		// Style 7 uses this font: "Hi" measures as the sum of its glyph widths, and a line is 13
		// pixels high.
		assertEquals(Main0.m20Worker.charWidth(p, 'H') + Main0.m20Worker.charWidth(p, 'i'), Main0.textWidth(7, "Hi"));
		assertEquals(13, Main0.lineHeight(7));
		Object[] text = Phone.page(8);
		Phone.reveal(text);
		assertTrue(count(Phone.paint(), text, 0x003399) > 20);
	}

	/** Pixels of that colour inside the item, on the screen. */
	private static int count(int[] rgb, Object[] e, int color) {
		// reveal gives the item's top on the screen, and the rows are clamped to the screen, so
		// any part cut off is skipped.
		int top = Phone.reveal(e);
		int n = 0;
		for (int y = Math.max(0, top); y < Math.min(Main0.screenHeight, top + Widget.getHeight(e)); y++)
			for (int x = Widget.getX(e); x < Widget.getX(e) + Widget.getWidth(e); x++)
				if (Phone.pixel(rgb, x, y) == color)
					n++;
		return n;
	}
}
