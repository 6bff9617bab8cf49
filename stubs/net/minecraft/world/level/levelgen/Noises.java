// Stand-in for Minecraft's Noises: the noise keys this mod names.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Holds only three noise keys, while Minecraft's Noises names many more.
 */
public final class Noises {
    public static final ResourceKey<NormalNoise.NoiseParameters> f_189262_ = key("iceberg_pillar");
    public static final ResourceKey<NormalNoise.NoiseParameters> f_189263_ = key("iceberg_pillar_roof");
    public static final ResourceKey<NormalNoise.NoiseParameters> f_189264_ = key("iceberg_surface");

    private Noises() {
    }

    private static ResourceKey<NormalNoise.NoiseParameters> key(final String name) {
        return ResourceKey.m_135785_(Registries.f_256865_, new ResourceLocation("minecraft", name));
    }
}
