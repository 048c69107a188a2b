/* Stand-in for the game client's class of this name, written from the agent's code alone. */
package net.minecraft.client.gui.screens;

import net.minecraft.WorldVersion;

public class TitleScreen {
	public String versionLine(WorldVersion version) {
		return "Minecraft " + version.name();
	}
}
