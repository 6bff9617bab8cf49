// Stand-in for Voxy's WorldEngine: hands out world sections by position, keeping the ones in use in
// memory and saving released ones into its (in-memory) storage.
// A section id packs the level in bits 60-63, y in bits 52-59, z in bits 26-51 and x in bits 0-25
// (y, z and x signed).
package me.cortex.voxy.common.world;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import me.cortex.voxy.common.storage.StorageBackend;
import me.cortex.voxy.common.world.other.Mapper;

public class WorldEngine {
    public final StorageBackend storage;
    private final Mapper mapper;
    private final Long2ObjectOpenHashMap<WorldSection> loaded = new Long2ObjectOpenHashMap<>();
    private final AtomicInteger refCount = new AtomicInteger();
    private final AtomicLong dirtyMarks = new AtomicLong();
    private volatile boolean live = true;

    public WorldEngine(StorageBackend storage, Mapper mapper) {
        this.storage = storage;
        this.mapper = mapper;
    }

    public static long getWorldSectionId(int lvl, int x, int y, int z) {
        return ((long) (lvl & 0xF) << 60) | ((long) (y & 0xFF) << 52)
                | ((long) (z & 0x3FFFFFF) << 26) | (x & 0x3FFFFFFL);
    }

    public static int getLevel(long id) {
        return (int) (id >>> 60);
    }

    public static int getX(long id) {
        return (int) (id << 38 >> 38);
    }

    public static int getY(long id) {
        return (int) (id << 4 >> 56);
    }

    public static int getZ(long id) {
        return (int) (id << 12 >> 38);
    }

    public Mapper getMapper() {
        return this.mapper;
    }

    public boolean isLive() {
        return this.live;
    }

    public WorldSection acquire(int lvl, int x, int y, int z) {
        return this.acquire(getWorldSectionId(lvl, x, y, z));
    }

    /** The section at the id, loaded from storage or new and empty; each acquire needs a release. */
    public synchronized WorldSection acquire(long id) {
        WorldSection section = this.loaded.get(id);
        if (section == null) {
            section = new WorldSection(id, this);
            int children = this.storage.load(id, section.data);
            if (children >= 0) {
                section.setNonEmptyChildren((byte) children);
            }
            this.loaded.put(id, section);
        }
        section.refs++;
        return section;
    }

    public WorldSection acquireIfExists(int lvl, int x, int y, int z) {
        return this.acquireIfExists(getWorldSectionId(lvl, x, y, z));
    }

    /** Like acquire, but null when the section is neither loaded nor saved. */
    public synchronized WorldSection acquireIfExists(long id) {
        if (!this.loaded.containsKey(id) && !this.storage.contains(id)) {
            return null;
        }
        return this.acquire(id);
    }

    /** The last release of a section saves it if it is dirty and unloads it. */
    synchronized void release(WorldSection section) {
        if (--section.refs > 0) {
            return;
        }
        if (section.dirty) {
            this.saveSection(section, false, false);
        }
        this.loaded.remove(section.key);
    }

    /** Marks a section changed (the change kind and touched faces are only counted here). */
    public void markDirty(WorldSection section, int changeState, int faces) {
        section.dirty = true;
        this.dirtyMarks.incrementAndGet();
    }

    /** Writes the section's current voxels and child bits to storage. */
    public void saveSection(WorldSection section, boolean evenIfClean, boolean release) {
        section.dirty = false;
        this.storage.save(section.key, section.data.clone(), section.getNonEmptyChildren());
    }

    /** How many times sections were marked dirty. */
    public long dirtyMarks() {
        return this.dirtyMarks.get();
    }

    public void acquireRef() {
        this.refCount.incrementAndGet();
    }

    public void releaseRef() {
        this.refCount.decrementAndGet();
    }

    /** In use while someone holds a reference or a section. */
    public synchronized boolean isWorldUsed() {
        return this.refCount.get() > 0 || !this.loaded.isEmpty();
    }

    public boolean isWorldIdle() {
        return !this.isWorldUsed();
    }

    /** Saves every loaded dirty section and stops the engine. */
    public synchronized void free() {
        for (WorldSection section : this.loaded.values()) {
            if (section.dirty) {
                this.saveSection(section, false, false);
            }
        }
        this.loaded.clear();
        this.live = false;
    }
}
