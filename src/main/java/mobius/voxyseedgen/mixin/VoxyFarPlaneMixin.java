package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.core.VoxyRenderSystem;

import mobius.voxyseedgen.voxy.FarPlane;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces voxy's fixed far plane of 48000 blocks with the distance {@link FarPlane} gives.
 */
@Mixin(value = VoxyRenderSystem.class, remap = false)
public class VoxyFarPlaneMixin {

    /**
     * With require = 1, the game fails to load if this constant is not found, rather than keeping
     * voxy's far plane unnoticed.
     */
    @ModifyConstant(method = "computeProjectionMat", constant = @Constant(floatValue = 48000.0f), require = 1)
    private static float voxyseedgen$reachAsFarAsWeDraw(float voxys) {
        return FarPlane.blocks();
    }
}
