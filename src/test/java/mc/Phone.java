package mc;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts mc.Main in MicroEmulator in this JVM and drives it through MainCanvas. */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	static synchronized void start() throws Exception {
		if (Main.instance == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "mc.Main"});
			for (int i = 0; i < 500 && (Main.canvas == null || !Main.canvas.isShown()); i++)
				Thread.sleep(10);
		}
		idle();
	}

	/** Waits until the command queue is empty. */
	static void idle() throws InterruptedException {
		for (int i = 0; i < 3000 && !Main0.queue.isEmpty(); i++)
			Thread.sleep(10);
	}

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
		Main.canvas.pointerDragged((x + toX) / 2, (y + toY) / 2);
		Main.canvas.pointerDragged(toX, toY);
		Main.canvas.pointerReleased(toX, toY);
		idle();
	}

	static void run(String command) throws InterruptedException {
		Main0.runCommand(command);
		idle();
	}

	/** The focused leaf item of the top screen or dialog. */
	static Object[] focused() {
		Object[] e = Main0.contentOf(Main0.topDialog());
		while (Widget.getSelectedIndex(e) >= 0 && (Widget.isContainer(e) || Widget.getType(e) == 16))
			e = Widget.getType(e) == 16 ? Widget.getContent(e) : Widget.getChild(e, Widget.getSelectedIndex(e));
		return e;
	}

	static String focusedText() {
		return Widget.getValue(focused());
	}

	/** Paints the app into a new image and returns its pixels, row by row. */
	static int[] paint() {
		Image image = Image.createImage(Main0.screenWidth, Main0.screenHeight);
		Main.paint(image.getGraphics());
		int[] rgb = new int[Main0.screenWidth * Main0.screenHeight];
		image.getRGB(rgb, 0, Main0.screenWidth, 0, 0, Main0.screenWidth, Main0.screenHeight);
		return rgb;
	}

	static int pixel(int[] rgb, int x, int y) {
		return rgb[y * Main0.screenWidth + x] & 0xffffff;
	}
}
