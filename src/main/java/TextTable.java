import java.io.DataInputStream;
import java.io.InputStream;

public class TextTable
{
	public static TextTable instance = null;
	public static String texts[];

	public TextTable()
	{
		instance = this;
	}

	public static int loadTexts(String s)
		throws Exception
	{
		// Texts file format: an int count, then that many modified-UTF-8 strings read with
		// readUTF.
		TextTable texttable = null;
		InputStream inputstream = null;
		texttable = new TextTable();
		texts = null;
		inputstream = instance.getClass().getResourceAsStream(s);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		texts = new String[datainputstream.readInt()];
		for(int i = 0; i < texts.length; i++)
			texts[i] = datainputstream.readUTF();
		datainputstream.close();

		return texts.length;
	}

	/**
	 * A missing index returns a "No text" marker rather than throwing; a negative index still
	 * throws.
	 */
	public static String getText(int i)
	{
		if(i < texts.length)
			return texts[i];
		else
			return (new StringBuffer()).append("No text: ").append(i).toString();
	}

	/**
	 * Each argument replaces only the first "%U" left, so arguments fill placeholders in order.
	 */
	public static String getFormattedText(int i, String as[])
	{
		String s = new String(getText(i));
		if(as.length != 1)
		{
			for(int j = 0; j < as.length; j++)
				s = replacePlaceholder(s, "%U", as[j]);

		} else
		{
			s = replacePlaceholder(s, "%U", as[0]);
		}
		return s;
	}

	public static String replacePlaceholder(String s, String s1, String s2)
	{
		String s3 = "";
		int i = 0;
		if((i = s.indexOf(s1)) != -1)
			s3 = (new StringBuffer()).append(s.substring(0, i)).append(s2).append(s.substring(i + s1.length())).toString();
		else
			s3 = s;
		return s3;
	}
}
