// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
	// There is no client to resync.
	public void broadcastChanges() {
	}
}
