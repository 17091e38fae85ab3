/*
 * Checks settings, help and how the game answers its host. Two JVM starts that share a home pick
 * colour 3 and clear setEnabled[5]. After the restart they check that both were stored and that
 * setEnabled[4] stayed on. Another test checks the controls text, the help text and the host's
 * pause and resume. Exit runs in its own JVM, where the host must take its launcher back.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest
{
	@Test
	public void colourAndOptionSurviveARestart() throws Exception
	{
		File home = Files.createTempDirectory("settings").toFile();
		Game.inNewStart(home, SettingsTest.class, "chooseColourAndTurnShadowsOff");
		Game.inNewStart(home, SettingsTest.class, "colourAndShadowsAreKept");
	}

	public static void chooseColourAndTurnShadowsOff() throws Exception
	{
		Game.start();
		Game.choose(RaceCanvas.mainMenu, 9);
		Game.choose(RaceCanvas.settingsMenu, 55);
		assertArrayEquals(Game.texts(56, 57, 58, 59, 60, 61, 62), Game.entries(RaceCanvas.iconMenu));
		// Of the seven colour entries index 3 is chosen, confirmed by alert 63 and read back as
		// carColour 3 after the restart.
		Game.chooseAt(RaceCanvas.iconMenu, 3);
		Game.alertSays(63);
		Game.choose(RaceCanvas.settingsMenu, 88);
		assertEquals(0, RaceCanvas.toggleMenu.getSelectedIndex());
		// The toggle list starts at index 0; choosing 1 clears setEnabled[5], and after the
		// restart the list shows 1 again.
		Game.chooseAt(RaceCanvas.toggleMenu, 1);
		assertFalse(RaceCanvas.setEnabled[5]);
		RaceCanvas.instance.commandAction(RaceCanvas.cmdBack, RaceCanvas.settingsMenu);
		Game.waitFor("the main menu", () -> Game.current() == RaceCanvas.mainMenu, 3000);
	}

	public static void colourAndShadowsAreKept() throws Exception
	{
		Game.start();
		assertEquals(3, RaceCanvas.carColour);
		assertFalse(RaceCanvas.setEnabled[5]);
		assertTrue(RaceCanvas.setEnabled[4]);
		Game.choose(RaceCanvas.mainMenu, 9);
		Game.choose(RaceCanvas.settingsMenu, 88);
		assertEquals(1, RaceCanvas.toggleMenu.getSelectedIndex());
	}

	@Test
	public void controlsHelpAndTheHostsPause() throws Exception
	{
		RaceCanvas c = Game.start();
		Game.choose(RaceCanvas.mainMenu, 10);
		String controls = ((StringItem) RaceCanvas.controlsForm.get(0)).getText();
		// Each action's key name must follow a colon; the star key, raw code 42, belongs to no
		// game action and is checked as the ending.
		for (int action : new int[] {Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, Canvas.UP, Canvas.FIRE, Canvas.GAME_A})
			assertTrue(controls, controls.contains(": " + c.getKeyName(c.getKeyCode(action))));
		assertTrue(controls, controls.endsWith(": " + c.getKeyName(42)));
		c.commandAction(RaceCanvas.cmdBack, RaceCanvas.controlsForm);
		Game.choose(RaceCanvas.mainMenu, 18);
		assertEquals(TextTable.getText(19), ((StringItem) RaceCanvas.helpForm.get(0)).getText());
		c.commandAction(RaceCanvas.cmdBack, RaceCanvas.helpForm);
		Game.waitFor("the main menu", () -> Game.current() == RaceCanvas.mainMenu, 3000);

		GameScreen race = Game.quickRace(0);
		Game.waitFor("the countdown", () -> !race.showingCountdown, 5000);
		MainMidlet midlet = (MainMidlet) c.midlet;
		// pauseApp sets RaceCanvas.paused, and a lapTime unchanged over 300 ms shows that the race
		// clock stopped.
		midlet.pauseApp();
		assertTrue(RaceCanvas.paused);
		Thread.sleep(200);
		long lap = race.player.lapTime;
		Thread.sleep(300);
		assertEquals(lap, race.player.lapTime);
		// Clearing needsBgRedraw first shows that startApp itself sets it.
		GameScreen.needsBgRedraw = false;
		midlet.startApp();
		assertTrue(GameScreen.needsBgRedraw);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		// Exit runs in its own JVM because it leaves RaceCanvas.instance null, which other tests
		// in this JVM cannot start from.
		Game.inNewStart(Files.createTempDirectory("exit").toFile(), SettingsTest.class, "chooseExit");
	}

	public static void chooseExit() throws Exception
	{
		RaceCanvas c = Game.start();
		assertSame(c.midlet, MIDletBridge.getCurrentMIDlet());
		Game.choose(RaceCanvas.mainMenu, 3);
		// The host takes its launcher back once the MIDlet says it is destroyed.
		Game.waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != c.midlet, 5000);
		assertNull(RaceCanvas.instance);
	}
}
