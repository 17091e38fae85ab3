/*
 * Plays quick races on the first two levels of the list. The first test drives a race to its end
 * and checks the lap count, best lap, place, bounty and points. It then enters a record name,
 * declines both online offers and finds the lap and race times under best times. The second test
 * checks that a locked car is refused with an alert while the car screen stays. It then restarts
 * the race from the in-race menu at the start positions and leaves it for the title screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class QuickRaceTest
{
	@Test
	public void raceFinishesAndANewRecordShowsUnderBestTimes() throws Exception
	{
		Game.start();
		int pointsBefore = RaceCanvas.points;
		GameScreen race = Game.quickRace(0);
		assertTrue(race.showingCountdown);
		Game.drive(race, 90000);
		Creep p = race.player;
		Game.waitFor("the results", () -> race.state == 1, 2000);
		// Two checkpoints passed at the finish, and the best lap must be shorter than the whole
		// race time.
		assertEquals(2, p.checkpointsPassed);
		assertTrue(p.bestLapTime > 0 && p.bestLapTime < p.finishTime);
		assertTrue(p.finishOrder >= 0 && p.finishOrder < 4);
		assertEquals(CarRecord.bonusThresholds[p.finishOrder] + p.totalDamage, p.bounty);
		// a tenth of the race points, plus 500 for each points pickup
		assertEquals(0, (RaceCanvas.points - pointsBefore - p.bounty / 10) % 500);

		// UP leaves the results; a new record brings up the name form with text 83.
		Game.press(Canvas.UP);
		Game.waitFor("the name form", () -> Game.current() instanceof Form, 3000);
		Form form = (Form) Game.current();
		assertEquals(TextTable.getText(83), form.getTitle());
		race.nameField.setString("Ann");
		race.commandAction(race.confirmCommand, form);
		// The online offer for the lap, then for the race, each declined.
		Game.waitFor("the lap submit offer", () -> TextTable.getText(98).equals(Game.current().getTitle()), 3000);
		race.commandAction(race.backCommand, Game.current());
		race.commandAction(race.backCommand, Game.current());
		Game.waitFor("the in-race menu", () -> Game.current() == race.menuList, 3000);
		// Entry 0 of the in-race menu ends the race; Game.start then waits for the main menu.
		Game.chooseAt(race, race.menuList, 0);
		Game.start();

		Game.choose(RaceCanvas.mainMenu, 8);
		// For the first level the details form holds the lap record at items 1 and 2 and the race
		// record at 4 and 5, each time followed by its name.
		Game.chooseAt(RaceCanvas.scoresList, 0);
		Form best = RaceCanvas.detailsForm;
		Game.waitFor("the best times", () -> Game.current() == best, 3000);
		assertEquals(RaceCanvas.formatTime(p.bestLapTime), text(best, 1));
		assertEquals("Ann", text(best, 2));
		assertEquals(RaceCanvas.formatTime(p.finishTime), text(best, 4));
		assertEquals("Ann", text(best, 5));
	}

	@Test
	public void lockedCarIsRefusedAndTheInRaceMenuRestartsAndLeaves() throws Exception
	{
		Game.start();
		Game.choose(RaceCanvas.mainMenu, 5);
		Game.chooseAt(RaceCanvas.timesList, 1);
		// Mode 1 of MenuScreen is the car selection.
		Game.waitFor("car selection", () -> MenuScreen.current != null && MenuScreen.current.mode == 1, 10000);
		MenuScreen select = MenuScreen.current;
		Thread.sleep(200);
		assertFalse(select.cursors[0].ready);
		Game.press(Canvas.RIGHT);
		Game.press(Canvas.RIGHT);
		assertEquals(2, select.selectedIndex);
		assertFalse(select.cursors[1].ready);
		// FIRE on car 2 gives alert text 78 and keeps the same car screen, so the test returns the
		// display to the canvas and goes back to car 0 with two LEFT presses.
		Game.press(Canvas.FIRE);
		Game.waitFor("the locked alert", () -> Game.current() instanceof Alert, 3000);
		assertEquals(TextTable.getText(78), ((Alert) Game.current()).getString());
		assertSame(select, RaceCanvas.instance.currentScreen);
		RaceCanvas.instance.display.setCurrent(RaceCanvas.instance);
		Game.waitFor("car selection", () -> Game.current() == RaceCanvas.instance, 3000);
		Game.press(Canvas.LEFT);
		Game.press(Canvas.LEFT);
		Game.press(Canvas.FIRE);
		Game.waitFor("the race", () -> GameScreen.instance != null && GameScreen.instance.player != null, 10000);
		GameScreen race = GameScreen.instance;

		// Three seconds let the car move off its start, so the restart check below can see it back
		// at startXs[0].
		Thread.sleep(3000);
		Creep first = race.player;
		assertNotEquals(race.startXs[0], first.x);
		Game.raceMenu(race, 35);
		// A restart builds a new player Creep, which the wait detects by identity.
		Game.waitFor("the restarted race", () -> race.player != first, 5000);
		assertEquals(race.startXs[0], race.player.x);
		assertFalse(RaceCanvas.paused);

		Game.raceMenu(race, 36);
		// Leaving clears GameScreen.instance and shows the MenuScreen2 title; FIRE then passes the
		// title so that Game.start finds the main menu.
		Game.waitFor("the title", () -> RaceCanvas.instance.currentScreen instanceof MenuScreen2, 10000);
		assertNull(GameScreen.instance);
		Game.press(Canvas.FIRE);
		Game.start();
	}

	static String text(Form f, int i)
	{
		return ((StringItem) f.get(i)).getText().trim();
	}
}
