package mobius.voxyseedgen.voxy;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.Arrays;

import me.cortex.voxy.common.voxelization.VoxelizedSection;
import me.cortex.voxy.common.voxelization.WorldVoxilizedSectionMipper;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldUpdater;
import me.cortex.voxy.common.world.other.Mapper;

import mobius.voxyseedgen.terrain.ColumnSpans;
import mobius.voxyseedgen.terrain.SeedTerrain;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** Writes terrain columns, given as vertical spans, into Voxy's world engine one 16-block section at a time. */
final class VoxyChunkWriter implements SeedTerrain.ColumnSink {
    /** Air under open sky, at full light. */
    private static final long OPEN_AIR = Mapper.airWithLight(15);

    /**
     * One 16x16 layer of a section; voxels are indexed as y << 8 | z << 4 | x.
     */
    private static final int POSITIONS = 256;
    /**
     * Level 0 is 16^3 voxels; the section array holds the mip levels after it.
     */
    private static final int LEVEL_ZERO_VOXELS = 4096;

    private final WorldEngine engine;
    private final Mapper mapper;
    private final Runnable beforeWrite;
    private final FillStats stats;
    private final int minY;
    private final int minSectionY;

    /** The tile's corner chunk, and a bit per chunk of its 8x8 grid for chunks to skip. */
    private int tileChunkX;
    private int tileChunkZ;
    private long skippedChunks;

    private final VoxelizedSection section = VoxelizedSection.createEmpty();

    /** The column each position of the 16x16 layer belongs to. */
    private final int[] positionColumn = new int[POSITIONS];

    /** Each column's range in the span arrays. */
    private final int[] columnFirstSpan = new int[POSITIONS];
    private final int[] columnEndSpan = new int[POSITIONS];
    /** A column's lowest block Y; below it the column is open air. MAX_VALUE for a column without spans. */
    private final int[] columnBottom = new int[POSITIONS];
    /** How many positions a column covers: stride squared. */
    private final int[] columnPositions = new int[POSITIONS];
    private final int[] columnOrigin = new int[POSITIONS];
    private final int[] columnStride = new int[POSITIONS];
    private int columns;

    /** Every column's spans: the block Y each span ends below, and its voxel. */
    private int[] spanTops = new int[LEVEL_ZERO_VOXELS];
    private long[] spanVoxels = new long[spanTops.length];
    private int spans;

    /** The highest top of any span that is not open air, MIN_VALUE when there is none. */
    private int occupiedTop;

    /** One span cursor per column, advanced as Y rises. */
    private final int[] cursor = new int[POSITIONS];
    /** Each column's voxel at the current layer. */
    private final long[] layerVoxels = new long[POSITIONS];

    /** Block Y of the bottom of the lowest section. */
    private final int firstBlockY;
    /**
     * Columns waiting at each height where their voxel changes, as the head of a list linked through
     * {@link #nextWaiting}; indices are stored plus one so that 0 ends a list.
     */
    private final int[] waiting;
    private final int[] nextWaiting = new int[POSITIONS];
    /** Mapper ids already resolved for block states and biomes. */
    private final Reference2IntOpenHashMap<BlockState> blockIds = new Reference2IntOpenHashMap<>();
    private final Reference2IntOpenHashMap<Holder<Biome>> biomeIds = new Reference2IntOpenHashMap<>();

    /** The last resolution, since consecutive spans often repeat it. */
    private BlockState lastState;
    private Holder<Biome> lastBiome;
    private int lastBlockId;
    private int lastBiomeId;


    VoxyChunkWriter(WorldEngine engine, int minY, int maxY, Runnable beforeWrite, FillStats stats) {
        this.engine = engine;
        this.mapper = engine.getMapper();
        this.beforeWrite = beforeWrite;
        this.stats = stats;
        this.minY = minY;
        this.minSectionY = minY >> 4;
        // Rounds minY down to a section boundary: -60 gives section -4 and block -64.
        this.firstBlockY = minSectionY << 4;

        // One list head per block height, from firstBlockY up to maxY.
        this.waiting = new int[maxY - firstBlockY + 1];

        // -1 marks a miss in both id maps.
        blockIds.defaultReturnValue(-1);
        biomeIds.defaultReturnValue(-1);

        startChunk();
    }

    /** Sets the tile's corner chunk and which of its chunks to skip. */
    void beginTile(int chunkX, int chunkZ, long skippedChunks) {
        this.tileChunkX = chunkX;
        this.tileChunkZ = chunkZ;
        this.skippedChunks = skippedChunks;
    }

    @Override
    public boolean wantsChunk(int chunkX, int chunkZ) {
        // Precondition: the chunk lies inside the tile's 8x8 grid, so bit is 0..63. For example,
        // dz 2 and dx 3 give bit 19.
        int bit = (chunkZ - tileChunkZ) * 8 + (chunkX - tileChunkX);
        return (skippedChunks >>> bit & 1) == 0;
    }

