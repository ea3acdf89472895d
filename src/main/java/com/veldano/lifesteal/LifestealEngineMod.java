/*
 * Runs a lifesteal rule set on a Fabric Minecraft server. A per-server LifestealDataStore holds
 * hearts, kills, deaths and settings, and the death, damage, respawn, join, disconnect, chat and
 * item-use events read and change it. The result is then pushed into each player's max-health
 * attribute and a below-name scoreboard score. Every hit passes through allowDamage, which can
 * cancel it for a protection window or anti-farm, or turn a lethal hit into a timed downed state.
 * The per-tick handler then advances downed players, ban sequences, particle spirals and expiries,
 * all held in static maps keyed by player UUID. Admin commands under /lifesteal change settings
 * and save at once, while /leaderboard and /stats only read.
 */
package com.veldano.lifesteal;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.numbers.FixedFormat;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Prediction;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * All runtime state is held in static fields, so every instance of this class in the JVM shares
 * the same maps. Only settings and counters are kept per server, through STORES.
 */
public class LifestealEngineMod implements ModInitializer {
	/**
	 * Starting and reset heart count. One heart is two health points, so 10 hearts becomes a max
	 * health of 20 in applyHearts.
	 */
	private static final int DEFAULT_HEARTS = 10;
	/**
	 * Floor used by every heart clamp and by the lower bound of the heart command arguments, so no
	 * stored count drops below one.
	 */
	private static final int MIN_HEARTS = 1;
	/**
	 * Used only by formatInstant for the ban-end text in the disconnect message. The zone letter
	 * prints the server's default zone.
	 */
	private static final DateTimeFormatter BAN_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
	private static final TextColor HEART_RED = TextColor.fromRgb(0xFF2B2B);
	/**
	 * Matches a whole number, an optional ",5", spaces, the heart glyph, spaces and a pipe. For
	 * example, "7,5 ♥ | Steve joined" is reduced to "Steve joined" by onAllowGameMessage.
	 */
	private static final Pattern HEART_PREFIX_PATTERN = Pattern.compile("\\b\\d+(?:,5)?\\s+♥\\s+\\|\\s+");
	/**
	 * Compared exactly against the item's custom name in isHeartItem, so a heart item renamed in
	 * an anvil is no longer recognised.
	 */
	private static final String HEART_ITEM_NAME = "Lifesteal Heart";
	/**
	 * Like HEART_ITEM_NAME, it must match the totem's custom name exactly for isRevivalTotem to
	 * accept it.
	 */
	private static final String REVIVAL_TOTEM_NAME = "Revival-Totem";
	private static final String DISPLAY_HEART_SYMBOL = "\u2764";
	/**
	 * Name of the dummy objective that updatePlayerNameDisplay creates on first use and shows in
	 * the below-name slot.
	 */
	private static final String HEARTS_BELOW_NAME_OBJECTIVE = "ls_hearts";
	/**
	 * Boolean flag written into the item's custom data by createHeartItem. It is checked alongside
	 * the name, so a nether star with only the right name does not count.
	 */
	private static final String HEART_ITEM_DATA_KEY = "lifesteal_heart_item";
	private static final String REVIVAL_TOTEM_DATA_KEY = "lifesteal_revival_totem";
	/**
	 * Keys are held weakly, so an entry can vanish once its MinecraftServer is no longer
	 * referenced elsewhere. store() reloads from disk lazily when the entry is absent.
	 */
	private static final Map<MinecraftServer, LifestealDataStore> STORES = new WeakHashMap<>();
	/**
	 * Maps a killer UUID to a map of victim UUID to the instant from which that killer may hurt
	 * and be rewarded for that victim again. The rule is one-directional.
	 */
	private static final Map<UUID, Map<UUID, Instant>> KILL_COOLDOWNS = new HashMap<>();
	/**
	 * Holds the end of the post-respawn window during which allowDamage cancels every hit on the
	 * player.
	 */
	private static final Map<UUID, Instant> RESPAWN_PROTECTION = new HashMap<>();
	/**
	 * Ticks left of the heart-item particle spiral. Each entry starts at 40 and is counted down by
	 * tickHeartItemSpirals.
	 */
	private static final Map<UUID, Integer> HEART_ITEM_SPIRAL_TICKS = new HashMap<>();
	/**
	 * Holds the combat-tag expiry. Attacker and victim get the same instant, and expired entries
	 * are announced and removed in cleanupExpiredCooldowns.
	 */
	private static final Map<UUID, Instant> COMBAT_TAG_UNTIL = new HashMap<>();
	/**
	 * Presence of a key means the player is downed. While the key exists, allowDamage cancels
	 * every hit, including lethal ones.
	 */
	private static final Map<UUID, Instant> DOWNED_UNTIL = new HashMap<>();
	/**
	 * Total downed seconds, kept so the boss bar can show the remaining time as a fraction of the
	 * whole.
	 */
	private static final Map<UUID, Integer> DOWNED_TOTAL_SECONDS = new HashMap<>();
	/**
	 * Stores the player who caused the downing. Kill credit goes to them when the timer runs out,
	 * and handleAnyDeath treats the death as PvP when an entry exists.
	 */
	private static final Map<UUID, UUID> DOWNED_ATTACKERS = new HashMap<>();
	/**
	 * Holds the end of the window after a totem revive during which allowDamage cancels all hits.
	 */
	private static final Map<UUID, Instant> REVIVAL_INVULNERABLE_UNTIL = new HashMap<>();
	/**
	 * Boss bar shown only to the downed player. It must be removed through removeDownedBar so the
	 * player stops seeing it.
	 */
	private static final Map<UUID, ServerBossEvent> DOWNED_BARS = new HashMap<>();
	/**
	 * Short tick countdown that lets the forced kill of an expired downed player pass allowDamage.
	 * It is decremented once per tick in cleanupExpiredCooldowns.
	 */
	private static final Map<UUID, Integer> FORCE_FINAL_DEATH_TICKS = new HashMap<>();
	/**
	 * Counts ticks of a ban sequence per player. Entries are created only by startBanSequence and
	 * end in tickBanSequences.
	 */
	private static final Map<UUID, Integer> BAN_SEQUENCE_TICKS = new HashMap<>();
	/**
	 * Holds the ban end captured when a sequence starts, so the ban length does not grow while the
	 * sequence runs.
	 */
	private static final Map<UUID, Instant> BAN_SEQUENCE_UNTIL = new HashMap<>();
	/**
	 * Players whose combat-logout penalty has been applied. They are teleported to their respawn
	 * point on the next join or tick, and the entry is then consumed.
	 */
	private static final Set<UUID> COMBAT_LOGOUT_RESPAWN_PENDING = new HashSet<>();
	/**
	 * Records whether this class turned the doImmediateRespawn game rule on, so it is switched
	 * back off exactly once.
	 */
	private static boolean banImmediateRespawnActive = false;
	/**
	 * Re-entrancy guard for the two message handlers. Broadcasting a replacement system message
	 * fires ALLOW_GAME_MESSAGE again, and this flag lets that relayed copy through untouched.
	 */
	private static boolean relayingSanitizedMessage = false;

