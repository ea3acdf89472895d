// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;

public class ServerPlayer extends Player {
	public ServerGamePacketListenerImpl connection;
	private final List<ServerBossEvent> bossBars = new ArrayList<>();
	private int permissionLevel;
	/**
	 * Game modes are plain strings here, not Minecraft's game type values, so any string set is
	 * kept.
	 */
	private String gameMode = "survival";

	public ServerPlayer(ServerLevel level, String name, UUID id) {
		super(level, id, name);
	}

	public void setPermissionLevel(int permissionLevel) {
		this.permissionLevel = permissionLevel;
	}

	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(level().getServer(), this, permissionLevel);
	}

	public void sendSystemMessage(Component message) {
		level().getServer().print("[" + getScoreboardName() + "] " + message.getString());
	}

	public DamageSources damageSources() {
		return new DamageSources();
	}

	public String getGameMode() {
		return gameMode;
	}

	public void setGameMode(String gameMode) {
		this.gameMode = gameMode;
	}

	public boolean isSpectator() {
		return gameMode.equals("spectator");
	}

	/** The bars this player sees. */
	public List<ServerBossEvent> getBossBars() {
		return bossBars;
	}

	/** With no bed or anchor, the respawn point is the world spawn. */
	public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge, TeleportTransition.PostTeleportTransition after) {
		ServerLevel level = (ServerLevel) level();
		return new TeleportTransition(level, level.getSharedSpawnPos(), 0.0F, 0.0F);
	}

	public void teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yRot, float xRot, boolean resetCamera) {
		// Only the position changes; the level, rotation, relative flags and camera reset are
		// ignored.
		setPos(x, y, z);
	}
}
