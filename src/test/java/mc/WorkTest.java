/*
 * Drives the emulated phone with Phone.run command strings and checks the results through
 * Env.lookup and through what is left on disk: the MIDlet file cache under the emulator's
 * filesystem roots, the SMS outbox in the home folder, and the screen's pixels. Before every test,
 * start() starts the phone and runs a bare delete, which the first test shows leaves the cache
 * empty.
 */
package mc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class WorkTest {
	/**
	 * Each subfolder of this folder is a file root; cache() and the root test read these folders
	 * directly.
	 */
	private static final File FS = new File(System.getProperty("user.home"), ".microemulator/filesystem");

	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.run("delete");
	}

	/**
	 * Takes the midccache folder of the first root that has one, so cache("") is that folder
	 * itself; with no such root it returns null.
	 */
	private static File cache(String name) {
		File[] roots = FS.listFiles();
		for (int i = 0; roots != null && i < roots.length; i++)
			if (new File(roots[i], "midccache").isDirectory())
				return new File(new File(roots[i], "midccache"), name);
		return null;
	}

	@Test
	public void fileCacheSavesLoadsCopiesAndDeletes() throws Exception {
		Phone.run("save /t.txt hello world; load r /t.txt");
		assertEquals("hello world", Env.lookup("r"));
		assertEquals("hello world", new String(Files.readAllBytes(cache("t.txt").toPath()), "UTF-8"));
		// Copying a path onto itself brings in the JAR's bundled file of that name.
		Phone.run("copy /hello.txt /hello.txt; load r /hello.txt");
		assertEquals("Hello from the JAR\n", Env.lookup("r"));
		// Once the file is cached, a second copy must not overwrite it, so the saved text
		// survives.
		Phone.run("save /hello.txt changed; copy /hello.txt /hello.txt; load r /hello.txt");
		assertEquals("copied once", "changed", Env.lookup("r"));
		Phone.run("delete /t.txt");
		assertFalse(cache("t.txt").exists());
		// A delete with a path removes only that file.
		assertTrue(cache("hello.txt").exists());
		Phone.run("delete");
		assertEquals(0, cache("").list().length);
	}

	@Test
	public void aLabelThatEmptiesIsBlankedOnTheScreen() throws Exception {
		Phone.at("work");
		Phone.run("copy /hello.txt /hello.txt; load result /hello.txt");
		Object[] label = Phone.page(5);
		// Only the label's rows are compared, from the top that reveal returns down to top plus
		// its height.
		int top = Phone.reveal(label), bottom = top + Widget.getHeight(label);
		Main0.repaintAll();
		Thread.sleep(200);
		Phone.run("load result /missing.txt");
		// A pixel that differs from a full repaint would mean text from the earlier value was left
		// in place.
		int[] shown = Phone.shown(), full = Phone.paint();
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < Main0.screenWidth; x++)
				assertEquals(Phone.pixel(full, x, y), Phone.pixel(shown, x, y));
	}

	@Test
	public void missingFilesDirectoriesAndEveryRoot() throws Exception {
		Phone.run("save /a.txt x; load r /missing.txt");
		assertEquals("", Env.lookup("r"));
		// A folder in the cache that bears the requested name must read as empty.
		assertTrue(cache("dir").mkdir());
		Phone.run("load r /dir");
		assertEquals("a directory is not read", "", Env.lookup("r"));
		cache("dir").delete();
		File[] roots = FS.listFiles();
		// Setting r to x first means an empty r can only come from the load.
		Phone.run("set r x; load r file:///" + roots[0].getName() + "/missing.txt");
		assertEquals("a missing file named in full is not read", "", Env.lookup("r"));
		File last = new File(roots[roots.length - 1], "found.txt");
		Files.write(last.toPath(), "on a root".getBytes("UTF-8"));
		try {
			Phone.run("load r file://*/found.txt");
			assertEquals("on a root", Env.lookup("r"));
		} finally {
			last.delete();
		}
	}

	@Test
	public void smsSendsThroughWmaToTheOutbox() throws Exception {
		File outbox = new File(System.getProperty("user.home"), "sms-outbox.txt");
		outbox.delete();
		Phone.run("sms r 5550100 Hi there");
		assertEquals("", Env.lookup("r"));
		assertEquals("sms to 5550100: Hi there\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
		// A number with letters is refused, and the failure text ends up in r.
		Phone.run("sms r 555-abc Hi");
		assertTrue(Env.lookup("r"), Env.lookup("r").startsWith("Failed to SMS"));
	}

	@Test
	public void urlGoesToPlatformRequest() throws Exception {
		Phone.run("set r x; url r tel:5550100");
		assertEquals("", Env.lookup("r"));
		// Handling the platform request must leave the test MIDlet current.
		assertSame(Main.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
