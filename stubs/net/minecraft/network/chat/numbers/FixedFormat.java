// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.Component;

/** Shows this text in place of a score's number. */
public record FixedFormat(Component value) {
}
