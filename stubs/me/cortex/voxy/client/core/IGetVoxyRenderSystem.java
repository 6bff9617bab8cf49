// Stand-in for Voxy's IGetVoxyRenderSystem: how the current render system is found; a host sets it.
package me.cortex.voxy.client.core;

import java.util.concurrent.atomic.AtomicReference;

public interface IGetVoxyRenderSystem {
    AtomicReference<VoxyRenderSystem> CURRENT = new AtomicReference<>();

    /** The render system in use, or null when Voxy is not rendering. */
    static VoxyRenderSystem getNullable() {
        return CURRENT.get();
    }

    static void set(VoxyRenderSystem system) {
        CURRENT.set(system);
    }
}
