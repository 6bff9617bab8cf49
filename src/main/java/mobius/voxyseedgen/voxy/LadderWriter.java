package mobius.voxyseedgen.voxy;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;

import mobius.voxyseedgen.terrain.ColumnSpans;
import mobius.voxyseedgen.terrain.SeedTerrain;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Receives finished columns from {@link SeedTerrain} and writes them into Voxy's world
 * sections, one stack of LOD levels per column.
 */
final class LadderWriter implements SeedTerrain.ColumnSink {
    private final boolean declareUp;
    private final Runnable waitForVoxy;

    /** WorldSection.WIDTH. */
    private static final int SECTION_VOXELS = 32;
    /** Air at full light: open sky. */
    private static final long OPEN_AIR = Mapper.airWithLight(15);

    private static final int FACE_DOWN = 1;
    private static final int FACE_UP = 2;
    private static final int FACE_WEST = 4;
    private static final int FACE_EAST = 8;
    private static final int FACE_NORTH = 16;
    private static final int FACE_SOUTH = 32;

    /** Sections held at once; one more crowds out the finest-level section. */
    private static final int MAX_HELD = 64;

    /** Sections up to this level are released at the end of each tile; coarser ones stay held. */
    private static final int TILE_SIZED_LEVEL = 2;

    private final WorldEngine engine;
    private final Mapper mapper;
    private final FillStats stats;

    private final int minY;
    private final int maxY;
    /** bit = dz*8 + dx, one tile being written at a time. */
    private int tileChunkX;
    private int tileChunkZ;
    private long skippedChunks;

    /**
     * One voxel per 2^level blocks at every level of the stack being written: {@code finest}
     * is the leaf, {@code coarsest} the last level written.
     */
    private int finest;
    private int coarsest;

    private final WorldSection[] heldSections = new WorldSection[MAX_HELD];
    private final int[] heldLevels = new int[MAX_HELD];
    private final int[] heldX = new int[MAX_HELD];
    private final int[] heldY = new int[MAX_HELD];
    private final int[] heldZ = new int[MAX_HELD];
    /** Section boundary faces touched by solid voxels. */
    private final int[] heldFaces = new int[MAX_HELD];
    /** Any solid voxel written: only these sections are marked, saved and declared. */
    private final boolean[] heldSolid = new boolean[MAX_HELD];
    private int heldCount;
    /** Column writes run in runs, so the last section hit is the answer most of the time. */
    private int lastHeld;

    private final Reference2IntOpenHashMap<BlockState> blockIds = new Reference2IntOpenHashMap<>();
    private final Reference2IntOpenHashMap<Holder<Biome>> biomeIds = new Reference2IntOpenHashMap<>();
    private final Int2IntOpenHashMap opacities = new Int2IntOpenHashMap();
    private BlockState lastState;
    private Holder<Biome> lastBiome;
    private int lastBlockId;
    private int lastBiomeId;

    LadderWriter(WorldEngine engine, int minY, int maxY, FillStats stats) {
        this(engine, minY, maxY, stats, true, null);
    }

    /**
     * {@code declareUp} records each finished section in its parent; {@code waitForVoxy},
     * when given, runs before every section is marked dirty.
     */
    LadderWriter(WorldEngine engine, int minY, int maxY, FillStats stats, boolean declareUp,
                 Runnable waitForVoxy) {
        this.declareUp = declareUp;
        this.waitForVoxy = waitForVoxy;
        this.engine = engine;
        this.mapper = engine.getMapper();
        this.stats = stats;
        this.minY = minY;
        this.maxY = maxY;
        this.blockIds.defaultReturnValue(-1);
        this.biomeIds.defaultReturnValue(-1);
        this.opacities.defaultReturnValue(-1);
    }

    /**
     * Only the tile fields change here; held sections survive, so coarse sections from the last
     * tile can be written again.
     */
    void beginTile(int chunkX, int chunkZ, long skippedMask, int finest, int coarsest) {
        this.tileChunkX = chunkX;
        this.tileChunkZ = chunkZ;
        this.skippedChunks = skippedMask;
        this.finest = finest;
        this.coarsest = coarsest;
    }

