// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
