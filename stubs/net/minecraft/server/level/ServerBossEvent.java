// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
	private final Set<ServerPlayer> players = new HashSet<>();

	/**
	 * The id, color and overlay are ignored in this stub.
	 */
	public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
		super(name);
	}

	public void addPlayer(ServerPlayer player) {
		players.add(player);
		player.getBossBars().add(this);
	}

	public void removeAllPlayers() {
		players.forEach(player -> player.getBossBars().remove(this));
		players.clear();
	}
}
