/* Stand-in for the game client's class of this name, written from the agent's code alone. */
package com.mojang.blaze3d.platform;

public class Window {
	public long createWindow(long flags) {
		return createWindow("Minecraft", 854, 480, flags);
	}

	/** Stands in for the windowing library: the handle it gives back is the flags it received. */
	private static long createWindow(String title, int width, int height, long flags) {
		return flags;
	}
}
