// Stand-in for Minecraft's ConfiguredFeature: a feature with its configuration.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F f_65377_, FC f_65378_) {
    /** Encodes as {"type": the feature's registry name, "config": its configuration}. */
    public static final Codec<ConfiguredFeature<?, ?>> f_65373_ = FeatureCodecs.configuredFeature();
    /** A registry name of a configured feature, or one written out in place. */
    public static final Codec<Holder<ConfiguredFeature<?, ?>>> f_65374_ = FeatureCodecs.configuredHolder();

    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Calls place at once, while Minecraft first asks level.ensureCanWrite(origin) and gives
        // false when it refuses.
        return f_65377_.place(f_65378_, level, generator, random, origin);
    }
}