    @Override
    public void column(int worldX, int worldZ, int stride, ColumnSpans columnSpans) {
        int column = columns++;
        int count = columnSpans.count();
        // Grows to at least double, or to exactly what this column needs if that is more.
        if (spans + count > spanTops.length) {
            spanTops = Arrays.copyOf(spanTops, Math.max(spanTops.length * 2, spans + count));
            spanVoxels = Arrays.copyOf(spanVoxels, spanTops.length);
        }
        columnFirstSpan[column] = spans;
        // Span bottoms and tops come relative to minY and are made absolute here. Tops are
        // exclusive.
        columnBottom[column] = count == 0 ? Integer.MAX_VALUE : minY + columnSpans.bottom(0);

        for (int span = 0; span < count; span++) {
            long voxel = voxelFor(columnSpans.state(span), columnSpans.biome(span), columnSpans.light(span));
            int top = minY + columnSpans.top(span);
            spanTops[spans] = top;
            spanVoxels[spans] = voxel;
            spans++;
            // Only spans that are not open air raise occupiedTop. Sections of open sky above it
            // are never written.
            if (voxel != OPEN_AIR && top > occupiedTop) occupiedTop = top;
        }
        columnEndSpan[column] = spans;

        int localX = worldX & 0xf;
        int localZ = worldZ & 0xf;
        // The column covers a stride x stride square from its local corner. That square must stay
        // inside the 16x16 chunk.
        for (int z = localZ; z < localZ + stride; z++) {
            for (int x = localX; x < localX + stride; x++) {
                positionColumn[(z << 4) | x] = column;
            }
        }
        columnPositions[column] = stride * stride;
        columnOrigin[column] = (localZ << 4) | localX;
        columnStride[column] = stride;
    }

    @Override
    public void chunkFinished(int chunkX, int chunkZ) {
        // Runs before timing starts, so its cost is not counted in writeNanos.
        beforeWrite.run();
        long startedAt = System.nanoTime();
        // The previous chunk can leave columns filed at heights above its last written section, so
        // the heads are cleared.
        Arrays.fill(waiting, 0);
        var voxels = section.section;

        // Tops are exclusive, so an occupied top of 64 makes block 63, in section 3, the highest
        // written. With nothing occupied the loop does not run.
        int topSectionY = occupiedTop == Integer.MIN_VALUE ? minSectionY - 1 : (occupiedTop - 1) >> 4;

        /* Non-air positions in the current layer, and columns in it that are not open air. */
        int layerNonAir = 0;
        int occupiedColumns = 0;
        /* Whether every column of the current layer holds the same voxel, and which. */
        boolean layerUniform = false;
        long layerValue = 0;

        for (int sectionY = minSectionY; sectionY <= topSectionY; sectionY++) {
            long fillStartedAt = System.nanoTime();
            int nonAir = 0;
            boolean occupied = false;
            /* A section is uniform when all its layers are uniform with the same voxel. */
            boolean uniformSection = true;
            long sectionValue = 0;

            for (int layer = 0; layer < 16; layer++) {
                int blockY = (sectionY << 4) + layer;
                int base = layer << 8;

                // The first layer resets every cursor and resolves every column. Later layers
                // touch only the columns filed for their height.
                if (blockY == firstBlockY) {
                    layerNonAir = 0;
                    occupiedColumns = 0;
                    for (int column = 0; column < columns; column++) {
                        cursor[column] = columnFirstSpan[column];
                        long voxel = voxelAt(column, blockY);
                        layerVoxels[column] = voxel;
                        if (!Mapper.isAir(voxel)) layerNonAir += columnPositions[column];
                        if (voxel != OPEN_AIR) occupiedColumns++;
                    }
                    layerUniform = layerIsUniform();
                    layerValue = layerVoxels[0];
                    if (layerUniform) {
                        Arrays.fill(voxels, base, base + POSITIONS, layerValue);
                    } else {
                        for (int position = 0; position < POSITIONS; position++) {
                            voxels[base | position] = layerVoxels[positionColumn[position]];
                        }
                    }
                } else {
                    /* Start from the layer below (the previous section's top layer at layer 0) and
                       rewrite only the columns whose voxel changes at this height. */
                    System.arraycopy(voxels, layer == 0 ? LEVEL_ZERO_VOXELS - POSITIONS : base - POSITIONS,
                            voxels, base, POSITIONS);

                    int height = blockY - firstBlockY;
                    int listed = waiting[height];
                    if (listed != 0) {
                        // Cleared before the walk. voxelAt refiles each column at a strictly
                        // greater height, so nothing lands back on this list.
                        waiting[height] = 0;
                        boolean changed = false;
                        for (int column = listed - 1; column >= 0; ) {
                            // Read before voxelAt, which overwrites nextWaiting when it refiles
                            // the column.
                            int following = nextWaiting[column] - 1;
                            long previous = layerVoxels[column];
                            long voxel = voxelAt(column, blockY);
                            if (voxel != previous) {
                                changed = true;
                                layerVoxels[column] = voxel;
                                int positions = columnPositions[column];
                                // The counts move by the column's position count, stride squared,
                                // and only when air-ness or open air changes.
                                layerNonAir += (Mapper.isAir(voxel) ? 0 : positions)
                                        - (Mapper.isAir(previous) ? 0 : positions);
                                occupiedColumns += (voxel != OPEN_AIR ? 1 : 0) - (previous != OPEN_AIR ? 1 : 0);
                                writeColumn(voxels, base, column, voxel);
                            }
                            column = following;
                        }
                        // Uniformity is rechecked only when some column changed; otherwise the
                        // answer from the layer below still holds.
                        if (changed) {
                            layerUniform = layerIsUniform();
                            layerValue = layerVoxels[0];
                        }
                    }
                }

                nonAir += layerNonAir;
                occupied |= occupiedColumns > 0;
                // The section's value is its first layer's. Any non-uniform layer, or one with a
                // different value, makes the section non-uniform.
                if (layer == 0) sectionValue = layerValue;
                uniformSection &= layerUniform && layerValue == sectionValue;
            }
            stats.fillNanos.add(System.nanoTime() - fillStartedAt);

            // Sections whose columns are all open air are not written. Air with any other light
            // still counts as occupied.
            if (occupied) {
                section.lvl0NonAirCount = nonAir;
                if (uniformSection) {
                    /* A uniform section's mip levels are the same voxel throughout. */
                    Arrays.fill(voxels, LEVEL_ZERO_VOXELS, voxels.length, sectionValue);
                } else {
                    WorldVoxilizedSectionMipper.mipSection(section, mapper);
                }
                WorldUpdater.insertUpdate(engine, section.setPosition(chunkX, sectionY, chunkZ));
                stats.sectionsWritten.increment();
            }
        }

        stats.chunksWritten.increment();
        stats.writeNanos.add(System.nanoTime() - startedAt);
        // Resets the column and span counts for the next chunk; the id caches persist across
        // chunks.
        startChunk();
    }

