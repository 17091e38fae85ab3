package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's FullCanvas (no registry serves it): a Canvas that asks the host
 * for full-screen mode.
 */
public abstract class FullCanvas extends Canvas
{
	/**
	 * Commands can still be added here, unlike the phone maker's FullCanvas, whose addCommand
	 * throws.
	 */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
