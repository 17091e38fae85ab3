import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules a race rests on, checked on a paused race of the real game. */
public class RaceRulesTest
{
	@Test
	public void rulesOfTheRace() throws Exception
	{
		Game.start();
		GameScreen race = Game.quickRace(0);
		// The pause comes after the countdown, so the loop stops moving cars while fields are set
		// by hand.
		Game.waitFor("the countdown", () -> !race.showingCountdown, 5000);
		Thread.sleep(300);
		RaceCanvas.paused = true;
		Thread.sleep(200);
		Creep p = race.player;

		// Crossing the start without having passed every waypoint counts no lap.
		assertFalse(p.checkpointPending);
		assertEquals(0, p.checkpointsPassed);
		// A start position counts within 10 px, not further.
		p.x = race.startXs[2] + 9;
		p.y = race.startYs[2] - 9;
		assertTrue(p.isNearCheckpoint());
		p.x = race.startXs[2] + 10;
		assertFalse(p.isNearCheckpoint());

		// A rival's wreck or shot leaves the keys the player holds.
		RaceCanvas c = RaceCanvas.instance;
		c.keyPressed(c.getKeyCode(Canvas.LEFT));
		c.keyPressed(c.getKeyCode(Canvas.FIRE));
		int held = c.keyState;
		int ammo = race.cars[2].ammo;
		// A zero last fire time keeps the fire delay from refusing the shot.
		race.cars[2].lastFireTime = 0;
		race.cars[2].fireShot();
		// Zero health and one update wreck the car.
		race.cars[1].health = 0;
		race.cars[1].update();
		assertEquals(ammo - 1, race.cars[2].ammo);
		assertEquals(held, c.keyState);
		c.keyReleased(c.getKeyCode(Canvas.LEFT));
		c.keyReleased(c.getKeyCode(Canvas.FIRE));

		// Two cars that touch are pushed apart, on whichever side of the first the second is.
		Creep a = race.cars[0], b = race.cars[3];
		for (int[] d : new int[][] {{8, 6}, {-8, 6}, {8, -6}, {-8, -6}})
		{
			a.x = 100;
			a.y = 100;
			b.x = 100 + d[0];
			b.y = 100 + d[1];
			// Fixed positions are px << 10, i.e. 1024 per px: 100 px is 102400. They must agree
			// with x and y.
			a.fixedX = a.x << 10;
			a.fixedY = a.y << 10;
			b.fixedX = b.x << 10;
			b.fixedY = b.y << 10;
			a.speed = b.speed = 3000;
			race.handleCarCollision(a, b);
			assertEquals(Integer.signum(d[0]), Integer.signum(b.knockbackX));
			assertEquals(Integer.signum(d[1]), Integer.signum(b.knockbackY));
			assertEquals(-Integer.signum(d[0]), Integer.signum(a.knockbackX));
			assertEquals(-Integer.signum(d[1]), Integer.signum(a.knockbackY));
		}

		// Rank: more waypoints passed first, then the shorter way to the next one.
		for (int i = 0; i < 4; i++)
		{
			// Car 1 (7 steps) ranks 0. Cars 0 and 2 both have 5 steps, and car 2's 400 beats car
			// 0's 900, so car 0 is 2. Car 3 (3 steps) is 3.
			race.cars[i].stepsTaken = new int[] {5, 7, 5, 3}[i];
			race.cars[i].distance = new int[] {900, 500, 400, 100}[i];
		}
		assertEquals(2, race.getRank(0));
		assertEquals(0, race.getRank(1));
		assertEquals(3, race.getRank(3));
		// A finished car ranks by finish order ahead of every racer, pushing car 0 down to 3.
		race.cars[3].finished = true;
		race.cars[3].finishOrder = 0;
		assertEquals(3, race.getRank(0));
		assertEquals(0, race.getRank(3));

		// Walls: tile 10 always blocks; tile 8 blocks its upper-left half, tile 20 (the same
		// shape turned by 270 degrees) its upper-right half.
		Sprite s = new Sprite(race, race.hudIcons, (short) 0);
		race.trackMap[0][0] = 10;
		s.x = 28;
		s.y = 28;
		assertTrue(race.collidesWithWall(s));
		race.trackMap[0][0] = 8;
		assertFalse(race.collidesWithWall(s));
		s.x = 4;
		s.y = 20;
		assertTrue(race.collidesWithWall(s));
		race.trackMap[0][0] = 20;
		assertFalse(race.collidesWithWall(s));
		s.x = 28;
		s.y = 4;
		assertTrue(race.collidesWithWall(s));
	}

	@Test
	public void scoringAndTimes() throws Exception
	{
		// This test does not start the game, so texts are loaded directly.
		TextTable.loadTexts("/0");
		CarRecord level = new CarRecord(0, "Harbour", 0, 0, 2, new byte[4]);
		int points = RaceCanvas.points;
		// By place, plus the damage dealt.
		assertEquals(5250, level.computeTierScore(250, 0));
		assertEquals(5250, level.bestPoints);
		assertEquals(points + 525, RaceCanvas.points);
		assertEquals(2500, level.computeTierScore(0, 1));
		// A lower score leaves the best points unchanged.
		assertEquals(5250, level.bestPoints);
		assertEquals(0, level.computeTierScore(0, 3));
		// Cones: 500 for each of 10 not hit, never below 0.
		CarRecord cones = new CarRecord(2, "Quarry", 3, 0, 1, new byte[4]);
		// 3 cones hit leave 7 × 500 = 3500. 12 hits would be negative and give 0.
		assertEquals(3500, cones.computeTimeScore(3, 20000, 0));
		assertEquals(0, cones.computeTimeScore(12, 20000, 0));
		assertEquals(3500, cones.bestPoints);

		// The format is minutes:seconds:hundredths. 65432 ms is 1 min 5.432 s, and the thousandths
		// are dropped.
		assertEquals("00:43:05", RaceCanvas.formatTime(43050));
		assertEquals("01:05:43", RaceCanvas.formatTime(65432));
		assertEquals("59:59:99", RaceCanvas.formatTime(3599999));
	}
}
