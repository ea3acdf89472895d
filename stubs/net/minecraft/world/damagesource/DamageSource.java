// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** The direct entity is what hit (an arrow, say); the causing entity is who is to blame. */
public class DamageSource {
	private final Entity directEntity;
	private final Entity causingEntity;

	public DamageSource(Entity directEntity, Entity causingEntity) {
		this.directEntity = directEntity;
		this.causingEntity = causingEntity;
	}

	public Entity getEntity() {
		return causingEntity;
	}

	public Entity getDirectEntity() {
		return directEntity;
	}
}
