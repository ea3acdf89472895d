// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();
	private final String name;
	private final Inventory inventory = new Inventory(this);

	protected Player(Level level, UUID uuid, String name) {
		super(level, uuid);
		this.name = name;
	}

	public Component getName() {
		return Component.literal(name);
	}

	@Override
	public String getScoreboardName() {
		return name;
	}

	public Inventory getInventory() {
		return inventory;
	}

	/** The main hand holds the selected hotbar slot; the off hand is always empty here. */
	public ItemStack getItemInHand(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? inventory.getItem(inventory.selected) : ItemStack.EMPTY;
	}

	public void drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
		// Here the drop is only printed through the server, while Minecraft spawns an item entity
		// in the level.
		level().getServer().print(name + " dropped " + stack);
	}

	/**
	 * Plays nothing here.
	 */
	public void playSound(String sound, float volume, float pitch) {
	}
}
