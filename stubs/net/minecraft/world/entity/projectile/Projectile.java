// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Projectile extends Entity {
	private final Entity owner;

	public Projectile(Level level, Entity owner) {
		super(level, UUID.randomUUID());
		this.owner = owner;
	}

	public Entity getOwner() {
		return owner;
	}
}
