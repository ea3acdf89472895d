// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
	private final List<String> particles = new ArrayList<>();

	public ServerLevel(MinecraftServer server) {
		super(server);
	}

	/**
	 * This only records particles, while Minecraft sends them to nearby players.
	 */
	public void sendParticles(String type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
		particles.addAll(Collections.nCopies(count, type));
	}

	/** Every particle sent so far, by type. */
	public List<String> getParticles() {
		return particles;
	}

	public Vec3 getSharedSpawnPos() {
		return new Vec3(0.0, 64.0, 0.0);
	}
}
