import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts MainMidlet in MicroEmulator's Headless mode, once per test JVM, and drives it as a player would. */
public class Game
{
	static boolean started;

	static RaceCanvas start(String jad) throws Exception
	{
		if (!started)
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "MainMidlet"});
		started = true;
		waitFor("the main menu", () -> current() == RaceCanvas.mainMenu, 20000);
		return RaceCanvas.instance;
	}

	static RaceCanvas start() throws Exception
	{
		return start("race.jad");
	}

	static Displayable current()
	{
		return RaceCanvas.instance == null ? null : RaceCanvas.instance.display.getCurrent();
	}

	static void waitFor(String what, BooleanSupplier done, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Presses and releases a game action (Canvas.LEFT, FIRE, ...) or, when negative or 42, a raw key code. */
	static void press(int key) throws InterruptedException
	{
		RaceCanvas c = RaceCanvas.instance;
		int code = key < 0 || key == 42 ? key : c.getKeyCode(key);
		c.keyPressed(code);
		Thread.sleep(150);
		c.keyReleased(code);
		Thread.sleep(100);
	}

	/** Picks the entry showing text index t in a list, as the phone's select key does. */
	static void choose(List list, int t) throws InterruptedException
	{
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(TextTable.getText(t)))
			{
				list.setSelectedIndex(i, true);
				RaceCanvas.instance.commandAction(List.SELECT_COMMAND, list);
				Thread.sleep(100);
				return;
			}
		throw new AssertionError("no entry " + TextTable.getText(t));
	}

	static String[] entries(List list)
	{
		String[] s = new String[list.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = list.getString(i);
		return s;
	}

	static String[] texts(int... t)
	{
		String[] s = new String[t.length];
		for (int i = 0; i < t.length; i++)
			s[i] = TextTable.getText(t[i]);
		return s;
	}

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, FIRE = Canvas.FIRE;
}
