// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack("air", 0);
	private final String item;
	private final Map<DataComponentType<?>, Object> components = new HashMap<>();
	private int count;

	public ItemStack(String item) {
		this(item, 1);
	}

	public ItemStack(String item, int count) {
		this.item = item;
		this.count = count;
	}

	public boolean isEmpty() {
		// Only the count decides here, while in Minecraft a stack of air with a positive count is
		// also empty.
		return count <= 0;
	}

	public boolean is(String item) {
		return this.item.equals(item);
	}

	public <T> void set(DataComponentType<T> type, T value) {
		components.put(type, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<T> type) {
		return (T) components.get(type);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void shrink(int amount) {
		count -= amount;
	}

	public ItemStack copyWithCount(int count) {
		ItemStack copy = new ItemStack(item, count);
		copy.components.putAll(components);
		return copy;
	}

	public boolean isSameItemSameComponents(ItemStack other) {
		return item.equals(other.item) && components.equals(other.components);
	}

	/** The custom name, or the item's id, and the count, as a player reads them. */
	@Override
	public String toString() {
		Component name = get(DataComponents.CUSTOM_NAME);
		return (name == null ? item : name.getString()) + " x" + count;
	}
}
