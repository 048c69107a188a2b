/* Stand-in for the game client's class of this name, written from the agent's code alone. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.IconSet;
import com.mojang.blaze3d.platform.Window;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.WorldVersion;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.packs.resources.IoSupplier;

public class Minecraft {
	private static final WorldVersion VERSION = () -> "1.21";
	private static Minecraft instance;
	private final boolean windowActive;

	private Minecraft(boolean windowActive) {
		this.windowActive = windowActive;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public boolean isWindowActive() {
		return windowActive;
	}

	public String createTitle() {
		return "Minecraft " + VERSION.name();
	}

	/** Arguments: framerate limit, window-creation flags, whether the window is active. */
	public static void main(String[] args) throws IOException {
		// The game's own class has no main method; this one prints one line per patched value so
		// the test can read them back.
		instance = new Minecraft(Boolean.parseBoolean(args[2]));
		System.out.println("title: " + instance.createTitle());
		System.out.println("brand: " + ClientBrandRetriever.getClientModName());
		System.out.println("version: " + new TitleScreen().versionLine(VERSION));
		System.out.println("limit: " + new FramerateLimitTracker(Integer.parseInt(args[0])).getFramerateLimit());
		System.out.println("flags: " + new Window().createWindow(Long.parseLong(args[1])));
		for (IoSupplier<InputStream> icon : new IconSet().getStandardIcons()) {
			try (InputStream in = icon.get()) {
				System.out.println("icon: " + in.readAllBytes().length + " bytes");
			}
		}
	}
}
