import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts MainMidlet in MicroEmulator's Headless mode, once per test JVM, and drives it as a player would. */
public class Game
{
	/**
	 * Headless.main runs only on the first start in a JVM. Later calls only wait for the main
	 * menu, so a jad or rms choice made after the first start has no effect.
	 */
	static boolean started;

	static RaceCanvas start(String jad) throws Exception
	{
		if (!started)
			Headless.main(new String[] {"--usesystemclassloader", "--rms", System.getProperty("rms", "memory"), "--propertiesjad", jad, "MainMidlet"});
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
		// Null before the MIDlet has made its canvas and after it is destroyed.
		return RaceCanvas.instance == null ? null : RaceCanvas.instance.display.getCurrent();
	}

	static void waitFor(String what, BooleanSupplier done, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before the deadline, so one that already holds returns at once,
		// even with millis 0.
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
		// Negative codes (soft keys) and 42 (*) have no game action, so they are sent unchanged.
		// Any other key goes through getKeyCode.
		int code = key < 0 || key == 42 ? key : c.getKeyCode(key);
		c.keyPressed(code);
		Thread.sleep(150);
		c.keyReleased(code);
		Thread.sleep(100);
	}

	/** Picks the entry showing text index t in a list, as the phone's select key does. */
	static void choose(List list, int t) throws InterruptedException
	{
		// The text must match exactly, and the first matching entry wins.
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(TextTable.getText(t)))
			{
				chooseAt(list, i);
				return;
			}
		throw new AssertionError("no entry " + TextTable.getText(t));
	}

	static void chooseAt(List list, int i) throws InterruptedException
	{
		chooseAt(RaceCanvas.instance, list, i);
	}

	static void chooseAt(CommandListener listener, List list, int i) throws InterruptedException
	{
		// Selects and sends SELECT_COMMAND straight to the listener, without going through the
		// display.
		list.setSelectedIndex(i, true);
		listener.commandAction(List.SELECT_COMMAND, list);
		Thread.sleep(100);
	}

	/** Opens the in-race menu with the left soft key and picks text t (35 restart, 36 leave). */
	static void raceMenu(GameScreen race, int t) throws InterruptedException
	{
		press(SOFT_LEFT);
		waitFor("the in-race menu", () -> current() == race.menuList, 5000);
		// Takes index 0 if it shows text t, else 1. The other entry is assumed to be at 1.
		chooseAt(race, race.menuList, race.menuList.getString(0).equals(TextTable.getText(t)) ? 0 : 1);
	}

	/** Waits for the race of the level at index i of the quick-race list, with car 0. */
	static GameScreen quickRace(int level) throws InterruptedException
	{
		choose(RaceCanvas.mainMenu, 5);
		chooseAt(RaceCanvas.timesList, level);
		waitFor("car selection", () -> RaceCanvas.instance.currentScreen instanceof MenuScreen, 10000);
		press(FIRE);
		waitFor("the race", () -> GameScreen.instance != null && GameScreen.instance.player != null, 10000);
		return GameScreen.instance;
	}

	/** Steers the player's car with the left and right keys toward its own next waypoint until it finishes. */
	static void drive(GameScreen race, long millis) throws InterruptedException
	{
		drive(race, millis, false);
	}

	/** The same; with holdRivals the rivals are kept stunned, as a hit from a shot does, so the player wins. */
	static void drive(GameScreen race, long millis, boolean holdRivals) throws InterruptedException
	{
		RaceCanvas c = RaceCanvas.instance;
		int left = c.getKeyCode(Canvas.LEFT), right = c.getKeyCode(Canvas.RIGHT);
		long end = System.currentTimeMillis() + millis;
		while (!race.player.finished)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the player did not finish; laps " + race.player.checkpointsPassed);
			Creep p = race.player;
			// Y is negated because screen y grows downward, so 0 degrees points right and angles
			// grow counterclockwise. A target 100 right and 100 up gives 45.
			double want = Math.toDegrees(Math.atan2(-(p.targetY - p.fixedY), p.targetX - p.fixedX));
			// Wraps the difference into -180..180. Java's % keeps the sign, hence +540. Want 10,
			// heading 350: -340 becomes 200, then 20, so the car turns left.
			double turn = ((want - p.heading) % 360 + 540) % 360 - 180;
			// Both keys are released each tick so at most one is held.
			c.keyReleased(left);
			c.keyReleased(right);
			// Within 8 degrees neither key is held, which keeps the car from weaving.
			if (turn > 8)
				c.keyPressed(left);
			else if (turn < -8)
				c.keyPressed(right);
			// The stun is renewed every 25 ms tick, so it never runs out. Counting from 1 leaves
			// cars[0] unstunned.
			for (int i = 1; holdRivals && i < race.cars.length; i++)
				race.cars[i].stun(1500);
			Thread.sleep(25);
		}
		// Nothing stays held after the finish.
		c.keyReleased(left);
		c.keyReleased(right);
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

	/** Runs a static method of a test class in a new start of the game, in its own JVM, with record stores kept in home. */
	static void inNewStart(java.io.File home, Class<?> test, String method) throws Exception
	{
		String java = System.getProperty("java.home") + "/bin/java";
		// The new JVM keeps the class path. user.home and -Drms=file put record stores in home, so
		// a later call with the same home sees them.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Drms=file", "Game", test.getName(), method).inheritIO().start();
		// A non-zero exit, set by main below, fails the calling test.
		if (p.waitFor() != 0)
			throw new AssertionError(test.getName() + "." + method + " failed");
	}

	public static void main(String[] a) throws Throwable
	{
		try
		{
			Class.forName(a[0]).getMethod(a[1]).invoke(null);
			System.exit(0);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// The cause is the test's own failure. The reflection wrapper would hide it.
			e.getCause().printStackTrace();
			System.exit(1);
		}
	}

	/** Creates a season from the main menu and waits for its screen. */
	static MenuScreen newSeason(String name) throws InterruptedException
	{
		choose(RaceCanvas.mainMenu, 6);
		choose(RaceCanvas.seasonMenu, 37);
		RaceCanvas.nameField.setString(name);
		RaceCanvas.instance.commandAction(RaceCanvas.cmdSave, RaceCanvas.nameForm);
		return seasonScreen();
	}

	static MenuScreen seasonScreen() throws InterruptedException
	{
		// Mode 2 with the canvas current means the season screen shows with no alert over it.
		waitFor("the season screen", () -> MenuScreen.current != null && MenuScreen.current.mode == 2 && current() == RaceCanvas.instance, 15000);
		Thread.sleep(200);
		return MenuScreen.current;
	}

	/** Leaves a finished race through a key press, the name form if a record was set (cancelled) and the in-race menu. */
	static void leaveFinishedRace(GameScreen race) throws InterruptedException
	{
		waitFor("the results", () -> race.state == 1, 3000);
		press(Canvas.UP);
		waitFor("a form or the menu", () -> current() != RaceCanvas.instance, 3000);
		// A name form appears only after a record; cancelling it leads to the menu.
		if (current() != race.menuList)
			race.commandAction(race.cancelCommand, current());
		waitFor("the in-race menu", () -> current() == race.menuList, 3000);
		chooseAt(race, race.menuList, 0);
	}

	static void alertSays(int t) throws InterruptedException
	{
		waitFor("the alert " + TextTable.getText(t), () -> current() instanceof javax.microedition.lcdui.Alert
				&& TextTable.getText(t).equals(((javax.microedition.lcdui.Alert) current()).getString()), 3000);
	}

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, FIRE = Canvas.FIRE;
}