    /** Advances the column past spans whose top is at or below the layer, and files it under the height where its voxel next changes. */
    private long voxelAt(int column, int blockY) {
        int span = cursor[column];
        int end = columnEndSpan[column];
        while (span < end && spanTops[span] <= blockY) span++;
        cursor[column] = span;

        long voxel;
        int changesAt;
        if (blockY < columnBottom[column]) {
            voxel = OPEN_AIR;
            changesAt = columnBottom[column];
        } else if (span < end) {
            voxel = spanVoxels[span];
            changesAt = spanTops[span];
        } else {
            voxel = OPEN_AIR;
            changesAt = Integer.MAX_VALUE;
        }
        /* A change above the build height is never reached and is not filed. */
        if (changesAt < firstBlockY + waiting.length) {
            int height = changesAt - firstBlockY;
            nextWaiting[column] = waiting[height];
            waiting[height] = column + 1;
        }
        return voxel;
    }

    private boolean layerIsUniform() {
        long first = layerVoxels[0];
        for (int column = 1; column < columns; column++) {
            if (layerVoxels[column] != first) return false;
        }
        return true;
    }

    private void writeColumn(long[] voxels, int base, int column, long voxel) {
        int origin = columnOrigin[column];
        int stride = columnStride[column];
        if (stride == 1) {
            voxels[base | origin] = voxel;
            return;
        }
        int originX = origin & 0xf;
        int originZ = origin >> 4;
        for (int z = originZ; z < originZ + stride; z++) {
            for (int x = originX; x < originX + stride; x++) {
                voxels[base | (z << 4) | x] = voxel;
            }
        }
    }

    private void startChunk() {
        columns = 0;
        spans = 0;
        occupiedTop = Integer.MIN_VALUE;
    }

    private long voxelFor(BlockState state, Holder<Biome> biome, int light) {
        // Air keeps only its light and skips the id lookups.
        if (state.m_60795_()) return Mapper.airWithLight(light);
        // Compared by identity; the last state and biome are checked before going to the maps.
        if (state != lastState) {
            int blockId = blockIds.getInt(state);
            if (blockId < 0) {
                blockId = mapper.getIdForBlockState(state);
                blockIds.put(state, blockId);
            }
            lastState = state;
            lastBlockId = blockId;
        }
        if (biome != lastBiome) {
            int biomeId = biomeIds.getInt(biome);
            if (biomeId < 0) {
                biomeId = mapper.getIdForBiome(biome);
                biomeIds.put(biome, biomeId);
            }
            lastBiome = biome;
            lastBiomeId = biomeId;
        }
        return Mapper.composeMappingId((byte) light, lastBlockId, lastBiomeId);
    }
}
