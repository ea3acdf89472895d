// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class Entity {
	private final Level level;
	private final UUID uuid;
	private double x;
	private double y;
	private double z;
	private Pose pose = Pose.STANDING;

	public Entity(Level level, UUID uuid) {
		this.level = level;
		this.uuid = uuid;
	}

	public Level level() {
		return level;
	}

	public UUID getUUID() {
		return uuid;
	}

	public String getScoreboardName() {
		return uuid.toString();
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Pose getPose() {
		return pose;
	}

	public void setPose(Pose pose) {
		this.pose = pose;
	}

	// Movement, gravity, view angle and invulnerability are not modelled.
	public void setDeltaMovement(double x, double y, double z) {
	}

	public void setXRot(float xRot) {
	}

	public void setNoGravity(boolean noGravity) {
	}

	public void setPermanentlyInvulnerable(boolean invulnerable) {
	}
}
