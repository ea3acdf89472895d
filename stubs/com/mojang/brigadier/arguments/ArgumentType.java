// Stand-in for the host (Mojang's Brigadier), not the real library: parses one word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Takes a whole word; Brigadier's parses from a StringReader and reads only what it needs.
 */
public interface ArgumentType<T> {
	T parse(String word) throws CommandSyntaxException;
}
