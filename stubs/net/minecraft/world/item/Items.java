// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.item;

public final class Items {
	public static final String NETHER_STAR = "nether_star";
	public static final String TOTEM_OF_UNDYING = "totem_of_undying";
}
