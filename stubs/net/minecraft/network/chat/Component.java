// Stand-in for Minecraft's chat Component: plain text with formatting, only the members this mod calls.
package net.minecraft.network.chat;

public interface Component {

    /** The component's plain text. */
    String getString();

    /** A literal text component. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }
}
