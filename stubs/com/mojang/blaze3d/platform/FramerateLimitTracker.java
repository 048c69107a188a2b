/* Stand-in for the game client's class of this name, written from the agent's code alone. */
package com.mojang.blaze3d.platform;

public class FramerateLimitTracker {
	private final int limit;

	public FramerateLimitTracker(int limit) {
		this.limit = limit;
	}

	public int getFramerateLimit() {
		return limit;
	}
}
