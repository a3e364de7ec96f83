/*
 * Drives the MIDlet end to end through MidletRun, starting a fresh emulated run in each test.
 * Tests check public static fields of its classes read by reflection, pixels of the last painted
 * frame, and the links handed to the platform. Keys go through MidletRun.key, which waits for
 * frames between press and release, so checks made after a key call see the loop's response. Tests
 * that call or write the game's statics directly do so inside run.paused, while the loop is held
 * at a repaint.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** The jobs of ../shared/JOBS.md, each run through the MIDlet in MicroEmulator. */
public class JobsTest
{
	/**
	 * The current run, kept in a field so that end closes it even when an assertion fails.
	 */
	private MidletRun run;

	@After
	public void end() throws Exception
	{
		// Null when a test fails before constructing its run.
		if (run != null) run.close();
	}

	private int[] items() throws Exception
	{
		// itemIds may hold more slots than are in use, so it is cut to itemCount before
		// assertArrayEquals compares it.
		return Arrays.copyOf((int[]) run.get("InGamePromo", "itemIds"), (Integer) run.get("InGamePromo", "itemCount"));
	}

	private Object item() throws Exception
	{
		return run.get("InGamePromo", "itemType");
	}

	@Test
	public void startShowsTheMenuWithLaunchIgp() throws Exception
	{
		run = new MidletRun();
		assertEquals(Boolean.TRUE, run.get("InGamePromo", "enabled"));
		run.frames();
		// MAIN MENU is centred on the screen: its right half has dark text pixels.
		boolean rightHalf = false;
		// The band spans x 66 to 109 and y 0 to 13, and the OR makes one black pixel anywhere in
		// it enough.
		for (int x = 66; x < 110; x++)
			for (int y = 0; y < 14; y++)
				rightHalf |= run.pixel(x, y) == 0;
		assertTrue(rightHalf);
	}

	/** With no /dataIGP, or no item that the settings list, the menu has no LAUNCH IGP. */
	@Test
	public void promoIsOffWithoutItsResourceOrItems() throws Exception
	{
		// Only .class files are copied, so the MIDlet's classpath in this run holds none of the
		// shipped resources.
		File classes = Files.createTempDirectory("classes").toFile();
		for (File f : new File(System.getProperty("midlet.classes")).listFiles())
			if (f.getName().endsWith(".class")) Files.copy(f.toPath(), new File(classes, f.getName()).toPath());
		String shipped = System.getProperty("midlet.classes");
		// The property is swapped only while the run is built, and the finally block restores it
		// even if construction throws.
		System.setProperty("midlet.classes", classes.getPath());
		try
		{
			run = new MidletRun();
		}
		finally
		{
			System.setProperty("midlet.classes", shipped);
		}
		assertEquals(Boolean.FALSE, run.get("InGamePromo", "enabled"));
		// The first run is closed before the field is reused, so its loop does not keep running.
		run.close();
		// Each promo link setting is set to DEL or NO, or dropped by a null value, so no item has
		// a link while the resource is present.
		run = new MidletRun("URL-APAL", "DEL", "URL-BRBO", "DEL", "URL-MDPL", "DEL", "URL-WH-DEHO", "NO", "URL-WH-ASP3", "NO",
				"URL-WH-RF07", "DEL", "URL-WH", null, "URL-BS-GANG", null, "URL-BS-MHMP", null, "URL-BS-BBRK", null,
				"URL-BS", null, "URL-OPERATOR", null, "URL-ARCADE", "DEL", "URL-RECOMMEND", "sms:5550100");
		assertEquals(Boolean.FALSE, run.get("InGamePromo", "enabled"));
		// Selection stays 0 after DOWN because there is no second entry, and state 1 shows that
		// FIRE did not open the promo.
		run.key(MidletRun.DOWN, MidletRun.FIRE);
		assertEquals(0, run.get("GameCanvas", "selection"));
		assertEquals(1, run.get("GameCanvas", "state"));
	}

