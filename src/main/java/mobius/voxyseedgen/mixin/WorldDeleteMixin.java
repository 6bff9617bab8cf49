/*
 * Runs WorldStorageCleanup.beforeDelete at the start of Minecraft's deleteLevel, before any of the
 * world's files are removed.
 */
package mobius.voxyseedgen.mixin;

import java.io.IOException;

import mobius.voxyseedgen.voxy.WorldStorageCleanup;

import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts the world away before it is taken away from under it.
 */
@Mixin(LevelStorageSource.LevelStorageAccess.class)
public class WorldDeleteMixin {
    @Inject(method = "deleteLevel", at = @At("HEAD"))
    private void voxyseedgen$letGoBeforeDelete(final CallbackInfo info) throws IOException {
        // The hook is not cancellable, so deleteLevel always continues afterwards unless
        // beforeDelete throws.
        WorldStorageCleanup.beforeDelete();
    }
}
