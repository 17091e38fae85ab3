/*
 * Loads a table of UI strings from a resource and looks them up by index, filling in %U
 * placeholders. loadTexts must run before getText; the resource holds an int count followed by
 * that many UTF strings.
 */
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

	public static int loadTexts(String name)
		throws Exception
	{
		InputStream inputstream = null;
		new TextTable();
		texts = null;
		inputstream = instance.getClass().getResourceAsStream(name);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		texts = new String[datainputstream.readInt()];
		for(int i = 0; i < texts.length; i++)
			texts[i] = datainputstream.readUTF();
		datainputstream.close();

		return texts.length;
	}

	/**
	 * Indexes past the end return "No text: " followed by the index; negative ones throw.
	 */
	public static String getText(int i)
	{
		if(i < texts.length)
			return texts[i];
		else
			return (new StringBuffer()).append("No text: ").append(i).toString();
	}

	/**
	 * Each argument replaces the next remaining %U, left to right: "%U beat %U" with A and B gives
	 * "A beat B". Arguments left over after the placeholders change nothing.
	 */
	public static String getFormattedText(int index, String args[])
	{
		String s = new String(getText(index));
		if(args.length != 1)
		{
			for(int j = 0; j < args.length; j++)
				s = replacePlaceholder(s, "%U", args[j]);

		} else
		{
			s = replacePlaceholder(s, "%U", args[0]);
		}
		return s;
	}

	public static String replacePlaceholder(String text, String placeholder, String value)
	{
		String result = "";
		int i = 0;
		if((i = text.indexOf(placeholder)) != -1)
			result = text.substring(0, i) + value + text.substring(i + placeholder.length());
		else
			result = text;
		return result;
	}
}
