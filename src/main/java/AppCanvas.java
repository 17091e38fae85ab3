/*
 * Base class for screens: it keeps the screen's object array and mirrors changes into the shared
 * game's sprite list. Adds and removals are queued during updates and applied together in
 * flushPending, removals first, so a sprite queued for both ends up present. The arrays are
 * replaced on every change rather than edited in place.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class AppCanvas
{
	public static RaceCanvas game;

	public int layer = 0;

	public int screenType;

	public Sprite selected = null;

	public Sprite[] objects = new Sprite[0];
	public Sprite[] tempObjects;
	public Vector pendingAdds = new Vector();
	public Vector pendingRemoves = new Vector();
	
	public void update()
	{
		
	}

	public void addObject(Sprite sprite)
	{
		// Duplicates are ignored; the array grows by exactly one.
		if (!containsObject(objects, sprite))
		{
			tempObjects = null;
			tempObjects = new Sprite[objects.length + 1];
			System.arraycopy(objects, 0, tempObjects, 0, objects.length);
			tempObjects[objects.length] = sprite;
			objects = tempObjects;
			tempObjects = null;
		}
	}

	public static boolean containsObject(Sprite[] array, Sprite sprite)
	{
		for (int i = 0; i < array.length; i++)
			if (array[i] == sprite)
				return true;
		return false;
	}

	public void removeObject(Sprite spriteToRemove)
	{
		if (containsObject(objects, spriteToRemove))
		{
			tempObjects = null;
			// Every matching entry is dropped; addObject keeps entries unique, so that is one.
			tempObjects = new Sprite[Math.max(0, objects.length - 1)];
			int j = 0;
			for (int i = 0; i < objects.length; i++)
				if (objects[i] != spriteToRemove)
					tempObjects[j++] = objects[i];
			objects = tempObjects;
			tempObjects = null;
		}
	}
	
	public void flushPending()
	{
		// Apply queued removals first
		for (int i = 0; i < pendingRemoves.size(); i++)
		{
			Sprite sprite = (Sprite) pendingRemoves.elementAt(i);
			removeObject(sprite);
			game.removeSprite(sprite);
		}
		pendingRemoves = null;
		pendingRemoves = new Vector();
		// Then apply queued additions
		for (int i = 0; i < pendingAdds.size(); i++)
		{
			Sprite sprite = (Sprite) pendingAdds.elementAt(i);
			addObject(sprite);
			game.addSprite(sprite);
		}
		pendingAdds = null;
		pendingAdds = new Vector();
	}
	
	public void queueAdd(Sprite s)
	{
		pendingAdds.addElement(s);
	}
	
	public void queueRemove(Sprite s)
	{
		pendingRemoves.addElement(s);
	}

	public void render(Graphics g)
	{
	   
	}
	
	/**
	 * Empties both this screen's objects and the game's sprite array.
	 */
	public void reset()
	{
		objects = null;
		objects = new Sprite[0];
		tempObjects = null;
		game.sprites = null;
		game.sprites = new Sprite[0];
	}
}
