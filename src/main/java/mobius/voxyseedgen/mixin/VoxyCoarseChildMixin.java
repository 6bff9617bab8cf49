package mobius.voxyseedgen.mixin;

import me.cortex.voxy.common.world.WorldSection;

import mobius.voxyseedgen.voxy.SectionChildren;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link SectionChildren} decide a section's empty child state before voxy does; a negative
 * answer leaves it to voxy.
 */
@Mixin(value = WorldSection.class, remap = false)
public class VoxyCoarseChildMixin {

    @Inject(method = "updateEmptyChildState", at = @At("HEAD"), cancellable = true)
    private void voxyseedgen$keepCoarseChild(WorldSection child, CallbackInfoReturnable<Integer> change) {
        // A negative result leaves the state to voxy; zero or more replaces voxy's answer and
        // skips its own code.
        int kept = SectionChildren.keepDeclared((WorldSection) (Object) this, child);
        if (kept >= 0) change.setReturnValue(kept);
    }
}
