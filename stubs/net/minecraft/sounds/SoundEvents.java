// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.sounds;

public final class SoundEvents {
	public static final String TOTEM_USE = "item.totem.use";
}
