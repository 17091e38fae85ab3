/*
 * A map object whose behaviour is chosen by the integer kind: projectiles, smoke, barriers,
 * pickups, pads, trails, rings, rising text, boxes and obstacles. The constructor sets up each
 * kind, and update() is called once per tick to run that kind's logic. Positions move through
 * fixedX/fixedY, which carry x and y shifted left by 10 bits; for the moving kinds, layer and
 * priority hold the per-tick velocity in that scale. Removal goes through scene.queueRemove, so an
 * object stays in the scene until the scene flushes its pending lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Sprite
{
	public int kind;
	public int unitIndex = -1;
	public int angle = 0;
	public int speed = 0;
	public int phase = 0;
	public Sprite owner;
	public boolean finished = false;
	public boolean hadTarget = false;
	public int[] trailX;
	public int[] trailY;
	public int trailCount = 0;
	public Vector children;
	public String label;
	public int ticks;
	public int tint = 0x3333FF;

	public AnimatedSprite(AppCanvas scene, Sprite2[] frames, short zOrder, int kind, int x, int y, int unitIndex)
	{
		super(scene, frames, zOrder);
		this.unitIndex = unitIndex;
		this.kind = kind;
		super.x = x;
		super.y = y;

		switch (kind)
		{
		case 0:
			children = new Vector();
			frameWidth = 3;
			frameHeight = 3;
			// Rounds the shooting car's heading down to a multiple of 18, so 37 becomes 36.
			angle = GameScreen.instance.cars[unitIndex].heading / 18 * 18;
			int cos = RaceCanvas.cosFixed(angle);
			int sin = RaceCanvas.sinFixed(angle);
			// Moves the spawn point 10 pixels ahead along the heading; sin is negated because
			// screen y grows downward.
			int hx = RaceCanvas.multiplyFixed(10 << 10, cos) >> 10;
			int hy = RaceCanvas.multiplyFixed(10 << 10, -sin) >> 10;
			super.x += hx;
			super.y += hy;
			int x1 = super.x;
			int y1 = super.y;
			// Backward speed is clamped to 0, and 5<<10 is added so the shot always moves faster
			// than its car; the velocity is kept in layer/priority.
			int speed = Math.max(0, GameScreen.instance.cars[unitIndex].speed) + (5 << 10);
			layer = RaceCanvas.multiplyFixed(speed, cos);
			this.priority = RaceCanvas.multiplyFixed(speed, -sin);
			if (RaceCanvas.setEnabled[4])
			{
				for (int i = 0; i < 4; i++)
				{
					// Places the four smoke puffs 12, 22, 32 and 42 pixels behind the tip, each
					// starting on a random frame.
					int ox = RaceCanvas.multiplyFixed((i * 10 + 12) << 10, cos) >> 10;
					int oy = RaceCanvas.multiplyFixed((i * 10 + 12) << 10, -sin) >> 10;
					AnimatedSprite smoke = new AnimatedSprite(scene, GameScreen.instance.smokeTiles, zOrder, 8, x1 - ox, y1 - oy, 0);
					smoke.owner = this;
					smoke.frameIndex = Math.abs(RaceCanvas.random.nextInt()) % GameScreen.instance.smokeTiles.length;
					children.addElement(smoke);
				}
			}
			break;
		case 3:
			// For a barrier, tint counts the hits it can still take: starting at 2, the third
			// projectile hit, made at tint 0, destroys it.
			tint = 2;
			// The barrier scrolls 2 pixels left per tick in update().
			layer = -2;
			break;
		case 5:
		case 6:
		case 10:
		case 11:
			break;
		case 9:
		{
			trailX = new int[15];
			trailY = new int[15];
			break;
		}
		default:
			layer = 0;
			this.priority = 0;
			// Centres the frame on x,y.
			anchorX = -(frameWidth / 2);
			anchorY = -(frameHeight / 2);
			frameIndex = 0;
			if (kind == 13)
				collisionInset = 5;
		}

		// spawnTime is the frame timer used by the animated kinds in update().
		spawnTime = RaceCanvas.nextTick;
		fixedX = super.x << 10;
		fixedY = super.y << 10;
	}

	public void remove()
	{
		// Barriers are also dropped from GameScreen.sprites, so projectiles stop finding them in
		// findOverlapIndex().
		if (kind == 3)
			GameScreen.instance.sprites.removeElement(this);
		else if (kind == 0)
			for (int i = 0; i < children.size(); i++)
				((Sprite)children.elementAt(i)).remove();
		// Deferred: the object stays in the scene's list until flushPending runs.
		scene.queueRemove(this);
	}

	public void addTrailPoint(int x, int y)
	{
		// Points past the fifteenth are ignored.
		if (trailCount < 15)
		{
			trailX[trailCount] = x;
			trailY[trailCount] = y;
			trailCount++;
		}
	}

	/**
	 * Returns the first entry of GameScreen.sprites this object collides with, or -1 if there is
	 * none.
	 */
	public int findOverlapIndex()
	{
		for (int i = 0; i < GameScreen.instance.sprites.size(); i++)
			if (collidesWith((Sprite)GameScreen.instance.sprites.elementAt(i)))
				return i;
		return -1;
	}
	
	public void update()
	{
		switch (kind)
		{
		case 0: // projectile
		{
			int i = findUnitIndex();
			// Hitting the car that fired the shot is ignored.
			if (i != -1 && i != unitIndex)
			{
				new AnimatedSprite(scene, GameScreen.instance.decorTiles, (short)30, 2, x, y, unitIndex);

				// A car that is already stunned takes no damage or stun, but the shot is still
				// used up.
				if (GameScreen.instance.cars[i].stunned)
					;
				else
				{
					if (GameScreen.instance.cars[unitIndex].isPlayer)
					{
						GameScreen.instance.cars[unitIndex].showDamageText(250, x, y);
						Sprite2.playSound(4, false);
						Sprite2.release();
					}
					if (GameScreen.instance.cars[i].isPlayer)
					{
						Sprite2.playSound(4, false);
						Sprite2.release();
					}
					GameScreen.instance.cars[i].stun(1500);
					GameScreen.instance.cars[i].takeDamage(15);
				}
				remove();
				break;
			}
			// Removes the shot once it is a full frame's size outside the map on any side.
			if ((x - frameWidth) > GameScreen.instance.mapPixelWidth || (x + frameWidth) < 0 || (y - frameHeight) > GameScreen.instance.mapPixelHeight || (y + frameHeight) < 0)
			{
				remove();
				break;
			}
			if (findOverlapIndex() != -1)
			{
				int index = findOverlapIndex();
				// The cast expects every entry of GameScreen.sprites to be an AnimatedSprite.
				AnimatedSprite target = (AnimatedSprite)GameScreen.instance.sprites.elementAt(index);
				if (target.tint <= 0)
				{
					Sprite2.playSound(5, false);
					Sprite2.release();
					GameScreen.instance.cars[unitIndex].showDamageText(200, x, y);
					target.remove();
					// After the removal the entries have shifted down, so this zeroes layer, the
					// scroll speed, for every sprite from the removed one's old position onward.
					if (index < GameScreen.instance.sprites.size())
						for (int j = index; j < GameScreen.instance.sprites.size(); j++)
						{
							Sprite sprite = (Sprite)GameScreen.instance.sprites.elementAt(j);
							sprite.layer = 0;
						}
					int x1;
					int y1;
					for (i = 0; i < 10; i++)
					{
						// Java's % keeps the sign, so the x offset lies in -9..29 and the y offset
						// in -4..14.
						x1 = RaceCanvas.random.nextInt() % 20 + 10;
						y1 = RaceCanvas.random.nextInt() % 10 + 5;

						Sprite s = new AnimatedSprite(scene, GameScreen.instance.decorTiles, (short)30, 2, target.x + x1, target.y + y1, unitIndex);
						// A negative frame is not drawn and counts up every 100 ticks, so this
						// staggers the debris by up to nine steps.
						s.frameIndex = -Math.abs(RaceCanvas.random.nextInt() % 10);
					}
					if (RaceCanvas.setEnabled[4])
						for (i = 0; i < 10; i++)
						{
							x1 = RaceCanvas.random.nextInt() % 20 + 10;
							y1 = RaceCanvas.random.nextInt() % 10 + 5;
							// The depth is 29, 30 or 31, since the remainder can be -1, 0 or 1.
							Sprite s = new AnimatedSprite(scene, GameScreen.instance.smokeTiles, (short) (30 + RaceCanvas.random.nextInt() % 2), 8, target.x + x1, target.y + y1, unitIndex);
							s.frameIndex = -Math.abs(RaceCanvas.random.nextInt() % 10);
							((AnimatedSprite)s).owner = target;
							((AnimatedSprite)s).finished = true;
						}
				}
				else
				{
					target.tint--;
					GameScreen.instance.cars[unitIndex].showDamageText(20, x, y);
					if (GameScreen.instance.cars[unitIndex].isPlayer)
					{
						Sprite2.playSound(4, false);
						Sprite2.release();
					}
				}
				remove();
				break;
			}
			// Adds the velocity in the fixed-point scale, then drops the 10 fraction bits to get
			// pixel coordinates.
			fixedX += layer;
			fixedY += priority;
			x = fixedX >> 10;
			y = fixedY >> 10;
			break;
		}
		case 1: // slowing zone
		{
			// angle counts ticks here, so the car that dropped the zone is ignored during its
			// first 10 ticks.
			angle++;
			boolean abovePlayer = false;
			int u = findUnitIndex();
			if (u != -1 && !GameScreen.instance.cars[u].airborne && (u != unitIndex || angle >= 10))
			{
				abovePlayer = true;
				// A car is slowed only if it is on the ground, has no speed bonus and is faster
				// than 2000.
				if (GameScreen.instance.cars[u].speedBonus == 0)
					if (GameScreen.instance.cars[u].speed > 2000)
						GameScreen.instance.cars[u].slowTimer = 20000;
			}
			if (abovePlayer & !hadTarget)
				;
			// Remembers whether any car was on the zone during this tick.
			hadTarget = abovePlayer;
			break;
		}
		case 2: // one-shot animation
		{
			visibleRange = 100;
			// Advances one frame each time 100 ticks have passed since spawnTime, and removes the
			// object once it reaches the last frame.
			if (RaceCanvas.nextTick - spawnTime >= visibleRange)
			{
				frameIndex++;
				if (frameIndex == frames.length - 1)
					remove();
				spawnTime = RaceCanvas.nextTick;
			}
			break;
		}
		case 3: // scrolling barrier
		{
			for (int i = 0; i < GameScreen.instance.cars.length; i++)
			{
				int numPixels = 30;
				// An AI car whose 30-pixel screen square overlaps the barrier fires and stops.
				if(!GameScreen.instance.cars[i].isPlayer && Sprite.rectsOverlap(GameScreen.instance.cars[i].screenX, GameScreen.instance.cars[i].screenY, GameScreen.instance.cars[i].screenX + numPixels, GameScreen.instance.cars[i].screenY + numPixels, x + anchorX, y + anchorY, x + anchorX + frameWidth, y + anchorY + frameHeight))
				{
					GameScreen.instance.cars[i].fireShot();
					GameScreen.instance.cars[i].speed = 0;
				}
				if (collidesWith(GameScreen.instance.cars[i]) && !GameScreen.instance.cars[i].airborne)
				{
					Creep car = GameScreen.instance.cars[i];
					// A car that is already stunned takes no damage, but it is still stopped and
					// stunned again.
					if (!car.stunned)
						car.takeDamage(30);
					car.priority = 0;
					car.layer = 0;
					car.stun(3000);
					// push the car out on the side it came from
					if (car.y <= y+(frameHeight>>1))
					{
						// Knockback is half the speed, so a car at 4000 is pushed at -2000
						// (upward), before speed is zeroed below.
						car.knockbackY = -car.speed>>1;
						// + binds tighter than <<, so the pixel position just outside the barrier
						// edge is shifted as a whole.
						car.fixedY = y + car.anchorY - 1 << 10;
					}
					else if (car.y > y+(frameHeight/2))
					{
						car.knockbackY = car.speed>>1;
						car.fixedY = y + frameHeight - car.anchorY + 1 << 10;
					}
					car.speed = 0;
				}
			}
			x += layer;
			// Wraps to the right map edge once the barrier is fully off the left side.
			if ((x + frameWidth) < 0)
				x = GameScreen.instance.mapPixelWidth;
			break;
		}
		case 4: // pickup
		{
			// pulse the colour between the two tints
			tint = RaceCanvas.blendColor(layer, tint, 30);
			if (tint == 0x3333FF)
				layer = 0x333333;
			if (tint <= 0x333333)
				layer = 0x3333FF;
			int u = findUnitIndex();
			if (u != -1)
			{
				// The pickup's frame number selects the upgrade.
				GameScreen.instance.cars[u].applyUpgrade(frameIndex);
				GameScreen.instance.aiTarget = null;
				remove();
			}
			break;
		}
		case 5:
		{
			// Removed directly from the scene on its first update, not through the pending queue.
			scene.removeObject(this);
			break;
		}
		case 6: // directional hop pad
		{
			int u = findUnitIndex();
			if (u != -1)
			{
				// The pad's direction comes from its frame's rotation, turned by 270 degrees.
				int hatRot = RaceCanvas.normalizeAngle(frames[frameIndex].rotation - 270);
				if (hatRot == 0 || hatRot == 180)
					hatRot = 360 - hatRot;
				int carRot = GameScreen.instance.cars[u].smoothHeading;
				// A pad facing 0 is turned by 90 along with the car heading, so headings near
				// 0/360 are compared without wrapping: a pad at 360 becomes 90, a car at 350
				// becomes 80, the difference is 10 and the car hops.
				if (hatRot == 360)
				{
					hatRot += 90;
					carRot += 90;
					hatRot = RaceCanvas.normalizeAngle(hatRot);
					carRot = RaceCanvas.normalizeAngle(carRot);
				}
				if (Math.abs(hatRot - carRot) < 90)
					GameScreen.instance.cars[u].hop(GameScreen.instance.cars[u].speed);
			}
			break;
		}
		case 7: // pushable object
		{
			int u = findUnitIndex();
			if (u != -1 && !GameScreen.instance.cars[u].airborne)
			{
				// Only the first touch by a car that has not finished plays the sound and counts
				// as a wall hit.
				if (!finished && !GameScreen.instance.cars[u].finished)
				{
					Sprite2.playSound(3, false);
					Sprite2.release();
					finished = true;
					GameScreen.instance.cars[u].hitWalls++;
					GameScreen.needsBgRedraw = true;
				}
				// The push runs at twice the car's speed, in the car's heading plus a random
				// -19..19 degrees.
				speed = GameScreen.instance.cars[u].speed << 1;
				angle = GameScreen.instance.cars[u].smoothHeading + RaceCanvas.random.nextInt() % 20;
				angle = Math.abs(Math.min(angle, 360));
			}
			if (speed != 0)
			{
				visibleRange = 100;
				if (RaceCanvas.nextTick - spawnTime >= visibleRange)
				{
					frameIndex = (frameIndex + 1) % frames.length;
					spawnTime = RaceCanvas.nextTick;
				}
				// Loses 1500 each tick: 6000 gives moves at 4500, 3000 and 1500, then stops.
				speed -= 1500;
			}
			if (speed <= 0)
				speed = 0;
			layer = RaceCanvas.multiplyFixed(speed, RaceCanvas.cosFixed(angle));
			priority = RaceCanvas.multiplyFixed(speed, -RaceCanvas.sinFixed(angle));
			fixedX += layer;
			fixedY += priority;
			x = fixedX >> 10;
			y = fixedY >> 10;
			break;
		}
		case 8: // smoke following its owner
		{
			visibleRange = 100;
			if (RaceCanvas.nextTick - spawnTime >= visibleRange)
			{
				// Loops the frames while attached to a moving owner; once finished it plays
				// through once and is removed at the last frame.
				if (!finished)
					frameIndex = (frameIndex + 1) % frames.length;
				else
					frameIndex++;
				spawnTime = RaceCanvas.nextTick;
				if (finished && frameIndex == frames.length - 1)
					remove();
			}
			// Drifts with the owner's velocity, so the smoke follows the projectile or barrier.
			fixedX += owner.layer;
			fixedY += owner.priority;
			x = fixedX >> 10;
			y = fixedY >> 10;
			break;
		}
		case 9: // fading line trail
		{
			// The colour fades toward white, and the trail is removed once its low byte passes
			// 0x4C.
			phase = RaceCanvas.blendColor(0xFFFFFF, phase, 2);
			if ((phase & 0xFF) > 0x4C)
			{
				finished = true;
				remove();
			}
			break;
		}
		case 10: // expanding ring
		{
			// The ring grows 3 pixels per tick and is removed once it is wider than 30.
			frameWidth += 3;
			if (frameWidth > 30)
				remove();
			tint = RaceCanvas.blendColor(0x2C549C, tint, 10);
			break;
		}
		case 11: // rising text
		{
			y -= 2;
			// trailCount counts ticks here, so the text is removed on its 20th tick, 40 pixels
			// above where it started.
			trailCount++;
			if (trailCount == 20)
				remove();
			break;
		}
		case 12: // growing box
		{
			// anchorX/anchorY hold the box's current size, which grows by layer/priority each tick
			// up to frameWidth/frameHeight.
			if (anchorX < frameWidth)
				anchorX = Math.min(anchorX + layer, frameWidth);
			if (anchorY < frameHeight)
				anchorY = Math.min(anchorY + priority, frameHeight);
			if (frameWidth == anchorX && frameHeight == anchorY)
				finished = true;
			else
				finished = false;
			break;
		}
		case 13: // blocking obstacle
			// Only the player is blocked, and only while on the ground.
			if (!GameScreen.instance.player.airborne && collidesWith(GameScreen.instance.player))
			{
				// ticks goes up on every update, so contact is handled at most once every three
				// ticks, and again right away after a longer gap.
				if (ticks > 2)
				{
					ticks = 0;
					if (GameScreen.instance.player.speed > 2000)
						GameScreen.instance.player.takeDamage(5);
					GameScreen.instance.player.speed = 0;
					// Puts the player back at the previous position.
					GameScreen.instance.player.fixedX = GameScreen.instance.player.prevX;
					GameScreen.instance.player.fixedY = GameScreen.instance.player.prevY;
				}
			}
			ticks++;
		}
	}

	public void draw(Graphics g, int ox, int oy)
	{
		switch (kind)
		{
		case 0:
		{
			g.setColor(0x111111);
			int x1 = x + ox + anchorX;
			int y1 = y + oy + anchorY;
			int cos = RaceCanvas.cosFixed(angle);
			int sin = RaceCanvas.sinFixed(angle);
			// The shot is drawn as a 6-pixel line behind its tip, doubled one pixel over for
			// thickness, with a red pixel at the tail and a yellow one a pixel further back.
			int hx = RaceCanvas.multiplyFixed(-6 << 10, cos) >> 10;
			int hy = RaceCanvas.multiplyFixed(-6 << 10, -sin) >> 10;
			int hx2 = RaceCanvas.multiplyFixed(-1 << 10, cos) >> 10;
			int hy2 = RaceCanvas.multiplyFixed(-1 << 10, -sin) >> 10;
			x1 += hx;
			y1 += hy;
			g.drawLine(x + ox + anchorX, y + oy + anchorY, x1, y1);
			g.drawLine(x + ox + anchorX + 1, y + oy + anchorY + 1, x1 + 1, y1 + 1);
			g.setColor(0x00FF0000);
			// A line whose two ends are the same point draws a single pixel.
			g.drawLine(x1, y1, x1, y1);
			g.setColor(0x00FFFF00);
			g.drawLine(x1 + hx2, y1 + hy2, x1 + hx2, y1 + hy2);
			break;
		}
		case 2:
			// Negative frames are delay steps and are not drawn.
			if (frameIndex >= 0)
				frames[frameIndex].draw(g, x + anchorX + ox, y + anchorY + oy, transform);
			break;
		case 8:
			if (frameIndex >= 0)
				frames[frameIndex].draw(g, x + anchorX + ox, y + anchorY + oy, transform);
			break;
		case 9:
		{
			int len = Math.min(trailCount, 15);
			for (int i = 0; i < len - 1; i++)
			{
				// Stops at the first point whose x is 0.
				if (trailX[i + 1] == 0)
					break;
				g.setColor(phase);
				g.drawLine(trailX[i] + ox, trailY[i] + oy, trailX[i + 1] + ox, trailY[i + 1] + oy);
			}
			break;
		}
		case 10:
		{
			if (frameWidth > 0)
			{
				g.setColor(tint);
				g.drawArc(x + ox - (frameWidth >> 1), y + oy - (frameWidth >> 1), frameWidth, frameWidth, 0, 360);
			}
			break;
		}
		case 11:
		{
			RaceCanvas.drawNumber(g, GameScreen.instance.digitTiles, label, x + ox, y + oy, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
		case 12:
		{
			Sprite2.setDarkColor(g, 0x77000000);
			// Draws the box centred on x,y at its current size.
			int aX = x - (anchorX >> 1);
			int aY = y - (anchorY >> 1);
			g.fillRect(aX, aY, anchorX, anchorY);
			g.setColor(0x888888);
			g.drawRect(aX, aY, anchorX, anchorY);
			break;
		}
		default:
			if (kind == 2 || kind == 8)
				if (frameIndex < 0)
					return;
			frames[frameIndex].draw(g, x + anchorX + ox, y + anchorY + oy, transform);
		}
	}

	/**
	 * Returns the lowest index of a car this object collides with, or -1.
	 */
	public int findUnitIndex()
	{
		for (int i = 0; i < GameScreen.instance.cars.length; i++)
			if (collidesWith(GameScreen.instance.cars[i]))
				return i;
		return -1;
	}
}
