/*
 * Checks the two writers a fill feeds with built columns. Each test builds a WorldEngine over a
 * fresh storage and mapper and begins a tile. It feeds the columns of chunk 0, 0 with ground spans
 * from ground(), finishes the chunk, and reads single voxels back through voxel() and section
 * presence through stored(). The chunk writer is checked at block detail, and the ladder writer at
 * levels 1 to 4, including the child bits it sets in parent sections.
 */
package mobius.voxyseedgen.voxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.cortex.voxy.common.storage.StorageBackend;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import mobius.voxyseedgen.terrain.ColumnSpans;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The writers a fill hands its built tiles to (J2): block detail at level 0, and the coarser levels 1 to 4. */
class WritersTest {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static final Holder<Biome> PLAINS = Holder.m_205709_(new Biome(new Biome.ClimateSettings(true, 0.8f, 0.4f), null));
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState LOG = Blocks.f_49999_.m_49966_();

    /** Ground as SeedTerrain hands it over, heights relative to minY: stone up to y 5, grass at y 6, and a log pillar to y 40 where asked. */
    private static ColumnSpans ground(ColumnSpans spans, boolean pillar) {
        // One ColumnSpans is reused for every column, so it is cleared first. Span ends are
        // exclusive: -64 + 70 puts the grass at y 6, and -64 + 104 puts the log's top at y 40.
        spans.clear();
        spans.add(0, 70, STONE, PLAINS);
        spans.add(70, 71, GRASS, PLAINS);
        if (pillar) spans.add(71, 105, LOG, PLAINS);
        return spans;
    }

    private static long voxel(WorldEngine engine, int level, int blockX, int blockY, int blockZ) {
        // Block coordinates are scaled to the level by floor division, then split into a 32-voxel
        // section index and the position inside it. For example, level 4 block y 40 gives voxel 2
        // in section 0, and level 0 block y -64 gives section -2, position 0.
        int x = Math.floorDiv(blockX, 1 << level);
        int y = Math.floorDiv(blockY, 1 << level);
        int z = Math.floorDiv(blockZ, 1 << level);
        WorldSection section = engine.acquire(level, x >> 5, y >> 5, z >> 5);
        // The acquired section is released in finally, so every read gives back its reference.
        try {
            return section.get(x & 31, y & 31, z & 31);
        } finally {
            section.release();
        }
    }

    private static boolean stored(WorldEngine engine, int level, int x, int y, int z) {
        return engine.storage.contains(WorldEngine.getWorldSectionId(level, x, y, z));
    }

