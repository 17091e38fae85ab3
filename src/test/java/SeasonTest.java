/*
 * Runs a season across two JVM starts that share a temporary home, so record stores written with
 * -Drms=file in the first are read by the second. The first start refuses an empty name, creates a
 * season and finds the third level locked. It then wins the first level with the rivals stunned
 * and buys a shot, writing the points and bounty after the race to a file. The second start
 * refuses the same name, loads the season and compares it with that file. It then deletes the
 * season and checks that the record store is empty.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SeasonTest
{
	@Test
	public void seasonIsRacedSavedLoadedAndDeleted() throws Exception
	{
		// Each call runs one method in a fresh JVM and fails if that JVM exits nonzero.
		File home = Files.createTempDirectory("season").toFile();
		Game.inNewStart(home, SeasonTest.class, "raceTheFirstLevel");
		Game.inNewStart(home, SeasonTest.class, "loadAndDelete");
	}

	static File expected()
	{
		// Both starts get user.home set to the same directory, so this file carries values from
		// the first to the second.
		return new File(System.getProperty("user.home"), "expected");
	}

	public static void raceTheFirstLevel() throws Exception
	{
		Game.start();
		Game.choose(RaceCanvas.mainMenu, 6);
		// With no saved season the menu holds only entry 37.
		assertArrayEquals(Game.texts(37), Game.entries(RaceCanvas.seasonMenu));
		Game.choose(RaceCanvas.seasonMenu, 37);
		// An empty name is refused with alert text 42.
		RaceCanvas.nameField.setString("");
		RaceCanvas.instance.commandAction(RaceCanvas.cmdSave, RaceCanvas.nameForm);
		Game.alertSays(42);
		MenuScreen screen = Game.newSeason("Kim");
		assertEquals(0, RaceCanvas.points);
		assertEquals(5, RaceCanvas.gold);

		// The third level is locked until the points reach its threshold.
		Game.press(Canvas.DOWN);
		Game.press(Canvas.DOWN);
		assertEquals("Quarry", RaceCanvas.selectedLevel.name);
		// Quarry is the third level, and a new season's totalScore does not reach its threshold.
		assertFalse(RaceCanvas.selectedLevel.reachedThreshold(RaceCanvas.totalScore));
		Game.press(Canvas.FIRE);
		Game.alertSays(30);
		RaceCanvas.instance.display.setCurrent(RaceCanvas.instance);
		Game.waitFor("the season screen", () -> Game.current() == RaceCanvas.instance, 3000);
		Game.press(Canvas.UP);
		Game.press(Canvas.UP);
		assertEquals("Harbour", RaceCanvas.selectedLevel.name);

		Game.press(Canvas.FIRE);
		Game.waitFor("the race", () -> GameScreen.instance != null && GameScreen.instance.player != null, 10000);
		GameScreen race = GameScreen.instance;
		assertEquals(5, race.player.ammo);
		Game.drive(race, 90000, true);
		int bounty = race.player.bounty;
		Game.leaveFinishedRace(race);
		screen = Game.seasonScreen();
		assertEquals(bounty, RaceCanvas.selectedLevel.bestPoints);
		// The gain is a tenth of the bounty plus 500 per points pickup, so the rest divides by
		// 500; e.g. bounty 5250 with one pickup gives 525 + 500 = 1025.
		assertEquals(0, (RaceCanvas.points - bounty / 10) % 500);
		// The won bounty lifts totalScore to the third level's threshold.
		assertTrue(((CarRecord) RaceCanvas.levels.elementAt(2)).reachedThreshold(RaceCanvas.totalScore));
		Files.write(expected().toPath(), (RaceCanvas.points + " " + bounty).getBytes());

		// The shop sells a shot for 100 points.
		int points = RaceCanvas.points;
		Game.press(Game.STAR);
		assertEquals(1, screen.phase);
		Game.press(Canvas.FIRE);
		// Gold rises from 5 to 6 and points fall by 100.
		assertEquals(6, RaceCanvas.gold);
		assertEquals(points - 100, RaceCanvas.points);
	}

	public static void loadAndDelete() throws Exception
	{
		String[] saved = new String(Files.readAllBytes(expected().toPath())).split(" ");
		Game.start();
		Game.choose(RaceCanvas.mainMenu, 6);
		// A saved season adds entries 38 and 39 around 37.
		assertArrayEquals(Game.texts(38, 37, 39), Game.entries(RaceCanvas.seasonMenu));
		Game.choose(RaceCanvas.seasonMenu, 37);
		RaceCanvas.nameField.setString("Kim");
		RaceCanvas.instance.commandAction(RaceCanvas.cmdSave, RaceCanvas.nameForm);
		// Reusing the name Kim is refused with alert text 43.
		Game.alertSays(43);

		Game.choose(RaceCanvas.mainMenu, 6);
		Game.choose(RaceCanvas.seasonMenu, 38);
		assertArrayEquals(new String[] {"Kim"}, Game.entries(RaceCanvas.loadMenu));
		Game.chooseAt(RaceCanvas.loadMenu, 0);
		Game.seasonScreen();
		assertEquals(Integer.parseInt(saved[0]), RaceCanvas.points);
		assertEquals(Integer.parseInt(saved[1]), ((CarRecord) RaceCanvas.levels.elementAt(0)).bestPoints);
		// A win (5000 points and more) opens the levels up to the fifth in quick race too.
		assertEquals(5, RaceCanvas.unlockedLevel);

		// The left soft key leaves the season screen for the main menu.
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("the main menu", () -> Game.current() == RaceCanvas.mainMenu, 3000);
		Game.choose(RaceCanvas.mainMenu, 6);
		Game.choose(RaceCanvas.seasonMenu, 39);
		Game.chooseAt(RaceCanvas.deleteMenu, 0);
		Game.alertSays(40);
		// Deleting the only season empties the list, the name vector and the "seasons" record
		// store.
		assertEquals(0, RaceCanvas.deleteMenu.size());
		assertEquals(0, RaceCanvas.seasonNames.size());
		RecordStore store = RecordStore.openRecordStore("seasons", false);
		assertEquals(0, store.getNumRecords());
		store.closeRecordStore();
	}
}
