/* Stand-in for the game client's class of this name, written from the agent's code alone. */
package net.minecraft.client;

public class ClientBrandRetriever {
	public static String getClientModName() {
		return "vanilla";
	}
}
