// The example host's part: Voxy's render system as the game has it, with the accessor the mod's mixin adds.
package host;

import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.hierachical.AsyncNodeManager;
import me.cortex.voxy.client.core.rendering.section.geometry.BasicSectionGeometryData;
import me.cortex.voxy.client.core.rendering.section.geometry.IGeometryData;
import me.cortex.voxy.common.world.WorldEngine;
import mobius.voxyseedgen.mixin.VoxyGeometryAccessor;

/** Voxy's render system with the accessor the mod's VoxyGeometryAccessor mixin gives it in the game. */
public final class MixedRenderSystem extends VoxyRenderSystem implements VoxyGeometryAccessor {
    private final IGeometryData geometry;

    public MixedRenderSystem(WorldEngine engine, long capacity) {
        super(engine, capacity);
        this.geometry = new BasicSectionGeometryData(capacity);
    }

    @Override
    public IGeometryData voxyseedgen$geometry() {
        return this.geometry;
    }

    /** The render system's own node manager, the field the mixin's accessor reads. */
    @Override
    public AsyncNodeManager voxyseedgen$nodes() {
        return nodes();
    }
}
