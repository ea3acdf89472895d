// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.server.permissions;

/** A permission level: 0 for players, 4 for the console and ops. */
public final class Permissions {
	public static final Permissions COMMANDS_ADMIN = new Permissions(3);
	private final int level;

	public Permissions(int level) {
		this.level = level;
	}

	public boolean hasPermission(Permissions required) {
		return level >= required.level;
	}
}
