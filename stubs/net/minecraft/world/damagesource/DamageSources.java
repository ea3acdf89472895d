// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.damagesource;

public class DamageSources {
	public DamageSource genericKill() {
		return new DamageSource(null, null);
	}
}