    /**
     * Columns come one per finest-level voxel: finest level 2 gives a stride of 4 blocks.
     */
    int stride() {
        return 1 << finest;
    }

    @Override
    public boolean wantsChunk(int chunkX, int chunkZ) {
        // An 8 by 8 tile indexes its chunks into one long: dx 3, dz 2 is bit 19. A set bit means
        // the chunk is skipped.
        int bit = (chunkZ - this.tileChunkZ) * 8 + (chunkX - this.tileChunkX);
        return (this.skippedChunks >>> bit & 1L) == 0;
    }

    @Override
    public void column(int x, int z, int stride, ColumnSpans spans) {
        // The time covers every level of the stack, not just the leaf.
        long start = System.nanoTime();
        for (int level = this.finest; level <= this.coarsest; level++) {
            /* The leaf is this column's alone; a coarse slot may already be taken by
             * another column. */
            this.writeStack(level, x, z, spans, level != this.finest);
        }
        this.stats.fillNanos.add(System.nanoTime() - start);
    }

    @Override
    public void chunkFinished(int chunkX, int chunkZ) {
        this.stats.chunksWritten.increment();
    }

    /**
     * Close the sections the tile is finished with and keep the coarser ones in case the
     * next tile overlaps them.
     */
    void endTile() {
        // Walks down because release moves the last slot into the freed one; an upward walk would
        // skip the moved entry.
        for (int i = this.heldCount - 1; i >= 0; i--) {
            if (this.heldLevels[i] <= TILE_SIZED_LEVEL) {
                this.release(i);
            }
        }
    }

    /** The pass is done: keep nothing. */
    void endPass() {
        for (int i = this.heldCount - 1; i >= 0; i--) {
            this.release(i);
        }
    }

    /**
     * Writes the column top to bottom at one level, so the span cursor only ever moves down and is
     * shared by every voxel of the column.
     */
    private void writeStack(int level, int worldX, int worldZ, ColumnSpans spans, boolean occupied) {
        /* floorDiv, not a division: negative coordinates must round down. */
        int scale = 1 << level;
        int x = Math.floorDiv(worldX, scale);
        int z = Math.floorDiv(worldZ, scale);
        int minVoxelY = Math.floorDiv(this.minY, scale);
        // maxY is exclusive: at level 3 with minY -64 and maxY 320, voxels run from -8 to 39.
        int maxVoxelY = Math.floorDiv(this.maxY - 1, scale);
        // A section is 32 voxels a side; the shift and mask split a voxel coordinate into section
        // and offset, rounding down for negatives too.
        int sectionX = x >> 5;
        int sectionZ = z >> 5;
        int localX = x & 31;
        int localZ = z & 31;
        /* Levels above 4 sample each voxel one voxel higher. */
        int lift = level <= 4 ? 0 : scale;
        int slab = spans.count() - 1;

        // One held section per outer pass; the inner loop moves voxelY down to the section floor.
        for (int voxelY = maxVoxelY; voxelY >= minVoxelY;) {
            int sectionY = voxelY >> 5;
            int heldIndex = this.hold(level, sectionX, sectionY, sectionZ);
            int floor = Math.max(minVoxelY, sectionY << 5);
            WorldSection section = this.heldSections[heldIndex];
            /* Section boundary faces touched by solid voxels in this section. */
            int faces = 0;
            boolean solid = false;

            for (; voxelY >= floor; voxelY--) {
                // Block range of this voxel counted from minY: at level 3 with minY -64, voxel -8
                // covers 0 up to 8.
                int slabBottom = voxelY * scale - this.minY + lift;
                int slabTop = slabBottom + scale;
                /* Spans arrive bottom-up; descend to the one whose bottom lies below this slab's top. */
                while (slab >= 0 && spans.bottom(slab) >= slabTop) {
                    slab--;
                }
                /* The highest non-air span in the slab is the voxel; if there is none, the
                 * topmost air span in it gives the light. */
                long voxel = OPEN_AIR;
                // When no span overlaps the slab, the voxel stays OPEN_AIR.
                for (int i = slab; i >= 0 && spans.top(i) > slabBottom; i--) {
                    if (!spans.state(i).m_60795_()) {
                        voxel = this.voxelFor(spans.state(i), spans.biome(i), spans.light(i));
                        break;
                    }
                    if (i == slab) {
                        voxel = this.voxelFor(spans.state(i), spans.biome(i), spans.light(i));
                    }
                }
                int y = voxelY & 31;
                // set hands back the previous value, which is put back if the new voxel loses.
                long standing = section.set(localX, y, localZ, voxel);
                /* Shared slots change hands only to a voxel that beats what is already
                 * there, never by arrival order. */
                if (occupied && !this.beats(voxel, standing)) {
                    section.set(localX, y, localZ, standing);
                    /* What stands is what touches the faces. */
                    voxel = standing;
                }
                if (!Mapper.isAir(voxel)) {
                    solid = true;
                    // Vertical faces come from the voxel's y; horizontal ones are added once per
                    // section from the column position.
                    faces |= y == 0 ? FACE_DOWN : y == SECTION_VOXELS - 1 ? FACE_UP : 0;
                }
            }

            if (solid) {
                // The first solid write into a section above level 4 reports it here; release
                // reports every solid section again.
                if (!this.heldSolid[heldIndex] && this.heldLevels[heldIndex] > 4) {
                    CoarseRings.hasGround(WorldEngine.getWorldSectionId(this.heldLevels[heldIndex], this.heldX[heldIndex], this.heldY[heldIndex], this.heldZ[heldIndex]));
                }
                this.heldSolid[heldIndex] = true;
                // Faces accumulate over all columns written into the section until it is released.
                this.heldFaces[heldIndex] |= faces
                        | (localX == 0 ? FACE_WEST : localX == SECTION_VOXELS - 1 ? FACE_EAST : 0)
                        | (localZ == 0 ? FACE_NORTH : localZ == SECTION_VOXELS - 1 ? FACE_SOUTH : 0);
            }
        }
    }

