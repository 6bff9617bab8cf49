/*
 * Cancels voxy's NodeManager.assertPosValid at its head whenever WorldEngine.getLevel puts the
 * position above level 4, so levels 5 and up skip the check entirely. Positions at level 4 or
 * below still go through voxy's own check unchanged.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.core.rendering.hierachical.NodeManager;
import me.cortex.voxy.common.world.WorldEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips voxy's position check for positions above level 4, so coarser roots are allowed.
 */
@Mixin(value = NodeManager.class, remap = false)
public class VoxyCoarsePosMixin {

    @Inject(method = "assertPosValid", at = @At("HEAD"), cancellable = true, require = 1)
    private static void voxyseedgen$allowCoarseRoots(long pos, CallbackInfo info) {
        if (WorldEngine.getLevel(pos) > 4) {
            info.cancel();
        }
    }
}
