// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds fewer fields than Minecraft's record.
 */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, float yRot, float xRot) {
	public static final PostTeleportTransition DO_NOTHING = entity -> {
	};

	@FunctionalInterface
	public interface PostTeleportTransition {
		void onTransition(Entity entity);
	}
}
