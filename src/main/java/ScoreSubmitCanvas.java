/*
 * Sends a score request to a server and shows a "Loading.." screen while it waits. The constructor
 * encodes the request into an in-memory buffer and opens the HTTP connection, then queues a worker
 * thread through the display's callSerially. run posts the buffer, reads the whole reply on status
 * 200 and hands it to RaceCanvas.instance.handleResponse, or shows a failure screen when no reply
 * was read. The buffer, its writer and the connection are fields shared by these two steps, so run
 * depends on the constructor having filled them first.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

public class ScoreSubmitCanvas extends FullCanvas
	implements Runnable
{

	private HttpConnection connection;
	private ByteArrayOutputStream requestBytes;
	private DataOutputStream requestWriter;

	/**
	 * Only repaints; the connection and request fields stay null.
	 */
	public ScoreSubmitCanvas()
	{
		repaint();
		serviceRepaints();
	}

	public ScoreSubmitCanvas(String url, int mode, String gameCode, String portalCode, String group,
		String playerName, String score)
	{
		try
		{
			requestBytes = new ByteArrayOutputStream();
			requestWriter = new DataOutputStream(requestBytes);
			connection = (HttpConnection)Connector.open(url);
			// Body layout is an int mode, the portal and game codes, then name/value string pairs,
			// each written by writeUTF with a two-byte length prefix. For example, mode 0, codes
			// "p" and "g" and group "All" give 4+3+3+21+5 = 36 bytes, the last two parts being the
			// closing ap-returnScoreGroup pair.
			requestWriter.writeInt(mode);
			requestWriter.writeUTF(portalCode);
			requestWriter.writeUTF(gameCode);
			// The "All" group sends no scoreGroup pair; mode 1 adds the score and player name.
			if(!group.equals("All"))
			{
				requestWriter.writeUTF("scoreGroup");
				requestWriter.writeUTF(group);
			}
			if(mode == 1)
			{
				requestWriter.writeUTF("score");
				requestWriter.writeUTF(score);
				requestWriter.writeUTF("playerName");
				requestWriter.writeUTF(playerName);
			}
			requestWriter.writeUTF("ap-returnScoreGroup");
			requestWriter.writeUTF(group);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		// Started even when the connection could not be opened, so run takes the failure path; and
		// only once the screens already asked for (the sending form) are shown, so that a failure
		// coming back at once is shown after them.
		final Thread request = new Thread(this);
		RaceCanvas.instance.display.callSerially(new Runnable()
		{
			public void run()
			{
				request.start();
			}
		});
	}

	public void paint(Graphics g)
	{
		g.setColor(0x106b8f);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(GameScreen.smallFont);
		g.setColor(0);
		// The text is drawn twice, first black one pixel down and right, then white, so it has a
		// shadow.
		g.drawString("Loading..", (getWidth() >> 1) + 1, (getHeight() >> 1) + 1 - (GameScreen.smallFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString("Loading..", getWidth() >> 1, (getHeight() >> 1) - (GameScreen.smallFont.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
	}

	public void run()
	{
		byte reply[] = null;
		DataInputStream datainputstream = null;
		try
		{
			byte body[] = requestBytes.toByteArray();
			requestBytes.close();
			requestWriter.close();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", Integer.toString(body.length));
			connection.setRequestProperty("Connection", "close");
			OutputStream outputstream = connection.openOutputStream();
			outputstream.write(body);
			outputstream.flush();
			outputstream.close();
			// A non-200 status leaves reply null; a 200 with an empty body gives a zero-length
			// array, which still goes to handleResponse.
			datainputstream = connection.openDataInputStream();
			if(connection.getResponseCode() == 200)
			{
				int i = 0;
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				while((i = datainputstream.read()) != -1) 
					bytearrayoutputstream.write(i);
				reply = bytearrayoutputstream.toByteArray();
				bytearrayoutputstream.close();
				datainputstream.close();
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			try
			{
				// The connection and its input stream are closed whether the exchange worked or threw.
				connection.close();
				if(datainputstream != null) datainputstream.close();
			}
			catch(Exception exception1) { }
		}
		// Both exceptions and non-200 statuses end here. Without a game screen, the scores list is
		// cleared and an error alert returns to the main menu.
		if(reply == null)
		{
			if(GameScreen.instance != null)
			{
				GameScreen.instance.showResultDialog();
			} else
			{
				RaceCanvas.scoresList = null;
				RaceCanvas.showAlert(TextTable.getText(31), TextTable.getText(103), RaceCanvas.mainMenu, AlertType.ERROR);
			}
		} else
		{
			RaceCanvas.instance.handleResponse(reply);
		}
	}
}
