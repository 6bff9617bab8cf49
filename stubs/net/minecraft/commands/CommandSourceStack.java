// Stand-in for Minecraft's CommandSourceStack: where a command's replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> replies;

    /** A source whose replies go to the given sink (the chat, for a client command). */
    public CommandSourceStack(Consumer<Component> replies) {
        this.replies = replies;
    }

    /** sendSuccess(message, broadcastToOps). */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // The broadcastToOps flag is ignored, so only this source hears the reply.
        replies.accept(message.get());
    }
}
