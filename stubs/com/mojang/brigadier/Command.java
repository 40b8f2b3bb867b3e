// Stand-in for Brigadier's Command: what a command node runs; returns a result count.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Lacks Brigadier's SINGLE_SUCCESS constant (1).
 */
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