    /**
     * Returns the slot for this section, acquiring it from the engine if no slot holds it. A full
     * table first gives up one slot. The search is linear over at most 64 slots.
     */
    private int hold(int level, int x, int y, int z) {
        // Release swap-removes, so lastHeld may be past the end or name a different section; the
        // bound and coordinates are checked each time.
        if (this.lastHeld < this.heldCount && this.heldLevels[this.lastHeld] == level && this.heldX[this.lastHeld] == x && this.heldY[this.lastHeld] == y && this.heldZ[this.lastHeld] == z) {
            return this.lastHeld;
        }
        for (int i = 0; i < this.heldCount; i++) {
            if (this.heldLevels[i] == level && this.heldX[i] == x && this.heldY[i] == y && this.heldZ[i] == z) {
                this.lastHeld = i;
                return i;
            }
        }
        if (this.heldCount == MAX_HELD) {
            this.crowdOut();
        }
        // Acquired here; released only through release.
        WorldSection section = this.engine.acquire(level, x, y, z);
        int slot = this.heldCount++;
        this.heldSections[slot] = section;
        this.heldLevels[slot] = level;
        this.heldX[slot] = x;
        this.heldY[slot] = y;
        this.heldZ[slot] = z;
        this.heldFaces[slot] = 0;
        this.heldSolid[slot] = false;
        this.lastHeld = slot;
        return slot;
    }

    /** All slots are taken: close the finest-level one other than the last used. */
    private void crowdOut() {
        this.stats.crowdedOut.increment();
        // Ties go to the lowest index.
        int smallest = -1;
        for (int i = 0; i < this.heldCount; i++) {
            if (i != this.lastHeld && (smallest == -1 || this.heldLevels[i] < this.heldLevels[smallest])) {
                smallest = i;
            }
        }
        this.release(smallest == -1 ? 0 : smallest);
    }

