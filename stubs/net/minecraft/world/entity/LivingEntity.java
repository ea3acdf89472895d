// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
	private final AttributeInstance maxHealth = new AttributeInstance(20.0);
	private final List<MobEffectInstance> effects = new ArrayList<>();
	private float health = 20.0F;
	private float absorption;

	public LivingEntity(Level level, UUID uuid) {
		super(level, uuid);
	}

	/**
	 * ALLOW_DAMAGE decides on the raw amount; absorption then takes what it can, the rest comes
	 * off health, and AFTER_DEATH fires when health reaches 0.
	 */
	public boolean hurt(DamageSource source, float amount) {
		if (!isAlive() || !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
			return false;
		}
		float absorbed = Math.min(absorption, amount);
		absorption -= absorbed;
		setHealth(health - (amount - absorbed));
		// ALLOW_DEATH and AFTER_DAMAGE never fire in this stub, and no armor, resistance or hurt
		// cooldown reduces the amount.
		if (!isAlive()) {
			ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
		}
		return true;
	}

	public float getHealth() {
		return health;
	}

	public void setHealth(float health) {
		this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
	}

	public float getAbsorptionAmount() {
		return absorption;
	}

	public void setAbsorptionAmount(float absorption) {
		this.absorption = Math.max(0.0F, absorption);
	}

	public float getMaxHealth() {
		return (float) maxHealth.getValue();
	}

	public AttributeInstance getAttribute(String attribute) {
		return attribute.equals(Attributes.MAX_HEALTH) ? maxHealth : null;
	}

	public boolean isAlive() {
		return health > 0.0F;
	}

	public boolean addEffect(MobEffectInstance effect) {
		// An effect of the same type is replaced outright, where Minecraft keeps the stronger or
		// longer one; effects here never run out.
		effects.removeIf(active -> active.effect().equals(effect.effect()));
		return effects.add(effect);
	}

	public List<MobEffectInstance> getActiveEffects() {
		return effects;
	}
}
