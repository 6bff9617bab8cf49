package mobius.voxyseedgen.mixin;

import me.cortex.voxy.common.world.WorldEngine;

import mobius.voxyseedgen.voxy.WorldClosing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the world is being left, a {@link WorldEngine} counts as idle as
 * soon as it is no longer in use.
 */
@Mixin(value = WorldEngine.class, remap = false)
public abstract class VoxyWorldIdleMixin {

    @Shadow
    public abstract boolean isWorldUsed();

    @Inject(method = "isWorldIdle", at = @At("HEAD"), cancellable = true)
    private void voxyseedgen$closeOnLeaving(final CallbackInfoReturnable<Boolean> idle) {
        // Voxy's own idle check is replaced only while leaving. Then idle means just "not in use",
        // whatever else that check would require.
        if (WorldClosing.leaving()) {
            idle.setReturnValue(!isWorldUsed());
        }
    }
}
