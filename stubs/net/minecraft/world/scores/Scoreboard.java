// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.FixedFormat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
	private final Map<String, Objective> objectives = new HashMap<>();
	private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
	private final Map<String, Map<Objective, ScoreAccess>> scores = new HashMap<>();
	private final Map<String, PlayerTeam> teams = new HashMap<>();

	public Objective getObjective(String name) {
		return objectives.get(name);
	}

	/**
	 * A taken name is replaced here, where Minecraft throws; criteria, render type and auto-update
	 * are ignored.
	 */
	public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, FixedFormat numberFormat) {
		Objective objective = new Objective(displayName, numberFormat);
		objectives.put(name, objective);
		return objective;
	}

	public Objective getDisplayObjective(DisplaySlot slot) {
		return displayed.get(slot);
	}

	public void setDisplayObjective(DisplaySlot slot, Objective objective) {
		displayed.put(slot, objective);
	}

	public ScoreAccess getOrCreatePlayerScore(Entity holder, Objective objective) {
		return scores.computeIfAbsent(holder.getScoreboardName(), name -> new HashMap<>()).computeIfAbsent(objective, key -> new ScoreAccess());
	}

	/** The holder's score, or null when it has none. */
	public ScoreAccess getPlayerScoreInfo(Entity holder, Objective objective) {
		return scores.getOrDefault(holder.getScoreboardName(), Map.of()).get(objective);
	}

	public PlayerTeam getPlayerTeam(String name) {
		return teams.get(name);
	}

	public PlayerTeam addPlayerTeam(String name) {
		return teams.computeIfAbsent(name, PlayerTeam::new);
	}

	public PlayerTeam getPlayersTeam(String player) {
		return teams.values().stream().filter(team -> team.getPlayers().contains(player)).findFirst().orElse(null);
	}

	/**
	 * Minecraft first takes the player off any earlier team, but here they can end up on two.
	 */
	public void addPlayerToTeam(String player, PlayerTeam team) {
		team.getPlayers().add(player);
	}

	public void removePlayerFromTeam(String player, PlayerTeam team) {
		team.getPlayers().remove(player);
	}

	public void removePlayerTeam(PlayerTeam team) {
		teams.remove(team.getName());
	}
}
