/* Stand-in for the game client's class of this name, written from the agent's code alone. */
package com.mojang.blaze3d.platform;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import net.minecraft.server.packs.resources.IoSupplier;

public class IconSet {
	/** The client's own 16 and 32 pixel square icons, four bytes a pixel. */
	public List<IoSupplier<InputStream>> getStandardIcons() {
		return List.of(icon(16), icon(32));
	}

	private static IoSupplier<InputStream> icon(int size) {
		return () -> new ByteArrayInputStream(new byte[size * size * 4]);
	}
}
