// Stand-in for Minecraft's Biome: its climate and its features per decoration step.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise;

public final class Biome {
    /** A shared noise for feature counts that follow a pattern across biomes. */
    public static final PerlinSimplexNoise f_47433_ = new PerlinSimplexNoise(new LegacyRandomSource(2345L), List.of(0));
    /** Height above which the air cools: 0.00125 per block. */
    private static final int COOLING_START = 80;
    private final ClimateSettings climate;
    private final BiomeGenerationSettings generation;

    public Biome(final ClimateSettings climate, final BiomeGenerationSettings generation) {
        this.climate = climate;
        this.generation = generation;
    }

    public float m_47554_() {
        return this.climate.f_47681_();
    }

    /** The temperature at a block: the base temperature, cooler with height. */
    public float m_47505_(final BlockPos pos) {
        // Minecraft also applies the climate's temperature modifier and adds a temperature noise
        // above Y 80; this stub keeps only the height cooling.
        return this.climate.f_47681_() - Math.max(0, pos.m_123342_() - COOLING_START) * 0.00125f;
    }

    /** Whether snow (rather than rain) falls at the block. */
    public boolean m_198904_(final BlockPos pos) {
        return this.m_47505_(pos) < 0.15f;
    }

    /** Whether frozen-ocean icebergs melt a little at the block. */
    public boolean m_198908_(final BlockPos pos) {
        return this.m_47505_(pos) > 0.1f;
    }

    public BiomeGenerationSettings m_47536_() {
        return this.generation;
    }

    public record ClimateSettings(boolean f_47680_, float f_47681_, float f_47683_) {
    }
}
