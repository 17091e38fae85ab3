/*
 * Runs the game against a ScoreServer on a free local port and checks the online score tables. Two
 * scores are posted directly, then a quick-race lap is submitted through the results screens. The
 * test checks that all three show in ascending time order with the new entry's place. The same
 * table can be fetched from the main menu, and a stopped server or refused network access gives
 * the alert with text 103. The game takes the server address from a temporary copy of race.jad
 * that the test rewrites before starting.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OnlineScoresTest
{
	@Test
	public void submittedLapTimeShowsInItsPlaceAndALostServerGivesTheErrorAlert() throws Exception
	{
		// Binding port 0 lets the system pick a free port; the socket is closed again before the
		// server binds that port.
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		HttpServer server = ScoreServer.start(port);
		File jad = File.createTempFile("race", ".jad");
		// Every localhost:port in the jad is rewritten, so RaceCanvas.serverUrl points at the
		// server just started.
		Files.write(jad.toPath(), new String(Files.readAllBytes(Paths.get("race.jad")))
				.replaceAll("localhost:\\d+", "localhost:" + port).getBytes());
		Game.start(jad.getPath());
		String url = RaceCanvas.serverUrl;
		// Scores are times in milliseconds: 5000 shows as 00:05:00 and 999999 as 16:39:99
		// (minutes, seconds, hundredths) in the table checked below.
		new ScoreSubmitCanvas(url, 1, RaceCanvas.gameCode, RaceCanvas.portalCode, "HarbourL", "Bob", "5000");
		Game.waitFor("Bob's table", () -> RaceCanvas.resultsForm != null, 5000);
		new ScoreSubmitCanvas(url, 1, RaceCanvas.gameCode, RaceCanvas.portalCode, "HarbourL", "Cy", "999999");
		// A form of size 3 holds the heading item and both entries, which shows Cy's post has been
		// answered.
		Game.waitFor("Cy's table", () -> RaceCanvas.resultsForm.size() == 3, 5000);
		RaceCanvas.instance.display.setCurrent(RaceCanvas.mainMenu);

		GameScreen race = Game.quickRace(0);
		Game.drive(race, 90000);
		Game.waitFor("the results", () -> race.state == 1, 3000);
		Game.press(Game.FIRE);
		Game.waitFor("the name form", () -> Game.current() instanceof Form, 3000);
		race.nameField.setString("Ann");
		race.commandAction(race.confirmCommand, Game.current());
		Game.waitFor("the lap submit offer", () -> TextTable.getText(98).equals(Game.current().getTitle()), 3000);
		// Clearing resultsForm first lets the wait below see only the form built from this
		// submission's answer.
		RaceCanvas.resultsForm = null;
		race.commandAction(race.infoCommand, Game.current());
		Game.waitFor("the table", () -> RaceCanvas.resultsForm != null && Game.current() == RaceCanvas.resultsForm, 5000);
		Form table = RaceCanvas.resultsForm;
		assertEquals("HarbourL", table.getTitle());
		// The heading ends with the place the server returned, 2 here, because Ann's lap lies
		// between Bob's 5000 and Cy's 999999.
		assertEquals(TextTable.getText(111) + "2", QuickRaceTest.text(table, 0));
		assertEquals("1. Bob - 00:05:00", QuickRaceTest.text(table, 1));
		assertEquals("2. Ann - " + RaceCanvas.formatTime(race.player.bestLapTime), QuickRaceTest.text(table, 2));
		assertEquals("3. Cy - 16:39:99", QuickRaceTest.text(table, 3));
		// Back offers the race time next, then the in-race menu.
		RaceCanvas.instance.commandAction(race.startCommand, table);
		Game.waitFor("the race submit offer", () -> TextTable.getText(98).equals(Game.current().getTitle()), 3000);
		race.commandAction(race.backCommand, Game.current());
		Game.waitFor("the in-race menu", () -> Game.current() == race.menuList, 3000);
		Game.chooseAt(race, race.menuList, 0);
		// Entry 0 of the in-race menu ends the race; Game.start then only waits for the main menu
		// again.
		Game.start();

		// Fetching the lap table of the level from the main menu.
		Game.choose(RaceCanvas.mainMenu, 52);
		Game.choose(RaceCanvas.sideMenu, 100);
		RaceCanvas.resultsForm = null;
		Game.chooseAt(RaceCanvas.scoresList, 0);
		Game.waitFor("the fetched table", () -> RaceCanvas.resultsForm != null && Game.current() == RaceCanvas.resultsForm, 5000);
		// The fetched form holds the three rows with no place heading, so Ann's row sits at index
		// 1.
		assertEquals(3, RaceCanvas.resultsForm.size());
		assertEquals("2. Ann - " + RaceCanvas.formatTime(race.player.bestLapTime), QuickRaceTest.text(RaceCanvas.resultsForm, 1));
		RaceCanvas.instance.commandAction(RaceCanvas.cmdBack, RaceCanvas.resultsForm);
		Game.waitFor("the level list", () -> Game.current() == RaceCanvas.scoresList, 3000);

		// Stopping the server with no delay makes the next fetch fail, which the game reports with
		// alert 103 and a return to the main menu.
		server.stop(0);
		Game.chooseAt(RaceCanvas.scoresList, 0);
		Game.alertSays(103);
		Game.waitFor("the main menu", () -> Game.current() == RaceCanvas.mainMenu, 5000);

		// With the phone's network access refused, the fetch gives the same alert.
		org.microemu.cldc.http.Connection.setAllowNetworkConnection(false);
		Game.choose(RaceCanvas.mainMenu, 52);
		Game.choose(RaceCanvas.sideMenu, 100);
		Game.chooseAt(RaceCanvas.scoresList, 0);
		Game.alertSays(103);
	}
}
