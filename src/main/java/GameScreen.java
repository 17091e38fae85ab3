import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class GameScreen extends AppCanvas implements CommandListener
{
	// Instance reference (static)
	public static GameScreen instance = null;
	// Tile dimensions (static)
	public static int tileWidth = 32;
	public static int tileHeight = 32;
	// Laps in the race
	public int lapCount = 0;
	// UI Components for menus
	public List menuList;
	public Form infoForm;
	// Tick counter
	public int tick = 0;
	// Dialog state
	public int dialogType = -1;
	public long startTime = 1L;
	// Small font
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// UI Commands
	public Command startCommand = new Command(TextTable.getText(33), Command.BACK, 0);
	public Command infoCommand = new Command(TextTable.getText(33), Command.OK, 0);
	public Command backCommand = new Command(TextTable.getText(34), Command.BACK, 0);
	public Command confirmCommand = new Command(TextTable.getText(33), Command.OK, 0);
	public Command cancelCommand = new Command(TextTable.getText(34), Command.BACK, 0);
	public TextField nameField;
	// Start line sprites
	public Vector sprites = new Vector<>();
	// Flash timer
	public long lastFlashTime;
	// Background redraw flag
	public static boolean needsBgRedraw = false;
	// Map offset (scrolling)
	public int offsetX;
	public int offsetY;
	// Map dimensions in pixels
	public int mapPixelHeight;
	public int mapPixelWidth;
	// Viewport dimensions
	public int viewWidth = RaceCanvas.screenWidth;
	public int viewHeight = RaceCanvas.screenHeight;
	// Shift offset
	public int shiftX = 0;
	public int shiftY = 0;
	// Game state (0=playing, 1=finished, 2=reset)
	public int state = 0;
	// Last countdown value
	public int lastCountdown = -1;
	// Player car
	public Creep player;
	// All creeps
	public Creep[] cars;
	// Results panel sprite
	public AnimatedSprite bonusSprite;
	// Tile images
	public Sprite2[] tiles;
	// Vehicle rotation frames
	public Sprite2[][] carFrames;
	// Wall sprites
	public Sprite2[] wallTiles;
	// Car shadow sprites
	public Sprite2[] shadowTiles;
	// Oil slick sprites
	public Sprite2[] oilTiles;
	// Background sprites
	public Sprite2[] decorTiles;
	// Start line sprites
	public Sprite2[] startLineTiles;
	// HUD icon sprites
	public Sprite2[] hudIcons;
	// Boost sprites
	public Sprite2[] boostTiles;
	// Cone sprites
	public Sprite2[] coneTiles;
	// Smoke/explosion sprites
	public Sprite2[] smokeTiles;
	// Digit sprites
	public Sprite2[] digitTiles;
	// Label sprites
	public Sprite2[] labelIcons;
	// Boost flame sprites
	public Sprite2[] flameTiles;
	// Menu icon
	public Sprite2 menuIcon;
	// Lap icon
	public Sprite2 lapIcon;
	// Position icon
	public Sprite2 positionIcon;
	// Message list
	public Vector messages = new Vector<>();
	// Current random pickup
	public Sprite aiTarget = null;
	// HUD visible flag
	public static boolean showHud = true;
	public boolean running = true;
	// Countdown showing active
	public boolean showingCountdown = false;
	// Whether leaving goes back to the season
	public boolean leaveToSeason = false;
	// Set once leaving the screen has been scheduled
	public boolean leaving = false;
	// Start position X coordinates
	public short[] startXs;
	// Start position Y coordinates
	public short[] startYs;
	// Waypoint coordinates
	public short[][] waypointX;
	public short[][] waypointY;
	// Collision shape X coordinates
	public static final short[][] collisionShapeX = {{-16, 16, -16}, {-16, 16, 16, -16}, {-16, 0, -16}};
	// Collision shape Y coordinates
	public static final short[][] collisionShapeY = {{-16, -16, 16}, {-16, -16, -4, -4}, {-16, -16, 0}};
	// Waypoint count
	public int waypointCount;
	// Start heading angle
	public int startHeading;
	// Track map data
	public byte[][] trackMap;
	// Checkpoint X coordinates
	public short[] checkpointX;
	// Checkpoint Y coordinates
	public short[] checkpointY;

	/**
	 * Constructor for GameScreen that initializes the game.
	 */
	public GameScreen()
	{
		try
		{
			RaceCanvas.levels = new Vector();
			instance = this;
			needsBgRedraw = true;

			// Initialize UI components
			nameField = new TextField(TextTable.getText(81), RaceCanvas.playerName, 10, TextField.ANY);
			// Get the lap count from the level
			lapCount = RaceCanvas.selectedLevel.multiplier;

			RaceCanvas.setResourcePath("/2");

			// Initialize cars array
			cars = new Creep[RaceCanvas.selectedLevel.tierCount];
			// Set game state
			super.screenType = 2;

			// Load sprites
			Sprite2.loadSprites();
			RaceCanvas.closeInput();

			// Setup main menu list
			String[] menuItems = { TextTable.getText(36), TextTable.getText(35) };
			menuList = new List(TextTable.getText(0), List.IMPLICIT, menuItems, null);
			menuList.addCommand(RaceCanvas.cmdBack);
			menuList.setCommandListener(this);

			resetGame();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Resets the game to initial state for a new race.
	 */
	public void resetGame()
	{
		// Clear messages
		messages = null;
		messages = new Vector<>();

		// Reset bonus sprite
		if (bonusSprite != null)
		{
			bonusSprite.remove();
			bonusSprite = null;
		}

		// Clear game state
		reset();
		trackMap = null;

		// Load track data
		loadTrack();

		// Reset cars
		cars = null;
		cars = new Creep[RaceCanvas.selectedLevel.tierCount];

		// Calculate map dimensions in pixels
		mapPixelWidth = trackMap.length * tileWidth;
		// trackMap is indexed [column][row]. The pixel width comes from the column count and the
		// height from the row count of column 0.
		mapPixelHeight = trackMap[0].length * tileHeight;

		// Reset flash timer
		lastFlashTime = RaceCanvas.nextTick;

		// Place cars at starting positions
		placeCars();

		// Reset state
		state = 0;
		showingCountdown = true;

	}

	/**
	 * Places all cars at their starting positions.
	 */
	public void placeCars()
	{
		lastCountdown = -1;
		needsBgRedraw = true;
		sprites = null;
		sprites = new Vector<>();

		// Create start line sprites on the last column where tiles 7 or 8 are found
		for (int i = 0; i < trackMap[0].length; i++)
		{
			// Start-line pieces are placed only in the last map column. Each match gets one piece
			// followed by three more, using frame 1, laid end to end to the right.
			if (trackMap[trackMap.length - 1][i] == 7 || trackMap[trackMap.length - 1][i] == 8)
			{
				int x = (trackMap.length - 1) * tileWidth;
				int y = i * tileHeight + tileHeight / 2 - startLineTiles[0].height / 2;
				Sprite sprite = new AnimatedSprite(this, startLineTiles, (short)0, 3, x, y, 0);
				sprites.addElement(sprite);
				Sprite segment = new AnimatedSprite(this, startLineTiles, (short)0, 3, sprite.x + startLineTiles[0].width, y, 0);
				sprites.addElement(segment);
				segment.frameIndex = 1;
				segment = new AnimatedSprite(this, startLineTiles, (short)0, 3, segment.x + startLineTiles[0].width, y, 0);
				sprites.addElement(segment);
				segment.frameIndex = 1;
				segment = new AnimatedSprite(this, startLineTiles, (short)0, 3, segment.x + startLineTiles[0].width, y, 0);
				sprites.addElement(segment);
				segment.frameIndex = 1;
			}
		}

		// Initialize cars at start positions
		for (int i = 0; i < cars.length; i++)
		{
			// Car 0 is always the player. startXs holds only 4 entries, so carCount above 4 would
			// overflow these arrays.
			cars[i] = new Creep(this, carFrames[i], 20, startXs[i], startYs[i], i == 0, i);

			// Apply difficulty bonus (difficulty level 7)
			if (RaceCanvas.selectedLevel.difficulty == 7)
			{
				cars[i].baseTurnRate += 1000;
			}
			if (!cars[i].isPlayer)
			{
				cars[i].speedLimit += 500;
				cars[i].fireDelay += 800;
			}

			// Stun car briefly at start
			cars[i].stun(1500);

			// Snap the heading to the nearest right angle
			cars[i].updateHeading();
			// Headings strictly inside (45, 315) are snapped to 90, 180 or 270, and everything
			// else becomes 0. Boundary values 135 and 225 fall into the first matching branch.
			int heading = cars[i].heading;
			if (heading < 315 && heading > 45)
			{
				if (heading >= 225 && heading <= 315)
				{
					heading = 270;
				}
				else if (heading >= 135 && heading <= 225)
				{
					heading = 180;
				}
				else if (heading >= 45 && heading <= 135)
				{
					heading = 90;
				}
			}
			else
			{
				heading = 0;
			}
			cars[i].heading = heading;
			// All heading fields are set together so the car starts without any turn toward a
			// stale target.
			cars[i].turnHeading = cars[i].heading;
			cars[i].smoothHeading = cars[i].heading;
			cars[i].targetHeading = cars[i].heading;
		}

		// Set player car
		player = cars[0];

		// Initialize player stats
		player.ammo = RaceCanvas.seasonName.equals("") ? 10 : RaceCanvas.gold;
		player.oil = RaceCanvas.seasonName.equals("") ? 10 : RaceCanvas.bronze;
		player.boosts = RaceCanvas.seasonName.equals("") ? 10 : RaceCanvas.silver;

		// Set focus to player
		super.selected = cars[0];
	}

	/**
	 * Renders the tile map.
	 */
	private void drawMap(Graphics graphics)
	{
		// Calculate fractional tile counts
		int fractionalX = 0;
		int fractionalY = 0;

		// Adds one more tile when the view is not a whole number of tiles, so a partial tile at
		// the edge is drawn. The Y check also uses tileWidth, which relies on tiles being square.
		if (viewWidth % tileWidth != 0)
		{
			fractionalX = 1;
		}
		if (viewHeight % tileWidth != 0)
		{
			fractionalY = 1;
		}

		// Calculate visible tile range
		short startTileX = (short)Math.max(0, -offsetX / tileWidth);
		short startTileY = (short)Math.max(0, -offsetY / tileWidth);
		short endTileX = (short)Math.min(trackMap.length - 1, startTileX + viewWidth / tileWidth + fractionalX);
		short endTileY = (short)Math.min(trackMap[0].length - 1, startTileY + viewHeight / tileWidth + fractionalY);

		// Calculate draw position
		int drawX = offsetX % tileWidth + shiftX;
		int drawY = offsetY % tileHeight + shiftY;
		int drawnCount = 0;

		// Draw visible tiles
		for (int y = startTileY; y <= endTileY; y++)
		{
			int tileX = drawX;

			for (int x = startTileX; x <= endTileX; x++)
			{
				byte tile = trackMap[x][y];

				// Tile codes with no loaded image are skipped rather than drawn, so the map may
				// contain codes beyond tiles.length.
				if (tile < tiles.length)
				{
					tiles[tile].draw(graphics, tileX, drawY, tiles[tile].rotation);
				}

				tileX += tileWidth;
			}

			drawY += tileHeight;
		}
	}

	/**
	 * Paints the game screen.
	 */
	public void render(Graphics graphics)
	{
		// Set clip to viewport
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setFont(smallFont);

		if (state == 2) return;

		// Draw map
		drawMap(graphics);
		// Draw all sprites (scene)
		AppCanvas.game.drawSprites(graphics, offsetX, offsetY);

		// Handle HUD rendering
		if (showHud && state != 1)
		{
			drawHud(graphics);
		}
		else
		{
			// Draw menu icon when HUD is hidden
			if (state != 1)
				menuIcon.draw(graphics, RaceCanvas.screenWidth - 10, RaceCanvas.screenHeight - 10, 0);
		}

		// Draw car info screen if bonus state
		if (state == 1 && bonusSprite != null && bonusSprite.finished)
		{
			drawCarInfo(graphics);
		}

		if (RaceCanvas.paused)
		{
			// Draw paused overlay
			Sprite2.setDarkColor(graphics, 0x88000000);
			graphics.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
			graphics.setColor(0xFFFFFF);
			graphics.drawString(TextTable.getText(21), RaceCanvas.screenWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.TOP);
		}
		else if (player.health <= 0)
		{
			// Show death message
			graphics.setColor(0);
			graphics.drawString(TextTable.getText(113), (RaceCanvas.screenWidth >> 1) + 1, (viewHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
			graphics.setColor(0xFFFFFF);
			graphics.drawString(TextTable.getText(113), RaceCanvas.screenWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.TOP);
		}

		// Show countdown if active
		if (showingCountdown && !RaceCanvas.paused)
		{
			if (RaceCanvas.nextTick - lastFlashTime < 1500L)
			{
				int centerX = RaceCanvas.screenWidth >> 1;
				int centerY = RaceCanvas.screenHeight >> 1;
				String text = "";
				// Each countdown step lasts 500 ms, giving three steps (0, 1, 2) inside the 1500
				// ms window. The sound plays only when the step changes, so it is not repeated
				// every frame.
				int countdownStep = (int)((RaceCanvas.nextTick - lastFlashTime) / 500L);

				if (lastCountdown != countdownStep)
				{
					if (countdownStep < 2)
					{
						Sprite2.playSound(6, false);
					}
					else
					{
						Sprite2.playSound(7, false);
					}
				}

				lastCountdown = countdownStep;

				switch (countdownStep)
				{
					case 0:
						text = TextTable.getText(22);
						Sprite2.setDarkColor(graphics, 0x66FF0000);
						break;
					case 1:
						text = TextTable.getText(44);
						Sprite2.setDarkColor(graphics, 0x66FFFF00);
						break;
					case 2:
						text = TextTable.getText(45);
						Sprite2.setDarkColor(graphics, 0x6600FF00);
						break;
				}

				int padding = 8;
				int paddingBottom = 4;
				graphics.fillRect(0, centerY - padding, RaceCanvas.screenWidth, smallFont.getHeight() + padding + paddingBottom);
				graphics.setColor(0);
				graphics.drawLine(0, centerY - padding, RaceCanvas.screenWidth, centerY - padding);
				graphics.drawLine(0, centerY + smallFont.getHeight() + paddingBottom, RaceCanvas.screenWidth, centerY + smallFont.getHeight() + paddingBottom);
				graphics.drawString(text, centerX, centerY, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(0xFFFFFF);
				graphics.drawString(text, centerX - 1, centerY - 1, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				// Countdown finished
				lastFlashTime = RaceCanvas.nextTick;
				showingCountdown = false;
			}
		}
	}

	/**
	 * Draws the results panel after the player has finished.
	 */
	public void drawCarInfo(Graphics graphics)
	{
		// Animate the car display
		bonusSprite.frameIndex = ++bonusSprite.frameIndex % carFrames[0].length;

		int drawX = bonusSprite.x - (bonusSprite.frameWidth >> 1) + 10;
		int drawY = bonusSprite.y - (bonusSprite.frameHeight >> 1) + 5;

		// Draw the player's car
		player.frames[bonusSprite.frameIndex].draw(graphics, drawX + (bonusSprite.frameWidth >> 1) - 20, drawY, player.frames[bonusSprite.frameIndex].rotation);

		// Draw place indicator
		if (RaceCanvas.selectedLevel.mode != 2)
		{
			RaceCanvas.drawNumber(graphics, digitTiles, (player.finishOrder + 1) + "/" + cars.length, drawX + (bonusSprite.frameWidth >> 1) + 5, drawY + 10, Graphics.VCENTER | Graphics.LEFT);
		}

		// Calculate spacing
		int yOffset = 30;
		if (RaceCanvas.screenWidth == 96)
		{
			yOffset = 20;
		}

		// Draw finish time
		int statY = drawY + yOffset;
		labelIcons[1].draw(graphics, drawX, statY - (labelIcons[0].height >> 1), 0);
		RaceCanvas.drawNumber(graphics, digitTiles, RaceCanvas.formatTime(player.finishTime), drawX + bonusSprite.frameWidth - 20, statY, Graphics.VCENTER | Graphics.RIGHT);

		// Draw best lap time
		statY += yOffset >> 1;
		labelIcons[3].draw(graphics, drawX, statY - (labelIcons[0].height >> 1), 0);
		RaceCanvas.drawNumber(graphics, digitTiles, RaceCanvas.formatTime(player.bestLapTime), drawX + bonusSprite.frameWidth - 20, statY, Graphics.VCENTER | Graphics.RIGHT);

		// Draw bounty
		statY += yOffset >> 1;
		RaceCanvas.drawNumber(graphics, digitTiles, player.bounty + "", drawX + bonusSprite.frameWidth - 20, statY, Graphics.VCENTER | Graphics.RIGHT);
		labelIcons[0].draw(graphics, drawX, statY - (labelIcons[0].height >> 1), 0);

		// Draw a tenth of the bounty
		statY += yOffset >> 1;
		labelIcons[2].draw(graphics, drawX, statY - (labelIcons[0].height >> 1), 0);
		RaceCanvas.drawNumber(graphics, digitTiles, player.bounty / 10 + "", drawX + bonusSprite.frameWidth - 20, statY, Graphics.VCENTER | Graphics.RIGHT);

		// Draw the hint text (only on larger screens)
		if (RaceCanvas.screenWidth != 96)
		{
			graphics.setFont(smallFont);
			graphics.setColor(0);
			graphics.drawString(TextTable.getText(105), (RaceCanvas.screenWidth >> 1) + 1, 3, Graphics.HCENTER | Graphics.TOP);
			graphics.setColor(0xFFFFFF);
			graphics.drawString(TextTable.getText(105), RaceCanvas.screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Draws the HUD elements (ammo, time, place).
	 */
	public void drawHud(Graphics graphics)
	{
		// Draw HUD background if needed
		if (needsBgRedraw || RaceCanvas.screenWidth == 96)
		{
			if (RaceCanvas.screenWidth == 96)
			{
				// On the 96-wide screen viewHeight is lowered by 20 only while the HUD draws and
				// raised again at the end of this method. Both changes must stay paired or the
				// view drifts by 20 each frame.
				viewHeight -= 20;
			}

			if (RaceCanvas.screenWidth != 96)
			{
				graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
				needsBgRedraw = false;
				graphics.setColor(0x3D3D3D);
				graphics.fillRect(0, viewHeight, RaceCanvas.screenWidth, RaceCanvas.screenHeight - viewHeight);
				graphics.setColor(0);
				graphics.drawLine(0, viewHeight, RaceCanvas.screenWidth, viewHeight);
			}

			// Draw HUD icons
			int padding = 1;
			int iconGap = 2;
			int textOffset = 1;

			for (int i = 0; i < 3; i++)
			{
				// Icons 1 and 2 are drawn swapped
				int iconIndex = 0;
				if (i == 1)
				{
					iconIndex = 2;
				}
				else if (i == 2)
				{
					iconIndex = 1;
				}

				hudIcons[iconIndex].draw(graphics, 1 + i * (hudIcons[i].width + padding), viewHeight + iconGap, 0);

				// Draw HUD values
				if (i == 0)
				{
					RaceCanvas.drawNumber(graphics, digitTiles, player.ammo + "", 3 + i * (hudIcons[i].width + padding), viewHeight + iconGap + textOffset, Graphics.TOP | Graphics.LEFT);
				}

				if (i == 1)
				{
					RaceCanvas.drawNumber(graphics, digitTiles, player.boosts + "", 3 + i * (hudIcons[i].width + padding), viewHeight + iconGap + textOffset, Graphics.TOP | Graphics.LEFT);
				}

				if (i == 2)
				{
					RaceCanvas.drawNumber(graphics, digitTiles, player.oil + "", 3 + i * (hudIcons[i].width + padding), viewHeight + iconGap + textOffset, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Draw lap/place/time info
			lapIcon.draw(graphics, RaceCanvas.screenWidth - 2 - 17 - lapIcon.width, RaceCanvas.screenHeight - padding - lapIcon.height, 0);
			RaceCanvas.drawNumber(graphics, digitTiles, player.checkpointsPassed + 1 + "/" + lapCount, RaceCanvas.screenWidth - 2, RaceCanvas.screenHeight - padding, Graphics.BOTTOM | Graphics.RIGHT);

			// Draw position/score info
			if (RaceCanvas.selectedLevel.mode == 2)
			{
				positionIcon.draw(graphics, RaceCanvas.screenWidth - 2 - 22 - positionIcon.width, viewHeight + 1 + padding, 0);
				RaceCanvas.drawNumber(graphics, digitTiles, Math.max(0, (10 - player.hitWalls) * 500) + "", RaceCanvas.screenWidth - 2, viewHeight + 1 + padding, Graphics.TOP | Graphics.RIGHT);
			}
			else
			{
				positionIcon.draw(graphics, RaceCanvas.screenWidth - 2 - 17 - positionIcon.width, viewHeight + 1 + padding, 0);
				RaceCanvas.drawNumber(graphics, digitTiles, getRank(0) + 1 + "/" + cars.length, RaceCanvas.screenWidth - 2, viewHeight + 1 + padding, Graphics.TOP | Graphics.RIGHT);
			}
		}

		// Draw elapsed time (only if not on countdown)
		if (!showingCountdown)
		{
			RaceCanvas.drawNumber(graphics, digitTiles, RaceCanvas.formatTime(player.elapsed), RaceCanvas.screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
		}

		if (RaceCanvas.screenWidth == 96)
			viewHeight += 20;
	}

	/**
	 * Rotates a shape based on angle.
	 */
	public static void rotateShape(short[] shapeX, short[] shapeY, int offsetX, int offsetY, int angle)
	{
		for (int i = 0; i < shapeX.length; i++)
		{
			// Fixed-point rotation: the point is rotated by the angle, then shifted back by 10 bits
			// and moved to the tile centre. Example: (16,0) at 90 degrees lands at (centerX+0,
			// centerY-16) when sin(90) maps to one unit.
			int rotatedX = RaceCanvas.multiplyFixed(shapeX[i], RaceCanvas.cosFixed(angle)) - RaceCanvas.multiplyFixed(shapeY[i], -RaceCanvas.sinFixed(angle));
			int rotatedY = RaceCanvas.multiplyFixed(shapeX[i], -RaceCanvas.sinFixed(angle)) + RaceCanvas.multiplyFixed(shapeY[i], RaceCanvas.cosFixed(angle));
			shapeX[i] = (short)rotatedX;
			shapeY[i] = (short)rotatedY;
			shapeX[i] = (short)(offsetX + (shapeX[i] >> 10));
			shapeY[i] = (short)(offsetY + (shapeY[i] >> 10));
		}
	}

	/**
	 * Handles collision between two cars.
	 */
	public void handleCarCollision(Creep car1, Creep car2)
	{
		// Skip if either car is airborne
		if (car1.airborne || car2.airborne)
		{
			return;
		}

		// Check if cars collide
		if (car1.collidesWith(car2))
		{
			// Calculate distance between cars
			int dx = Math.abs(car2.fixedX - car1.fixedX);
			int dxSquared = RaceCanvas.multiplyFixed(dx, dx);
			int dy = Math.abs(car1.fixedY - car2.fixedY);
			int distance = RaceCanvas.multiplyFixed(dy, dy) + dxSquared;
			int sqrtDistance = RaceCanvas.sqrtFixed(distance);
			// Gets the sine of the collision angle from |dy| over the distance. The quadrant fixes
			// below turn the 0..90 result into a full 0..360 heading from car1 to car2.
			int sinAngle = RaceCanvas.safeDivide(dy, sqrtDistance);
			int angle = RaceCanvas.radiansToDegrees(RaceCanvas.arcSin(sinAngle)) >> 10;

			// Adjust angle based on relative positions
			if (car2.fixedY > car1.fixedY)
			{
				if (car2.fixedX > car1.fixedX)
				{
					angle = 360 - angle;
				}
				else if (car2.fixedX < car1.fixedX)
				{
					angle = 180 + angle;
				}
			}
			else if (car2.fixedY < car1.fixedY)
			{
				if (car2.fixedX > car1.fixedX)
				{
					// up and to the right: the 0..90 angle already points at car2
				}
				else if (car2.fixedX < car1.fixedX)
				{
					angle = 180 - angle;
				}
			}

			// The two cars are pushed in opposite directions along the line between them, each by
			// a force capped at 3000 and taken from the other car's speed.
			int angle1 = RaceCanvas.normalizeAngle(angle - 180);
			int angle2 = RaceCanvas.normalizeAngle(angle);

			// Calculate knockback force
			int force1 = Math.min((car1.speed >> 1) + (car2.speed >> 2), 5000);
			int force2 = Math.min(car2.speed, 3000);

			// Apply knockback to car1
			car1.knockbackX = RaceCanvas.multiplyFixed(force2, RaceCanvas.cosFixed(angle1));
			car1.knockbackY = RaceCanvas.multiplyFixed(force2, -RaceCanvas.sinFixed(angle1));

			// Apply knockback to car2
			int force3 = Math.min(car1.speed, 3000);
			car2.knockbackX = RaceCanvas.multiplyFixed(force3, RaceCanvas.cosFixed(angle2));
			car2.knockbackY = RaceCanvas.multiplyFixed(force3, -RaceCanvas.sinFixed(angle2));

			// Apply damage if player involved and not in bonus state
			if ((car1.isPlayer || car2.isPlayer) && state != 1)
			{
				int invulnTime = 400;
				// A car takes damage (3 health) at most once per 400 ms and never while stunned.
				// This stops one contact that lasts several frames from applying damage
				// repeatedly.
				if (RaceCanvas.nextTick - car1.spawnTime > invulnTime && !car1.stunned)
				{
					if (car1.isPlayer)
					{
						Sprite2.release();
						Sprite2.playSound(3, false);
					}
					car1.spawnTime = RaceCanvas.nextTick;
					car1.health -= 3;
				}

				if (RaceCanvas.nextTick - car2.spawnTime > invulnTime && !car2.stunned)
				{
					if (car2.isPlayer)
					{
						Sprite2.release();
						Sprite2.playSound(3, false);
					}
					car2.spawnTime = RaceCanvas.nextTick;
					car2.health -= 3;
				}
			}

			// Update tile enter count
			car1.tileEnterCount++;
			car2.tileEnterCount++;
		}
	}

	/**
	 * Calculates the rank of a car in the race.
	 */
	public int getRank(int carIndex)
	{
		int rank = 0;

		if (cars[carIndex].finished)
		{
			return cars[carIndex].finishOrder;
		}

		for (int i = 0; i < cars.length; i++)
		{
			// Rank counts the cars ahead. Those are cars already finished, cars with more steps,
			// or cars with equal steps and a smaller distance value. A finished car keeps its
			// finishOrder.
			if (carIndex != i)
			{
				if (cars[i].finished)
				{
					rank++;
				}
				else if (cars[carIndex].stepsTaken < cars[i].stepsTaken)
				{
					rank++;
				}
				else if (cars[carIndex].stepsTaken == cars[i].stepsTaken && cars[i].distance < cars[carIndex].distance)
				{
					rank++;
				}
			}
		}

		return rank;
	}

	/**
	 * Creates a random pickup sprite.
	 */
	public Sprite createRandomPickup()
	{
		int pathLength = waypointX[0].length;
		// Math.abs of Integer.MIN_VALUE stays negative, so the index can rarely be negative. A
		// track with no waypoints makes the modulo divide by zero.
		int pickupIndex = Math.abs(Sprite.random.nextInt()) % pathLength;
		Sprite sprite = new AnimatedSprite(this, hudIcons, (short)3, 4, waypointX[0][pickupIndex], waypointY[0][pickupIndex], 0);
		sprite.frameIndex = Math.abs(Sprite.random.nextInt()) % hudIcons.length;
		return sprite;
	}

	/**
	 * Leaves the race screen; the first call only schedules the exit for the next update.
	 */
	public void leaveRace(boolean isSeason)
	{
		// First call: only switch the display back and remember the flag, so update() can finish
		// the transition next tick. Second call: clear state and create the next MessageScreen.
		if (!leaving)
		{
			// Return to the game canvas and remember the request
			AppCanvas.game.display.setCurrent(AppCanvas.game);
			leaving = true;
			leaveToSeason = isSeason;
		}
		else
		{
			try
			{
				AppCanvas.game.keyState = 0;
				// Cleanup and transition to next screen
				instance = null;
				reset();

				if (isSeason && !RaceCanvas.seasonName.equals(""))
				{
					AppCanvas.game.currentScreen = new MessageScreen(13);
					MenuScreen.clearAfterLoad = true;
				}
				else
				{
					AppCanvas.game.currentScreen = new MessageScreen(12);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a dialog with race results.
	 */
	public void showDialog(int dialogType, boolean showTimeout)
	{
		Form dialogForm = new Form(TextTable.getText(98));
		this.dialogType = dialogType;

		String message = "";
		String typeText;

		if (dialogType == 1)
		{
			typeText = TextTable.getText(100);
		}
		else
		{
			typeText = TextTable.getText(101);
		}

		message = TextTable.getFormattedText(99, new String[]{ typeText });

		if (showTimeout)
		{
			message = TextTable.getText(104);
		}

		dialogForm.append(message);
		dialogForm.addCommand(infoCommand);
		dialogForm.addCommand(backCommand);
		dialogForm.setCommandListener(this);

		AppCanvas.game.display.setCurrent(dialogForm);
	}

	/**
	 * Shows result dialog based on type.
	 */
	public void showResultDialog()
	{
		if (dialogType == 1)
		{
			showDialog(1, true);
		}
		else
		{
			showDialog(2, true);
		}
	}

	/**
	 * Handles command actions from UI.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		// Menu list selection
		if (command == List.SELECT_COMMAND)
		{
			String selected = menuList.getString(menuList.getSelectedIndex());

			if (selected.equals(TextTable.getText(35)))
			{
				RaceCanvas.paused = false;
				state = 2;
				AppCanvas.game.display.setCurrent(AppCanvas.game);
			}
			else if (selected.equals(TextTable.getText(36)))
			{
				RaceCanvas.gold = player.ammo;
				RaceCanvas.bronze = player.oil;
				RaceCanvas.silver = player.boosts;
				RaceCanvas.paused = false;

				if (!RaceCanvas.seasonName.equals(""))
				{
					leaveRace(true);
				}
				else
				{
					leaveRace(false);
				}
			}
		}

		// Submit button from dialog
		if (command == infoCommand)
		{
			Form infoForm = new Form(TextTable.getText(98));
			infoForm.append(TextTable.getText(102));
			AppCanvas.game.display.setCurrent(infoForm);

			String typeSuffix = "L";
			String value = player.bestLapTime + "";

			// The score code sent ends in "L" for the best lap or "R" for the race finish time,
			// matching dialogType 1 or 2.
			if (dialogType == 2)
			{
				typeSuffix = "R";
				value = player.finishTime + "";
			}

			new ScoreSubmitCanvas(RaceCanvas.serverUrl, 1, RaceCanvas.gameCode, RaceCanvas.portalCode, RaceCanvas.selectedLevel.name + typeSuffix, RaceCanvas.playerName, value);
		}

		// Back from dialog
		if (command == backCommand)
		{
			if (player.showFinishText && RaceCanvas.uploadEnabled && !RaceCanvas.cheatEnabled)
			{
				player.showFinishText = false;
				showDialog(2, false);
			}
			else
			{
				AppCanvas.game.display.setCurrent(menuList);
			}
		}

		// Confirm name entry
		if (command == confirmCommand)
		{
			if (nameField.getString().trim().equals(""))
			{
				RaceCanvas.playerName = TextTable.getText(82);
			}
			else if (!nameField.getString().equals(RaceCanvas.playerName))
			{
				// Store the new name
				RaceCanvas.playerName = RaceCanvas.storeName(nameField.getString(), true);
			}

			// Save times
			RaceCanvas.selectedLevel.submitTime(player.bestLapTime, true, RaceCanvas.playerName);
			RaceCanvas.selectedLevel.submitScore(player.finishTime, true, RaceCanvas.playerName);
			MessageScreen.reloadPending = true;

			// The lap dialog comes first and the finish dialog second. Each flag is cleared as it
			// is shown, so repeated confirms step through both dialogs before the menu appears.
			if (player.showLapTime && RaceCanvas.setEnabled[8] && RaceCanvas.uploadEnabled && !RaceCanvas.cheatEnabled)
			{
				player.showLapTime = false;
				showDialog(1, false);
			}
			else if (player.showFinishText && RaceCanvas.setEnabled[8] && RaceCanvas.uploadEnabled && !RaceCanvas.cheatEnabled)
			{
				player.showFinishText = false;
				showDialog(2, false);
			}
			else
			{
				player.showLapTime = false;
				player.showFinishText = false;
				AppCanvas.game.display.setCurrent(menuList);
			}

			// Clean up form
			int formSize = infoForm.size();
			for (int i = 0; i < formSize; i++)
			{
				infoForm.delete(0);
			}

			infoForm.setCommandListener(null);
			infoForm = null;
			return;
		}

		// Cancel name entry
		if (command == cancelCommand)
		{
			player.showLapTime = false;
			player.showFinishText = false;
			AppCanvas.game.display.setCurrent(menuList);

			// Clean up form
			int formSize = infoForm.size();
			for (int i = 0; i < formSize; i++)
			{
				infoForm.delete(0);
			}

			infoForm.setCommandListener(null);
			infoForm = null;
			return;
		}

		// Back from paused state
		if (command == RaceCanvas.cmdBack)
		{
			needsBgRedraw = true;
			RaceCanvas.paused = false;
			AppCanvas.game.display.setCurrent(AppCanvas.game);
		}
	}

	/**
	 * Main update method for the game loop.
	 */
	public void update()
	{
		// Leave the screen if that has been scheduled
		if (leaving)
		{
			leaveRace(leaveToSeason);
			return;
		}

		flushPending();

		// Handle game reset state
		if (state == 2)
		{
			resetGame();
			return;
		}

		// Handle pause
		if ((AppCanvas.game.keyState & 0x1000) != 0)
		{
			AppCanvas.game.keyState = 0;
			RaceCanvas.paused = !RaceCanvas.paused;

			if (!RaceCanvas.paused)
			{
				needsBgRedraw = true;
			}
		}

		// Handle HUD toggle
		if ((AppCanvas.game.keyState & 0x80) != 0)
		{
			AppCanvas.game.keyState = 0;
			showHud = !showHud;

			if (showHud)
			{
				needsBgRedraw = true;
			}
		}

		// Handle keys after the race is finished
		if (AppCanvas.game.keyState != 0)
		{
			if (state == 1 && player.finished && (player.showLapTime || player.showFinishText))
			{
				// Show name entry dialog
				AppCanvas.game.keyState = 0;
				infoForm = new Form(TextTable.getText(83));
				infoForm.append(nameField);

				if (player.showLapTime)
				{
					infoForm.append(TextTable.getText(79) + "\n");
					infoForm.append(RaceCanvas.formatTime(player.bestLapTime) + "\n");
				}

				if (player.showFinishText)
				{
					infoForm.append(TextTable.getText(80) + "\n");
					infoForm.append(RaceCanvas.formatTime(player.finishTime) + "\n");
				}

				infoForm.addCommand(confirmCommand);
				infoForm.addCommand(cancelCommand);
				infoForm.setCommandListener(this);
				AppCanvas.game.display.setCurrent(infoForm);
			}
			else if (state == 1)
			{
				// Open pause menu during bonus state
				AppCanvas.game.keyState = 0;
				RaceCanvas.paused = true;
				AppCanvas.game.display.setCurrent(menuList);
			}
		}

		// Open the menu while racing
		if ((AppCanvas.game.keyState & 0x40) != 0 && state != 1)
		{
			AppCanvas.game.keyState = 0;
			RaceCanvas.paused = true;
			AppCanvas.game.display.setCurrent(menuList);
		}

		// Don't update game logic when paused
		if (!RaceCanvas.paused)
		{
			int collisionRadius = 30;

			// Update all cars
			for (int i = 0; i < cars.length; i++)
			{
				for (int j = 0; j < cars.length; j++)
				{
					if (j == i) continue;

					// Handle collision
					handleCarCollision(cars[i], cars[j]);

					// AI shooting at player
					if (cars[j].isPlayer && !cars[i].isPlayer && !cars[j].stunned && !cars[j].finished && !cars[j].airborne &&
							Sprite.rectsOverlap(cars[i].screenX, cars[i].screenY, cars[i].screenX + collisionRadius, cars[i].screenY + collisionRadius, cars[j].x + cars[j].anchorX, cars[j].y + cars[j].anchorY, cars[j].x + cars[j].anchorX + cars[j].frameWidth, cars[j].y + cars[j].anchorY + cars[j].frameHeight))
					{
						cars[i].fireShot();
					}
				}
			}

			// Update sprites
			for (int i = 0; i < super.objects.length; i++)
			{
				super.objects[i].update();
			}

			// Create a pickup unless the level mode is 2
			if (aiTarget == null && RaceCanvas.selectedLevel.mode != 2)
			{
				aiTarget = createRandomPickup();
			}

			// Handle player finish
			if (player.finished && state == 0)
			{
				// Create bonus screen sprite
				bonusSprite = new AnimatedSprite(this, startLineTiles, (short)2313, 12, RaceCanvas.screenWidth >> 1, RaceCanvas.screenHeight >> 1, 0);
				bonusSprite.anchorX = 0;
				bonusSprite.anchorY = 0;
				bonusSprite.layer = 4;
				bonusSprite.priority = 4;
				bonusSprite.frameWidth = 100;
				bonusSprite.frameHeight = 100;

				if (RaceCanvas.screenWidth == 96)
				{
					bonusSprite.frameHeight = 70;
				}

				state = 1;
				AppCanvas.game.keyState = 0;

				// Compute rewards
				if (player.finished)
				{
					if (RaceCanvas.selectedLevel.mode == 2)
					{
						player.bounty = RaceCanvas.selectedLevel.computeTimeScore(player.hitWalls, player.finishTime, player.totalDamage);
					}
					else
					{
						player.bounty = RaceCanvas.selectedLevel.computeTierScore(player.totalDamage, player.finishOrder);

						// Record the second threshold when the player wins
						if (RaceCanvas.selectedLevel.mode == 3 && RaceCanvas.bonus < RaceCanvas.selectedLevel.data[1] && !RaceCanvas.seasonName.equals(""))
						{
							if (player.finishOrder == 0)
							{
								RaceCanvas.pendingIndex = RaceCanvas.selectedLevel.data[1];
								RaceCanvas.bonus = RaceCanvas.pendingIndex;
							}
							else
							{
								RaceCanvas.pendingIndex = -1;
							}
						}
					}
				}
			}

			// Update view height when HUD visibility changes (playing state only)
			if (showHud && state != 1 && RaceCanvas.screenWidth != 96)
			{
				viewHeight = RaceCanvas.screenHeight - 20;
			}
			else
			{
				viewHeight = RaceCanvas.screenHeight;
			}

			// Update scroll position (using class-level offset fields)
			offsetX = (short)Math.max(viewWidth - mapPixelWidth, Math.min(0, (viewWidth >> 1) - super.selected.x));
			offsetY = (short)Math.max(viewHeight - mapPixelHeight, Math.min(0, (viewHeight >> 1) - super.selected.y));

		}

		// Request repaint
		AppCanvas.game.repaint();
		AppCanvas.game.serviceRepaints();
	}

	/**
	 * Checks if a sprite collides with walls/obstacles.
	 */
	public boolean collidesWithWall(Sprite sprite)
	{
		// Convert sprite center to tile coordinates
		int tileX = Math.min((sprite.x / tileWidth), (trackMap.length - 1));
		int tileY = Math.min((sprite.y / tileHeight), (trackMap[0].length - 1));
		byte tile = trackMap[tileX][tileY];
		int rotation = 0;  // Default rotation
		int shapeIndex = -1;

		// Determine collision shape based on tile type
		// Shapes 0 and 2 are triangles, shape 1 is a quad
		switch (tile)
		{
			// Solid tiles - always block
			case 0x0A:
			case 0x16:
			case 0x22:
			case 0x2E:
				return true;

			// Partly solid tiles
			case 0x08:
				shapeIndex = 0;
				rotation = 0;
				break;
			case 0x09:
				shapeIndex = 1;
				rotation = 0;
				break;
			case 0x0B:
				shapeIndex = 2;
				rotation = 0;
				break;
			case 0x14:
				shapeIndex = 0;
				rotation = 270;
				break;
			case 0x15:
				shapeIndex = 1;
				rotation = 270;
				break;
			case 0x17:
				shapeIndex = 2;
				rotation = 270;
				break;
			case 0x20:
				shapeIndex = 0;
				rotation = 180;
				break;
			case 0x21:
				shapeIndex = 1;
				rotation = 180;
				break;
			case 0x23:
				shapeIndex = 2;
				rotation = 180;
				break;
			case 0x2C:
				shapeIndex = 0;
				rotation = 90;
				break;
			case 0x2D:
				shapeIndex = 1;
				rotation = 90;
				break;
			case 0x2F:
				shapeIndex = 2;
				rotation = 90;
				break;
			default:
				return false;
		}

		short[] transformedX = new short[0];
		short[] transformedY = new short[0];

		// Center position of tile
		int centerX = sprite.x / tileWidth * tileWidth + 16;
		int centerY = sprite.y / tileHeight * tileHeight + 16;

		if (shapeIndex != -1)
		{
			// Copy and transform shape
			transformedX = new short[collisionShapeX[shapeIndex].length];
			transformedY = new short[collisionShapeY[shapeIndex].length];

			for (int i = 0; i < transformedX.length; i++)
			{
				// Shape offsets are scaled by 1024 so rotateShape can shift them back by 10 bits.
				// Offsets are at most 16 in magnitude, so 16 << 10 = 16384 still fits in a short.
				transformedX[i] = (short)(collisionShapeX[shapeIndex][i] << 10);
				transformedY[i] = (short)(collisionShapeY[shapeIndex][i] << 10);
			}

			// Rotate shape to match tile orientation
			rotateShape(transformedX, transformedY, centerX, centerY, rotation);

			// Check if sprite position is inside the collision polygon
			if (pointInPolygon(transformedX.length, transformedX, transformedY, sprite.x, sprite.y))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Loads track data from the binary resource of the selected level.
	 */
	private void loadTrack()
	{
		checkpointX = new short[4];
		checkpointY = new short[4];

		try
		{
			// Set resource path for loading assets
			RaceCanvas.setResourcePath("/3");

			ByteArrayInputStream stream = new ByteArrayInputStream(RaceCanvas.readResource("" + RaceCanvas.selectedLevel.stage));

			// Close any open input streams
			RaceCanvas.closeInput();

			DataInputStream input = new DataInputStream(stream);

			// Read map dimensions in tiles
			int columns = input.readInt();
			int rows = input.readInt();

			trackMap = null;
			trackMap = new byte[columns][rows];

			for (int i = 0; i < columns; i++)
			{
				input.readFully(trackMap[i]);
			}

			// Header values that are read but not used
			int headerCount = input.readInt();
			// These values must still be read to advance the stream to the object list, even
			// though nothing uses them.
			int[] headerValues = new int[headerCount];
			for (int i = 0; i < headerCount; i++)
			{
				headerValues[i] = input.readInt();
			}

			// Read game objects
			int objectCount = input.readInt();
			startXs = new short[4];
			startYs = new short[4];

			// Temporary lists for waypoint coordinates
			Vector pathX = new Vector();
			Vector pathY = new Vector();
			int startIndex = 0;

			for (int i = 0; i < objectCount; i++)
			{
				byte objectType = input.readByte();
				short posX = input.readShort();
				short posY = input.readShort();

				// Type 3 is skipped; type 2 only outside difficulty 7 and when option 3 is enabled
				if (objectType != 3 && (objectType != 2 || RaceCanvas.selectedLevel.difficulty != 7 && RaceCanvas.setEnabled[3]))
				{
					switch (objectType)
					{
						case 1:
							new AnimatedSprite(this, wallTiles, (short)1, 13, posX, posY, 0).frameIndex = 0;
							break;
						case 4:
							new AnimatedSprite(this, boostTiles, (short)1, 6, posX, posY, 0).frameIndex = input.readShort();
							break;
						case 6:
							if (RaceCanvas.selectedLevel.mode == 2)
							{
								new AnimatedSprite(this, coneTiles, (short)1, 7, posX, posY, 0);
							}
							break;
						case 7:
							// Waypoint
							pathX.addElement(new Integer(posX));
							pathY.addElement(new Integer(posY));
							break;
						default:
						{
							int spriteLayer;
							switch (objectType)
							{
								case 0:
									// Type 0 creates nothing and continues the object loop.
									continue;
								case 1:
									spriteLayer = 1;
									break;
								case 5:
									// Start position
									spriteLayer = 1;
									// Start positions are moved by 8 pixels on each axis. Only
									// four slots exist, so a fifth type-5 object would throw and
									// abort the rest of loading.
									startXs[startIndex] = (short)(posX + 8);
									startYs[startIndex] = (short)(posY + 8);
									startIndex++;
									break;
								default:
									spriteLayer = 40;
									break;
							}
							Sprite sprite = new AnimatedSprite(this, wallTiles, (short)spriteLayer, 5, posX, posY, 0);
							if (objectType == 5)
							{
								sprite.frameIndex = 3;
								break;
							}
							sprite.frameIndex = objectType - 1;
							break;
						}
					}
				}
			}

			// Build waypoint arrays from collected data
			waypointX = new short[1][pathX.size()];
			waypointY = new short[1][pathY.size()];
			for (int i = 0; i < pathX.size(); i++)
			{
				waypointX[0][i] = (short)((Integer)pathX.elementAt(i)).intValue();
				waypointY[0][i] = (short)((Integer)pathY.elementAt(i)).intValue();
			}

			waypointCount = waypointX[0].length;

			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reverse waypoints for opposite direction mode
		if (RaceCanvas.selectedLevel.mode == 1)
		{
			startHeading -= 180;
			startHeading = RaceCanvas.normalizeAngle(startHeading);
			// Mode 1 runs the course backwards: the waypoint order is reversed and the start
			// heading is turned by 180 degrees.
			short[][] tempX = new short[waypointX.length][waypointX[0].length];
			short[][] tempY = new short[waypointX.length][waypointX[0].length];

			// Copy waypoints in reverse order
			for (int i = 0; i < waypointX.length; i++)
			{
				for (int j = 0; j < waypointX[i].length; j++)
				{
					tempX[i][j] = waypointX[i][waypointX[i].length - j - 1];
					tempY[i][j] = waypointY[i][waypointX[i].length - j - 1];
				}
			}

			// Apply reversed waypoints
			for (int i = 0; i < waypointX.length; i++)
			{
				for (int j = 0; j < waypointX[i].length; j++)
				{
					waypointX[i][j] = tempX[i][j];
					waypointY[i][j] = tempY[i][j];
				}
			}
			return;
		}
	}

	/**
	 * Checks if a position is off the road, on slow ground.
	 */
	public boolean isOffRoad(int worldX, int worldY)
	{
		// Convert fixed-point to tile coordinates
		int tileX = Math.min(worldX >> 15, trackMap.length - 1);
		int tileY = Math.min(worldY >> 15, trackMap[0].length - 1);
		byte tile = trackMap[tileX][tileY];

		switch (tile)
		{
			// Road tiles
			case 3:
			case 4:
			case 6:
			case 15:
			case 16:
			case 18:
			case 27:
			case 28:
			case 30:
			case 39:
			case 40:
			case 42:
				return false;

			default:
				return true;
		}
	}

	/**
	 * Point-in-polygon test using ray casting algorithm.
	 */
	public static boolean pointInPolygon(int vertexCount, short[] vertexX, short[] vertexY, int testX, int testY)
	{
		boolean inside = false;
		int j = vertexCount - 1;

		// Ray casting: each edge whose Y span straddles testY (half-open, so a vertex on the ray
		// counts once) flips the result when the crossing lies right of the point. j trails i, so
		// the first edge closes the polygon from the last vertex back to vertex 0.
		for (int i = 0; i < vertexCount; j = i++)
		{
			if ((vertexY[i] <= testY && testY < vertexY[j]) || (vertexY[j] <= testY && testY < vertexY[i]))
			{
				// The division is safe because the straddle test above guarantees vertexY[i] !=
				// vertexY[j]; horizontal edges never reach this line.
				if (testX < (vertexX[j] - vertexX[i]) * (testY - vertexY[i]) / (vertexY[j] - vertexY[i]) + vertexX[i])
				{
					inside = !inside;
				}
			}
		}

		return inside;
	}
}
