// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.core.particles;

public final class ParticleTypes {
	public static final String HEART = "heart";
}
