/*
 * An intro screen that shows a splash image for 40 frames and then a second image. After that it
 * moves to the main menu on any key or at frame 100. The constructor loads levels and images and
 * starts the music, and reset() stops the music and releases the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen2 extends AppCanvas
{
	public Image secondImage;
	public Image splashImage;
	public int frames = 0;
	public boolean splashActive = true;

	public MenuScreen2(boolean drawSplash) throws Exception
	{
		RaceCanvas.loadLevels();
		RaceCanvas.setResourcePath("/1");
		layer = 1;
		byte[] data = null;
		if (drawSplash)
		{
			// Sounds and the splash image are loaded only when the splash is shown.
			Sprite2.loadSounds();
			data = RaceCanvas.readResource("!a0");
			splashImage = Image.createImage(data, 0, data.length);
			data = null;
		}
		data = RaceCanvas.readResource("!a1");
		secondImage = Image.createImage(data, 0, data.length);
		data = null;
		splashActive = drawSplash;
		Sprite2.playSound(0, true);
	}
	
	public void reset()
	{
        Sprite2.stopSound(0);
		secondImage = null;
		splashImage = null;
	}

	public void render(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		if (splashActive || secondImage == null)
			g.drawImage(splashImage, (RaceCanvas.screenWidth >> 1), RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		else
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
			g.drawImage(secondImage, (RaceCanvas.screenWidth >> 1), RaceCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public void update()
	{
		frames++;
		if (!splashActive)
			if (AppCanvas.game.keyState != 0 || (frames == 100))
			{
				// Setting frames past 100 stops the frame-100 check from firing again.
				frames = 200;
				AppCanvas.game.keyState = 0;
				AppCanvas.game.display.setCurrent(RaceCanvas.mainMenu);
			}
		if (frames == 40)
			splashActive = false;
		AppCanvas.game.repaint();
		AppCanvas.game.serviceRepaints();
	}
}
