// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.scores;

import net.minecraft.network.chat.numbers.FixedFormat;

public class ScoreAccess {
	private int value;
	private FixedFormat format;

	public void set(int value) {
		this.value = value;
	}

	public void numberFormatOverride(FixedFormat format) {
		this.format = format;
	}

	/** The score as shown: the score's own format, else the objective's, else the number. */
	public String display(Objective objective) {
		FixedFormat shown = format != null ? format : objective.getNumberFormat();
		return shown != null ? shown.value().getString() : String.valueOf(value);
	}
}
