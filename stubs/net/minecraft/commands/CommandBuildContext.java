// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.commands;

public interface CommandBuildContext {
}
