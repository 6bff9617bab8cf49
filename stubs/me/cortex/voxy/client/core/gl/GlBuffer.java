// Stand-in for Voxy's GlBuffer: a buffer of a size; no GL object behind it.
package me.cortex.voxy.client.core.gl;

public class GlBuffer {
    private final long size;

    public GlBuffer(long size) {
        this.size = size;
    }

    public long size() {
        return this.size;
    }

    public void free() {
    }
}
