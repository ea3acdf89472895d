// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.scores;

public enum DisplaySlot {
	BELOW_NAME
}
