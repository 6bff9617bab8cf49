package mobius.voxyseedgen.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.concurrent.atomic.AtomicBoolean;

import me.cortex.voxy.common.Logger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Stops coarse mesh builds sorting last in Voxy's build queue by clamping
 * their negative build level to zero.
 */
@Mixin(targets = {"me.cortex.voxy.client.core.rendering.building.RenderGenerationService$BuildTask"}, remap = false)
public class VoxyMeshPriorityMixin {
    // Static, so the notice is logged once for all build tasks, not once per task.
    @Unique
    private static final AtomicBoolean voxyseedgen$said = new AtomicBoolean();

    /**
     * Replaces a negative level in the priority calculation with zero,
     * logging the first time it happens.
     */
    @ModifyExpressionValue(method = "updatePriority", at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(II)I", ordinal = 0), require = 1)
    private int voxyseedgen$neverNegative(final int level) {
        if (level >= 0) {
            return level;
        }
        if (voxyseedgen$said.compareAndSet(false, true)) {
            // Recomputes the score the negative level would have produced and prints it unsigned.
            // For example, level -1 gives -6 shifted left 32, which prints as
            // 18446744047939747840.
            final long was = ((long) level * 3L * 2L) << 32;
            Logger.info("Voxy SeedGen: coarse mesh builds were sorting last in Voxy's build queue. A level "
                    + (4 - level) + " section scored " + Long.toUnsignedString(was)
                    + " against at most 81604378624 for any of Voxy's own; clamping to 0 from here");
        }
        // Every negative level is clamped, not only the first one that gets logged.
        return 0;
    }



}
