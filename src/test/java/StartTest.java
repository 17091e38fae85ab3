/*
 * Starts the emulator directly rather than through Game.start, to catch the splash. It then checks
 * the title and the main menu's title and eight entries.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startShowsSplashThenTitleThenMainMenu() throws Exception
	{
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "race.jad", "MainMidlet"});
		// Marking started keeps Game.start from launching the emulator a second time.
		Game.started = true;
		Game.waitFor("the splash", () -> RaceCanvas.instance != null && RaceCanvas.instance.currentScreen instanceof MenuScreen2, 10000);
		MenuScreen2 splash = (MenuScreen2) RaceCanvas.instance.currentScreen;
		assertTrue(splash.splashActive);
		Game.waitFor("the title", () -> !splash.splashActive, 10000);
		assertSame(RaceCanvas.instance, Game.current());
		Game.start();
		assertEquals(TextTable.getText(0), RaceCanvas.mainMenu.getTitle());
		assertArrayEquals(Game.texts(6, 5, 8, 52, 9, 10, 18, 3), Game.entries(RaceCanvas.mainMenu));
	}
}