	@Test
	public void languageCyclesAndUpDownMoveSelection() throws Exception
	{
		run = new MidletRun();
		// The language index moves 0 to 1 to 2, then back to 1.
		run.key(MidletRun.RIGHT, MidletRun.RIGHT, MidletRun.LEFT);
		assertEquals(1, run.get("GameCanvas", "languageIndex"));
		// The index moves from 1 to 0, then wraps to 6.
		run.key(MidletRun.LEFT, MidletRun.LEFT);
		assertEquals(6, run.get("GameCanvas", "languageIndex"));
		// RIGHT wraps from 6 back to 0.
		run.key(MidletRun.RIGHT);
		assertEquals(0, run.get("GameCanvas", "languageIndex"));
		run.key(MidletRun.DOWN);
		assertEquals(1, run.get("GameCanvas", "selection"));
		// With the second row selected, RIGHT leaves the language at 0, and UP returns the
		// selection to 0.
		run.key(MidletRun.RIGHT, MidletRun.UP);
		assertEquals(0, run.get("GameCanvas", "languageIndex"));
		assertEquals(0, run.get("GameCanvas", "selection"));
	}

	@Test
	public void exitEndsTheMidletWithNoLink() throws Exception
	{
		run = new MidletRun();
		run.key(MidletRun.SOFT_RIGHT);
		run.waitFor(run::ended);
		assertEquals(Collections.emptyList(), run.requests);
	}

	@Test
	public void resumePutsTheSameScreenBackAndDropsAStoredKey() throws Exception
	{
		run = new MidletRun();
		Object screen = run.get("Gloft1Ctr100", "screen");
		// The stored key value 26 must be cleared to 0 by the pause and start cycle.
		run.paused(() -> {
			run.set("GameCanvas", "keys", 26);
			MIDletBridge.getMIDletAccess(run.midlet()).pauseApp();
			MIDletBridge.getMIDletAccess(run.midlet()).startApp();
			assertEquals(0, run.get("GameCanvas", "keys"));
		});
		run.frames();
		assertFalse(run.ended());
		assertSame(screen, run.get("Gloft1Ctr100", "screen"));
		assertSame(screen, MIDletBridge.getMIDletAccess(run.midlet()).getDisplayAccess().getCurrent());
	}

	@Test
	public void launchLoadsThePromoAndShowsItemZero() throws Exception
	{
		run = new MidletRun();
		// RIGHT moves the language from 0 to 1, which gives the DE title below.
		run.key(MidletRun.RIGHT);
		run.launch();
		assertEquals("Loading DE", run.get("InGamePromo", "title"));
		assertEquals(0, item());
		run.frames();
		// the image of item 0 and the right arrow icon
		assertEquals(0x3060FF, run.pixel(64, 30));
		assertEquals(0xFFFFFF, run.pixel(120, 80) | run.pixel(121, 80) | run.pixel(122, 80));
		// a text is measured on at most ten lines
		int[] heights = new int[2];
		run.paused(() -> {
			// The strings are 18 and 20 characters, holding nine and ten digit-newline pairs.
			// skipDraw is set before each call, so the call only measures.
			for (int breaks = 9; breaks <= 10; breaks++)
			{
				run.set("InGamePromo", "skipDraw", true);
				run.call("InGamePromo", "drawText", "0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n".substring(0, 2 * breaks), null, 0, 0, 0);
				heights[breaks - 9] = (Integer) run.get("InGamePromo", "textHeight");
			}
		});
		assertEquals(heights[0], heights[1]);
	}

