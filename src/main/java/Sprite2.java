/*
 * Image sprites, palette recolouring and sound playback for the race game. A sprite is either a
 * whole image loaded from a resource, optionally with its PNG palette rewritten by
 * transformImageData before decoding, or a rectangular frame cut from another sprite's image and
 * drawn through a clip. loadSprites uses both kinds to fill GameScreen.instance's tile, car, icon
 * and digit arrays for RaceCanvas.selectedLevel, so both must exist first. Sounds live in the
 * static sounds array filled by loadSounds and gated on each call by RaceCanvas.setEnabled.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2
{

	public Image image;
	/**
	 * Each row gives, for red, green and blue in turn, the index within a palette entry to copy
	 * that channel from; transformImageData picks the row as the theme modulo the row count.
	 */
	public static final byte channelOrder[][] = 
	{
		{
			0,	// RGB
			1,
			2
		}, 
		{
			0,	// RBG
			2,
			1
		}, 
		{
			2,
			0,
			0
		}, 
		{
			2,
			2,
			0
		}, 
		{
			0,
			2,
			2
		}, 
		{
			2,
			0,
			2
		}, 
		{
			0,
			0,
			0
		}, 
		{
			1,
			1,
			1
		}, 
		{
			2,
			2,
			2
		}, 
		{
			0,
			0,
			0
		}, 
		{
			1,
			1,
			2
		}
	};
	public int anchor;
	public int rotation;
	/**
	 * Offset of a cut frame within the shared sheet image; zero for whole images.
	 */
	public short originX;
	public short originY;
	public short width;
	public short height;
	/**
	 * True for frames cut from a sheet, which draw must clip.
	 */
	private boolean clipped;
	private boolean mirrored;
	public static Sound sounds[];

	/**
	 * Frame constructor: shares the sheet's Image and records the frame rectangle. With cut false
	 * it returns early, leaving image null and the size zero.
	 */
	public Sprite2(Sprite2 sheet, int x, int y, int w, int h, boolean cut)
	{
		anchor = Graphics.TOP | Graphics.LEFT;
		rotation = 0;
		if(!cut)
			return;
		else
		{
			image = sheet.image;
			width = (short)w;
			height = (short)h;
			originX = (short)x;
			originY = (short)y;
			clipped = true;
			return;
		}
	}

	public static void reset(Graphics g)
	{
	}

	/**
	 * Sets the colour to the RGB value with each channel halved and alpha dropped; for example,
	 * 0xff8040 becomes 0x7f4020.
	 */
	public static void setDarkColor(Graphics graphics, int i)
	{
		int j = i >> 24 & 0xff;
		graphics.setColor((i & 0xff) / 2 | (i >> 8 & 0xff) / 2 << 8 | (i >> 16 & 0xff) / 2 << 16);
	}

	public Sprite2(String name)
		throws Exception
	{
		anchor = Graphics.TOP | Graphics.LEFT;
		rotation = 0;
		byte data[] = RaceCanvas.readResource(name);
		image = Image.createImage(data, 0, data.length);
		width = (short)image.getWidth();
		height = (short)image.getHeight();
		clipped = false;
	}

	public Sprite2(String name, int theme, boolean warmOnly)
		throws Exception
	{
		anchor = Graphics.TOP | Graphics.LEFT;
		rotation = 0;
		byte data[] = RaceCanvas.readResource(name);
		// Theme 0 leaves the bytes untouched; any other value rewrites the palette before the
		// image is decoded.
		if(theme != 0)
			transformImageData(data, theme, !warmOnly);
		image = Image.createImage(data, 0, data.length);
		width = (short)image.getWidth();
		height = (short)image.getHeight();
		clipped = false;
	}

	// Recolours the palette chunk of PNG data in place and rewrites the chunk's CRC.
	public static void transformImageData(byte abyte0[], int i, boolean flag)
	{
		try
		{
			// Offset 33 is the 8-byte PNG signature plus the 25-byte header chunk, so the palette
			// chunk must come directly after the header. Its 4-byte length is read big-endian
			// first.
			int j = 33;
			int k = 0;
			int l = 0;
			l = (abyte0[j] & 0xff) << 24 | (abyte0[j + 1] & 0xff) << 16 | (abyte0[j + 2] & 0xff) << 8 | abyte0[j + 3] & 0xff;
			l &= -1;
			j += 4;
			// PNG chunk CRCs cover the type and data bytes, so the running CRC starts at -1 and
			// takes in the 4 type bytes before the palette entries.
			k = -1;
			for(int i1 = 0; i1 < 4; i1++)
			{
				k = crc32Update(abyte0[j + i1], k);
			}

			j += 4;
			int order = i % channelOrder.length;
			boolean flag1 = true;
			int k1 = 0;
			int l1 = 0;
			// Theme 7 brightens every channel by 60 and blue by 35 more; theme 9 darkens by 70 and
			// skips the channel reorder.
			if(i == 7)
			{
				k1 = 60;
				l1 = 35;
			} else
			if(i == 9)
			{
				k1 = -70;
				flag1 = false;
			}
			for(int j1 = j; j1 < j + l; j1 += 3)
			{
				int i2 = abyte0[j1] & 0xff;
				int j2 = abyte0[j1 + 1] & 0xff;
				int k2 = abyte0[j1 + 2] & 0xff;
				// With flag false, only entries whose blue is below both red and green change;
				// with flag true, every entry does.
				if(k2 < i2 && k2 < j2 || flag)
				{
					if(flag1)
					{
						// All three source bytes are read before any is written, so a reorder
						// never reads a channel it has already overwritten.
						byte byte0 = (byte)(abyte0[j1 + channelOrder[order][0]] & 0xff);
						byte byte1 = (byte)(abyte0[j1 + channelOrder[order][1]] & 0xff);
						byte byte2 = (byte)(abyte0[j1 + channelOrder[order][2]] & 0xff);
						abyte0[j1] = byte0;
						abyte0[j1 + 1] = byte1;
						abyte0[j1 + 2] = byte2;
					}
					if(k1 != 0)
					{
						// Sums are clamped to 0..255, so 230+60 stays at 255.
						abyte0[j1] = (byte)(Math.max(0, Math.min(255, (abyte0[j1] & 0xff) + k1)) & 0xff);
						abyte0[j1 + 1] = (byte)(Math.max(0, Math.min(255, (abyte0[j1 + 1] & 0xff) + k1)) & 0xff);
						abyte0[j1 + 2] = (byte)(Math.max(0, Math.min(255, (abyte0[j1 + 2] & 0xff) + k1 + l1)) & 0xff);
					}
				}
				// The CRC takes in each entry's final bytes, changed or not, so it matches the
				// rewritten data.
				k = crc32Update(abyte0[j1], k);
				k = crc32Update(abyte0[j1 + 1], k);
				k = crc32Update(abyte0[j1 + 2], k);
			}

			// The CRC is inverted, then written big-endian just after the palette data, where the
			// chunk's CRC lives.
			k = ~k;
			j += l;
			abyte0[j] = (byte)(k >> 24);
			abyte0[j + 1] = (byte)(k >> 16);
			abyte0[j + 2] = (byte)(k >> 8);
			abyte0[j + 3] = (byte)k;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * One byte step of the reflected CRC-32 used by PNG: the byte is xored into the low bits, then
	 * eight shift-and-conditional-xor rounds run with 0xedb88320.
	 */
	public static int crc32Update(byte byte0, int i)
	{
		i ^= byte0 & 0xff;
		for(int j = 0; j < 8; j++)
			if((i & 1) != 0)
				i = i >>> 1 ^ 0xedb88320;
			else
				i >>>= 1;

		return i;
	}

	public void draw(Graphics g, int i, int j, int k)
	{
		// Skips sprites that lie wholly off the screen.
		if(i <= -width || i > RaceCanvas.screenWidth || j <= -height || j > RaceCanvas.screenHeight)
			return;
		if(clipped)
		{
			int l = g.getClipX();
			int j1 = g.getClipY();
			int l1 = g.getClipWidth();
			int j2 = g.getClipHeight();
			// Narrows the clip to the frame, then draws the whole sheet shifted by the frame
			// origin so only the frame shows; for example, a frame at originX 40 drawn at x 10
			// places the sheet at x -30. The old clip is restored afterwards.
			g.clipRect(i, j, Math.min(i + width, l + l1) - i, Math.min(j + height, j1 + j2) - j);
			g.drawImage(image, i - originX, j - originY, anchor);
			g.setClip(l, j1, l1, j2);
		} else
		{
			if(mirrored)
				g.drawImage(image, i, j, anchor);
			else
				g.drawImage(image, i, j, anchor);
		}
	}

	public static void loadSounds()
	{
		try
		{
			// Loads nine sounds named "!#0" to "!#8". If one fails, the rest stay null, and
			// playSound's catch keeps them silent.
			RaceCanvas.setResourcePath("/1");
			sounds = new Sound[9];
			for(int i = 0; i < sounds.length; i++)
				sounds[i] = new Sound(RaceCanvas.readResource((new StringBuffer()).append("!#").append(i).toString()), 1);

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public static void playSound(int i, boolean flag)
	{
		try
		{
			// Sound 0 is gated by setEnabled[0] and every other index by setEnabled[1]; flag
			// selects a loop argument of 0, else 1.
			int j = flag ? 0 : 1;
			if(i == 0 && !RaceCanvas.setEnabled[0])
				return;
			if(i > 0 && !RaceCanvas.setEnabled[1])
				return;
			if(i < 0 || i >= sounds.length)
			{
				return;
			} else
			{
				sounds[i].play(j);
				return;
			}
		}
		catch(Throwable throwable)
		{
			return;
		}
	}

	public static void stopSound(int i)
	{
		try
		{
			if(i < 0 || i >= sounds.length)
				return;
			sounds[i].stop();
		}
		catch(Throwable throwable)
		{
		}
	}

	public static void unload()
	{
	}

	public static void release()
	{
	}

	public static void loadSprites()
		throws Exception
	{
		// Four sheets of 12 tiles fill 48 slots. k runs on across the four loops, so sheet b fills
		// 12..23, c fills 24..35 and d fills 36..47.
		int i = 12;
		GameScreen.instance.tiles = new Sprite2[i * 4];
		
		
		int j = 0;
		int l = 0;
		Sprite2 tileSprite = new Sprite2("00.png", RaceCanvas.selectedLevel.difficulty, RaceCanvas.selectedLevel.difficulty == 7);
		int k;
		for(k = 0; k < i; k++)
		{
			if(k < i)
				GameScreen.instance.tiles[k] = new Sprite2(tileSprite, j * GameScreen.tileWidth, l, GameScreen.tileWidth, GameScreen.tileHeight, true);
			// Sheets are six tiles wide: j wraps after column 5 and l moves down a row, so tile 7
			// sits at column 1, row 1.
			if(j == 5)
			{
				j = 0;
				l += GameScreen.tileWidth;
			} else
			{
				j++;
			}
		}

		tileSprite = null;
		tileSprite = new Sprite2("00b.png", RaceCanvas.selectedLevel.difficulty, RaceCanvas.selectedLevel.difficulty == 7);
		j = 0;
		for(l = 0; k < i * 2; k++)
		{
			short word1 = 0;
			// Positions 4 to 7 and 10 of sheets b, c and d are left null.
			if(k % i == 4 || k % i == 5 || k % i == 6 || k % i == 7 || k % i == 10)
				word1 = 1;
			if(word1 == 0)
				GameScreen.instance.tiles[k] = new Sprite2(tileSprite, j * GameScreen.tileWidth, l, GameScreen.tileWidth, GameScreen.tileWidth, true);
			if(j == 5)
			{
				j = 0;
				l += GameScreen.tileWidth;
			} else
			{
				j++;
			}
		}

		tileSprite = null;
		tileSprite = new Sprite2("00c.png", RaceCanvas.selectedLevel.difficulty, RaceCanvas.selectedLevel.difficulty == 7);
		j = 0;
		for(l = 0; k < i * 3; k++)
		{
			short word2 = 0;
			if(k % i == 4 || k % i == 5 || k % i == 6 || k % i == 7 || k % i == 10)
				word2 = 1;
			if(word2 == 0)
				GameScreen.instance.tiles[k] = new Sprite2(tileSprite, j * GameScreen.tileWidth, l, GameScreen.tileWidth, GameScreen.tileWidth, true);
			if(j == 5)
			{
				j = 0;
				l += GameScreen.tileWidth;
			} else
			{
				j++;
			}
		}

		tileSprite = null;
		tileSprite = new Sprite2("00d.png", RaceCanvas.selectedLevel.difficulty, RaceCanvas.selectedLevel.difficulty == 7);
		j = 0;
		for(l = 0; k < i * 4; k++)
		{
			short word3 = 0;
			if(k % i == 4 || k % i == 5 || k % i == 6 || k % i == 7 || k % i == 10)
				word3 = 1;
			if(word3 == 0)
				GameScreen.instance.tiles[k] = new Sprite2(tileSprite, j * GameScreen.tileWidth, l, GameScreen.tileWidth, GameScreen.tileHeight, true);
			if(j == 5)
			{
				j = 0;
				l += GameScreen.tileWidth;
			} else
			{
				j++;
			}
		}

		tileSprite = null;
		GameScreen.instance.carFrames = new Sprite2[GameScreen.instance.cars.length][];
		for(int i1 = 0; i1 < GameScreen.instance.cars.length; i1++)
		{
			GameScreen.instance.carFrames[i1] = new Sprite2[20];
			int tileIndex = 0;
			// Car 0 uses the chosen colour as its theme; the other cars take a random value.
			int l1 = Math.abs(RaceCanvas.random.nextInt());
			if(i1 == 0)
				l1 = RaceCanvas.carColour;
			// data[0] is set to the bonus, so car 0's sheets are named by it; each file name is
			// 01.<data entry>.<sheet>.png.
			RaceCanvas.selectedLevel.data[0] = (byte)RaceCanvas.bonus;
			for(int l2 = 0; l2 < 4; l2++)
			{
				Sprite2 carSpriteSheet = new Sprite2((new StringBuffer()).append("01.").append(RaceCanvas.selectedLevel.data[i1]).append(".").append(l2).append(".png").toString(), l1, false);
				// Each car gets 20 frames: four sheets of five 20x20 frames, laid left to right.
				for(int i3 = 0; i3 < 5; i3++)
				{
					GameScreen.instance.carFrames[i1][tileIndex] = new Sprite2(carSpriteSheet, i3 * 20, 0, 20, 20, true);
					tileIndex++;
				}

				carSpriteSheet = null;
			}

		}

		GameScreen.instance.shadowTiles = new Sprite2[20];
		j = 0;
		for(int l2 = 0; l2 < 4; l2++)
		{
			Sprite2 sprite11 = new Sprite2((new StringBuffer()).append("02.").append(l2).append(".png").toString());
			for(int j3 = 0; j3 < 5; j3++)
			{
				GameScreen.instance.shadowTiles[j] = new Sprite2(sprite11, j3 * 20, 0, 20, 20, true);
				j++;
			}

			sprite11 = null;
		}

		Sprite2 sprite3 = new Sprite2("06");
		GameScreen.instance.labelIcons = new Sprite2[4];
		for(int k1 = 0; k1 < GameScreen.instance.labelIcons.length; k1++)
			GameScreen.instance.labelIcons[k1] = new Sprite2(sprite3, k1 * 14, 0, 14, 10, true);

		sprite3 = null;
		sprite3 = new Sprite2("07");
		GameScreen.instance.coneTiles = new Sprite2[4];
		for(int l1 = 0; l1 < GameScreen.instance.coneTiles.length; l1++)
			GameScreen.instance.coneTiles[l1] = new Sprite2(sprite3, l1 * 8, 0, 8, 8, true);

		GameScreen.instance.flameTiles = new Sprite2[2];
		GameScreen.instance.flameTiles[0] = new Sprite2(sprite3, 32, 0, 8, 8, true);
		GameScreen.instance.flameTiles[1] = new Sprite2(sprite3, 40, 0, 8, 8, true);
		GameScreen.instance.menuIcon = new Sprite2(sprite3, 48, 0, 8, 8, true);
		sprite3 = null;
		sprite3 = new Sprite2("08");
		GameScreen.instance.smokeTiles = new Sprite2[3];
		for(int i2 = 0; i2 < GameScreen.instance.smokeTiles.length; i2++)
			GameScreen.instance.smokeTiles[i2] = new Sprite2(sprite3, i2 * 8, 0, 8, 8, true);

		sprite3 = null;
		GameScreen.instance.oilTiles = new Sprite2[1];
		GameScreen.instance.oilTiles[0] = new Sprite2("09");
		sprite3 = new Sprite2("10");
		GameScreen.instance.startLineTiles = new Sprite2[2];
		GameScreen.instance.startLineTiles[0] = new Sprite2(sprite3, 0, 0, 33, 18, true);
		GameScreen.instance.startLineTiles[1] = new Sprite2(sprite3, 33, 0, 33, 18, true);
		sprite3 = null;
		sprite3 = new Sprite2("11");
		GameScreen.instance.hudIcons = new Sprite2[4];
		for(int j2 = 0; j2 < GameScreen.instance.hudIcons.length; j2++)
			GameScreen.instance.hudIcons[j2] = new Sprite2(sprite3, j2 * 16, 0, 16, 16, true);

		GameScreen.instance.decorTiles = new Sprite2[3];
		for(int k2 = 0; k2 < GameScreen.instance.decorTiles.length; k2++)
			GameScreen.instance.decorTiles[k2] = new Sprite2(sprite3, (k2 + 4) * 16, 0, 16, 16, true);

		sprite3 = null;
		GameScreen.instance.wallTiles = new Sprite2[4];
		// Wall slot 2 is left null.
		for(int k3 = 0; k3 < GameScreen.instance.wallTiles.length; k3++)
			if(k3 != 2)
				GameScreen.instance.wallTiles[k3] = new Sprite2((new StringBuffer()).append("12.").append(k3 + 1).toString(), RaceCanvas.selectedLevel.difficulty, false);

		GameScreen.instance.boostTiles = new Sprite2[4];
		tileSprite = new Sprite2("13", RaceCanvas.selectedLevel.difficulty, RaceCanvas.selectedLevel.difficulty == 7);
		for(int l3 = 0; l3 < GameScreen.instance.boostTiles.length; l3++)
		{
			GameScreen.instance.boostTiles[l3] = new Sprite2(tileSprite, l3 * 16, 0, 16, 16, true);
			// The four boost tiles get rotations of 360, 270, 180 and 90.
			GameScreen.instance.boostTiles[l3].rotation = 360 - l3 * 90;
		}

		tileSprite = null;
		sprite3 = new Sprite2("14");		GameScreen.instance.digitTiles = new Sprite2[13];
		// Thirteen 5x7 digits span x 0 to 64. They are followed by the lap icon at x 65 and the
		// position icon, which is wider in mode 2.
		for(int i4 = 0; i4 < GameScreen.instance.digitTiles.length; i4++)
			GameScreen.instance.digitTiles[i4] = new Sprite2(sprite3, i4 * 5, 0, 5, 7, true);

		if(RaceCanvas.selectedLevel.mode == 2)
			GameScreen.instance.positionIcon = new Sprite2(sprite3, 85, 0, 25, 7, true);
		else
			GameScreen.instance.positionIcon = new Sprite2(sprite3, 75, 0, 15, 7, true);
		GameScreen.instance.lapIcon = new Sprite2(sprite3, 65, 0, 15, 7, true);
		sprite3 = null;
	}
}
