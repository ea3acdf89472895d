// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record CustomData(CompoundTag tag) {
	public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
		stack.set(type, new CustomData(tag.copy()));
	}

	public CompoundTag copyTag() {
		return tag.copy();
	}
}
