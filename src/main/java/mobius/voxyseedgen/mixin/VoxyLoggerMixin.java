/*
 * Runs at the head of voxy's Logger.warn and cancels the call when VoxyWarnings.held says the
 * message arguments are held back, so voxy never logs them. Every other warning passes through to
 * voxy unchanged.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.common.Logger;

import mobius.voxyseedgen.voxy.VoxyWarnings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops voxy warnings that {@link VoxyWarnings} holds back.
 */
@Mixin(value = Logger.class, remap = false)
public class VoxyLoggerMixin {

    @Inject(method = "warn", at = @At("HEAD"), cancellable = true)
    private static void voxyseedgen$holdRepeats(Object[] message, CallbackInfo info) {
        if (VoxyWarnings.held(message)) info.cancel();
    }
}
