// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;

/** Feedback goes to the player who ran the command, or to the console. */
public class CommandSourceStack {
	private final MinecraftServer server;
	private final Entity entity;
	private final int permissionLevel;

	public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
		this.server = server;
		this.entity = entity;
		this.permissionLevel = permissionLevel;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public Entity getEntity() {
		return entity;
	}

	public Permissions permissions() {
		return new Permissions(permissionLevel);
	}

	/**
	 * broadcastToAdmins is ignored; Minecraft also relays such feedback to online operators.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
		send(message.get());
	}

	public void sendFailure(Component message) {
		send(message);
	}

	private void send(Component message) {
		if (entity instanceof ServerPlayer player) {
			player.sendSystemMessage(message);
		} else {
			server.print(message.getString());
		}
	}
}
