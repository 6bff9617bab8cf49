/*
 * Overwrites argument index 3 of the renderTerrain call inside renderOpaque with 400000, whatever
 * value voxy computed for it. With require = 1, the mixin fails to apply when that call cannot be
 * found, rather than silently doing nothing.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICSectionRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Replaces the maximum draw count passed to the opaque terrain pass with a fixed 400000.
 */
@Mixin(value = MDICSectionRenderer.class, remap = false)
public class VoxyDrawCountMixin {

    @ModifyArg(method = "renderOpaque",
            at = @At(value = "INVOKE",
                    target = "Lme/cortex/voxy/client/core/rendering/section/backend/mdic/MDICSectionRenderer;" +
                            "renderTerrain(Lme/cortex/voxy/client/core/rendering/section/backend/mdic/MDICViewport;JJI)V"),
            index = 3, require = 1)
    private int voxyseedgen$issueEveryDrawCall(int maxDrawCount) {
        // The incoming maxDrawCount is ignored entirely.
        return 400000;
    }
}
