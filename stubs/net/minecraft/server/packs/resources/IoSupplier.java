/* Stand-in for the game client's class of this name, written from the agent's code alone. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public interface IoSupplier<T> {
	T get() throws IOException;

	static IoSupplier<InputStream> create(Path path) {
		return () -> Files.newInputStream(path);
	}
}
