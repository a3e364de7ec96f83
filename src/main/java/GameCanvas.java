/*
 * Runs a small phone menu screen: the constructor starts a thread whose run loop calls update,
 * repaint and serviceRepaints until running drops to 0, then asks the MIDlet to destroy itself.
 * Key events are turned by mapKey into small internal codes kept in the shared static keys, which
 * update reads and then clears on each pass. In state 1 the menu picks a language and, when
 * InGamePromo.enabled, launches a session that moves to state 2, where keys go to InGamePromo
 * until tryFinish reports it is done. The loader methods read an indexed resource file whose
 * records getRecord returns, either from a cache or by reopening the file.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/*******************************************************************************************************/
	/*************************************************** Attributes ****************************************/
	/*******************************************************************************************************/
	// Canvas
	public static int state = 0;
	/**
	 * Menu cursor, where 0 is the language row and 1 is the launch row; the modulo in update keeps
	 * it at 0 or 1.
	 */
	public static int selection = 0;
	public static Graphics currentGraphics;
	public static GameCanvas instance;
	// GamePlay
	public static int running = 1;
	/**
	 * Last code from mapKey, or 0 for none; key events write it and the game thread reads and
	 * clears it.
	 */
	public static int keys = 0;
	public static String languages[] = new String[]{"EN", "DE", "FR", "IT", "SP", "PT", "BR"};
	public static int languageIndex = 0;
	public static Image buffer;
	public static Graphics bufferGraphics;
    public static boolean initialized = false;

    /**
     * Name given to the last loadResource call; getRecord reopens this file when records is not
     * cached.
     */
    public static String resourcePath;
    public static int recordCount;
    /**
     * Start of each record, counted from the first byte after the header.
     */
    public static int[] offsets;
    /**
     * Filled only when loadResource runs with cache set; otherwise null.
     */
    public static byte[][]records;
    /*******************************************************************************************************/
	/****************************************************** Methods ****************************************/
	/*******************************************************************************************************/
	public GameCanvas()
	{
		setFullScreenMode(true);
		instance = this;
		Display.getDisplay(Gloft1Ctr100.app).setCurrent(this);
		// The canvas is already current, so repaints from the run loop reach this screen.
		new Thread(this).start();
        createBuffer();
	}
	public static final void createBuffer()
	{
		buffer = Image.createImage(128, 160);
		bufferGraphics = buffer.getGraphics();
	}
	public static final boolean tryFinish()
	{
		// Only pad keys, the right soft key, star and digits pass through; any other value reaches
		// InGamePromo.handleKey as 0.
		int keyCode = 0;
		switch(keys){
		case PAD_LEFT:keyCode = PAD_LEFT;break;
		case PAD_RIGHT:keyCode = PAD_RIGHT;break;
		case PAD_UP:keyCode = PAD_UP;break;
		case PAD_DOWN:keyCode = PAD_DOWN;break;
		case PAD_FIRE:keyCode = PAD_FIRE;break;
		case KEY_SOFT_RIGHT:keyCode = KEY_SOFT_RIGHT;break;
		default:{
			if(keys == KEY_STAR)
			{
				keyCode = KEY_STAR;
				break;
			}
			if(keys >= KEY_0 && keys <= KEY_9)
				{keyCode = keys;}
		}
		}

		boolean status = InGamePromo.handleKey(keyCode);

		// The key is used up here, so the same press is not handed over again on the next pass.
		keys = 0;


	    if(status)
	   	{
	       state = 1;
	       buffer = null;
	       bufferGraphics = null;
	       return true;
	    }
	    return false;
	}

	public static final void pause(int interval)
	{
       try{Thread.sleep(interval);}
       catch (Exception e){}
	}
	public final void run()
	{
		try
		{
			// initiate resources
            if(!initialized){
                InGamePromo.initialize();
                initialized = true;
		    }

			while(running != 0)
			{
				update();
				// serviceRepaints blocks until paint has drawn the state update just set.
				instance.repaint();
				instance.serviceRepaints();

				if(InGamePromo.exitedFinal)
				  running=0;

			}
			// An exception in the loop skips this exit call, because the catch below is empty.
			Gloft1Ctr100.app.destroyApp(true);
			System.gc();
			pause(6);
		}
		catch (Exception e){}
	}

	public static final void update()
	{
		switch(state)
		{
		// State 0 only moves on to the menu on the first pass.
		case 0: state = 1;break;
		case 1:
		{
			switch(keys)
			{
			case KEY_2:
			case PAD_UP:
			{
				if(InGamePromo.enabled)
				{
					selection += 1;
					selection = Math.abs(selection%2);
				}
			}
			break;
			case KEY_8:
			case PAD_DOWN:
			{
				if(InGamePromo.enabled)
				{
					selection -= 1;
					// In Java -1 % 2 is -1, so Math.abs turns it into 1; up and down both toggle
					// between the two rows.
					selection = Math.abs(selection%2);
				}
			}
			break;

			case KEY_4:
			case PAD_LEFT:
			{
				// Left and right change the language only on the language row, but the modulo runs
				// either way.
				if(selection == 0)
				{
					languageIndex += languages.length - 1;
				}

				// This wraps languageIndex into languages, so one step back from 0 gives 6 % 7 = 6.
				languageIndex %= languages.length;

			}
			break;
			case KEY_5:
			case PAD_FIRE:
			{
				// Launching needs the promo enabled and the launch row selected; the buffer is
				// made again because leaving state 2 sets it to null.
				if(InGamePromo.enabled && selection == 1)
				{
					state = 2;
					createBuffer();
					// The label is built from the language code, for example Loading FR for index
					// 2.
					InGamePromo.startSession("Loading " + languages[languageIndex],languageIndex);
				}
			}
				break;

			case KEY_6:
			case PAD_RIGHT:
			{
				if(selection == 0)
				{
					// Index 6 plus one gives 7, which the next line wraps to 0.
					languageIndex++;
				}

				languageIndex %= languages.length;
			}
			break;

			case KEY_SOFT_RIGHT:
			{
				// The run loop ends after this pass and then calls destroyApp.
				running = 0;
			}
			break;

			}

			// operatorVariant forces languageIndex to 2 on every update while the menu is shown.
			if(InGamePromo.operatorVariant)
			{
				languageIndex = 2;
			}
		}
		break;
		case 2:
		{
			// In this state keys go only to InGamePromo; the menu keys are not read.
			if(tryFinish())
			{
				state = 1;
				buffer = null;
				bufferGraphics = null;
			}
		}
		break;
		}
		// Clearing here means each press acts on at most one update pass, even while the key is
		// held.
		keys = 0;
	}


	/*******************************************************************************************************/
	/*****************************************Drawing Methods***********************************************/
	/*******************************************************************************************************/
	public final void paint(Graphics g)
	{
		// drawMenu and drawSoftKeys draw through currentGraphics, so it must be set before they
		// run.
		currentGraphics = g;
		switch(state)
		{
		case 1:
			drawMenu();return;

		case 2:
			// State 2 hands drawing to InGamePromo; state 0 draws nothing.
			InGamePromo.paint(g);

		default:
			break;
		}
	}

	public final void drawMenu()
	{
		// The clip and fill cover the whole 128x160 screen, so no earlier frame shows through.
		currentGraphics.setClip(0,0,128,160);
		currentGraphics.setColor(0xFFFFFF);
		currentGraphics.fillRect(0,0,128,160);

		currentGraphics.setColor(0x000000);
		currentGraphics.drawString("MAIN MENU",64,0,Graphics.TOP | Graphics.HCENTER);

		if(selection == 0)
		{
			currentGraphics.setColor(0xFF0000);
		}
		else
		{
			currentGraphics.setColor(0x000000);
		}

		currentGraphics.drawString("LANG : ", 20, 40, 0);
		currentGraphics.drawString(languages[languageIndex], 60, 40, 0);

        // The launch row is drawn only when the promo is enabled, and update moves the cursor only
        // in that case.
        if(InGamePromo.enabled)
        {
		    if(selection == 1)
		    {
			    currentGraphics.setColor(0xFF0000);
		    }
		    else
		    {
			    currentGraphics.setColor(0x000000);
		    }

		    currentGraphics.drawString("LAUNCH IGP", 20, 80, 0);
        }
		drawSoftKeys("EXIT", "SELECT");
	}

	public static final void drawSoftKeys(String left, String right)
	{
		currentGraphics.setColor(0x000000);
		// EXIT, passed as left, lands at the bottom-right, the same side as KEY_SOFT_RIGHT, which
		// ends the app.
		currentGraphics.drawString(right, 1, 159, Graphics.LEFT | Graphics.BOTTOM);
		currentGraphics.drawString(left, 127, 159, Graphics.RIGHT | Graphics.BOTTOM);
	}
	/*******************************************************************************************************/
	/*****************************************Canvas Events*************************************************/
	/*******************************************************************************************************/

	public final void showNotify()
	{
		// A key stored before the pause is dropped, as update does each pass.
		keys = 0;
	}
	public final void keyPressed(int keyCode)
	{
		// Each press overwrites any key not yet used.
		keys = mapKey(keyCode);
	}
	public final void keyReleased(int keyCode)
	{
		// A release clears keys only if it matches the stored key, so letting go of an older key
		// does not drop a newer press.
		int key = mapKey(keyCode);
		if(keys == key)
			keys = 0;
	}

	// Internal key values produced by mapKey
	public static final int KEY_0 = 1;
	public static final int KEY_1 = 2;
	public static final int KEY_2 = 3;
	public static final int KEY_3 = 4;
	public static final int KEY_4 = 5;
	public static final int KEY_5 = 6;
	public static final int KEY_6 = 7;
	public static final int KEY_7 = 8;
	public static final int KEY_8 = 9;
	public static final int KEY_9 = 10;
	public static final int KEY_STAR = 11;
	/**
	 * Pad codes sit apart from the digit range 1 to 10, so the digit check in tryFinish cannot
	 * match them.
	 */
	public static final int PAD_UP = 21;
	public static final int PAD_DOWN = 32;
	public static final int PAD_LEFT = 23;
	public static final int PAD_RIGHT = 24;
	public static final int PAD_FIRE = 25;
	public static final int KEY_SOFT_RIGHT = 26;

	/**
	 * Returns 0 for any code not listed, which update and tryFinish treat as no key.
	 */
	public static final int mapKey(int keyCode)
	{
		switch(keyCode)
		{

			case Canvas.KEY_NUM0: return KEY_0;
			case Canvas.KEY_NUM1: return KEY_1;
			case Canvas.KEY_NUM2: return KEY_2;
			case Canvas.KEY_NUM3: return KEY_3;
			case Canvas.KEY_NUM4: return KEY_4;
			case Canvas.KEY_NUM5: return KEY_5;
			case Canvas.KEY_NUM6: return KEY_6;
			case Canvas.KEY_NUM7: return KEY_7;
			case Canvas.KEY_NUM8: return KEY_8;
			case Canvas.KEY_NUM9: return KEY_9;
			case Canvas.KEY_STAR: return KEY_STAR;
			// The pound key gives the same code as star.
			case Canvas.KEY_POUND: return KEY_STAR;

			// device-specific (negative) codes for the pad and soft keys
			case -1: return PAD_UP;
			case -2: return PAD_DOWN;
			case -3: return PAD_LEFT;
			case -4: return PAD_RIGHT;
			// Both -5 and -6 count as fire.
			case -5:
			case -6: return PAD_FIRE;
			case -7: return KEY_SOFT_RIGHT;
		}
		return 0;
	}

    // Resource file: 2-byte little-endian record count, then one 4-byte little-endian offset per record, then the data
    public static final boolean loadResource(String name, boolean cache)
	{
		// Earlier state is dropped first; on failure the method returns false with resourcePath
		// already set to the new name.
		clearResource();
		resourcePath = name;
		try
		{
            System.gc();
			InputStream InputStream = "a".getClass().getResourceAsStream(name);
            System.gc();
			// For example, count bytes 0x03, 0x01 give 3 + (1 << 8) = 259.
			recordCount = InputStream.read() & 0xff;
			recordCount += ((InputStream.read() & 0xff) << 8);
			offsets = new int[recordCount];
			for(int i = 0 ; i < recordCount ; i++)
			{
				// For example, offset bytes 0x10, 0x00, 0x00, 0x00 give 16.
				offsets[i] = InputStream.read() & 0xFF;
				offsets[i]+= ((InputStream.read() & 0xFF) << 8);
				offsets[i]+= ((InputStream.read() & 0xFF) << 16);
				offsets[i]+= ((InputStream.read() & 0xFF) << 24);
			}
			if(cache)
			{
				records = new byte[recordCount][];
				// Records are read in file order straight after the header, with no skip; record i
				// spans offsets[i] to offsets[i+1], so the last offset only marks an end, and
				// zero-length records stay null.
				for(int i = 0 ; i < recordCount-1 ; i++)
				{
					int len = offsets[i+1] - offsets[i];
					if(len > 0)
					{
						records[i] = new byte[len];
		        		new DataInputStream(InputStream).readFully(records[i]);
					}
				}
			}
            InputStream.close();
			InputStream = null;
            System.gc();
            return true;
		}
		catch (Exception e){}
        return false;
	}
    public static final void clearResource()
	{
        resourcePath = null;
        offsets = null;
		records = null;
		recordCount = 0;
		System.gc();
	}
	public static final byte[] getRecord(int id,boolean copy)
	{
		// Valid ids run from 0 to recordCount - 2, because each length is the gap to the next
		// offset; zero-length records return null.
		if(id >= 0 && id < recordCount-1)
		{

			int len = offsets[id+1] - offsets[id];
			if(len == 0)return  null;
			if(records != null)
			{
				// With copy set, a copy is returned, so the caller can change it without touching the
				// cache.
				if(copy)
				{
	        		byte[] rec = new byte[len];
					System.arraycopy(records[id],0,rec,0,len);
					return rec;
				}
				// Without copy, the cached array itself is returned.
				return records[id];
			}
			byte[] rec = null;
			try
			{
				InputStream inputStream = "a".getClass().getResourceAsStream(resourcePath);
				// Skips the header of 2 + 4 * recordCount bytes plus the record offset; with 3
				// records, id 1 at offset 16 skips 2 + 12 + 16 = 30 bytes.
				inputStream.skip(2+4*recordCount+offsets[id]);
				rec = new byte[len];
				new DataInputStream(inputStream).readFully(rec);
		        inputStream.close();
                inputStream = null;
			}
			catch (Exception e){}
			System.gc();
			return rec;
		}
		return null;
	}
}
