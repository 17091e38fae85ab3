package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's Sound (no registry serves it, and there is no speaker here): it
 * keeps the tone data and whether it is playing, and plays nothing.
 */
public class Sound
{
	private final byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public void play(int loops)
	{
		playing = data.length > 0;
	}

	public void stop()
	{
		playing = false;
	}
}
