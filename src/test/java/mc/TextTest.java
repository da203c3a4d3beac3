/*
 * Drives text input on the "text" screen. The tests cover keypad multi-tap typing with its
 * one-second commit, case and digit modes switched by '#' or a held key, caret limits, maximum
 * length, an input mask and password masking. They also check the Clear soft key, a virtual
 * keyboard whose letters follow the locale and the SIM's country code, and the native TextBox
 * editor with its OK and Back commands. Each test clears and refocuses its field first, so the
 * tests do not depend on each other.
 */
package mc;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class TextTest {
	/**
	 * Removes the locale that the keyboard test sets, so no later test inherits it.
	 */
	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.at("text");
		Main.settings.remove("midc-locale");
	}

	/** Empties the field with this tag, focuses it afresh by a tap and closes the virtual keyboard. */
	private static Object[] field(String tag) throws Exception {
		// Tapping "Show" first moves focus away, so the tap on the field focuses it afresh in its
		// starting mode.
		Object[] e = Phone.item(tag);
		Widget.setValue(e, "");
		Phone.tapItem(Phone.item("Show"));
		Phone.tapItem(e);
		if (Phone.keyboardShown())
			Phone.tapItem(Phone.vkey("close"));
		return e;
	}

	/**
	 * One second lets a pending multi-tap letter commit, so the next press of the same key starts
	 * a new letter.
	 */
	private static void pause() throws InterruptedException {
		Thread.sleep(1000);
	}

	/**
	 * Waits up to 3 seconds for the native TextBox to become the current screen.
	 */
	private static TextBox editor() throws InterruptedException {
		for (int i = 0; i < 300 && !(Display.getDisplay(Main.instance).getCurrent() instanceof TextBox); i++)
			Thread.sleep(10);
		return (TextBox) Display.getDisplay(Main.instance).getCurrent();
	}

	private static String text(Object[] e) {
		return Widget.getValue(e);
	}

	private static String softRight() {
		return Widget.getValue(Widget.getChild(Main0.menuBar, 1));
	}

	@Test
	public void keypadTypingInPlace() throws Exception {
		Object[] name = field("name");
		assertFalse(Phone.keyboardShown());
		assertEquals("Back", softRight());
		// Two presses of '4' give the second letter, capitalised as the field's first; the right
		// soft key turns to Clear while there is text.
		Phone.key('4');
		Phone.key('4');
		assertEquals("H", text(name));
		assertEquals("Clear", softRight());
		pause();
		Phone.key('4');
		Phone.key('4');
		Phone.key('4');
		assertEquals("Hi", text(name));
		pause();
		// After '#', '2' types a capital A.
		Phone.key('#');
		Phone.key('2');
		assertEquals("HiA", text(name));
		pause();
		// The caret moves left once, between 'i' and 'A', and key -8 deletes the character before
		// it: "HiA" becomes "HA".
		Phone.key(Phone.LEFT);
		Phone.key(-8);
		assertEquals("HA", text(name));
		int[] rgb = Phone.paint();
		// A point 11 pixels inside the field's right edge, on its top row on the screen, must show
		// the red mode label.
		int x = Widget.getX(name) + Widget.getWidth(name) - 11;
		assertEquals("mode label", 0xcc0000, Phone.pixel(rgb, x, Widget.getY(name) - Widget.getScrollY(Main0.contentOf(Main0.screen))));
		Phone.key(Phone.RIGHT);
		// With the caret back at the end, two Clear presses empty "HA", and the soft key shows
		// Back again.
		Phone.key(Phone.SOFT2);
		Phone.key(Phone.SOFT2);
		assertEquals("", text(name));
		assertEquals("Back", softRight());
	}

	@Test
	public void heldKeysSwitchDigitModeAndEnterDigits() throws Exception {
		Object[] name = field("name");
		// Holding '#' for a second switches to digit mode, so '5' types "5".
		Main.canvas.keyPressed('#');
		pause();
		Main.canvas.keyReleased('#');
		Phone.key('5');
		assertEquals("5", text(name));
		Main.canvas.keyPressed('#');
		pause();
		Main.canvas.keyReleased('#');
		// A second hold returns to letters, and the '#' pressed in digit mode leaves no character
		// behind; one '5' then gives 'j'.
		assertEquals("the # typed in digit mode goes again", "5", text(name));
		Phone.key('5');
		assertEquals("5j", text(name));
		pause();
		// Holding a letter key types its digit.
		Main.canvas.keyPressed('6');
		pause();
		Main.canvas.keyReleased('6');
		assertEquals("5j6", text(name));
	}

	@Test
	public void caseModesFollowHashAndSentences() throws Exception {
		Object[] name = field("name");
		Phone.key('2');
		pause();
		Phone.key('2');
		// Only the first letter of the field is capital: '2', a pause, then '2' gives "Aa".
		assertEquals("after the first letter, lower case", "Aa", text(name));
		pause();
		Phone.key('#');
		Phone.key('3');
		pause();
		Phone.key('#');
		Phone.key('3');
		assertEquals("AaDd", text(name));
		pause();
		// '1' types '.', after which '#' gives sentence case: a capital first letter, then lower
		// case.
		Phone.key('1');
		pause();
		Phone.key('#');
		Phone.key('3');
		pause();
		Phone.key('3');
		assertEquals("after '.' '#' gives Abc", "AaDd.Dd", text(name));
	}

	@Test
	public void caretStopsAtEitherEndAndMaxLengthHolds() throws Exception {
		Object[] pin = field("pin");
		// Eight digits are pressed, but only six are kept.
		for (int i = 0; i < 8; i++)
			Phone.key('1' + i);
		assertEquals("123456", text(pin));
		// The caret stops at 6 at the end and at 0 at the start, and focus stays on the field.
		Phone.key(Phone.RIGHT);
		assertEquals(6, Widget.caretPos);
		for (int i = 0; i < 7; i++)
			Phone.key(Phone.LEFT);
		assertEquals(0, Widget.caretPos);
		assertSame(pin, Phone.focused());
		// Clear with the caret at 0 deletes nothing.
		Phone.key(-8);
		assertEquals("123456", text(pin));
		Object[] date = field("date");
		for (int i = 0; i < 4; i++)
			Phone.key('1' + i);
		// Slot 5 of the date field's refs holds the masked text, with '-' inserted after two
		// digits.
		assertEquals("mask", "12-34", Main0.refs(date)[5]);
	}

	@Test
	public void passwordShowsOnlyTheLastKey() throws Exception {
		Object[] secret = field("secret");
		// getDisplayText is private, so it is called by reflection to see what the field shows.
		Method shown = Widget.class.getDeclaredMethod("getDisplayText", Object[].class);
		shown.setAccessible(true);
		Phone.key('2');
		// The newest letter shows plainly until the pause, then turns to '*', while the value
		// keeps every letter.
		assertEquals("a", shown.invoke(null, (Object) secret));
		pause();
		assertEquals("*", shown.invoke(null, (Object) secret));
		Phone.key('3');
		assertEquals("*d", shown.invoke(null, (Object) secret));
		assertEquals("ad", text(secret));
	}

	@Test
	public void clearOnAnEmptyFieldLeavesSoft2ToItsCommand() throws Exception {
		Object[] city = field("city");
		// Clear on an empty field changes nothing, so SOFT2 keeps its Back command and returns to
		// main.
		Phone.key(-8);
		assertEquals("", text(city));
		assertEquals("Back", softRight());
		Phone.key(Phone.SOFT2);
		assertEquals("main", Main0.screen[1]);
	}

	@Test
	public void virtualKeyboardTypesSwitchesAndCloses() throws Exception {
		Object[] name = Phone.item("name");
		field("name");
		// field() closes the keyboard after focusing; a second tap on the focused field opens it.
		Phone.tapItem(name);
		assertTrue(Phone.keyboardShown());
		Phone.tapItem(Phone.vkey("h"));
		Phone.tapItem(Phone.vkey("i"));
		Phone.tapItem(Phone.vkey(" "));
		// Shift makes the next letter capital.
		Phone.tapItem(Phone.vkey("shift"));
		Phone.tapItem(Phone.vkey("Q"));
		assertEquals("hi Q", text(name));
		// Left puts the caret after the space, and clear deletes the space.
		Phone.tapItem(Phone.vkey("left"));
		Phone.tapItem(Phone.vkey("clear"));
		assertEquals("hiQ", text(name));
		Phone.tapItem(Phone.vkey("right"));
		Phone.tapItem(Phone.vkey("digits"));
		Phone.tapItem(Phone.vkey("7"));
		assertEquals("hiQ7", text(name));
		Phone.tapItem(Phone.vkey("normal"));
		Phone.tapItem(Phone.vkey("close"));
		assertFalse(Phone.keyboardShown());
	}

	@Test
	public void keyboardFollowsLocaleAndMcc() throws Exception {
		field("name");
		Phone.tapItem(Phone.item("name"));
		assertNotNull(Phone.vkey("q"));
		// Under a ru-RU locale 'й' is offered but 'ї' is not.
		Main.settings.put("midc-locale", "ru-RU");
		Phone.tapItem(Phone.item("city"));
		assertNotNull(Phone.vkey("й"));
		assertNull(Phone.vkey("ї"));
		// The first three digits of this IMSI are the mobile country code 255; with it the
		// keyboard also offers 'ї', and the locale becomes "ru+255".
		System.setProperty("IMSI", "255011234567890");
		try {
			Phone.tapItem(Phone.item("name"));
			assertNotNull(Phone.vkey("ї"));
			assertEquals("ru+255", Env.lookup("midcVirtualKeyboardLocale"));
		} finally {
			System.clearProperty("IMSI");
		}
	}

	@Test
	public void editorOpensWithTextAndConstraintsOkPutsBackBackLeaves() throws Exception {
		// Tapping the note opens the native editor with the item's text and no constraints. OK
		// writes the text back and returns to the canvas.
		Object[] note = Phone.item("note");
		Widget.setValue(note, "old");
		Phone.tapItem(note);
		TextBox box = editor();
		assertEquals("old", box.getString());
		assertEquals(TextField.ANY, box.getConstraints());
		box.setString("new text");
		Main.instance.commandAction(new Command("OK", Command.OK, 1), box);
		assertEquals("new text", text(note));
		for (int i = 0; i < 100 && !Main.canvas.isShown(); i++)
			Thread.sleep(10);
		assertTrue(Main.canvas.isShown());
		Phone.tapItem(Phone.item("number"));
		box = editor();
		assertEquals(TextField.NUMERIC, box.getConstraints());
		box.setString("42");
		// Back from the numeric editor discards "42", so the field stays empty.
		Main.instance.commandAction(new Command("Back", Command.BACK, 1), box);
		assertEquals("", text(Phone.item("number")));
	}
}
