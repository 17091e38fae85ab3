/*
 * Checks a new season's cheat and its shop. Sixty presses of the star key turn on the cheat. The
 * shop then refuses a purchase, giving the alert with text 65 both before and after the race.
 * Winning the mode-3 level with the rivals held stunned sets unlock flag 1, stores 3 under "lock"
 * and gives a bonus of 1. All steps act on the one emulated game through RaceCanvas statics, so
 * each step waits for the expected display before pressing keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChallengeTest
{
	@Test
	public void cheatShopAndAWonChallengeUnlockTheRivalsCar() throws Exception
	{
		Game.start();
		MenuScreen screen = Game.newSeason("Lee");
		assertFalse(RaceCanvas.unlockFlags[1]);

		// Sixty presses of * switch the cheat on; each also switches between levels and shop.
		for (int i = 0; i < 60; i++)
		{
			// The star goes in as raw key code 42, with sleeps between press and release so the
			// canvas sees each as a separate event.
			RaceCanvas.instance.keyPressed(Game.STAR);
			Thread.sleep(60);
			RaceCanvas.instance.keyReleased(Game.STAR);
			Thread.sleep(60);
		}
		Game.waitFor("the cheat alert", () -> Game.current() instanceof Alert, 3000);
		assertTrue(RaceCanvas.cheatEnabled);
		RaceCanvas.instance.display.setCurrent(RaceCanvas.instance);
		Game.waitFor("the season screen", () -> Game.current() == RaceCanvas.instance, 3000);
		assertEquals(0, screen.phase);

		// The shop refuses a purchase without points.
		Game.press(Game.STAR);
		assertEquals(1, screen.phase);
		Game.press(Canvas.FIRE);
		Game.alertSays(65);
		// Gold stays at the new season's 5, so the refused purchase took nothing.
		assertEquals(5, RaceCanvas.gold);
		RaceCanvas.instance.display.setCurrent(RaceCanvas.instance);
		Game.waitFor("the season screen", () -> Game.current() == RaceCanvas.instance, 3000);
		Game.press(Game.STAR);

		Game.press(Canvas.DOWN);
		// One press down moves the selection from the first level to the one whose mode is 3.
		assertEquals(3, RaceCanvas.selectedLevel.mode);
		Game.press(Canvas.FIRE);
		Game.waitFor("the race", () -> GameScreen.instance != null && GameScreen.instance.player != null, 10000);
		GameScreen race = GameScreen.instance;
		Game.drive(race, 90000, true);
		assertEquals(0, race.player.finishOrder);
		Game.leaveFinishedRace(race);

		screen = Game.seasonScreen();
		assertEquals(2, screen.phase);
		assertTrue(RaceCanvas.unlockFlags[1]);
		assertEquals(3, RaceCanvas.instance.persistInt("lock", 0, false));
		Game.press(Canvas.FIRE);
		assertEquals(0, screen.phase);
		assertEquals(1, RaceCanvas.bonus);

		// The cheat's unlimited supplies came back full, so the shop refuses even with points.
		assertTrue(RaceCanvas.points >= 100);
		Game.press(Game.STAR);
		Game.press(Canvas.FIRE);
		Game.alertSays(65);
		// After the won race gold reads 10, and the second refusal leaves it there.
		assertEquals(10, RaceCanvas.gold);
	}
}
