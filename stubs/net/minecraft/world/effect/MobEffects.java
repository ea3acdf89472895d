// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.effect;

public final class MobEffects {
	public static final String RESISTANCE = "resistance";
	public static final String FIRE_RESISTANCE = "fire_resistance";
}
