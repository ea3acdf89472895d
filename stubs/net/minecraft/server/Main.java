// Stand-in for the host (a dedicated Minecraft server with the Fabric loader), not the real one:
// loads the mods that fabric.mod.json names, starts a server in run/ and reads its console from
// standard input.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreAccess;

public final class Main {
	private static boolean modsLoaded;

	/**
	 * Minecraft's Main parses launch options and leaves the server ticking on its own; here the
	 * console is read line by line, and a line reading stop, with or without a slash, ends it.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		MinecraftServer server = start(Path.of("run"), System.out::println);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = input.readLine()) != null && !line.strip().replaceFirst("^/", "").equals("stop")) {
			run(server, line);
		}
		server.stop();
	}

	/** Loads the mods once per process, as the loader does, then starts a server in that directory. */
	public static synchronized MinecraftServer start(Path directory, Consumer<String> output) throws IOException {
		if (!modsLoaded) {
			modsLoaded = true;
			Enumeration<URL> files = Main.class.getClassLoader().getResources("fabric.mod.json");
			while (files.hasMoreElements()) {
				try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
					// Only main entrypoints given as plain class names are loaded; Fabric also
					// accepts entrypoints written as objects with an adapter.
					for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
						((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot start a mod", e);
				}
			}
		}
		MinecraftServer server = new MinecraftServer(directory, output);
		server.start();
		return server;
	}

	/** Runs one console line, a host action or else a command, then ticks the server once. */
	public static void run(MinecraftServer server, String line) throws InterruptedException {
		String[] words = line.strip().split(" +");
		try {
			switch (words[0]) {
				case "join" -> server.getPlayerList().placeNewPlayer(words[1], words.length > 2 && words[2].equals("op") ? 4 : 0);
				case "leave" -> player(server, words[1]).connection.disconnect(Component.literal("Disconnected"));
				case "hit" -> player(server, words[2]).hurt(words[1].equals("-") ? new DamageSource(null, null)
					: new DamageSource(player(server, words[1]), player(server, words[1])), Float.parseFloat(words[3]));
				case "respawn" -> {
					ServerPlayer player = player(server, words[1]);
					if (player.isAlive()) throw new IllegalArgumentException(words[1] + " is not dead");
					server.getPlayerList().respawn(player);
				}
				case "use" -> {
					ServerPlayer player = player(server, words[1]);
					if (words.length > 2) player.getInventory().selected = Integer.parseInt(words[2]);
					UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND);
				}
				case "chat" -> server.getPlayerList().broadcastChatMessage(new PlayerChatMessage(rest(line, 2)), player(server, words[1]), new ChatType.Bound());
				case "announce" -> server.getPlayerList().broadcastSystemMessage(Component.literal(rest(line, 1)), false);
				case "as" -> server.getCommands().performPrefixedCommand(player(server, words[1]).createCommandSourceStack(), rest(line, 2));
				case "look" -> look(server, player(server, words[1]));
				case "wait" -> {
					for (long ticks = Math.round(Double.parseDouble(words[1]) * 20); ticks > 0; ticks--) {
						Thread.sleep(50);
						server.tick();
					}
				}
				default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.strip());
			}
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			server.print("Cannot run '" + line.strip() + "': " + e.getMessage());
		}
		// The server ticks once per console line and during wait; a real server ticks twenty times
		// a second on its own.
		server.tick();
	}

	private static ServerPlayer player(MinecraftServer server, String name) {
		ServerPlayer player = server.getPlayerList().getPlayerByName(name);
		if (player == null) throw new IllegalArgumentException(name + " is not online");
		return player;
	}

	private static String rest(String line, int words) {
		return line.strip().split(" +", words + 1)[words];
	}

	/** What the player sees of themselves: health, the text under their name, place, items, bars and effects. */
	private static void look(MinecraftServer server, ServerPlayer player) {
		String name = player.getScoreboardName();
		Objective belowName = server.getScoreboard().getDisplayObjective(DisplaySlot.BELOW_NAME);
		ScoreAccess score = belowName == null ? null : server.getScoreboard().getPlayerScoreInfo(player, belowName);
		server.print(name + ": health " + player.getHealth() + "/" + player.getMaxHealth()
			+ (score == null ? "" : ", under name " + score.display(belowName) + " " + belowName.getDisplayName().getString())
			+ ", " + player.getGameMode() + ", " + player.getPose() + " at " + player.getX() + " " + player.getY() + " " + player.getZ());
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (!stack.isEmpty()) server.print(name + ": slot " + slot + " " + stack);
		}
		for (ServerBossEvent bar : player.getBossBars()) {
			server.print(name + ": boss bar " + bar.getName().getString() + " " + bar.getProgress());
		}
		for (MobEffectInstance effect : player.getActiveEffects()) {
			server.print(name + ": effect " + effect.effect() + " " + (effect.amplifier() + 1) + " for " + effect.duration() + " ticks");
		}
	}
}
