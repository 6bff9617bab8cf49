// Stand-in for Voxy's Mapper: a two-way map of block states and biomes to ids, and the packing of
// a voxel into a long: light in the top 8 bits, then 28 bits of biome id, then 28 bits of block id.
// Block id 0 is air.
package me.cortex.voxy.common.world.other;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class Mapper {
    private static final long ID_MASK = (1L << 28) - 1;

    private final Map<BlockState, Integer> blockIds = new IdentityHashMap<>();
    private final List<BlockState> blocks = new ArrayList<>();
    private final Map<Holder<Biome>, Integer> biomeIds = new IdentityHashMap<>();
    private final List<Holder<Biome>> biomes = new ArrayList<>();

    /**
     * This stub takes no storage and loads nothing, so ids start over for each Mapper in
     * first-seen order. Voxy's Mapper reads its saved block and biome mappings from the world's
     * storage and writes new ones back, so ids match the voxels already saved.
     */
    public Mapper() {
        this.blocks.add(null); // id 0: air
    }

    public static long composeMappingId(byte light, int blockId, int biomeId) {
        return ((long) (light & 0xFF) << 56) | ((biomeId & ID_MASK) << 28) | (blockId & ID_MASK);
    }

    public static long airWithLight(int light) {
        return composeMappingId((byte) light, 0, 0);
    }

    public static boolean isAir(long id) {
        return getBlockId(id) == 0;
    }

    public static int getBlockId(long id) {
        return (int) (id & ID_MASK);
    }

    public static int getBiomeId(long id) {
        return (int) ((id >>> 28) & ID_MASK);
    }

    public static int getLightId(long id) {
        return (int) (id >>> 56) & 0xFF;
    }

    /** The id of a block state, given the next free id the first time it is seen; air is 0. */
    public synchronized int getIdForBlockState(BlockState state) {
        if (state.m_60795_()) {
            return 0;
        }
        Integer id = this.blockIds.get(state);
        if (id == null) {
            id = this.blocks.size();
            this.blocks.add(state);
            this.blockIds.put(state, id);
        }
        return id;
    }

    /** The block state of an id, or null for air or an unknown id. */
    public synchronized BlockState getBlockStateFromBlockId(int id) {
        return id > 0 && id < this.blocks.size() ? this.blocks.get(id) : null;
    }

    /** The id of a biome holder (registry holders are one object per biome). */
    public synchronized int getIdForBiome(Holder<Biome> biome) {
        Integer id = this.biomeIds.get(biome);
        if (id == null) {
            id = this.biomes.size();
            this.biomes.add(biome);
            this.biomeIds.put(biome, id);
        }
        return id;
    }

    /** How much a block dims light: 0 for air, 1 for a fluid, 15 for any other block. */
    public int getBlockStateOpacity(int blockId) {
        BlockState state = this.getBlockStateFromBlockId(blockId);
        if (state == null) {
            return 0;
        }
        return state.m_60819_().m_76178_() ? 15 : 1;
    }
}
