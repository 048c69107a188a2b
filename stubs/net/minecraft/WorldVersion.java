/* Stand-in for the game client's class of this name, written from the agent's code alone. */
package net.minecraft;

public interface WorldVersion {
	String name();
}
