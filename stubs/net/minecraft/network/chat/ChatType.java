// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.network.chat;

public final class ChatType {
	public record Bound() {
	}
}
