package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.hierachical.AsyncNodeManager;
import me.cortex.voxy.client.core.rendering.section.geometry.IGeometryData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * This is how the seeder reaches voxy's geometry data and node manager.
 */
@Mixin(value = VoxyRenderSystem.class, remap = false)
public interface VoxyGeometryAccessor {

    /**
     * With remapping off, these strings must match voxy's field names exactly, or the accessors
     * fail.
     */
    @Accessor("geometryData")
    IGeometryData voxyseedgen$geometry();

    @Accessor("nodeManager")
    AsyncNodeManager voxyseedgen$nodes();
}
