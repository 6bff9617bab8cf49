// Stand-in for Voxy's VoxyInstance: the open world engines, one per world, over storage that
// outlives them (kept in memory, as a save folder would be kept on disk).
package me.cortex.voxy.commonImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.StampedLock;
import java.util.function.BooleanSupplier;
import me.cortex.voxy.common.storage.StorageBackend;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.common.world.service.VoxelIngestService;

public class VoxyInstance {
    /** Whether saving can take more work now; a host may pass its own. */
    public final BooleanSupplier savingServiceRateLimiter;
    private final HashMap<WorldIdentifier, WorldEngine> activeWorlds = new HashMap<>();
    private final StampedLock activeWorldLock = new StampedLock();
    private final Map<WorldIdentifier, StorageBackend> storages = new ConcurrentHashMap<>();
    private final Map<WorldIdentifier, Mapper> mappers = new ConcurrentHashMap<>();
    private final VoxelIngestService ingestService = new VoxelIngestService();
    private volatile boolean running = true;
    private volatile boolean ingestEnabled = true;

    public VoxyInstance() {
        this(() -> true);
    }

    public VoxyInstance(BooleanSupplier savingServiceRateLimiter) {
        this.savingServiceRateLimiter = savingServiceRateLimiter;
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean isIngestEnabled(WorldIdentifier world) {
        return this.running && this.ingestEnabled && world != null;
    }

    public void setIngestEnabled(boolean enabled) {
        this.ingestEnabled = enabled;
    }

    public VoxelIngestService getIngestService() {
        return this.ingestService;
    }

    /**
     * The world's engine, opened over its storage if it is not open; with {@code incrementRef} the
     * caller holds a reference it gives back with {@link WorldEngine#releaseRef()}. Null once shut down.
     */
    public WorldEngine getOrCreate(WorldIdentifier world, boolean incrementRef) {
        long stamp = this.activeWorldLock.writeLock();
        try {
            if (!this.running) {
                return null;
            }
            WorldEngine engine = this.activeWorlds.computeIfAbsent(world, id -> new WorldEngine(
                    this.storages.computeIfAbsent(id, k -> new StorageBackend()),
                    this.mappers.computeIfAbsent(id, k -> new Mapper())));
            if (incrementRef) {
                engine.acquireRef();
            }
            return engine;
        } finally {
            this.activeWorldLock.unlockWrite(stamp);
        }
    }

    public WorldEngine getOrCreate(WorldIdentifier world) {
        return this.getOrCreate(world, false);
    }

    /** The open engine of a world, or null. */
    public WorldEngine getNullable(WorldIdentifier world) {
        long stamp = this.activeWorldLock.readLock();
        try {
            return this.activeWorlds.get(world);
        } finally {
            this.activeWorldLock.unlockRead(stamp);
        }
    }

    /** Closes the engines that are idle. */
    public void cleanIdle() {
        long stamp = this.activeWorldLock.writeLock();
        try {
            List<WorldIdentifier> idle = new ArrayList<>();
            this.activeWorlds.forEach((id, engine) -> {
                if (engine.isWorldIdle()) {
                    idle.add(id);
                }
            });
            for (WorldIdentifier id : idle) {
                this.activeWorlds.remove(id).free();
            }
        } finally {
            this.activeWorldLock.unlockWrite(stamp);
        }
    }

    /** Closes every engine; the instance takes no more work. */
    public void shutdown() {
        long stamp = this.activeWorldLock.writeLock();
        try {
            this.running = false;
            this.activeWorlds.values().forEach(WorldEngine::free);
            this.activeWorlds.clear();
        } finally {
            this.activeWorldLock.unlockWrite(stamp);
        }
    }
}
