// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.scores.Scoreboard;

/** One world, its players and scoreboard; everything a player or the console reads goes to the output. */
public class MinecraftServer {
	private final Path serverDirectory;
	private final Consumer<String> output;
	private final ServerLevel overworld = new ServerLevel(this);
	private final PlayerList playerList = new PlayerList(this);
	private final Scoreboard scoreboard = new Scoreboard();
	private Commands commands;

	public MinecraftServer(Path serverDirectory, Consumer<String> output) {
		this.serverDirectory = serverDirectory;
		this.output = output;
	}

	/**
	 * Only SERVER_STARTED fires; in Fabric SERVER_STARTING comes before it.
	 */
	public void start() {
		commands = new Commands();
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
	}

	public void tick() {
		// Only END_SERVER_TICK fires; nothing else is ticked.
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	public void stop() {
		// SERVER_STOPPED never fires in this stub.
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
	}

	public void print(String line) {
		output.accept(line);
	}

	public Path getServerDirectory() {
		return serverDirectory;
	}

	public ServerLevel overworld() {
		return overworld;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public Scoreboard getScoreboard() {
		return scoreboard;
	}

	public Commands getCommands() {
		return commands;
	}

	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this, null, 4);
	}
}
