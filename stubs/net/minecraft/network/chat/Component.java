// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public record Component(String text, Style style) {
	public static Component literal(String text) {
		return new Component(text, Style.EMPTY);
	}

	public String getString() {
		return text;
	}

	public Component withStyle(UnaryOperator<Style> change) {
		return new Component(text, change.apply(style));
	}

	public Component withStyle(ChatFormatting... formats) {
		Style styled = style;
		for (ChatFormatting format : formats) {
			// Every format without a color becomes bold here; Minecraft applies each format's own
			// effect.
			styled = format.getColor() == null ? styled.withBold(true) : styled.withColor(format.getColor());
		}
		return new Component(text, styled);
	}
}
