/*
 * Drives the whole mod through a scripted console and checks the text it prints. Each test starts
 * a server rooted in a JUnit temp folder, then feeds it lines such as join, hit, wait, respawn and
 * lifesteal commands. Every printed line lands in one shared list, and run returns only the slice
 * its own batch added, so assertions see just what that batch caused. Tests must call start before
 * run or player, because both go through the server field. Hearts are read three ways: chat
 * messages, stats lines, and the health that look reports, which is two points per heart.
 */
package com.veldano.lifesteal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the mod the way the console does and reads what players and the console are
 * shown. The mod keeps its state in static maps by player UUID, so every test has its own names.
 */
class LifestealEngineModTest {
	@TempDir
	Path dir;
	/**
	 * Every line the server prints, in order and across restarts, since each start passes this
	 * same list; it is never cleared, so the offsets taken in run stay valid.
	 */
	private final List<String> output = new ArrayList<>();
	private MinecraftServer server;

	private Path config() {
		return dir.resolve("config/lifesteal-engine.json");
	}

	/**
	 * Writes the JSON before starting, so settings such as revivalDownSeconds are already in place
	 * when the mod loads.
	 */
	private void start(String config) throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(config(), config);
		start();
	}

	private void start() throws Exception {
		server = Main.start(dir, output::add);
	}

	/** Runs console lines and returns what they printed. */
	private List<String> run(String... lines) throws Exception {
		int from = output.size();
		for (String line : lines) {
			Main.run(server, line);
		}
		// Returns a copy because a subList view of an ArrayList fails with
		// ConcurrentModificationException once later runs add to output.
		return new ArrayList<>(output.subList(from, output.size()));
	}

	private static void assertShown(List<String> shown, String... expected) {
		// Ignores order and extra lines; each expected line only has to appear somewhere.
		assertTrue(shown.containsAll(List.of(expected)), () -> "expected " + List.of(expected) + " in " + shown);
	}

	private static void assertNotShown(List<String> shown, String unexpected) {
		assertFalse(shown.contains(unexpected), () -> "did not expect " + unexpected + " in " + shown);
	}

	private ServerPlayer player(String name) {
		return server.getPlayerList().getPlayerByName(name);
	}

	@Test
	void heartsAndSettingsSurviveARestart() throws Exception {
		start();
		// Per2 dies to Per1 and ends at 9 hearts, and bans are switched on; the stop below must
		// persist both.
		run("join Per1", "join Per2", "hit Per1 Per2 100", "lifesteal ban enabled true");
		server.stop();

		start();
		// Loaded at start, so the file can go before anyone reads it.
		Files.delete(config());
		assertShown(run("join Per2", "stats Per2", "look Per2"), "Stats Per2 | Kills: 0 | Deaths: 1 | Hearts: 9");
		// 9 hearts show as 18.0 maximum health, two points per heart.
		assertTrue(output.get(output.size() - 1).startsWith("Per2: health 18.0/18.0"));
		// The config deleted above exists again with the setting, so something in this batch wrote
		// it back from memory.
		assertTrue(Files.readString(config()).contains("\"banEnabled\": true"));
		// Deleted a second time to show that stopping writes the file on its own.
		Files.delete(config());
		server.stop();
		assertTrue(Files.exists(config()));
	}

	@Test
	void joiningAppliesStoredHeartsAndLeavesSpectator() throws Exception {
		start();
		// A fresh player starts at 10 hearts, which is 20.0 health, shown under the name as 10 ❤
		// and in survival.
		assertTrue(run("join Joe", "look Joe").get(0).startsWith("Joe: health 20.0/20.0, under name 10 ❤, survival"));
		// Leaving in spectator and then rejoining has to put the player back in survival.
		run("gamemode spectator Joe", "leave Joe");
		assertShown(run("join Joe"), "Set Joe's game mode to survival");
	}

	@Test
	void aPvpKillMovesAHeartToTheKiller() throws Exception {
		start();
		// Ari joins only to serve as the later projectile victim.
		List<String> shown = run("join Kim", "join Vic", "join Ari", "hit Kim Vic 100", "stats Kim", "stats Vic");
		assertShown(shown, "[Vic] You lost a heart. Hearts: 9", "[Kim] You stole a heart. Hearts: 11",
			"Stats Kim | Kills: 1 | Deaths: 0 | Hearts: 11", "Stats Vic | Kills: 0 | Deaths: 1 | Hearts: 9");
		// Expects exactly 18 heart particles in the overworld after one kill, so any change to how
		// many the mod spawns breaks this line.
		assertEquals(18, Collections.frequency(server.overworld().getParticles(), "heart"));

		// An arrow counts for the player who shot it.
		player("Ari").hurt(new DamageSource(new Projectile(server.overworld(), player("Kim")), null), 100.0F);
		// Searches the whole output because hurt is called directly rather than through run; Kim
		// goes from 11 to 12 on this second kill.
		assertShown(output, "[Kim] You stole a heart. Hearts: 12");
	}

	@Test
	void aSelfKillIsNoPvp() throws Exception {
		start();
		run("lifesteal pvponly enabled true", "join Sel");
		// Killing oneself still counts a death but no kill, and no heart moves: Sel stays at 10.
		List<String> shown = run("hit Sel Sel 100", "stats Sel");
		assertShown(shown, "Stats Sel | Kills: 0 | Deaths: 1 | Hearts: 10");
		assertNotShown(shown, "[Sel] You stole a heart. Hearts: 11");
	}

	@Test
	void zeroHeartsBanOrReset() throws Exception {
		start();
		// Zed is set to 1 heart so that one death reaches zero, and the 1-second ban lets the wait
		// below outlast it.
		run("lifesteal ban enabled true", "lifesteal ban duration 1", "join Zed", "lifesteal hearts set Zed 1");
		assertTrue(run("hit - Zed 100").get(0).startsWith("Zed disconnected: You lost all hearts. Banned until "));
		assertShown(run("join Zed"), "Zed was refused: You are banned from this server. Reason: You lost all hearts");
		// After 1.1 seconds the ban has lapsed, and the returning player is back at the default 10
		// hearts.
		assertShown(run("wait 1.1", "join Zed", "lifesteal hearts get Zed"), "Zed has 10 hearts.");

		// With bans off, reaching zero resets Zoe to 10 hearts and keeps her online.
		run("lifesteal ban enabled false", "join Zoe", "lifesteal hearts set Zoe 1");
		List<String> shown = run("hit - Zoe 100", "lifesteal hearts get Zoe");
		assertShown(shown, "Zoe has 10 hearts.");
		assertNotNull(player("Zoe"));
	}

	@Test
	void immuneAdminsLoseNothingAndGiveNothing() throws Exception {
		start();
		// adminlosehearts false makes the op Ada immune: Ken's kill records no death for Ada, no
		// kill for Ken, and both players keep 10 hearts.
		run("lifesteal adminlosehearts false", "join Ada op", "join Ken");
		assertShown(run("hit Ken Ada 100", "stats Ada", "stats Ken"),
			"Stats Ada | Kills: 0 | Deaths: 0 | Hearts: 10", "Stats Ken | Kills: 0 | Deaths: 0 | Hearts: 10");
	}

	@Test
	void pvpOnlyKeepsHeartsOnOtherDeaths() throws Exception {
		start();
		run("lifesteal pvponly enabled true", "join Pia");
		// A hit with '-' as the attacker counts as a death with no killing player, so under
		// pvponly the death is recorded but the heart stays.
		assertShown(run("hit - Pia 100", "stats Pia"), "Stats Pia | Kills: 0 | Deaths: 1 | Hearts: 10");
	}

	@Test
	void antiFarmBlocksTheSameVictimUntilTheCooldownEnds() throws Exception {
		start();
		// Respawn protection is off so that anti-farm alone stops the second hit; the first hit is
		// a kill that leaves Far at 11 and Fay at 9.
		run("lifesteal antifarm duration 1", "lifesteal respawnprotection enabled false", "join Far", "join Fay", "hit Far Fay 100", "respawn Fay");
		List<String> shown = run("hit Far Fay 100", "look Fay");
		// The blocked hit still tags the victim for combat.
		assertShown(shown, "[Far] Anti-farm: You cannot damage Fay yet.", "[Fay] You are now in combat for 15 seconds.");
		// Fay still has the full 18.0, so the blocked hit did no damage.
		assertTrue(shown.get(shown.size() - 1).startsWith("Fay: health 18.0/18.0"));
		// Once the 1-second cooldown has passed the same kill lands, taking Far from 11 to 12.
		assertShown(run("wait 1.1", "hit Far Fay 100"), "[Far] You stole a heart. Hearts: 12");
	}

	@Test
	void respawnProtectionBlocksDamageForItsDuration() throws Exception {
		start();
		// Rex dies without a player attacker and respawns with 9 hearts, which is 18 health, under
		// 1 second of protection.
		run("lifesteal respawnprotection duration 1", "join Rex", "hit - Rex 100", "respawn Rex");
		// get(0) is the look line, so the hit itself printed nothing; within protection the 5
		// damage is ignored.
		assertTrue(run("hit - Rex 5", "look Rex").get(0).startsWith("Rex: health 18.0/18.0"));
		// Once protection ends, the same 5 damage takes health from 18.0 to 13.0.
		assertTrue(run("wait 1.1", "hit - Rex 5", "look Rex").get(0).startsWith("Rex: health 13.0/18.0"));
	}

	@Test
	void combatTagAndCombatLogout() throws Exception {
		start();
		run("lifesteal combatlog duration 1", "join Cal", "join Cid");
		// A 1-damage hit tags both attacker and victim for the 1 second set above.
		assertShown(run("hit Cal Cid 1"), "[Cal] You are now in combat for 1 seconds.", "[Cid] You are now in combat for 1 seconds.");
		assertShown(run("wait 1.1"), "[Cal] You are no longer in combat.", "[Cid] You are no longer in combat.");

		// With combatlog on, Cid holds a heart item and is tagged before leaving.
		run("lifesteal combatlog enabled true", "lifesteal heartitem give Cid", "hit Cal Cid 1");
		// Logging out while tagged drops the inventory.
		assertShown(run("leave Cid"), "Cid dropped Lifesteal Heart x1");
		List<String> shown = run("join Cid", "stats Cid", "look Cid");
		// The combat logout also counts a death and costs a heart, 10 to 9, and on rejoin Cid is
		// placed at 0.0 64.0 0.0.
		assertShown(shown, "Stats Cid | Kills: 0 | Deaths: 1 | Hearts: 9");
		assertTrue(shown.get(shown.size() - 1).endsWith("at 0.0 64.0 0.0"), shown::toString);
	}

	@Test
	void heartItemsAreGivenUsedAndDropped() throws Exception {
		start();
		assertShown(run("join Hal", "lifesteal heartitem give Hal"), "Gave 1 Lifesteal Heart item(s) to Hal.");
		// Using slot 0 takes Hal from 10 to 11 hearts.
		List<String> shown = run("use Hal 0", "look Hal");
		assertShown(shown, "[Hal] Heart used. Hearts: 11");
		// Only two lines come back, the message and one look line with no slot line, so the single
		// item was used up.
		assertEquals(2, shown.size(), shown::toString);
		assertFalse(server.overworld().getParticles().isEmpty());

		// At the 20-heart cap the item is refused and stays in slot 0.
		run("lifesteal hearts set Hal 20", "lifesteal heartitem give Hal");
		assertShown(run("use Hal 0", "look Hal"), "[Hal] You already have maximum hearts.", "Hal: slot 0 Lifesteal Heart x1");

		for (int i = 0; i < 36; i++) {
			run("lifesteal heartitem give Hal 64");
		}
		// By now the inventory is full, so the next stack of 64 is dropped whole while the give
		// still reports all 64.
		assertShown(run("lifesteal heartitem give Hal 64"), "Hal dropped Lifesteal Heart x64", "Gave 64 Lifesteal Heart item(s) to Hal.");

		// With heartitem on, a kill tells the killer that a heart item was received.
		run("lifesteal heartitem enabled true", "join Hue");
		assertShown(run("hit Hal Hue 100"), "[Hal] You received a Heart Item.");
	}

	@Test
	void aRenamedNetherStarIsNoHeartItem() throws Exception {
		start();
		run("join Sam");
		ItemStack star = new ItemStack(Items.NETHER_STAR);
		star.set(DataComponents.CUSTOM_NAME, Component.literal("Lifesteal Heart"));
		player("Sam").getInventory().add(star);
		// A nether star given the same custom name is not treated as a heart and stays in slot 0,
		// so the mod must check more than the name.
		assertShown(run("use Sam 0", "look Sam"), "Sam: slot 0 Lifesteal Heart x1");
	}

	@Test
	void revivalDownsAndATotemRevives() throws Exception {
		// Sets a down time of 5 seconds, which the downed message and boss bar below repeat.
		start("{\"revivalDownSeconds\": 5}");
		run("join Rod", "join Ray", "lifesteal revival give Ray", "lifesteal revival enabled false");
		// While revival is off, look shows the totem as a plain totem_of_undying.
		assertShown(run("look Ray"), "Ray: slot 0 totem_of_undying x1");
		assertShown(run("lifesteal revival enabled true", "look Ray"), "Ray: slot 0 Revival-Totem x1");

		// Absorption takes part of a hit, so a hit that leaves health above 0 does not down.
		player("Ray").setAbsorptionAmount(4.0F);
		// 22 damage against 20 health with 4 absorption: absorption takes 4 and health drops by
		// 18, to 2.0.
		assertTrue(run("hit Rod Ray 22", "look Ray").stream().anyMatch(line -> line.startsWith("Ray: health 2.0/20.0")), output::toString);

		// The fatal hit downs Ray instead of killing him.
		assertShown(run("hit Rod Ray 100"), "[Ray] You are downed. Use a Revival-Totem in 5 seconds.");
		List<String> shown = run("hit Rod Ray 100", "look Ray");
		// Hitting a downed player leaves 1.0 health in a SWIMMING pose.
		assertTrue(shown.get(0).startsWith("Ray: health 1.0/20.0") && shown.get(0).contains("SWIMMING"), shown::toString);
		// look prints health first and the revival boss bar third.
		assertTrue(shown.get(2).startsWith("Ray: boss bar REVIVAL: 5"), shown::toString);

		assertShown(run("use Ray 0"), "[Ray] Revived. You are invulnerable for 30 seconds.");
		shown = run("hit Rod Ray 100", "look Ray");
		// After the revive, a 100-damage hit leaves Ray standing at 2.0 health.
		assertTrue(shown.get(0).startsWith("Ray: health 2.0/20.0") && shown.get(0).contains("STANDING"), shown::toString);
		// 600 ticks are the 30 seconds of the revive message, at 20 ticks a second.
		assertShown(shown, "Ray: effect resistance 5 for 600 ticks", "Ray: effect fire_resistance 1 for 600 ticks");
	}

	@Test
	void aPvpDownThatRunsOutCostsTheVictimAHeartUnderPvpOnly() throws Exception {
		start("{\"revivalDownSeconds\": 1}");
		// With a 1-second down under pvponly, the down that runs out after 1.2 seconds counts as
		// Dan's kill: Dee goes from 10 to 9 and Dan from 10 to 11.
		run("lifesteal revival enabled true", "lifesteal pvponly enabled true", "join Dan", "join Dee", "hit Dan Dee 100");
		assertShown(run("wait 1.2", "stats Dan"), "[Dee] You lost a heart. Hearts: 9", "[Dan] You stole a heart. Hearts: 11",
			"Stats Dan | Kills: 1 | Deaths: 0 | Hearts: 11");
	}

	@Test
	void adminCommandsAnswerAndAreForAdminsOnly() throws Exception {
		start();
		run("join Abe");
		// 'Nobody' is not online, so get answers 'Player must be online.'
		assertShown(run("lifesteal hearts set Abe 15", "lifesteal hearts get Abe", "lifesteal maxhearts 12", "look Abe",
			"lifesteal ban enabled true", "lifesteal ban duration 60", "lifesteal hearts get Nobody"),
			"Set hearts for Abe to 15.", "Abe has 15 hearts.", "Maximum hearts set to 12.",
			"Ban on zero hearts is now enabled.", "Ban duration set to 60 seconds.", "Player must be online.");
		// The cap of 12 sets maximum health to 24.0, which is 12 times 2, clamping Abe down from
		// 15 while his current 20.0 stays.
		assertTrue(output.stream().anyMatch(line -> line.startsWith("Abe: health 20.0/24.0")));
		// 'as Abe' runs the line as the non-op Abe, and the lifesteal tree is hidden from him, so
		// it reads as an unknown command.
		assertShown(run("as Abe lifesteal hearts get Abe"), "[Abe] Unknown command: lifesteal hearts get Abe");
	}

	@Test
	void heartCountsAreClampedToMaxHearts() throws Exception {
		start();
		// 50 is clamped to the default maximum of 20.
		assertShown(run("join Cat", "lifesteal hearts set Cat 50"), "Set hearts for Cat to 20.");
		run("leave Cat", "lifesteal maxhearts 12");
		// The leaderboard is expected to name this offline player by the first 8 characters of the
		// UUID built from 'OfflinePlayer:' plus the name.
		String offlineName = UUID.nameUUIDFromBytes("OfflinePlayer:Cat".getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8);
		assertShown(run("leaderboard"), "#1 " + offlineName + " - 12 hearts");
	}

	@Test
	void restartResetsEveryHeart() throws Exception {
		start();
		run("join Res", "lifesteal hearts set Res 15", "hit - Res 15");
		// Res is at 15 hearts and hurt; restart must bring back 10 hearts and a full 20.0/20.0.
		List<String> shown = run("lifesteal restart", "lifesteal hearts get Res", "look Res");
		assertShown(shown, "Lifesteal Engine reloaded and all hearts reset to default.", "Res has 10 hearts.");
		assertTrue(shown.get(2).startsWith("Res: health 20.0/20.0"), shown::toString);
	}

	@Test
	void leaderboardListsByHeartsAndClears() throws Exception {
		start();
		run("join Lea", "join Lou", "lifesteal hearts set Lea 15");
		assertShown(run("leaderboard"), "#1 Lea - 15 hearts", "#2 Lou - 10 hearts");
		// After Lou leaves and the board is cleared, only Lea, who is still online, is listed.
		List<String> shown = run("leave Lou", "lifesteal leaderboard clear", "leaderboard");
		assertShown(shown, "#1 Lea - 15 hearts");
		assertTrue(shown.stream().noneMatch(line -> line.startsWith("#2")), shown::toString);
	}

	@Test
	void statsForANamedPlayerOrOneself() throws Exception {
		start();
		// Plain stats from the console is refused, while 'as Stu' returns Stu's own stats as a
		// message to Stu.
		assertShown(run("join Stu", "stats Stu", "stats", "as Stu stats"), "Stats Stu | Kills: 0 | Deaths: 0 | Hearts: 10",
			"Only players can use /stats without name.", "[Stu] Stats Stu | Kills: 0 | Deaths: 0 | Hearts: 10");
	}

	@Test
	void chatIsRelayedAndHeartTagsAreStripped() throws Exception {
		start();
		// A leading number with '♥ |' is stripped from the announcement, but a name in that spot,
		// such as Bob, keeps the line whole.
		assertShown(run("join Chu", "chat Chu hi all", "announce 3,5 ♥ | Chu fell", "announce Bob ♥ | kept"),
			"[all] <Chu> hi all", "[all] Chu fell", "[all] Bob ♥ | kept");
	}

	@Test
	void heartsShowUnderTheNameAndOldTeamsGo() throws Exception {
		start();
		run("join Nia");
		Scoreboard scoreboard = server.getScoreboard();
		PlayerTeam team = scoreboard.addPlayerTeam("ls_old");
		scoreboard.addPlayerToTeam("Nia", team);
		// 7 damage leaves 13 of 20 health, shown under the name as 6,5 ❤.
		assertTrue(run("hit - Nia 7", "look Nia").get(0).contains("under name 6,5 ❤"));
		// By the time of the look, both Nia's membership and the ls_old team are gone.
		assertNull(scoreboard.getPlayersTeam("Nia"));
		assertNull(scoreboard.getPlayerTeam("ls_old"));
	}
}
