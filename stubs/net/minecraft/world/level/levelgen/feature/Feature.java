// Stand-in for Minecraft's Feature: a kind of thing placed in the world, with the codec of its configuration.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    /**
     * Only these kinds are registered here, while Minecraft registers many more features, so other
     * feature names find nothing.
     */
    public static final Feature<TreeConfiguration> f_65760_ = register("tree", new TreeFeature());
    public static final Feature<BlockStateConfiguration> f_65779_ = register("iceberg", new IcebergFeature());

    static {
        // The other built-in kinds; a host finds them in the feature registry by name.
        register("simple_block", new SimpleBlockFeature());
        register("random_selector", new RandomSelectorFeature());
        register("simple_random_selector", new SimpleRandomSelectorFeature());
        register("random_patch", new RandomPatchFeature());
        register("nether_forest_vegetation", new NetherForestVegetationFeature());
        register("disk", new DiskFeature());
    }

    private final Codec<FC> configCodec;

    protected Feature(Codec<FC> configCodec) {
        this.configCodec = configCodec;
    }

    public Codec<FC> configCodec() {
        return configCodec;
    }

    /** Places this feature with the given configuration at the origin; false when nothing could go. */
    public abstract boolean place(FC config, WorldGenLevel level, ChunkGenerator generator,
                                  RandomSource random, BlockPos origin);

    /** Registers a feature under "minecraft:name" in the feature registry. */
    public static <C extends FeatureConfiguration, F extends Feature<C>> F register(String name, F feature) {
        BuiltInRegistries.f_256810_.register(new ResourceLocation("minecraft", name), feature);
        return feature;
    }

    /** The registered feature of this name, or null; the built-in ones are registered first. */
    static Feature<?> byName(ResourceLocation name) {
        return BuiltInRegistries.f_256810_.m_7745_(name);
    }
}
