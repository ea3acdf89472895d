// Stand-in for the host (the Fabric API), not the real one.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
	/** Stops at the first listener that returns false; the message is then not sent. */
	public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = new Event<>(listeners -> (message, sender, params) -> {
		for (AllowChatMessage listener : listeners) {
			if (!listener.allowChatMessage(message, sender, params)) return false;
		}
		return true;
	});

	/** Stops at the first listener that returns false; the message is then not sent. */
	public static final Event<AllowGameMessage> ALLOW_GAME_MESSAGE = new Event<>(listeners -> (server, message, overlay) -> {
		for (AllowGameMessage listener : listeners) {
			if (!listener.allowGameMessage(server, message, overlay)) return false;
		}
		return true;
	});

	@FunctionalInterface
	public interface AllowChatMessage {
		boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
	}

	@FunctionalInterface
	public interface AllowGameMessage {
		boolean allowGameMessage(MinecraftServer server, Component message, boolean overlay);
	}
}
