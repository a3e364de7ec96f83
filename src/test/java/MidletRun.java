import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet headless in MicroEmulator as its users do: its classes through the MIDlet class
 * loader, its settings from the shipped JAD (with a test's own changes), keys through the display.
 * It records the links handed to the platform and keeps the last frame painted.
 */
public final class MidletRun implements EmulatorContext
{
	/**
	 * Key codes as the screen's keyPressed receives them; tests also pass digit codes 48 to 57.
	 */
	public static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_RIGHT = -7;

	/**
	 * Synchronized: filled from the MIDlet's thread and read by tests.
	 */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Held by a test, it stops the MIDlet's loop at its next repaint. */
	private final ReentrantLock gate = new ReentrantLock();
	/**
	 * Volatile: written by the repaint listener and read by the test thread.
	 */
	public volatile int[] frame;
	public volatile int frameWidth;

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();
	private final MIDlet midlet;

	/** settings: pairs of JAD key and value that replace the shipped ones; a null value drops the key. */
	public MidletRun(String... settings) throws Exception
	{
		List<String> keys = new ArrayList<String>();
		// settings must have even length, with each key at an even index and its value after it.
		for (int i = 0; i < settings.length; i += 2) keys.add(settings[i]);
		File jad = File.createTempFile("midlet", ".jad");
		jad.deleteOnExit();
		Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("midlet.jad"))))
			if (!keys.contains(line.substring(0, line.indexOf(':')))) out.write(line + "\n");
		for (int i = 0; i < settings.length; i += 2)
			if (settings[i + 1] != null) out.write(settings[i] + ": " + settings[i + 1] + "\n");
		out.close();

		displayComponent.addDisplayRepaintListener(image -> {
			// The listener takes gate before copying, so a test holding gate halts the loop in its
			// repaint.
			gate.lock();
			frame = pixels(image);
			frameWidth = image.getWidth();
			gate.unlock();
		});
		Common common = new Common(this);
		// In-memory record stores keep tests from sharing saved data; the 128 by 160 screen fixes
		// the pixel coordinates the tests check.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "160",
				"--propertiesjad", jad.getPath(), "--appclasspath", System.getProperty("midlet.classes"), "Gloft1Ctr100")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Returns only once the main menu (state 1) is up.
		waitFor(() -> get("GameCanvas", "state").equals(1));
	}

	private static int[] pixels(MutableImage image)
	{
		int[] argb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return argb;
	}

	/** The frame's colour at (x, y), as 0xRRGGBB. */
	public int pixel(int x, int y)
	{
		// Masking drops alpha, so 0 is black and colours compare as 0xRRGGBB.
		return frame[y * frameWidth + x] & 0xFFFFFF;
	}

	/** Waits for the next frames to be painted. */
	public void frames() throws Exception
	{
		// The first frame may have been begun before the call; the second is painted wholly after
		// it. Waiting also stops once the MIDlet has ended, as no frame would come.
		frame = null;
		waitFor(() -> frame != null || ended());
		frame = null;
		waitFor(() -> frame != null || ended());
	}

	public interface Step
	{
		void run() throws Exception;
	}

	/** Runs step while the MIDlet's loop waits for a repaint, as a game's own code runs in its loop. */
	public void paused(Step step) throws Exception
	{
		gate.lock();
		try
		{
			// A queued thread alone could be any thread; the stack check confirms it is the loop,
			// stopped in serviceRepaints.
			waitFor(() -> gate.hasQueuedThreads() && loopWaitsForRepaint());
			step.run();
		}
		finally
		{
			// Unlocking lets the held repaint finish and the loop go on.
			gate.unlock();
		}
	}

	private static boolean loopWaitsForRepaint()
	{
		// Scans every thread, as the loop's thread is not known here.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			String frames = Arrays.toString(stack);
			if (frames.contains("GameCanvas.run(") && frames.contains(".serviceRepaints(")) return true;
		}
		return false;
	}

	/**
	 * Presses and releases each key on the screen. The press is stored while the loop waits, and
	 * released once the loop has made a pass, so that no press falls between its read and clear.
	 */
	public void key(int... codes) throws Exception
	{
		// Fetched once, so every code in one call goes to the same screen.
		Object screen = get("Gloft1Ctr100", "screen");
		for (int code : codes)
		{
			paused(() -> screen.getClass().getMethod("keyPressed", int.class).invoke(screen, code));
			frames();
			screen.getClass().getMethod("keyReleased", int.class).invoke(screen, code);
		}
	}

	public Class<?> midletClass(String name) throws Exception
	{
		// The MIDlet's own loader is used; the test's loader would give separate classes with
		// separate statics.
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	public Object get(String className, String field) throws Exception
	{
		// Public static fields only.
		return midletClass(className).getField(field).get(null);
	}

	public void set(String className, String field, Object value) throws Exception
	{
		midletClass(className).getField(field).set(null, value);
	}

	public Object call(String className, String method, Object... args) throws Exception
	{
		// The first public method of that name is invoked statically; overloads are not told
		// apart.
		for (Method m : midletClass(className).getMethods())
			if (m.getName().equals(method)) return m.invoke(null, args);
		throw new NoSuchMethodException(method);
	}

	public MIDlet midlet()
	{
		return midlet;
	}

	public boolean ended()
	{
		// Once the MIDlet is destroyed, the emulator's current MIDlet is no longer this one.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** Loads the promo from the menu: LAUNCH IGP, then fire. */
	public void launch() throws Exception
	{
		key(DOWN, FIRE);
		waitFor(() -> get("InGamePromo", "state").equals(1) && get("GameCanvas", "state").equals(2));
	}

	public void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 10 ms and fails after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** Ends a MIDlet still running, so its loop does not outlive the test. */
	public void close() throws Exception
	{
		if (!ended())
		{
			set("GameCanvas", "running", 0);
			waitFor(this::ended);
		}
	}

	public DisplayComponent getDisplayComponent() { return displayComponent; }
	public InputMethod getDeviceInputMethod() { return inputMethod; }
	public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
	public FontManager getDeviceFontManager() { return fontManager; }
	/**
	 * Resources come through the MIDlet's class, so from the midlet.classes path.
	 */
	public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }

	public boolean platformRequest(String url)
	{
		requests.add(url);
		// False tells the MIDlet it need not exit for the request to be served; the link is only
		// recorded.
		return false;
	}
}
