/*
 * With the upload-off jad, the main menu lacks entry 52, which the normal start shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartWithoutUploadTest
{
	@Test
	public void mainMenuHasNoOnlineEntryWhenUploadIsOff() throws Exception
	{
		Game.start("src/test/resources/no-upload.jad");
		assertArrayEquals(Game.texts(6, 5, 8, 9, 10, 18, 3), Game.entries(RaceCanvas.mainMenu));
	}
}
