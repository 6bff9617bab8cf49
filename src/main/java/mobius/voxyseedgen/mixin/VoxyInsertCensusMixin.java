/*
 * Runs at the head of each NodeManager.insertTopLevelNode call and reports the level
 * WorldEngine.getLevel reads from the position to LevelCensus. It neither cancels nor alters the
 * insert. With require = 1, a missing target method is an error.
 */
package mobius.voxyseedgen.mixin;

import me.cortex.voxy.client.core.rendering.hierachical.NodeManager;
import me.cortex.voxy.common.world.WorldEngine;

import mobius.voxyseedgen.voxy.LevelCensus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts the top level nodes voxy inserts, by level.
 */
@Mixin(value = NodeManager.class, remap = false)
public class VoxyInsertCensusMixin {

    @Inject(method = "insertTopLevelNode", at = @At("HEAD"), require = 1)
    private void voxyseedgen$countInsert(long pos, CallbackInfo info) {
        LevelCensus.inserted(WorldEngine.getLevel(pos));
    }
}