	@Test
	public void browsingWrapsAndSkipsTheNumberEntry() throws Exception
	{
		run = new MidletRun();
		run.launch();
		// Item 6 is absent by default. LEFT from 0 lands on 7 and RIGHT from 7 returns to 0, so
		// browsing passes over 8 although it is listed.
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 7, 8}, items());
		run.key(MidletRun.LEFT);
		assertEquals(7, item());
		run.key(MidletRun.RIGHT);
		assertEquals(0, item());
		run.key(MidletRun.RIGHT, MidletRun.RIGHT, MidletRun.RIGHT);
		assertEquals(3, item());
		run.key(MidletRun.LEFT);
		assertEquals(2, item());
	}

	@Test
	public void groupCursorMovesOverTheListedOptions() throws Exception
	{
		run = new MidletRun();
		run.launch();
		// Three RIGHTs reach item 3, and four DOWNs leave the row at 3. UP then FIRE opens the
		// row-2 link.
		run.key(MidletRun.RIGHT, MidletRun.RIGHT, MidletRun.RIGHT, MidletRun.DOWN, MidletRun.DOWN, MidletRun.DOWN,
				MidletRun.DOWN);
		assertEquals(3, run.get("InGamePromo", "selectedRow"));
		run.key(MidletRun.UP, MidletRun.FIRE);
		assertEquals("http://localhost/action/three", run.get("InGamePromo", "launchUrl"));
		// SOFT_RIGHT declines the pending link. Two RIGHTs then reach item 5, where the second row
		// holds the arcade link.
		run.key(MidletRun.SOFT_RIGHT, MidletRun.RIGHT, MidletRun.RIGHT, MidletRun.DOWN, MidletRun.FIRE);
		assertEquals("http://localhost/operator/arcade", run.get("InGamePromo", "launchUrl"));
	}

	@Test
	public void openingALinkAsksThenHandsItToThePlatform() throws Exception
	{
		run = new MidletRun();
		run.launch();
		// FIRE on item 0 only asks. SOFT_RIGHT declines and clears launchUrl, and FIRE twice asks
		// and confirms.
		run.key(MidletRun.FIRE);
		assertEquals(Boolean.TRUE, run.get("InGamePromo", "exiting"));
		run.key(MidletRun.SOFT_RIGHT);
		assertEquals(Boolean.FALSE, run.get("InGamePromo", "exiting"));
		assertNull(run.get("InGamePromo", "launchUrl"));
		run.key(MidletRun.FIRE, MidletRun.FIRE);
		run.waitFor(run::ended);
		assertEquals(Collections.singletonList("http://localhost/games/racing"), run.requests);
	}

	@Test
	public void recommendBuildsTheGiftLink() throws Exception
	{
		run = new MidletRun("URL-RECOMMEND", "Try it: http://localhost/r?g=1");
		run.launch();
		// LEFT reaches item 7, and FIRE there moves to item 8.
		run.key(MidletRun.LEFT, MidletRun.FIRE);
		assertEquals(8, item());
		run.key(MidletRun.FIRE);
		assertEquals(24, run.get("InGamePromo", "infoTextId"));
		// Codes 49 to 51 are the keys 1, 2 and 3. SOFT_RIGHT leaves the entry and goes back to
		// item 7.
		run.key(49, 50, 51, MidletRun.SOFT_RIGHT);
		assertEquals(7, item());
		// Keys 4, 2, 0 and 9 are typed, and LEFT removes the last digit, which leaves "420".
		run.key(MidletRun.FIRE, 52, 50, 48, 57, MidletRun.LEFT);
		assertEquals("420", run.get("InGamePromo", "inputText"));
		run.key(MidletRun.FIRE, MidletRun.FIRE);
		run.waitFor(run::ended);
		// The link is the URL-RECOMMEND value with the gift parameters appended.
		assertEquals(Collections.singletonList("http://localhost/r?g=1&GIFT=yes&SMSF=ECA"), run.requests);
	}

	@Test
	public void leavingThePromoReturnsToTheMenuAndItLaunchesAgain() throws Exception
	{
		run = new MidletRun();
		run.launch();
		// RIGHT moves off item 0 before SOFT_RIGHT leaves, yet the relaunch below starts at item 0
		// again.
		run.key(MidletRun.RIGHT, MidletRun.SOFT_RIGHT);
		run.waitFor(() -> run.get("GameCanvas", "state").equals(1));
		run.key(MidletRun.FIRE);
		run.waitFor(() -> run.get("InGamePromo", "state").equals(1) && run.get("GameCanvas", "state").equals(2));
		assertEquals(0, item());
	}

	@Test
	public void operatorVariantShowsItemSixAndKeepsFrench() throws Exception
	{
		// In this operator variant, RIGHT from language 0 gives index 2, and the title is French.
		run = new MidletRun("URL-ORANGE", "1");
		run.key(MidletRun.RIGHT);
		assertEquals(2, run.get("GameCanvas", "languageIndex"));
		run.launch();
		assertEquals("Loading FR", run.get("InGamePromo", "title"));
		assertArrayEquals(new int[] {0, 1, 2, 6}, items());
		// LEFT from 0 wraps to 6, the last listed item.
		run.key(MidletRun.LEFT);
		assertEquals(6, item());
		assertNotNull(run.get("InGamePromo", "promoImage"));
		run.frames();
		// the image of item 6 at the top, the promotion image at the bottom right
		assertEquals(0xFF8000, run.pixel(64, 20));
		assertEquals(0xFFFFFF, run.pixel(85, 120));
	}

	@Test
	public void settingsDropOptionsAndUnlinkItems() throws Exception
	{
		// Item 0 loses its link and leaves the list. Option counts drop, and FIRE on items 1 and 2
		// opens no confirmation.
		run = new MidletRun("URL-WH-ASP3", "NO", "URL-WH", "DEL", "URL-APAL", "DEL", "URL-BRBO", "NO", "URL-MDPL", null);
		run.launch();
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 7, 8}, items());
		assertEquals(2, ((int[]) run.get("InGamePromo", "optionCounts"))[0]);
		run.key(MidletRun.FIRE);
		assertEquals(Boolean.FALSE, run.get("InGamePromo", "exiting"));
		run.key(MidletRun.RIGHT, MidletRun.FIRE);
		assertEquals(Boolean.FALSE, run.get("InGamePromo", "exiting"));
		run.key(MidletRun.RIGHT, MidletRun.DOWN, MidletRun.DOWN, MidletRun.FIRE);
		assertEquals("http://localhost/action/three", run.get("InGamePromo", "launchUrl"));
	}

	@Test
	public void aGameOpensAndDrivesThePromo() throws Exception
	{
		run = new MidletRun();
		run.paused(() -> {
			// startWithText sets the language index to 3 and returns without loading. Each
			// isResourceReady call advances the load, which is still unfinished after fifteen
			// calls.
			run.call("InGamePromo", "startWithText", "Loading", 3);
			assertEquals(3, run.get("GameCanvas", "languageIndex"));
			for (int step = 0; step < 15; step++)
				assertEquals(Boolean.FALSE, run.call("InGamePromo", "isResourceReady"));
			assertEquals(1, run.get("InGamePromo", "state"));
			// A RIGHT bit cleared before the next call has no effect, so the item stays 0. Left
			// set, it moves to item 1.
			run.call("InGamePromo", "setFlagBits", MidletRun.RIGHT);
			run.call("InGamePromo", "clearFlagBits", MidletRun.RIGHT);
			run.call("InGamePromo", "isResourceReady");
			assertEquals(0, item());
			run.call("InGamePromo", "setFlagBits", MidletRun.RIGHT);
			run.call("InGamePromo", "isResourceReady");
			assertEquals(1, item());
			// After SOFT_RIGHT, the first call returns false and the second returns true, with the
			// menu state back to 1.
			run.call("InGamePromo", "setFlagBits", MidletRun.SOFT_RIGHT);
			assertEquals(Boolean.FALSE, run.call("InGamePromo", "isResourceReady"));
			assertEquals(Boolean.TRUE, run.call("InGamePromo", "isResourceReady"));
			assertEquals(1, run.get("GameCanvas", "state"));
		});
	}
}
