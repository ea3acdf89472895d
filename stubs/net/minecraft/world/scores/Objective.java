// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.FixedFormat;

public class Objective {
	private Component displayName;
	private FixedFormat numberFormat;

	public Objective(Component displayName, FixedFormat numberFormat) {
		this.displayName = displayName;
		this.numberFormat = numberFormat;
	}

	public Component getDisplayName() {
		return displayName;
	}

	public void setDisplayName(Component displayName) {
		// Unlike Minecraft, no scoreboard is told of the change.
		this.displayName = displayName;
	}

	public void setNumberFormat(FixedFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	public FixedFormat getNumberFormat() {
		return numberFormat;
	}
}
