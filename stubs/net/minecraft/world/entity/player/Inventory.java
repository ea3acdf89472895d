// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

/** 36 slots, the first 9 the hotbar; every item stacks to 64. */
public class Inventory {
	private static final int MAX_STACK = 64;
	public int selected;
	private final Player player;
	private final ItemStack[] items = new ItemStack[36];

	public Inventory(Player player) {
		this.player = player;
		Arrays.fill(items, ItemStack.EMPTY);
	}

	/** Moves the stack into matching stacks, then empty slots; what is left stays in it. */
	public boolean add(ItemStack stack) {
		for (int slot = 0; slot < items.length && !stack.isEmpty(); slot++) {
			ItemStack held = items[slot];
			if (!held.isEmpty() && held.isSameItemSameComponents(stack)) {
				int moved = Math.min(MAX_STACK - held.getCount(), stack.getCount());
				held.setCount(held.getCount() + moved);
				stack.shrink(moved);
			}
		}
		for (int slot = 0; slot < items.length && !stack.isEmpty(); slot++) {
			if (items[slot].isEmpty()) {
				items[slot] = stack.copyWithCount(stack.getCount());
				stack.setCount(0);
			}
		}
		return stack.isEmpty();
	}

	public int getContainerSize() {
		return items.length;
	}

	public ItemStack getItem(int slot) {
		return items[slot];
	}

	public void setItem(int slot, ItemStack stack) {
		items[slot] = stack;
	}

	/**
	 * Does nothing here; in Minecraft it marks the inventory as changed.
	 */
	public void setChanged() {
	}

	public void dropAll() {
		for (int slot = 0; slot < items.length; slot++) {
			if (!items[slot].isEmpty()) {
				player.drop(items[slot], true, Prediction.SERVER_ONLY);
				items[slot] = ItemStack.EMPTY;
			}
		}
	}
}
