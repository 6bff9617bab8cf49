// Stand-in for Voxy's BuiltSection: the mesh built for a section position; it holds no geometry.
package me.cortex.voxy.client.core.rendering.building;

public class BuiltSection {
    public final long position;
    private final boolean empty;
    private volatile boolean freed;

    public BuiltSection(long position, boolean empty) {
        this.position = position;
        this.empty = empty;
    }

    public static BuiltSection empty(long position) {
        return new BuiltSection(position, true);
    }

    public boolean isEmpty() {
        return this.empty;
    }

    public void free() {
        this.freed = true;
    }
}
