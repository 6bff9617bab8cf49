// Stand-in for Minecraft's SurfaceSystem: only the badlands bands (getBand) this mod reads.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

public class SurfaceSystem {
    private static final int BAND_COUNT = 192;
    private final BlockState[] bands = new BlockState[BAND_COUNT];
    private final ImprovedNoise offset;

    /** Bands of 1 to 3 blocks drawn from the palette by the random; a slow noise shifts them up and down by x, z. */
    public SurfaceSystem(final PositionalRandomFactory random, final List<BlockState> palette) {
        // Minecraft builds its 192 bands from terracotta colours by fixed rules, not from runs
        // drawn out of a given palette, so the bands differ.
        final RandomSource bandRandom = random.m_224540_("clay_bands");
        int y = 0;
        while (y < BAND_COUNT) {
            final BlockState state = palette.get(bandRandom.m_188503_(palette.size()));
            final int thickness = 1 + bandRandom.m_188503_(3);
            for (int i = 0; i < thickness && y < BAND_COUNT; i++) {
                this.bands[y++] = state;
            }
        }
        this.offset = new ImprovedNoise(random.m_224540_("clay_bands_offset"));
    }

    public BlockState m_189930_(final int x, final int y, final int z) {
        final int shift = (int) Math.round(this.offset.m_75327_(x / 512.0, 0.0, z / 512.0, 0.0, 0.0) * 4.0);
        return this.bands[Math.floorMod(y + shift, BAND_COUNT)];
    }
}
