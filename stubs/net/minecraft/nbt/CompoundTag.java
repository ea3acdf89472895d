// Stand-in for the host (Minecraft), not the real game.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag {
	private final Map<String, Object> values = new HashMap<>();

	/**
	 * Only boolean values can be stored in this stub.
	 */
	public void putBoolean(String key, boolean value) {
		values.put(key, value);
	}

	public Optional<Boolean> getBoolean(String key) {
		return values.get(key) instanceof Boolean value ? Optional.of(value) : Optional.empty();
	}

	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		copy.values.putAll(values);
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CompoundTag tag && values.equals(tag.values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}
}
