// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public class Commands {
	private static final List<String> GAME_MODES = List.of("survival", "creative", "adventure", "spectator");
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	/** Registers the one vanilla command that the mod runs, then lets the mods add theirs. */
	public Commands() {
		// Only gamemode is registered, and its target is a required single player name, not an
		// optional entity selector as in Minecraft.
		dispatcher.register(literal("gamemode")
			.requires(source -> source.permissions().hasPermission(new Permissions(2)))
			.then(argument("gamemode", StringArgumentType.word())
				.then(argument("target", StringArgumentType.word())
					.executes(Commands::setGameMode))));
		// The build context is null here, where Fabric passes a real one.
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, CommandSelection.DEDICATED);
	}

	private static int setGameMode(CommandContext<CommandSourceStack> ctx) {
		String mode = StringArgumentType.getString(ctx, "gamemode");
		ServerPlayer target = ctx.getSource().getServer().getPlayerList().getPlayerByName(StringArgumentType.getString(ctx, "target"));
		if (!GAME_MODES.contains(mode) || target == null) {
			ctx.getSource().sendFailure(Component.literal(target == null ? "No player was found" : "Unknown game mode: " + mode));
			return 0;
		}
		target.setGameMode(mode);
		ctx.getSource().sendSuccess(() -> Component.literal("Set " + target.getScoreboardName() + "'s game mode to " + mode), true);
		return 1;
	}

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return new LiteralArgumentBuilder<>(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return new RequiredArgumentBuilder<>(name, type);
	}

	/** Runs a command line with or without its leading '/'; a syntax error goes back to the source. */
	public void performPrefixedCommand(CommandSourceStack source, String command) {
		try {
			// Only syntax errors are caught here; Minecraft also reports other failures of a
			// command to the source.
			dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
		} catch (CommandSyntaxException e) {
			source.sendFailure(Component.literal(e.getMessage()));
		}
	}

	public enum CommandSelection {
		DEDICATED
	}
}
