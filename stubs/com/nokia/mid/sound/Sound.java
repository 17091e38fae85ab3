package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's Sound (no registry serves it, and there is no speaker here):
 * it takes the tone data and plays nothing.
 */
public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	public void play(int loops)
	{
	}

	public void stop()
	{
	}
}
