/*
 * Exposes VoxyInstance's private map of active worlds and its StampedLock, so code outside Voxy
 * can find the WorldEngine for each WorldIdentifier.
 */
package mobius.voxyseedgen.mixin;

import java.util.HashMap;
import java.util.concurrent.locks.StampedLock;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to Voxy's active worlds and the lock guarding them.
 */
@Mixin(value = VoxyInstance.class, remap = false)
public interface VoxyWorldsAccessor {

    /**
     * Returns the HashMap itself, not a copy. HashMap is not synchronised, so callers should hold
     * the lock from voxyseedgen$worldLock while they read it.
     */
    @Accessor("activeWorlds")
    HashMap<WorldIdentifier, WorldEngine> voxyseedgen$worlds();

    @Accessor("activeWorldLock")
    StampedLock voxyseedgen$worldLock();
}