    @Test
    void chunkWriterPutsEachBlockAtLevelZeroWithTheMappersIds() {
        WorldEngine engine = new WorldEngine(new StorageBackend(), new Mapper());
        Mapper mapper = engine.getMapper();
        FillStats stats = new FillStats();
        int[] waits = {0};
        VoxyChunkWriter writer = new VoxyChunkWriter(engine, MIN_Y, MAX_Y, () -> waits[0]++, stats);
        // The tile's chunk (1, 0) is already in Voxy: its bit is set.
        writer.beginTile(0, 0, 1L << 1);
        assertTrue(writer.wantsChunk(0, 0));
        assertFalse(writer.wantsChunk(1, 0));

        ColumnSpans spans = new ColumnSpans(0, 15, MAX_Y - MIN_Y);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Every column of chunk 0, 0 gets ground at stride 1, and only column 3, 5 gets
                // the log pillar.
                writer.column(x, z, 1, ground(spans, x == 3 && z == 5));
            }
        }
        writer.chunkFinished(0, 0);

        long grass = voxel(engine, 0, 8, 6, 8);
        assertEquals(mapper.getIdForBlockState(GRASS), Mapper.getBlockId(grass));
        assertEquals(mapper.getIdForBiome(PLAINS), Mapper.getBiomeId(grass));
        assertEquals(mapper.getIdForBlockState(STONE), Mapper.getBlockId(voxel(engine, 0, 8, -64, 8)));
        assertEquals(mapper.getIdForBlockState(LOG), Mapper.getBlockId(voxel(engine, 0, 3, 40, 5)));
        assertTrue(Mapper.isAir(voxel(engine, 0, 3, 41, 5)));
        assertTrue(Mapper.isAir(voxel(engine, 0, 8, 7, 8)));
        // Chunk sections -4 up to 2 hold blocks (the pillar ends in section 2); the open sky above is never written.
        assertEquals(7, stats.sectionsWritten.sum());
        // The waits callback ran exactly once over this single chunk.
        assertEquals(1, waits[0]);
        // Voxy's level-0 section y 1 covers blocks 32 to 63 and holds the top of the pillar;
        // section 2, from block 64 up, is all air and is not stored.
        assertTrue(stored(engine, 0, 0, 1, 0));
        assertFalse(stored(engine, 0, 0, 2, 0));
    }

    @Test
    void ladderWriterBuildsTheCoarseLevelsFromTheColumnsAndDeclaresChildren() {
        WorldEngine engine = new WorldEngine(new StorageBackend(), new Mapper());
        Mapper mapper = engine.getMapper();
        FillStats stats = new FillStats();
        LadderWriter writer = new LadderWriter(engine, MIN_Y, MAX_Y, stats, true, () -> { });
        // Finest level 1: one column every 2 blocks, written at levels 1 to 4.
        writer.beginTile(0, 0, 0L, 1, 4);
        assertEquals(2, writer.stride());

        ColumnSpans spans = new ColumnSpans(0, 15, MAX_Y - MIN_Y);
        for (int x = 0; x < 16; x += writer.stride()) {
            for (int z = 0; z < 16; z += writer.stride()) {
                // Columns are fed at x and z of 0, 2, ..., 14, each standing for a 2 by 2 block
                // area; the pillar is the column at 4, 4.
                writer.column(x, z, writer.stride(), ground(spans, x == 4 && z == 4));
            }
        }
        writer.chunkFinished(0, 0);
        writer.endTile();
        writer.endPass();

        int log = mapper.getIdForBlockState(LOG);
        // Level 1: the pillar's column, and open air beside it.
        assertEquals(log, Mapper.getBlockId(voxel(engine, 1, 4, 40, 4)));
        assertTrue(Mapper.isAir(voxel(engine, 1, 6, 40, 6)));
        assertEquals(mapper.getIdForBlockState(GRASS), Mapper.getBlockId(voxel(engine, 1, 6, 6, 6)));
        // Level 4: one voxel per 16 blocks is solid wherever any column under it is, whatever the order written.
        assertEquals(log, Mapper.getBlockId(voxel(engine, 4, 0, 40, 0)));
        assertNotEquals(0, Mapper.getBlockId(voxel(engine, 4, 0, 0, 0)));
        assertTrue(Mapper.isAir(voxel(engine, 4, 0, 48, 0)));

        // Level 0 was not asked for; sections of open air above the ground are not saved.
        assertFalse(stored(engine, 0, 0, 0, 0));
        // Level-1 section y 1 starts at voxel 32, which is block 64, above the pillar, so it is
        // air and is not stored.
        assertFalse(stored(engine, 1, 0, 1, 0));
        for (int level = 1; level <= 4; level++) assertTrue(stored(engine, level, 0, 0, 0), "level " + level);
        assertTrue(stats.lodSections[1].sum() > 0);

        // Each level 1 to 3 section is declared in its parent: (0, -1, 0) at level 1 is child 4 of (0, -1, 0) at level 2.
        assertEquals(1, voxelChildren(engine, 2, 0, 0, 0) & 1);
        assertEquals(1 << 4, voxelChildren(engine, 2, 0, -1, 0) & (1 << 4));
        assertEquals(1, voxelChildren(engine, 4, 0, 0, 0) & 1);
    }

    private static int voxelChildren(WorldEngine engine, int level, int x, int y, int z) {
        WorldSection section = engine.acquire(level, x, y, z);
        try {
            // Only the low 8 bits are kept, one per child section.
            return section.getNonEmptyChildren() & 0xFF;
        } finally {
            section.release();
        }
    }
}
