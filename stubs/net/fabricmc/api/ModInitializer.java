// Stand-in for the host (the Fabric loader), not the real one.
package net.fabricmc.api;

public interface ModInitializer {
	void onInitialize();
}
