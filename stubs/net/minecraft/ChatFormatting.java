// Stand-in for the host (Minecraft), not the real game.
package net.minecraft;

import net.minecraft.network.chat.TextColor;

/**
 * Only two values here; Minecraft's enum holds every colour and style.
 */
public enum ChatFormatting {
	GOLD(TextColor.fromRgb(0xFFAA00)),
	BOLD(null);

	private final TextColor color;

	ChatFormatting(TextColor color) {
		this.color = color;
	}

	public TextColor getColor() {
		return color;
	}
}
