/*
 * A loading screen that draws a message and then builds the next screen. update() repaints first
 * so the text is on screen while the next screen is built, then saves race times if reloadPending
 * is set, then picks the screen from type: 12 for the intro without its splash, 13 and 14 for
 * menus, anything else for a race. Errors while building are printed and leave the current screen
 * in place.
 */
import javax.microedition.lcdui.Graphics;

public class MessageScreen extends AppCanvas
{
	public static boolean reloadPending = false;

	public MessageScreen(int type)
	{
		AppCanvas.game.keyState = 0;
		objects = new Sprite[0];
		AppCanvas.game.sprites = new Sprite[0];
		screenType = type;
		layer = 4;
	}
	public void update()
	{
		// Clears the shared scene reference before the next screen is built.
		Sprite.scene = null;
		AppCanvas.game.repaint();
		AppCanvas.game.serviceRepaints();
		try
		{
			if (reloadPending)
			{
				reloadPending = false;
				RaceCanvas.saveRaceTimes();
			}
			switch (screenType)
			{
			case 12:
				AppCanvas.game.currentScreen = new MenuScreen2(false);
				break;
			case 13:
				AppCanvas.game.currentScreen = new MenuScreen(2);
				break;
			case 14:
				AppCanvas.game.currentScreen = new MenuScreen(1);
				break;
			default:
				AppCanvas.game.currentScreen = new GameScreen();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void render(Graphics g)
	{
		g.setColor(0x106B8F);
		g.setFont(GameScreen.smallFont);
		g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		if (screenType == 12 || screenType == 13 || screenType == 14)
		{
			g.setColor(0x000000);
			// Black text one pixel below and right of the white text gives it a shadow.
			g.drawString(TextTable.getText(23), (RaceCanvas.screenWidth >> 1) + 1, (RaceCanvas.screenHeight >> 1) + 1 - (GameScreen.smallFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xFFFFFF);
			g.drawString(TextTable.getText(23), RaceCanvas.screenWidth >> 1, (RaceCanvas.screenHeight >> 1) - (GameScreen.smallFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			String s = TextTable.getText(108);
			// The text depends on the selected level's difficulty; 108 covers all values except 2
			// and 3.
			switch (RaceCanvas.selectedLevel.difficulty)
			{
			case 2: s = TextTable.getText(107); break;
			case 3: s = TextTable.getText(106); break;
			}
			String[] text = RaceCanvas.wrapText(s, RaceCanvas.screenWidth, GameScreen.smallFont);
			int y = RaceCanvas.screenHeight >> 1;
            int lineSpacing = GameScreen.smallFont.getHeight() + 2;
			// Centres the block vertically: 3 lines with a spacing of 14 start 14 pixels above the
			// middle.
			y = y - ((text.length >> 1) * lineSpacing);
			for (int i = 0; i < text.length; i++)
			{
				g.setColor(0x000000);
				g.drawString(text[i], RaceCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xFFFFFF);
				g.drawString(text[i], (RaceCanvas.screenWidth >> 1) - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
				y += lineSpacing;
			}
		}
	}
}
