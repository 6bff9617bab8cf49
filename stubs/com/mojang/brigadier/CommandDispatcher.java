// Stand-in for brigadier's CommandDispatcher: holds the command tree and runs command lines against it.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    /**
     * Parses the line word by word (a leading '/' is dropped): a literal child matching the word is taken first,
     * else the first argument child whose type parses it. Runs the command of the last node reached.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Brigadier's dispatcher does not drop a leading '/' and reads the line with a
        // StringReader. Here the slash is removed and the line is split at whitespace, so every
        // argument is exactly one word.
        String line = input.startsWith("/") ? input.substring(1) : input;
        String trimmed = line.trim();
        if (trimmed.isEmpty()) throw new CommandSyntaxException("Unknown or incomplete command");
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        for (String word : trimmed.split("\\s+")) {
            node = step(node, word, source, arguments);
        }
        Command<S> command = node.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        return command.run(new CommandContext<>(source, line, arguments));
    }

    private CommandNode<S> step(CommandNode<S> node, String word, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) return child;
        }
        CommandSyntaxException refused = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(source)) continue;
            try {
                arguments.put(child.getName(), child.getType().parse(word));
                return child;
            } catch (CommandSyntaxException notThis) {
                if (refused == null) refused = notThis;
            }
        }
        throw refused != null ? refused : new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
    }
}
