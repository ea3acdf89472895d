// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public final ServerPlayer player;
	private final MinecraftServer server;
	private boolean disconnected;

	public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
		this.server = server;
		this.player = player;
	}

	/** DISCONNECT fires while the player is still listed; a connection closes only once. */
	public void disconnect(Component reason) {
		if (disconnected) return;
		disconnected = true;
		server.print(player.getScoreboardName() + " disconnected: " + reason.getString());
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
		server.getPlayerList().remove(player);
	}
}
