// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.level;

import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class Level {
	private final MinecraftServer server;
	private final Random random = new Random();

	public Level(MinecraftServer server) {
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public Random getRandom() {
		return random;
	}

	/**
	 * Always false, unlike Minecraft's client levels.
	 */
	public boolean isClientSide() {
		return false;
	}

	// Entity events only animate the client.
	public void broadcastEntityEvent(Entity entity, byte event) {
	}
}
