// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.util;

public enum Prediction {
	SERVER_ONLY
}
