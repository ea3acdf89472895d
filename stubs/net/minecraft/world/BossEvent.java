// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
	private Component name;
	private float progress = 1.0F;

	/**
	 * Unlike Minecraft, no color or overlay is stored.
	 */
	protected BossEvent(Component name) {
		this.name = name;
	}

	public Component getName() {
		return name;
	}

	public void setName(Component name) {
		this.name = name;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public enum BossBarColor {
		RED
	}

	public enum BossBarOverlay {
		PROGRESS
	}
}
