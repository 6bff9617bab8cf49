/*
 * Rewrites the render distance argument when setRenderDistance starts, so Voxy only receives the
 * value RenderReach.ringFor returns.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.core.VoxyRenderSystem;

import mobius.voxyseedgen.voxy.RenderReach;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes every render distance Voxy is given through {@link RenderReach}.
 */
@Mixin(value = VoxyRenderSystem.class, remap = false)
public class VoxyRingGuardMixin {

    /**
     * With require = 1, loading fails if this hook finds nothing to modify.
     */
    @ModifyVariable(method = "setRenderDistance", at = @At("HEAD"), argsOnly = true, require = 1)
    private float voxyseedgen$holdTheRing(final float asked) {
        return RenderReach.ringFor(asked);
    }
}
