// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.portal.TeleportTransition;

public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();
	// Players keep their state between sessions, as the world's player data would keep it.
	private final Map<UUID, ServerPlayer> knownPlayers = new HashMap<>();
	private final List<UserBanListEntry> bans = new ArrayList<>();

	public PlayerList(MinecraftServer server) {
		this.server = server;
	}

	/** Connects a player by the offline-mode UUID of the name, unless a ban still runs; null when refused. */
	public ServerPlayer placeNewPlayer(String name, int permissionLevel) {
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		for (UserBanListEntry ban : bans) {
			if (ban.user().id().equals(id) && (ban.expires() == null || ban.expires().after(new Date()))) {
				server.print(name + " was refused: You are banned from this server. Reason: " + ban.reason());
				return null;
			}
		}
		ServerPlayer player = knownPlayers.get(id);
		if (player == null) {
			// New players are spread out beside the world spawn, which stays their respawn point.
			player = new ServerPlayer(server.overworld(), name, id);
			// Minecraft places new players at the world spawn; here each is set two blocks further
			// along x.
			player.setPos(2.0 * knownPlayers.size() + 2.0, 64.0, 0.0);
			knownPlayers.put(id, player);
		}
		// A second join returns the player already online, where Minecraft disconnects the old
		// session first.
		if (players.contains(player)) return player;
		player.setPermissionLevel(permissionLevel);
		player.connection = new ServerGamePacketListenerImpl(server, player);
		players.add(player);
		ServerPlayerEvents.JOIN.invoker().onJoin(player);
		return player;
	}

	public void remove(ServerPlayer player) {
		players.remove(player);
	}

	/** Brings a dead player back at their respawn point with full health. */
	public void respawn(ServerPlayer player) {
		TeleportTransition spawn = player.findRespawnPositionAndUseSpawnBlock(true, TeleportTransition.DO_NOTHING);
		player.setPos(spawn.position().x, spawn.position().y, spawn.position().z);
		player.setPose(Pose.STANDING);
		// The same object is passed as old and new player, where Minecraft copies into a new
		// player object.
		ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(player, player, false);
		player.setHealth(player.getMaxHealth());
		ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, player, false);
	}

	public void broadcastSystemMessage(Component message, boolean overlay) {
		// Only ALLOW_GAME_MESSAGE fires; Fabric also fires GAME_MESSAGE once the message is sent.
		if (ServerMessageEvents.ALLOW_GAME_MESSAGE.invoker().allowGameMessage(server, message, overlay)) {
			server.print("[all] " + message.getString());
		}
	}

	public void broadcastChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params) {
		// Only ALLOW_CHAT_MESSAGE fires; Fabric also fires CHAT_MESSAGE once the message is sent.
		if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, sender, params)) {
			server.print("[chat] <" + sender.getScoreboardName() + "> " + message.signedContent());
		}
	}

	public ServerPlayer getPlayer(UUID id) {
		return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
	}

	public ServerPlayer getPlayerByName(String name) {
		return players.stream().filter(player -> player.getScoreboardName().equals(name)).findFirst().orElse(null);
	}

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	public List<UserBanListEntry> getBans() {
		return bans;
	}
}
