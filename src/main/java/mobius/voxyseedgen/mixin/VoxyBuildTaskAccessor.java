/*
 * Exposes the private position field of Voxy's build task to the mod as a long, through a
 * generated accessor method.
 */
package mobius.voxyseedgen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the section position of one of Voxy's mesh build tasks, as it is taken from the build queue.
 */
@Mixin(targets = "me.cortex.voxy.client.core.rendering.building.RenderGenerationService$BuildTask", remap = false)
public interface VoxyBuildTaskAccessor {
    @Accessor("position")
    long voxyseedgen$position();
}
