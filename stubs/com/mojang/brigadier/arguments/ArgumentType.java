// Stand-in for brigadier's ArgumentType: parses one word of a command line into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's ArgumentType parses from a StringReader; this one is given one whole word.
 */
public interface ArgumentType<T> {
    /** The value of one word, or an exception when the word is not one (or out of bounds). */
    T parse(String word) throws CommandSyntaxException;
}