   @Override
	public void onInitialize() {
		// Loads the store as soon as the server starts. store() would otherwise load it on first
		// use.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> STORES.put(server, LifestealDataStore.load(server)));

		// Saves a final time on shutdown. Most changes elsewhere also call save() right after they
		// happen.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			LifestealDataStore store = STORES.get(server);
			if (store != null) {
				store.save();
			}
		});

		// Joining normalises and applies the stored heart count before the player can take part.
		ServerPlayerEvents.JOIN.register(this::ensurePlayerData);
		// Respawning ends combat, starts respawn protection when enabled, and keeps a player in a
		// running ban sequence frozen in spectator mode. Without that last step,
		// ensurePlayerData's survival reset would let them move again.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			ensurePlayerData(newPlayer);
			COMBAT_TAG_UNTIL.remove(newPlayer.getUUID());
			LifestealDataStore.Data data = store(newPlayer.level().getServer()).data();
			if (data.respawnProtectionEnabled) {
				// The window starts at the moment of respawn, so a duration of 0 ends it
				// immediately.
				RESPAWN_PROTECTION.put(newPlayer.getUUID(), Instant.now().plusSeconds(data.respawnProtectionSeconds));
			}
			if (BAN_SEQUENCE_TICKS.containsKey(newPlayer.getUUID())) {
				runServerCommand(newPlayer.level().getServer(), "gamemode spectator " + newPlayer.getScoreboardName());
				newPlayer.setNoGravity(true);
				newPlayer.setPermanentlyInvulnerable(true);
				newPlayer.setDeltaMovement(0.0, 0.0, 0.0);
			}
		});
		// Re-applies the stored hearts to the new player object made when the player is copied, so
		// max health matches the store rather than the old entity.
		ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> ensurePlayerData(newPlayer));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> onPlayerDisconnect(handler.player, server));

		// Heart loss and kill rewards are handled after death. ALLOW_DAMAGE runs first and can
		// cancel the hit altogether by returning false.
		ServerLivingEntityEvents.AFTER_DEATH.register(this::handleAnyDeath);
		ServerLivingEntityEvents.ALLOW_DAMAGE.register(this::allowDamage);
		ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
		ServerMessageEvents.ALLOW_GAME_MESSAGE.register(this::onAllowGameMessage);
		ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(this::onAllowChatMessage);
		UseItemCallback.EVENT.register(this::onUseItem);

		// Every /lifesteal subcommand needs admin command permission. Argument ranges already keep
		// hearts in 1..100, ban and combat-tag durations at least 1, and protection and anti-farm
		// durations at least 0.
		CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> {
			dispatcher.register(Commands.literal("lifesteal")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
				.then(Commands.literal("hearts")
					.then(Commands.literal("get")
						.then(Commands.argument("player", StringArgumentType.word())
							.executes(this::cmdHeartsGet)))
					.then(Commands.literal("set")
						.then(Commands.argument("player", StringArgumentType.word())
							.then(Commands.argument("hearts", IntegerArgumentType.integer(MIN_HEARTS, 100))
							.executes(this::cmdHeartsSet)))))
				.then(Commands.literal("maxhearts")
					.then(Commands.argument("value", IntegerArgumentType.integer(MIN_HEARTS, 100))
						.executes(this::cmdSetMaxHearts)))
				.then(Commands.literal("ban")
					.then(Commands.literal("enabled")
						.then(Commands.argument("value", BoolArgumentType.bool())
							.executes(this::cmdSetBanEnabled)))
					.then(Commands.literal("duration")
						.then(Commands.argument("seconds", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
							.executes(this::cmdSetBanDuration))))
				.then(Commands.literal("adminlosehearts")
					.then(Commands.argument("value", BoolArgumentType.bool())
						.executes(this::cmdSetAdminLoseHearts)))
				.then(Commands.literal("restart")
					.executes(this::cmdRestart))
				.then(Commands.literal("respawnprotection")
					.then(Commands.literal("enabled")
						.then(Commands.argument("value", BoolArgumentType.bool())
							.executes(this::cmdSetRespawnProtectionEnabled)))
					.then(Commands.literal("duration")
						.then(Commands.argument("seconds", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
							.executes(this::cmdSetRespawnProtectionDuration))))
				.then(Commands.literal("heartitem")
					.then(Commands.literal("enabled")
						.then(Commands.argument("value", BoolArgumentType.bool())
							.executes(this::cmdSetHeartItemModeEnabled)))
					.then(Commands.literal("give")
						.then(Commands.argument("player", StringArgumentType.word())
							.executes(this::cmdGiveHeartItem)
							.then(Commands.argument("amount", IntegerArgumentType.integer(1, 64))
								.executes(this::cmdGiveHeartItem)))))
				.then(Commands.literal("revival")
					.then(Commands.literal("enabled")
						.then(Commands.argument("value", BoolArgumentType.bool())
							.executes(this::cmdSetRevivalSystemEnabled)))
					.then(Commands.literal("give")
						.then(Commands.argument("player", StringArgumentType.word())
							.executes(this::cmdGiveRevivalTotem))))
				.then(Commands.literal("antifarm")
					.then(Commands.literal("enabled")
						.then(Commands.argument("value", BoolArgumentType.bool())
							.executes(this::cmdSetAntiFarmEnabled)))
					.then(Commands.literal("duration")
						.then(Commands.argument("seconds", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
							.executes(this::cmdSetAntiFarmDuration))))
				.then(Commands.literal("pvponly")
					.then(Commands.literal("enabled")
						.then(Commands.argument("value", BoolArgumentType.bool())
							.executes(this::cmdSetPvpOnlyHeartLossEnabled))))
				.then(Commands.literal("combatlog")
					.then(Commands.literal("enabled")
						.then(Commands.argument("value", BoolArgumentType.bool())
							.executes(this::cmdSetCombatLogoutKillEnabled)))
					.then(Commands.literal("duration")
						.then(Commands.argument("seconds", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
							.executes(this::cmdSetCombatTagDuration))))
				.then(Commands.literal("leaderboard")
					.then(Commands.literal("clear")
						.executes(this::cmdLeaderboardClear))));

			// Has no permission requirement, so any player can list the top heart counts.
			dispatcher.register(Commands.literal("leaderboard")
				.executes(this::cmdLeaderboard));

			// Also open to everyone. Without a name it reports on the calling player; with one it
			// reports on that online player.
			dispatcher.register(Commands.literal("stats")
				.executes(this::cmdStatsSelf)
				.then(Commands.argument("player", StringArgumentType.word())
				.executes(this::cmdStatsPlayer)));
		});
	}

	/**
	 * Returns the cached store for this server, loading it from disk the first time it is asked
	 * for.
	 */
	private LifestealDataStore store(MinecraftServer server) {
		return STORES.computeIfAbsent(server, LifestealDataStore::load);
	}

	/**
	 * Brings a player's stored hearts back into range: missing or non-positive counts become
	 * DEFAULT_HEARTS, and then the count is clamped to 1..maxHearts. For example, a stored 15 with
	 * maxHearts 12 becomes 12.
	 */
	private void ensurePlayerData(ServerPlayer player) {
		LifestealDataStore store = store(player.level().getServer());
		LifestealDataStore.Data data = store.data();
		UUID playerId = player.getUUID();
		int hearts = data.playerHearts.getOrDefault(playerId, DEFAULT_HEARTS);
		if (hearts <= 0) hearts = DEFAULT_HEARTS;
		hearts = Math.max(MIN_HEARTS, Math.min(data.maxHearts, hearts));
		data.playerHearts.put(playerId, hearts);
		applyHearts(player, hearts);
		updatePlayerNameDisplay(player, hearts);
		// Any spectator who is not in a ban sequence is put back into survival here, whatever made
		// them a spectator.
		if (!BAN_SEQUENCE_TICKS.containsKey(playerId) && player.isSpectator()) {
			runServerCommand(player.level().getServer(), "gamemode survival " + player.getScoreboardName());
			player.setNoGravity(false);
			player.setPermanentlyInvulnerable(false);
		}
		// The pending flag is removed as it is read, so the respawn teleport runs once per combat
		// logout.
		if (COMBAT_LOGOUT_RESPAWN_PENDING.remove(playerId)) {
			sendCombatLogoutRespawn(player);
		}
		store.save();
	}

	/**
	 * Handles a player death in a fixed order: clear downed and combat state, count the death,
	 * credit and reward a killer, then take one heart and ban or reset at zero. Deaths of
	 * non-player entities are ignored.
	 */
	private void handleAnyDeath(LivingEntity entity, DamageSource damageSource) {
		if (!(entity instanceof ServerPlayer victimPlayer)) return;

		UUID victimId = victimPlayer.getUUID();
		// Read before clearDownedState removes the entry, because a downed player's final death
		// comes from a generic kill that resolveAttackingPlayer cannot trace back to the attacker.
		boolean hadDownedAttacker = DOWNED_ATTACKERS.containsKey(victimId);
		clearDownedState(victimPlayer);
		COMBAT_TAG_UNTIL.remove(victimId);

		LifestealDataStore store = store(victimPlayer.level().getServer());
		LifestealDataStore.Data data = store.data();
		// An immune admin's death is not counted at all, and no killer gets credit for it.
		if (isAdminImmune(victimPlayer, data)) return;

		data.playerDeaths.put(victimId, data.playerDeaths.getOrDefault(victimId, 0) + 1);

		ServerPlayer attacker = resolveAttackingPlayer(damageSource);
		boolean pvpDeath = hadDownedAttacker || (attacker != null && !attacker.getUUID().equals(victimPlayer.getUUID()));
		if (attacker != null && !attacker.getUUID().equals(victimPlayer.getUUID())) {
			UUID attackerId = attacker.getUUID();
			// The kill is counted even when anti-farm blocks the reward, so the kill total can run
			// ahead of the hearts gained.
			data.playerKills.put(attackerId, data.playerKills.getOrDefault(attackerId, 0) + 1);
			if (!isKillOnCooldown(attacker, victimPlayer, data)) {
				rewardKiller(attacker, data);
				setKillCooldown(attacker, victimPlayer, data);
				if (victimPlayer.level() instanceof ServerLevel victimLevel) {
					spawnKillParticles(victimLevel, victimPlayer.getX(), victimPlayer.getY() + 0.5, victimPlayer.getZ());
				}
			}
		}

		// With PvP-only heart loss, environmental and self-caused deaths still count as deaths,
		// but no heart is taken.
		if (data.pvpOnlyHeartLoss && !pvpDeath) {
			store.save();
			return;
		}

		// A player with no entry counts as DEFAULT_HEARTS, so a first death takes them from 10 to
		// 9.
		int victimHearts = data.playerHearts.getOrDefault(victimId, DEFAULT_HEARTS) - 1;
		if (victimHearts <= 0) {
			if (data.banEnabled) {
				// The reset count is capped by maxHearts. For example, maxHearts 5 resets to 5
				// rather than 10 before the timed ban.
				int resetHearts = Math.max(MIN_HEARTS, Math.min(data.maxHearts, DEFAULT_HEARTS));
				data.playerHearts.put(victimId, resetHearts);
				applyHearts(victimPlayer, resetHearts);
				updatePlayerNameDisplay(victimPlayer, resetHearts);
				Instant until = Instant.now().plusSeconds(Math.max(1, data.banDurationSeconds));
				applyBanAndDisconnect(victimPlayer, until);
			} else {
				// Without a ban the count goes straight to DEFAULT_HEARTS; ensurePlayerData clamps
				// it to maxHearts on the next respawn.
				data.playerHearts.put(victimId, DEFAULT_HEARTS);
				applyHearts(victimPlayer, DEFAULT_HEARTS);
				updatePlayerNameDisplay(victimPlayer, DEFAULT_HEARTS);
			}
		} else {
			// Also pulls down counts above a lowered cap. For example, a stored 20 with maxHearts
			// 15 drops to 19 and is then clamped to 15.
			victimHearts = Math.max(MIN_HEARTS, Math.min(data.maxHearts, victimHearts));
			data.playerHearts.put(victimId, victimHearts);
			applyHearts(victimPlayer, victimHearts);
			updatePlayerNameDisplay(victimPlayer, victimHearts);
			victimPlayer.sendSystemMessage(Component.literal("You lost a heart. Hearts: " + victimHearts));
		}

		store.save();
	}

	/**
	 * Decides whether a hit on a player goes ahead; returning false cancels it. The checks run in
	 * a fixed order: downed, forced final death, revival invulnerability, respawn protection,
	 * combat tagging, anti-farm and revival downing. Hits that are blocked earlier therefore never
	 * tag combat.
	 */
	private boolean allowDamage(LivingEntity entity, DamageSource damageSource, float amount) {
		if (!(entity instanceof ServerPlayer victim)) return true;

		UUID victimId = victim.getUUID();
		// A downed player cannot be hurt at all until they are revived or their timer runs out.
		if (DOWNED_UNTIL.containsKey(victimId)) {
			return false;
		}

		Integer forceTicks = FORCE_FINAL_DEATH_TICKS.get(victimId);
		// Computed before the early returns so it reflects health and absorption before this hit;
		// a hit that takes them to exactly 0 counts as lethal.
		boolean lethalHit = victim.getHealth() + victim.getAbsorptionAmount() - amount <= 0.0F;
		if (forceTicks != null && forceTicks > 0) {
			// Let the forced final death hit through.
			return true;
		}

		Instant invulnerableUntil = REVIVAL_INVULNERABLE_UNTIL.get(victimId);
		if (invulnerableUntil != null && Instant.now().isBefore(invulnerableUntil)) {
			return false;
		}

		Instant protectionUntil = RESPAWN_PROTECTION.get(victimId);
		if (protectionUntil != null && Instant.now().isBefore(protectionUntil)) {
			return false;
		}

		LifestealDataStore.Data data = store(victim.level().getServer()).data();
		ServerPlayer attacker = resolveAttackingPlayer(damageSource);

		// Tags both sides with the same expiry. A player hurting themselves is not tagged.
		if (attacker != null && !attacker.getUUID().equals(victim.getUUID())) {
			markPlayersInCombat(victim, attacker, data);
		}

		// Anti-farm stops the attacker from damaging that victim at all during the cooldown, not
		// just from being rewarded, and it messages the attacker on each blocked hit.
		if (attacker != null && isKillOnCooldown(attacker, victim, data)) {
			attacker.sendSystemMessage(Component.literal("Anti-farm: You cannot damage " + victim.getName().getString() + " yet."));
			return false;
		}

		// When the revival system is on, a hit that would be lethal is cancelled and the victim is
		// downed instead. The attacker is recorded for later credit.
		if (data.revivalSystemEnabled && lethalHit) {
			enterDownedState(victim, data, attacker);
			return false;
		}
		return true;
	}

	/**
	 * Reports the stored count, or DEFAULT_HEARTS if the player has no entry yet. The player must
	 * be online because the name is looked up in the live player list.
	 */
	private int cmdHeartsGet(CommandContext<CommandSourceStack> ctx) {
		MinecraftServer server = ctx.getSource().getServer();
		String playerName = StringArgumentType.getString(ctx, "player");
		ServerPlayer target = server.getPlayerList().getPlayerByName(playerName);
		if (target == null) {
			ctx.getSource().sendFailure(Component.literal("Player must be online."));
			return 0;
		}

		LifestealDataStore.Data data = store(server).data();
		int hearts = data.playerHearts.getOrDefault(target.getUUID(), DEFAULT_HEARTS);
		ctx.getSource().sendSuccess(() -> Component.literal(target.getName().getString() + " has " + hearts + " hearts."), false);
		return 1;
	}

	/**
	 * Sets an online player's hearts, capped by the current maxHearts. For example, requesting 50
	 * with maxHearts 20 stores and reports 20.
	 */
	private int cmdHeartsSet(CommandContext<CommandSourceStack> ctx) {
		MinecraftServer server = ctx.getSource().getServer();
		String playerName = StringArgumentType.getString(ctx, "player");
		int hearts = IntegerArgumentType.getInteger(ctx, "hearts");
		ServerPlayer target = server.getPlayerList().getPlayerByName(playerName);
		if (target == null) {
			ctx.getSource().sendFailure(Component.literal("Player must be online."));
			return 0;
		}

		LifestealDataStore store = store(server);
		LifestealDataStore.Data data = store.data();
		hearts = Math.min(hearts, data.maxHearts);
		hearts = Math.max(MIN_HEARTS, hearts);
		data.playerHearts.put(target.getUUID(), hearts);
		applyHearts(target, hearts);
		updatePlayerNameDisplay(target, hearts);
		store.save();

		int finalHearts = hearts;
		ctx.getSource().sendSuccess(() -> Component.literal("Set hearts for " + target.getName().getString() + " to " + finalHearts + "."), true);
		return 1;
	}

	/**
	 * Changes the cap and clamps every stored count into 1..new cap. For example, lowering it to 8
	 * turns a stored 12 into 8, while counts already below 8 are left as they are.
	 */
	private int cmdSetMaxHearts(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		int value = IntegerArgumentType.getInteger(ctx, "value");
		value = Math.max(MIN_HEARTS, value);
		LifestealDataStore.Data data = store.data();
		data.maxHearts = value;

		int maxHearts = value;
		data.playerHearts.replaceAll((uuid, hearts) -> hearts == null ? DEFAULT_HEARTS : Math.max(MIN_HEARTS, Math.min(maxHearts, hearts)));

		// Only online players get their attribute and display updated here. Offline players get
		// the clamped value from ensurePlayerData when they join.
		for (ServerPlayer online : ctx.getSource().getServer().getPlayerList().getPlayers()) {
			int hearts = data.playerHearts.getOrDefault(online.getUUID(), DEFAULT_HEARTS);
			applyHearts(online, hearts);
			updatePlayerNameDisplay(online, hearts);
		}

		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Maximum hearts set to " + maxHearts + "."), true);
		return 1;
	}

	private int cmdSetBanEnabled(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		boolean value = BoolArgumentType.getBool(ctx, "value");
		store.data().banEnabled = value;
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Ban on zero hearts is now " + (value ? "enabled" : "disabled") + "."), true);
		return 1;
	}

	private int cmdSetBanDuration(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
		// The command range already keeps this at 1 or more, and the ban code applies a minimum of
		// 1 second as well.
		store.data().banDurationSeconds = seconds;
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Ban duration set to " + seconds + " seconds."), true);
		return 1;
	}

	private int cmdSetAdminLoseHearts(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		boolean value = BoolArgumentType.getBool(ctx, "value");
		// When false, players with admin command permission are skipped entirely by handleAnyDeath
		// through isAdminImmune.
		store.data().adminsLoseHearts = value;
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Admins lose hearts on death: " + value + "."), true);
		return 1;
	}

	/**
	 * Saves, reloads from disk, wipes all stored hearts and clears timed state. Combat tags and
	 * spiral timers are not cleared. Online players are then re-initialised
	 * at default hearts and healed to full.
	 */
	private int cmdRestart(CommandContext<CommandSourceStack> ctx) {
		// The current store is saved first so the reload reads the latest state. The hearts are
		// then wiped and saved again before the new store replaces the old one.
		MinecraftServer server = ctx.getSource().getServer();
		LifestealDataStore previous = store(server);
		previous.save();

		LifestealDataStore reloaded = LifestealDataStore.load(server);
		reloaded.data().playerHearts.clear();
		reloaded.save();
		STORES.put(server, reloaded);
		KILL_COOLDOWNS.clear();
		RESPAWN_PROTECTION.clear();
		DOWNED_UNTIL.clear();
		DOWNED_TOTAL_SECONDS.clear();
		DOWNED_ATTACKERS.clear();
		REVIVAL_INVULNERABLE_UNTIL.clear();
		BAN_SEQUENCE_TICKS.clear();
		BAN_SEQUENCE_UNTIL.clear();
		// Turns off immediate respawn if a ban sequence had turned it on, because the sequence
		// maps that track it were just cleared.
		if (banImmediateRespawnActive) {
			setImmediateRespawn(server, false);
		}
		// Bars are detached from their players before the map is emptied, so nobody is left seeing
		// a stale revival bar.
		DOWNED_BARS.values().forEach(bar -> bar.removeAllPlayers());
		DOWNED_BARS.clear();

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// ensurePlayerData runs first so the max-health attribute is reset before health is
			// filled, letting fillHealthToMax use the default maximum.
			ensurePlayerData(player);
			fillHealthToMax(player);
		}

		ctx.getSource().sendSuccess(() -> Component.literal("Lifesteal Engine reloaded and all hearts reset to default."), true);
		return 1;
	}

	private int cmdSetRespawnProtectionEnabled(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		boolean value = BoolArgumentType.getBool(ctx, "value");
		store.data().respawnProtectionEnabled = value;
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Respawn protection enabled: " + value + "."), true);
		return 1;
	}

	private int cmdSetRespawnProtectionDuration(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
		// Zero is allowed and gives a window that has already ended at respawn.
		store.data().respawnProtectionSeconds = seconds;
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Respawn protection duration set to " + seconds + " seconds."), true);
		return 1;
	}

	private int cmdSetHeartItemModeEnabled(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		boolean value = BoolArgumentType.getBool(ctx, "value");
		store.data().heartItemModeEnabled = value;
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Heart item mode enabled: " + value + "."), true);
		return 1;
	}

	/**
	 * Gives 1 to 64 heart items. Anything that does not fit in the inventory is dropped at the
	 * player's feet.
	 */
	private int cmdGiveHeartItem(CommandContext<CommandSourceStack> ctx) {
		MinecraftServer server = ctx.getSource().getServer();
		String playerName = StringArgumentType.getString(ctx, "player");
		ServerPlayer target = server.getPlayerList().getPlayerByName(playerName);
		if (target == null) {
			ctx.getSource().sendFailure(Component.literal("Player must be online."));
			return 0;
		}

		int amount = 1;
		// Brigadier throws IllegalArgumentException when the optional amount argument was not
		// given, so the default of 1 is used.
		try {
			amount = IntegerArgumentType.getInteger(ctx, "amount");
		} catch (IllegalArgumentException ignored) {
		}

		ItemStack stack = createHeartItem();
		stack.setCount(Math.max(1, Math.min(64, amount)));
		// Read before the inventory insert, because add can shrink the stack while placing items.
		int finalAmount = stack.getCount();
		if (!target.getInventory().add(stack)) {
			target.drop(stack, false, Prediction.SERVER_ONLY);
		}
		ctx.getSource().sendSuccess(() -> Component.literal("Gave " + finalAmount + " Lifesteal Heart item(s) to " + target.getName().getString() + "."), true);
		return 1;
	}

	private int cmdSetRevivalSystemEnabled(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		boolean value = BoolArgumentType.getBool(ctx, "value");
		store.data().revivalSystemEnabled = value;
		store.save();
		// Runs at once so totems already in inventories are converted immediately rather than on
		// the next tick.
		syncRevivalTotems(ctx.getSource().getServer());
		ctx.getSource().sendSuccess(() -> Component.literal("Revival system enabled: " + value + "."), true);
		return 1;
	}

	private int cmdSetAntiFarmEnabled(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		boolean value = BoolArgumentType.getBool(ctx, "value");
		store.data().antiFarmEnabled = value;
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Anti-farm enabled: " + value + "."), true);
		return 1;
	}

	private int cmdSetAntiFarmDuration(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
		// The command range already forbids negatives. A value of 0 turns anti-farm off through
		// the checks in isKillOnCooldown and setKillCooldown.
		store.data().antiFarmCooldownSeconds = Math.max(0, seconds);
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Anti-farm cooldown set to " + seconds + " seconds."), true);
		return 1;
	}

	private int cmdSetPvpOnlyHeartLossEnabled(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		boolean value = BoolArgumentType.getBool(ctx, "value");
		store.data().pvpOnlyHeartLoss = value;
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("PvP-only heart loss enabled: " + value + "."), true);
		return 1;
	}

	private int cmdSetCombatLogoutKillEnabled(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		boolean value = BoolArgumentType.getBool(ctx, "value");
		store.data().combatLogoutKillEnabled = value;
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Combat-logout kill enabled: " + value + "."), true);
		return 1;
	}

	private int cmdSetCombatTagDuration(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
		// A value of 1 or more keeps markPlayersInCombat's zero check from ever disabling tagging
		// through this command.
		store.data().combatTagSeconds = Math.max(1, seconds);
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Combat tag duration set to " + seconds + " seconds."), true);
		return 1;
	}

	private int cmdGiveRevivalTotem(CommandContext<CommandSourceStack> ctx) {
		MinecraftServer server = ctx.getSource().getServer();
		String playerName = StringArgumentType.getString(ctx, "player");
		ServerPlayer target = server.getPlayerList().getPlayerByName(playerName);
		if (target == null) {
			ctx.getSource().sendFailure(Component.literal("Player must be online."));
			return 0;
		}

		// Gives one revival totem, which only does anything while the holder is downed.
		ItemStack stack = createRevivalTotemItem();
		if (!target.getInventory().add(stack)) {
			target.drop(stack, false, Prediction.SERVER_ONLY);
		}
		ctx.getSource().sendSuccess(() -> Component.literal("Gave Revival-Totem to " + target.getName().getString() + "."), true);
		return 1;
	}

	/**
	 * Lists up to 20 stored heart counts, highest first. Before sorting, it adds online players
	 * who have no entry, so everyone present appears.
	 */
	private int cmdLeaderboard(CommandContext<CommandSourceStack> ctx) {
		MinecraftServer server = ctx.getSource().getServer();
		LifestealDataStore.Data data = store(server).data();
		for (ServerPlayer online : server.getPlayerList().getPlayers()) {
			UUID id = online.getUUID();
			if (!data.playerHearts.containsKey(id)) {
				// Seeds the entry from current max health. For example, 24 max health gives 12
				// hearts, which is then capped by maxHearts. The added entries are not saved here.
				int hearts = Math.max(MIN_HEARTS, (int) Math.round(online.getMaxHealth() / 2.0));
				data.playerHearts.put(id, Math.min(data.maxHearts, hearts));
			}
		}

		List<Map.Entry<UUID, Integer>> entries = new ArrayList<>(data.playerHearts.entrySet());
		entries.sort(Comparator.comparingInt((Map.Entry<UUID, Integer> e) -> e.getValue() == null ? DEFAULT_HEARTS : e.getValue()).reversed());

		if (entries.isEmpty()) {
			ctx.getSource().sendSuccess(() -> Component.literal("No leaderboard data yet."), false);
			return 1;
		}

		ctx.getSource().sendSuccess(() -> Component.literal("=== Lifesteal Leaderboard (max hearts) ==="), false);
		int maxLines = Math.min(20, entries.size());
		for (int i = 0; i < maxLines; i++) {
			Map.Entry<UUID, Integer> entry = entries.get(i);
			// Offline players show as the first 8 characters of their UUID, because only online
			// names can be looked up.
			String name = resolvePlayerName(server, entry.getKey());
			int hearts = entry.getValue() == null ? DEFAULT_HEARTS : entry.getValue();
			int rank = i + 1;
			ctx.getSource().sendSuccess(() -> Component.literal("#" + rank + " " + name + " - " + hearts + " hearts"), false);
		}

		return 1;
	}

	/**
	 * Empties the heart map and refills it only for online players, using their current max health
	 * halved and rounded. These values are not capped by maxHearts.
	 */
	private int cmdLeaderboardClear(CommandContext<CommandSourceStack> ctx) {
		LifestealDataStore store = store(ctx.getSource().getServer());
		store.data().playerHearts.clear();
		for (ServerPlayer online : ctx.getSource().getServer().getPlayerList().getPlayers()) {
			UUID id = online.getUUID();
			int hearts = Math.max(MIN_HEARTS, (int) Math.round(online.getMaxHealth() / 2.0));
			store.data().playerHearts.put(id, hearts);
		}
		store.save();
		ctx.getSource().sendSuccess(() -> Component.literal("Leaderboard data cleared. New data will be collected from now on."), true);
		return 1;
	}

	private int cmdStatsSelf(CommandContext<CommandSourceStack> ctx) {
		if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
			return sendStats(ctx.getSource(), player);
		}
		ctx.getSource().sendFailure(Component.literal("Only players can use /stats without name."));
		return 0;
	}

	private int cmdStatsPlayer(CommandContext<CommandSourceStack> ctx) {
		String playerName = StringArgumentType.getString(ctx, "player");
		ServerPlayer player = ctx.getSource().getServer().getPlayerList().getPlayerByName(playerName);
		if (player == null) {
			ctx.getSource().sendFailure(Component.literal("Player must be online."));
			return 0;
		}
		return sendStats(ctx.getSource(), player);
	}

	/**
	 * Shows kills, deaths and hearts from the store, with defaults of 0, 0 and DEFAULT_HEARTS for
	 * players without entries.
	 */
	private int sendStats(CommandSourceStack source, ServerPlayer player) {
		LifestealDataStore.Data data = store(source.getServer()).data();
		UUID id = player.getUUID();
		int kills = data.playerKills.getOrDefault(id, 0);
		int deaths = data.playerDeaths.getOrDefault(id, 0);
		int hearts = data.playerHearts.getOrDefault(id, DEFAULT_HEARTS);

		source.sendSuccess(() -> Component.literal("Stats " + player.getName().getString() + " | Kills: " + kills + " | Deaths: " + deaths + " | Hearts: " + hearts), false);
		return 1;
	}

	/**
	 * Sets base max health to twice the heart count, so 7 hearts gives 14. Current health is
	 * trimmed down to fit but never raised.
	 */
	private void applyHearts(ServerPlayer player, int hearts) {
		double maxHealth = hearts * 2.0;
		AttributeInstance attribute = player.getAttribute(Attributes.MAX_HEALTH);
		if (attribute != null) {
			attribute.setBaseValue(maxHealth);
		}
		if (player.getHealth() > maxHealth) {
			player.setHealth((float) maxHealth);
		}
	}

	/**
	 * Keeps the below-name objective in place and sets the player's score from their current
	 * health rather than from the hearts argument. The score is ceil(health / 2), so 13 health
	 * gives 7, while the displayed text reads "6,5".
	 */
	private void updatePlayerNameDisplay(ServerPlayer player, int hearts) {
		double liveHealthPoints = Math.max(0.0, player.getHealth());
		Scoreboard scoreboard = player.level().getServer().getScoreboard();
		// Runs on every call, so the player is taken off any "ls_" team on the first display
		// update.
		removeLegacyHeartPrefixTeam(player, scoreboard);
		Objective objective = scoreboard.getObjective(HEARTS_BELOW_NAME_OBJECTIVE);
		if (objective == null) {
			objective = scoreboard.addObjective(
				HEARTS_BELOW_NAME_OBJECTIVE,
				ObjectiveCriteria.DUMMY,
				Component.literal(DISPLAY_HEART_SYMBOL).withStyle(style -> style.withColor(HEART_RED).withBold(true)),
				ObjectiveCriteria.RenderType.INTEGER,
				false,
				null
			);
		} else {
			objective.setDisplayName(Component.literal(DISPLAY_HEART_SYMBOL).withStyle(style -> style.withColor(HEART_RED).withBold(true)));
			// Clears any objective-wide number format so the per-score FixedFormat set below
			// decides the text shown.
			objective.setNumberFormat(null);
		}

		// Only reassigns the slot when another objective holds it, avoiding a display update every
		// tick.
		if (scoreboard.getDisplayObjective(DisplaySlot.BELOW_NAME) != objective) {
			scoreboard.setDisplayObjective(DisplaySlot.BELOW_NAME, objective);
		}

		ScoreAccess score = scoreboard.getOrCreatePlayerScore(player, objective);
		score.set((int) Math.ceil(liveHealthPoints / 2.0));
		score.numberFormatOverride(new FixedFormat(Component.literal(formatLiveHeartsFromHealthPoints(liveHealthPoints))
			.withStyle(style -> style.withColor(HEART_RED).withBold(true))));
	}

	/**
	 * Removes the player from a team whose name starts with "ls_" and deletes that team once it
	 * has no members. Teams with other names are left alone.
	 */
	private void removeLegacyHeartPrefixTeam(ServerPlayer player, Scoreboard scoreboard) {
		PlayerTeam currentTeam = scoreboard.getPlayersTeam(player.getScoreboardName());
		if (currentTeam == null || !currentTeam.getName().startsWith("ls_")) {
			return;
		}

		scoreboard.removePlayerFromTeam(player.getScoreboardName(), currentTeam);
		if (currentTeam.getPlayers().isEmpty()) {
			scoreboard.removePlayerTeam(currentTeam);
		}
	}

	/**
	 * Runs at the end of every server tick. It refreshes every online player's below-name display
	 * and handles pending combat-logout teleports, then advances each timed subsystem in turn.
	 */
	private void onServerTick(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			LifestealDataStore.Data data = store(server).data();
			int configuredHearts = data.playerHearts.getOrDefault(player.getUUID(), DEFAULT_HEARTS);
			updatePlayerNameDisplay(player, configuredHearts);
			if (COMBAT_LOGOUT_RESPAWN_PENDING.remove(player.getUUID())) {
				sendCombatLogoutRespawn(player);
			}
		}
		syncRevivalTotems(server);
		tickBanSequences(server);
		tickDownedPlayers(server);
		tickHeartItemSpirals(server);
		cleanupExpiredCooldowns(server);
	}

	private void convertHeldTotemsToRevival(MinecraftServer server) {
		syncRevivalTotems(server);
	}

	/**
	 * Keeps totems in step with the revival setting. While it is on, every plain totem in an
	 * inventory becomes a revival totem with the same count; while it is off, revival totems turn
	 * back into plain ones. Because this runs every tick, a picked-up totem is converted within
	 * one tick.
	 */
	private void syncRevivalTotems(MinecraftServer server) {
		LifestealDataStore.Data data = store(server).data();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			boolean changed = false;
			for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
				ItemStack stack = player.getInventory().getItem(slot);
				if (stack.isEmpty()) continue;

				if (data.revivalSystemEnabled) {
					if (stack.is(Items.TOTEM_OF_UNDYING) && !isRevivalTotem(stack)) {
						player.getInventory().setItem(slot, createRevivalTotemItem().copyWithCount(stack.getCount()));
						changed = true;
					}
				} else if (isRevivalTotem(stack)) {
					player.getInventory().setItem(slot, new ItemStack(Items.TOTEM_OF_UNDYING, stack.getCount()));
					changed = true;
				}
			}
			// The menu is broadcast only when a slot was swapped, so clients see the new item
			// without a resend every tick.
			if (changed) {
				player.getInventory().setChanged();
				player.containerMenu.broadcastChanges();
			}
		}
	}

	/**
	 * Freezes each online player in a ban sequence in spectator mode with no gravity,
	 * invulnerability and zero motion. The ban is applied once the stored tick value reaches 100,
	 * which is about five seconds at 20 ticks per second.
	 */
	private void tickBanSequences(MinecraftServer server) {
		Iterator<Map.Entry<UUID, Integer>> iterator = BAN_SEQUENCE_TICKS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Integer> entry = iterator.next();
			UUID playerId = entry.getKey();
			ServerPlayer player = server.getPlayerList().getPlayer(playerId);
			// An offline player's sequence is paused, not dropped, and continues from the same
			// tick when they return.
			if (player == null) continue;

			int tick = entry.getValue() == null ? 0 : entry.getValue();
			if (tick == 0) {
				runServerCommand(server, "gamemode spectator " + player.getScoreboardName());
			}

			player.setNoGravity(true);
			player.setPermanentlyInvulnerable(true);
			player.setDeltaMovement(0.0, 0.0, 0.0);

			// The old value is checked after the increment is stored, so the ban fires on the
			// 101st tick the player is online.
			entry.setValue(tick + 1);
			if (tick >= 100) {
				Instant until = BAN_SEQUENCE_UNTIL.getOrDefault(playerId, Instant.now());
				applyBanAndDisconnect(player, until);
				iterator.remove();
				BAN_SEQUENCE_UNTIL.remove(playerId);

				// Immediate respawn is switched off only once the last running sequence has ended.
				if (BAN_SEQUENCE_TICKS.isEmpty() && banImmediateRespawnActive) {
					setImmediateRespawn(server, false);
				}
			}
		}
	}

	/**
	 * Credits the player who dealt the damage, or the owner of a projectile they shot. Any other
	 * source returns null and is treated as non-PvP.
	 */
	private ServerPlayer resolveAttackingPlayer(DamageSource damageSource) {
		if (damageSource.getEntity() instanceof ServerPlayer serverPlayer) {
			return serverPlayer;
		}

		Entity direct = damageSource.getDirectEntity();
		if (direct instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer owner) {
			return owner;
		}

		return null;
	}

	/**
	 * Returns true only while anti-farm is on with a positive duration and this killer's deadline
	 * for this victim is still in the future.
	 */
	private boolean isKillOnCooldown(ServerPlayer killer, ServerPlayer victim, LifestealDataStore.Data data) {
		if (!data.antiFarmEnabled || data.antiFarmCooldownSeconds <= 0) return false;
		Map<UUID, Instant> victimMap = KILL_COOLDOWNS.get(killer.getUUID());
		Instant nextAllowed = victimMap == null ? null : victimMap.get(victim.getUUID());
		return nextAllowed != null && Instant.now().isBefore(nextAllowed);
	}

	/**
	 * Starts the cooldown after a rewarded kill. For example, a 300-second setting blocks this
	 * killer from hurting or being rewarded for this victim for five minutes.
	 */
	private void setKillCooldown(ServerPlayer killer, ServerPlayer victim, LifestealDataStore.Data data) {
		if (!data.antiFarmEnabled || data.antiFarmCooldownSeconds <= 0) return;
		KILL_COOLDOWNS
			.computeIfAbsent(killer.getUUID(), ignored -> new HashMap<>())
			.put(victim.getUUID(), Instant.now().plusSeconds(data.antiFarmCooldownSeconds));
	}

	/**
	 * Prunes expired state once per tick. Expired combat tags are announced to online players, and
	 * the forced-death countdown also runs here.
	 */
	private void cleanupExpiredCooldowns(MinecraftServer server) {
		Instant now = Instant.now();
		Iterator<Map.Entry<UUID, Map<UUID, Instant>>> cooldownIt = KILL_COOLDOWNS.entrySet().iterator();
		while (cooldownIt.hasNext()) {
			Map.Entry<UUID, Map<UUID, Instant>> killerEntry = cooldownIt.next();
			// Deadlines in the past are dropped, and a killer whose victim map is left empty is
			// removed entirely.
			killerEntry.getValue().entrySet().removeIf(victimEntry -> now.isAfter(victimEntry.getValue()));
			if (killerEntry.getValue().isEmpty()) {
				cooldownIt.remove();
			}
		}

		Iterator<Map.Entry<UUID, Instant>> combatIt = COMBAT_TAG_UNTIL.entrySet().iterator();
		while (combatIt.hasNext()) {
			Map.Entry<UUID, Instant> entry = combatIt.next();
			if (!now.isAfter(entry.getValue())) continue;

			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player != null) {
				player.sendSystemMessage(Component.literal("You are no longer in combat."));
			}
			combatIt.remove();
		}

		RESPAWN_PROTECTION.entrySet().removeIf(entry -> now.isAfter(entry.getValue()));
		HEART_ITEM_SPIRAL_TICKS.entrySet().removeIf(entry -> entry.getValue() <= 0);
		REVIVAL_INVULNERABLE_UNTIL.entrySet().removeIf(entry -> now.isAfter(entry.getValue()));
		// A value of 10 lasts ten ticks: it is decremented from 10 down to 1 and removed on the
		// tick it reads 1.
		Iterator<Map.Entry<UUID, Integer>> deathIt = FORCE_FINAL_DEATH_TICKS.entrySet().iterator();
		while (deathIt.hasNext()) {
			Map.Entry<UUID, Integer> entry = deathIt.next();
			int ticks = entry.getValue() == null ? 0 : entry.getValue();
			if (ticks <= 1) {
				deathIt.remove();
			} else {
				entry.setValue(ticks - 1);
			}
		}
	}

	/**
	 * True only when admins are exempt from heart loss and the player has admin command
	 * permission.
	 */
	private boolean isAdminImmune(ServerPlayer player, LifestealDataStore.Data data) {
		return !data.adminsLoseHearts && player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_ADMIN);
	}

	/**
	 * Sets or refreshes both players' combat tag to now plus the configured seconds. Each player
	 * is told only when they were not already in combat, so repeated hits just extend the tag
	 * quietly.
	 */
	private void markPlayersInCombat(ServerPlayer victim, ServerPlayer attacker, LifestealDataStore.Data data) {
		if (data.combatTagSeconds <= 0) return;

		boolean victimWasInCombat = isInCombat(victim.getUUID());
		boolean attackerWasInCombat = isInCombat(attacker.getUUID());
		Instant until = Instant.now().plusSeconds(data.combatTagSeconds);
		COMBAT_TAG_UNTIL.put(victim.getUUID(), until);
		COMBAT_TAG_UNTIL.put(attacker.getUUID(), until);

		if (!victimWasInCombat) {
			victim.sendSystemMessage(Component.literal("You are now in combat for " + data.combatTagSeconds + " seconds."));
		}
		if (!attackerWasInCombat) {
			attacker.sendSystemMessage(Component.literal("You are now in combat for " + data.combatTagSeconds + " seconds."));
		}
	}

	private boolean isInCombat(UUID playerId) {
		Instant until = COMBAT_TAG_UNTIL.get(playerId);
		return until != null && Instant.now().isBefore(until);
	}

	/**
	 * With combat-logout punishment on, a living player who leaves while tagged is penalised as if
	 * they had died and is queued for a respawn teleport. The tag is removed in every case.
	 */
	private void onPlayerDisconnect(ServerPlayer player, MinecraftServer server) {
		if (player == null) return;
		LifestealDataStore.Data data = store(server).data();
		if (!data.combatLogoutKillEnabled) {
			COMBAT_TAG_UNTIL.remove(player.getUUID());
			return;
		}
		if (isInCombat(player.getUUID()) && player.isAlive()) {
			applyCombatLogoutPenalty(player, server, data);
			COMBAT_LOGOUT_RESPAWN_PENDING.add(player.getUUID());
		}
		COMBAT_TAG_UNTIL.remove(player.getUUID());
	}

	/**
	 * Applies a death to a player who left while in combat, without killing them: their downed
	 * state is cleared, their inventory is dropped where they stand, a death is counted and one
	 * heart is taken. Zero hearts is handled the same way as in handleAnyDeath, with no killer
	 * reward.
	 */
	private void applyCombatLogoutPenalty(ServerPlayer player, MinecraftServer server, LifestealDataStore.Data data) {
		UUID playerId = player.getUUID();
		clearDownedState(player);
		player.getInventory().dropAll();

		data.playerDeaths.put(playerId, data.playerDeaths.getOrDefault(playerId, 0) + 1);
		int hearts = data.playerHearts.getOrDefault(playerId, DEFAULT_HEARTS) - 1;

		if (hearts <= 0) {
			if (data.banEnabled) {
				int resetHearts = Math.max(MIN_HEARTS, Math.min(data.maxHearts, DEFAULT_HEARTS));
				data.playerHearts.put(playerId, resetHearts);
				applyHearts(player, resetHearts);
				updatePlayerNameDisplay(player, resetHearts);
				Instant until = Instant.now().plusSeconds(Math.max(1, data.banDurationSeconds));
				applyBanAndDisconnect(player, until);
			} else {
				data.playerHearts.put(playerId, DEFAULT_HEARTS);
				applyHearts(player, DEFAULT_HEARTS);
				updatePlayerNameDisplay(player, DEFAULT_HEARTS);
			}
		} else {
			hearts = Math.max(MIN_HEARTS, Math.min(data.maxHearts, hearts));
			data.playerHearts.put(playerId, hearts);
			applyHearts(player, hearts);
			updatePlayerNameDisplay(player, hearts);
		}

		store(server).save();
	}

	/**
	 * Moves the player to the position the game resolves as their respawn point. When no position
	 * can be resolved, the player stays where they are.
	 */
	private void sendCombatLogoutRespawn(ServerPlayer player) {
		TeleportTransition respawnTransition = player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
		if (respawnTransition == null || respawnTransition.newLevel() == null || respawnTransition.position() == null) {
			return;
		}
		player.teleportTo(
			respawnTransition.newLevel(),
			respawnTransition.position().x,
			respawnTransition.position().y,
			respawnTransition.position().z,
			Set.of(),
			respawnTransition.yRot(),
			respawnTransition.xRot(),
			false
		);
	}

	private String formatInstant(Instant instant) {
		return BAN_DATE_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
	}

	/**
	 * Turns health points into a heart count with a comma half-step. For example, 13.0 gives
	 * "6,5", 14.0 gives "7" and 13.2 rounds up to "7". The small subtraction keeps float noise
	 * such as 14.00001 from showing as "7,5".
	 */
	private String formatLiveHeartsFromHealthPoints(double healthPoints) {
		int halfUnits = Math.max(0, (int) Math.ceil(healthPoints - 0.0001));
		int whole = halfUnits / 2;
		if (halfUnits % 2 != 0) {
			return whole + ",5";
		}
		return String.valueOf(whole);
	}

	/**
	 * Cancels every player chat message and re-sends it as an unsigned system message in the form
	 * "<name> text". The guard flag makes onAllowGameMessage let the relayed copy pass unchanged.
	 */
	private boolean onAllowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound boundChatType) {
		if (relayingSanitizedMessage) {
			return true;
		}

		relayingSanitizedMessage = true;
		try {
			String text = message.signedContent();
			sender.level().getServer().getPlayerList().broadcastSystemMessage(
				Component.literal("<" + sender.getName().getString() + "> " + text),
				false
			);
		} finally {
			relayingSanitizedMessage = false;
		}

		return false;
	}

	/**
	 * Strips heart prefixes from broadcast game messages. A changed message is cancelled and
	 * re-sent as plain text, which loses its original styling. Action-bar messages and unchanged
	 * messages pass as they are.
	 */
	private boolean onAllowGameMessage(MinecraftServer server, Component message, boolean overlay) {
		if (overlay || relayingSanitizedMessage) return true;

		String sanitized = HEART_PREFIX_PATTERN.matcher(message.getString()).replaceAll("");
		if (sanitized.equals(message.getString())) return true;

		relayingSanitizedMessage = true;
		try {
			server.getPlayerList().broadcastSystemMessage(Component.literal(sanitized), false);
		} finally {
			relayingSanitizedMessage = false;
		}
		return false;
	}

	/**
	 * Only handles item use on the server. A revival totem is checked before a heart item, and all
	 * other items pass through to normal behaviour.
	 */
	private InteractionResult onUseItem(Player player, Level level, InteractionHand hand) {
		if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}

		ItemStack stack = serverPlayer.getItemInHand(hand);
		if (!stack.isEmpty() && isRevivalTotem(stack)) {
			return useRevivalTotem(serverPlayer, stack);
		}

		if (!stack.isEmpty() && isHeartItem(stack)) {
			LifestealDataStore store = store(serverPlayer.level().getServer());
			LifestealDataStore.Data data = store.data();
			UUID playerId = serverPlayer.getUUID();

			int hearts = data.playerHearts.getOrDefault(playerId, DEFAULT_HEARTS);
			// At the cap the item is refused and not consumed.
			if (hearts >= data.maxHearts) {
				serverPlayer.sendSystemMessage(Component.literal("You already have maximum hearts."));
				return InteractionResult.FAIL;
			}

			hearts++;
			hearts = Math.min(hearts, data.maxHearts);
			data.playerHearts.put(playerId, hearts);
			applyHearts(serverPlayer, hearts);
			updatePlayerNameDisplay(serverPlayer, hearts);
			store.save();
			// Exactly one item is taken from the held stack, whatever its size.
			stack.shrink(1);
			serverPlayer.getInventory().setChanged();
			serverPlayer.containerMenu.broadcastChanges();

			HEART_ITEM_SPIRAL_TICKS.put(playerId, 40);
			serverPlayer.sendSystemMessage(Component.literal("Heart used. Hearts: " + hearts));
			return InteractionResult.SUCCESS;
		}

		return InteractionResult.PASS;
	}

	/**
	 * A revival totem works only while the player is downed; otherwise the use passes on. Reviving
	 * restores the stored heart count with at least 1, sets health to 2, consumes one totem and
	 * clears the downed state. It then grants a timed damage block backed by Resistance at
	 * amplifier 4 and Fire Resistance.
	 */
	private InteractionResult useRevivalTotem(ServerPlayer player, ItemStack stack) {
		if (!DOWNED_UNTIL.containsKey(player.getUUID())) {
			return InteractionResult.PASS;
		}

		LifestealDataStore store = store(player.level().getServer());
		LifestealDataStore.Data data = store.data();
		int hearts = Math.max(MIN_HEARTS, data.playerHearts.getOrDefault(player.getUUID(), DEFAULT_HEARTS));
		data.playerHearts.put(player.getUUID(), hearts);
		applyHearts(player, hearts);
		player.setHealth(Math.min(player.getMaxHealth(), 2.0F));
		updatePlayerNameDisplay(player, hearts);
		store.save();

		stack.shrink(1);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		clearDownedState(player);
		// The effects run for the same span in ticks, 20 per second. For example, 5 seconds gives
		// 100 ticks.
		REVIVAL_INVULNERABLE_UNTIL.put(player.getUUID(), Instant.now().plusSeconds(data.revivalInvulnerabilitySeconds));
		player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, data.revivalInvulnerabilitySeconds * 20, 4, false, true, true));
		player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, data.revivalInvulnerabilitySeconds * 20, 0, false, true, true));
		player.level().broadcastEntityEvent(player, (byte) 35);
		player.playSound(SoundEvents.TOTEM_USE, 1.0F, 1.0F);
		player.sendSystemMessage(Component.literal("Revived. You are invulnerable for " + data.revivalInvulnerabilitySeconds + " seconds."));
		return InteractionResult.SUCCESS;
	}

	/**
	 * With the revival system on, the killer first has a 25% chance of a bonus heart item.
	 * Heart-item mode then gives an item instead of a direct heart; otherwise the killer gains one
	 * heart unless already at maxHearts.
	 */
	private void rewardKiller(ServerPlayer attacker, LifestealDataStore.Data data) {
		if (data.revivalSystemEnabled && attacker.level().getRandom().nextFloat() < 0.25F) {
			ItemStack bonusHeart = createHeartItem();
			if (!attacker.getInventory().add(bonusHeart)) {
				attacker.drop(bonusHeart, false, Prediction.SERVER_ONLY);
			}
		}

		if (data.heartItemModeEnabled) {
			ItemStack reward = createHeartItem();
			if (!attacker.getInventory().add(reward)) {
				attacker.drop(reward, false, Prediction.SERVER_ONLY);
			}
			attacker.sendSystemMessage(Component.literal("You received a Heart Item."));
			return;
		}

		int killerHearts = data.playerHearts.getOrDefault(attacker.getUUID(), DEFAULT_HEARTS);
		// At the cap the killer gets nothing and no message, though the kill was already counted.
		if (killerHearts < data.maxHearts) {
			killerHearts++;
			data.playerHearts.put(attacker.getUUID(), killerHearts);
			applyHearts(attacker, killerHearts);
			updatePlayerNameDisplay(attacker, killerHearts);
			attacker.sendSystemMessage(Component.literal("You stole a heart. Hearts: " + killerHearts));
		}
	}

	/**
	 * Builds a nether star with the red bold name and the custom-data flag that isHeartItem checks
	 * for.
	 */
	private ItemStack createHeartItem() {
		ItemStack stack = new ItemStack(Items.NETHER_STAR);
		stack.set(DataComponents.CUSTOM_NAME, Component.literal(HEART_ITEM_NAME).withStyle(style -> style.withColor(HEART_RED).withBold(true)));
		CompoundTag markerTag = new CompoundTag();
		markerTag.putBoolean(HEART_ITEM_DATA_KEY, true);
		CustomData.set(DataComponents.CUSTOM_DATA, stack, markerTag);
		return stack;
	}

	/**
	 * All three checks must pass: the item type, the custom-data flag and the exact custom name. A
	 * plain or renamed nether star fails.
	 */
	private boolean isHeartItem(ItemStack stack) {
		if (stack == null || stack.isEmpty() || !stack.is(Items.NETHER_STAR)) {
			return false;
		}

		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		if (customData == null || !customData.copyTag().getBoolean(HEART_ITEM_DATA_KEY).orElse(false)) {
			return false;
		}

		Component name = stack.get(DataComponents.CUSTOM_NAME);
		return name != null && HEART_ITEM_NAME.equals(name.getString());
	}

	private boolean isRevivalTotem(ItemStack stack) {
		if (stack == null || stack.isEmpty() || !stack.is(Items.TOTEM_OF_UNDYING)) {
			return false;
		}

		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		if (customData == null || !customData.copyTag().getBoolean(REVIVAL_TOTEM_DATA_KEY).orElse(false)) {
			return false;
		}

		Component name = stack.get(DataComponents.CUSTOM_NAME);
		return name != null && REVIVAL_TOTEM_NAME.equals(name.getString());
	}

	/**
	 * Returns the live name of an online player, or the first 8 characters of the UUID string for
	 * anyone offline.
	 */
	private String resolvePlayerName(MinecraftServer server, UUID uuid) {
		ServerPlayer online = server.getPlayerList().getPlayer(uuid);
		if (online != null) return online.getName().getString();
		String asString = uuid.toString();
		return asString.substring(0, Math.min(asString.length(), 8));
	}

	/**
	 * Draws one heart particle per tick on a rising circle of radius 1. Progress runs from 0 to 39
	 * and the angle grows by 0.45 radians per tick, so 39 × 0.45 = 17.55 radians, about 2.8 turns.
	 * Over the same span the height rises 39 × 0.04 = 1.56 blocks.
	 */
	private void tickHeartItemSpirals(MinecraftServer server) {
		Iterator<Map.Entry<UUID, Integer>> iterator = HEART_ITEM_SPIRAL_TICKS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Integer> entry = iterator.next();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			// A player who leaves loses their spiral immediately rather than resuming it on
			// return.
			if (player == null) {
				iterator.remove();
				continue;
			}

			int ticksLeft = entry.getValue() == null ? 0 : entry.getValue();
			if (ticksLeft <= 0) {
				iterator.remove();
				continue;
			}

			int progress = 40 - ticksLeft;
			double angle = progress * 0.45;
			double radius = 1.0;
			double x = player.getX() + Math.cos(angle) * radius;
			double y = player.getY() + 0.2 + (progress * 0.04);
			double z = player.getZ() + Math.sin(angle) * radius;

			if (player.level() instanceof ServerLevel level) {
				level.sendParticles(ParticleTypes.HEART, x, y, z, 1, 0.0, 0.02, 0.0, 0.0);
			}

			entry.setValue(ticksLeft - 1);
		}
	}

	/**
	 * Sprays 18 heart particles at random points in a 2 × 2 block square, up to 0.4 above the
	 * given height.
	 */
	private void spawnKillParticles(ServerLevel level, double x, double y, double z) {
		for (int i = 0; i < 18; i++) {
			double px = x + (level.getRandom().nextDouble() * 2.0 - 1.0);
			double pz = z + (level.getRandom().nextDouble() * 2.0 - 1.0);
			double py = y + (level.getRandom().nextDouble() * 0.4);
			level.sendParticles(ParticleTypes.HEART, px, py, pz, 1, 0.0, 0.25, 0.0, 0.12);
		}
	}

	/**
	 * Downs a player for at least 1 second: it records the deadline, total length and attacker,
	 * sets health to 1 and forces the swimming pose with pitch -90. It also shows a countdown boss
	 * bar to that player only. A second call while already downed changes nothing.
	 */
	private void enterDownedState(ServerPlayer player, LifestealDataStore.Data data, ServerPlayer attacker) {
		UUID id = player.getUUID();
		if (DOWNED_UNTIL.containsKey(id)) return;

		int downSeconds = Math.max(1, data.revivalDownSeconds);
		Instant until = Instant.now().plusSeconds(downSeconds);
		DOWNED_UNTIL.put(id, until);
		DOWNED_TOTAL_SECONDS.put(id, downSeconds);
		// A self-inflicted or untraced hit removes any earlier attacker, so nobody gets credit
		// when the timer runs out.
		if (attacker != null && !attacker.getUUID().equals(id)) {
			DOWNED_ATTACKERS.put(id, attacker.getUUID());
		} else {
			DOWNED_ATTACKERS.remove(id);
		}
		player.setHealth(1.0F);
		player.setPose(Pose.SWIMMING);
		player.setDeltaMovement(0.0, 0.0, 0.0);
		player.setXRot(-90.0F);

		ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(), Component.literal("REVIVAL: " + downSeconds), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
		bar.addPlayer(player);
		bar.setProgress(1.0F);
		DOWNED_BARS.put(id, bar);

		player.sendSystemMessage(Component.literal("You are downed. Use a Revival-Totem in " + downSeconds + " seconds."));
	}

	/**
	 * Advances every downed player each tick. A player who went offline loses the downed state
	 * without dying. When time runs out, the attacker is credited and the player is forced to die;
	 * otherwise the bar updates and the player stays pinned on the ground.
	 */
	private void tickDownedPlayers(MinecraftServer server) {
		Instant now = Instant.now();
		Iterator<Map.Entry<UUID, Instant>> it = DOWNED_UNTIL.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Instant> entry = it.next();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null) {
				UUID playerId = entry.getKey();
				DOWNED_TOTAL_SECONDS.remove(playerId);
				DOWNED_ATTACKERS.remove(playerId);
				removeDownedBar(playerId);
				it.remove();
				continue;
			}

			Instant until = entry.getValue();
			if (now.isAfter(until)) {
				UUID attackerId = DOWNED_ATTACKERS.get(player.getUUID());
				if (attackerId != null) {
					ServerPlayer attacker = server.getPlayerList().getPlayer(attackerId);
					LifestealDataStore.Data data = store(server).data();
					// As in handleAnyDeath, an immune admin gives no credit, and the kill is counted
					// even while anti-farm blocks the reward.
					if (attacker != null && !attacker.getUUID().equals(player.getUUID()) && !isAdminImmune(player, data)) {
						data.playerKills.put(attackerId, data.playerKills.getOrDefault(attackerId, 0) + 1);
						if (!isKillOnCooldown(attacker, player, data)) {
							rewardKiller(attacker, data);
							setKillCooldown(attacker, player, data);
						}
					}
				}
				// The entry is removed before hurt() is called, because allowDamage cancels any
				// hit while a DOWNED_UNTIL entry exists.
				it.remove();
				// Ten ticks lets the forced hit pass allowDamage's revival and protection checks.
				FORCE_FINAL_DEATH_TICKS.put(player.getUUID(), 10);
				player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
				// Cleared only after hurt(), so handleAnyDeath still finds the downed attacker.
				clearDownedState(player);
				continue;
			}

			long remainingMs = until.toEpochMilli() - now.toEpochMilli();
			int totalSeconds = Math.max(1, DOWNED_TOTAL_SECONDS.getOrDefault(player.getUUID(), 10));
			// For example, 4500 ms left of 10 seconds gives a progress of 0.45 and the label
			// "REVIVAL: 5".
			float progress = Math.max(0.0F, Math.min(1.0F, remainingMs / (totalSeconds * 1000.0F)));
			int secondsLeft = (int) Math.ceil(remainingMs / 1000.0);

			ServerBossEvent bar = DOWNED_BARS.get(player.getUUID());
			if (bar != null) {
				bar.setProgress(progress);
				bar.setName(Component.literal("REVIVAL: " + secondsLeft));
			}

			// Pose, motion and pitch are reapplied every tick, because the game would otherwise
			// let the player stand and move.
			player.setPose(Pose.SWIMMING);
			player.setDeltaMovement(0.0, 0.0, 0.0);
			player.setXRot(-90.0F);
		}
	}

	/**
	 * Removes every downed-state entry and the bar, and stands the player back up. Calling it for
	 * a player who is not downed only resets their pose.
	 */
	private void clearDownedState(ServerPlayer player) {
		UUID id = player.getUUID();
		DOWNED_UNTIL.remove(id);
		DOWNED_TOTAL_SECONDS.remove(id);
		DOWNED_ATTACKERS.remove(id);
		player.setPose(Pose.STANDING);
		removeDownedBar(id);
	}

	private void removeDownedBar(UUID playerId) {
		ServerBossEvent bar = DOWNED_BARS.remove(playerId);
		if (bar != null) {
			bar.removeAllPlayers();
		}
	}

	/**
	 * Builds a totem with the gold bold name and the custom-data flag that isRevivalTotem
	 * requires.
	 */
	private ItemStack createRevivalTotemItem() {
		ItemStack stack = new ItemStack(Items.TOTEM_OF_UNDYING);
		stack.set(DataComponents.CUSTOM_NAME, Component.literal(REVIVAL_TOTEM_NAME).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
		CompoundTag markerTag = new CompoundTag();
		markerTag.putBoolean(REVIVAL_TOTEM_DATA_KEY, true);
		CustomData.set(DataComponents.CUSTOM_DATA, stack, markerTag);
		return stack;
	}

	/**
	 * Starts a frozen-spectator sequence that tickBanSequences turns into a ban after about five
	 * seconds. It switches on immediate respawn first and captures the ban end, with a minimum of
	 * 1 second.
	 */
	private void startBanSequence(ServerPlayer player, int banDurationSeconds) {
		UUID id = player.getUUID();
		if (!banImmediateRespawnActive) {
			setImmediateRespawn(player.level().getServer(), true);
		}
		BAN_SEQUENCE_TICKS.put(id, 0);
		BAN_SEQUENCE_UNTIL.put(id, Instant.now().plusSeconds(Math.max(1, banDurationSeconds)));
	}

	/**
	 * Adds a timed entry to the server's ban list and disconnects the player, showing the end time
	 * in the server's default zone.
	 */
	private void applyBanAndDisconnect(ServerPlayer player, Instant until) {
		NameAndId profile = new NameAndId(player.getUUID(), player.getName().getString());
		player.level().getServer().getPlayerList().getBans().add(new UserBanListEntry(profile, new Date(), "Lifesteal Engine", Date.from(until), "You lost all hearts"));
		player.connection.disconnect(Component.literal("You lost all hearts. Banned until " + formatInstant(until) + "."));
	}

	/**
	 * Runs the command with the server's own command source.
	 */
	private void runServerCommand(MinecraftServer server, String command) {
		server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
	}

	/**
	 * Updates the flag together with the game rule so tickBanSequences and cmdRestart know whether
	 * to turn it off.
	 */
	private void setImmediateRespawn(MinecraftServer server, boolean value) {
		banImmediateRespawnActive = value;
		runServerCommand(server, "gamerule doImmediateRespawn " + value);
	}

	/**
	 * Uses the current max-health value, so applyHearts must run first for the new maximum to
	 * apply.
	 */
	private void fillHealthToMax(ServerPlayer player) {
		player.setHealth(player.getMaxHealth());
	}
}
