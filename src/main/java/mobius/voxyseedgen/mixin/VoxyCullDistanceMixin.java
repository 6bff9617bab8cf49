package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.rendering.hierachical.HierarchicalOcclusionTraverser;

import mobius.voxyseedgen.voxy.CoarseRings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Widens the section render distance uploaded to the traversal so it reaches at least as far as our
 * coarse rings.
 */
@Mixin(value = HierarchicalOcclusionTraverser.class, remap = false)
public class VoxyCullDistanceMixin {

    @Redirect(method = "uploadUniform", at = @At(value = "FIELD",
            target = "Lme/cortex/voxy/client/config/VoxyConfig;sectionRenderDistance:F"), require = 1)
    private float voxyseedgen$cullAtOurReach(VoxyConfig config) {
        double rings = CoarseRings.cornerBlocks();
        // With no coarse rings the configured distance is returned as it is.
        if (rings <= 0.0) return config.sectionRenderDistance;
        // Blocks to section render distance units of 512 blocks.
        double cull = Math.max(config.sectionRenderDistance, rings / 512.0);
        // Never below the configured value; rings reaching 10240 blocks give 20 units.
        return (float) cull;
    }
}
