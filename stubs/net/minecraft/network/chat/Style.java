// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.network.chat;

public record Style(TextColor color, boolean bold) {
	public static final Style EMPTY = new Style(null, false);

	public Style withColor(TextColor color) {
		return new Style(color, bold);
	}

	public Style withBold(boolean bold) {
		return new Style(color, bold);
	}
}