    /**
     * Solid sections are marked dirty, saved, counted and possibly declared to their parent; every
     * section is released and its slot refilled from the end. Loops calling this must run from the
     * top index down.
     */
    private void release(int slot) {
        WorldSection section = this.heldSections[slot];
        if (this.heldLevels[slot] > 4) {
            CoarseRings.wasWritten(WorldEngine.getWorldSectionId(this.heldLevels[slot], this.heldX[slot], this.heldY[slot], this.heldZ[slot]));
        }
        try {
            if (this.heldSolid[slot]) {
                CoarseRings.hasGround(WorldEngine.getWorldSectionId(this.heldLevels[slot], this.heldX[slot], this.heldY[slot], this.heldZ[slot]));
                this.markDirty(section, 1, this.heldFaces[slot]);
                this.stats.lodSections[this.heldLevels[slot]].increment();
                if (this.declareUp) {
                    this.declareToParent(this.heldLevels[slot], this.heldX[slot], this.heldY[slot], this.heldZ[slot]);
                }
            }
        } finally {
            /* The section is always released. */
            section.release();
        }
        /* Swap-remove: the last slot moves into this one. */
        int last = --this.heldCount;
        this.heldSections[slot] = this.heldSections[last];
        this.heldLevels[slot] = this.heldLevels[last];
        this.heldX[slot] = this.heldX[last];
        this.heldY[slot] = this.heldY[last];
        this.heldZ[slot] = this.heldZ[last];
        this.heldFaces[slot] = this.heldFaces[last];
        this.heldSolid[slot] = this.heldSolid[last];
        // Clears the vacated end slot so it no longer refers to a released section.
        this.heldSections[last] = null;
    }

    /**
     * The wait runs before every mark, parent marks included.
     */
    private void markDirty(WorldSection section, int type, int faces) {
        if (this.waitForVoxy != null) {
            this.waitForVoxy.run();
        }
        this.engine.markDirty(section, type, faces);
        this.engine.saveSection(section, false, false);
    }

    /**
     * Records this section as a child of its parent, for levels below 4; the parent is
     * marked dirty only if it did not already hold the child.
     */
    private void declareToParent(int level, int x, int y, int z) {
        // Levels 0 to 3 each reach their parent, so level 4 sections gain children but are never
        // declared themselves.
        if (level >= 4) return;
        // Parent coordinates halve: section (5, -3, 2) at level 1 has parent (2, -2, 1) at level
        // 2.
        WorldSection parent = this.engine.acquire(level + 1, x >> 1, y >> 1, z >> 1);
        try {
            if (SectionChildren.include(parent, WorldSection.getChildIndex(x, y, z))) {
                this.markDirty(parent, 2, 0);
            }
        } finally {
            parent.release();
        }
    }

    /**
     * States for which m_60795_ holds map to air carrying only light. Otherwise the last state and
     * biome skip the map, since a column's spans often repeat them, and only unseen ones reach the
     * mapper. The maps return -1 when absent, so a negative mapper id is looked up again each
     * time.
     */
    private long voxelFor(BlockState state, Holder<Biome> biome, int light) {
        if (state.m_60795_()) {
            return Mapper.airWithLight(light);
        }
        if (state != this.lastState) {
            int id = this.blockIds.getInt(state);
            if (id < 0) {
                id = this.mapper.getIdForBlockState(state);
                this.blockIds.put(state, id);
            }
            this.lastState = state;
            this.lastBlockId = id;
        }
        if (biome != this.lastBiome) {
            int id = this.biomeIds.getInt(biome);
            if (id < 0) {
                id = this.mapper.getIdForBiome(biome);
                this.biomeIds.put(biome, id);
            }
            this.lastBiome = biome;
            this.lastBiomeId = id;
        }
        return Mapper.composeMappingId((byte) light, this.lastBlockId, this.lastBiomeId);
    }

    /** Whether {@code voxel} replaces {@code standing}: solid over air, brighter air over air, more opaque over solid. */
    private boolean beats(long voxel, long standing) {
        // Air never replaces a solid voxel, and equal opacity keeps what stands.
        if (Mapper.isAir(standing)) {
            return !Mapper.isAir(voxel) || Mapper.getLightId(voxel) > Mapper.getLightId(standing);
        }
        return !Mapper.isAir(voxel) && this.opacityOf(voxel) > this.opacityOf(standing);
    }

    /**
     * Opacity is cached per block id.
     */
    private int opacityOf(long voxel) {
        int id = Mapper.getBlockId(voxel);
        int opacity = this.opacities.get(id);
        if (opacity < 0) {
            opacity = this.mapper.getBlockStateOpacity(id);
            this.opacities.put(id, opacity);
        }
        return opacity;
    }
}
