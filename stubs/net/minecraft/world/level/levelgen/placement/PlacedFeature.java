// Stand-in for Minecraft's PlacedFeature: a configured feature and the modifiers that pick where it goes.
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_, List<PlacementModifier> f_191776_) {
    private static final Codec<List<PlacementModifier>> MODIFIERS = FeatureCodecs.list(PlacementModifier.f_191842_);
    /** Encodes as {"feature": configured feature, "placement": [modifiers]}. */
    public static final Codec<PlacedFeature> DIRECT_CODEC = Codec.of((ops, placed) -> {
        JsonObject out = new JsonObject();
        out.add("feature", FeatureCodecs.encode(ConfiguredFeature.f_65374_, ops, placed.f_191775_));
        out.add("placement", FeatureCodecs.encode(MODIFIERS, ops, placed.f_191776_));
        return out;
    }, (ops, json) -> new PlacedFeature(
            FeatureCodecs.decode(ConfiguredFeature.f_65374_, ops, FeatureCodecs.field(json, "feature")),
            FeatureCodecs.decode(MODIFIERS, ops, FeatureCodecs.field(json, "placement"))));
    /** A placed feature by its registry name, or written out in place. */
    public static final Codec<Holder<PlacedFeature>> CODEC = FeatureCodecs.holder(Registries.f_256988_, DIRECT_CODEC);
    public static final Codec<HolderSet<PlacedFeature>> LIST_CODEC = FeatureCodecs.holderSet(CODEC);

    public PlacedFeature {
        f_191776_ = List.copyOf(f_191776_);
    }

    /** Runs the modifiers from the origin and places the feature at every position they give. */
    public boolean m_226377_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // This stub always gives the context this feature as its top feature, while Minecraft's
        // place passes an empty one and sets it only in placeWithBiomeCheck, the variant its biome
        // filter requires.
        PlacementContext context = new PlacementContext(level, generator, Optional.of(this));
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : f_191776_) {
            positions = positions.flatMap(pos -> modifier.m_213676_(context, random, pos));
        }
        ConfiguredFeature<?, ?> feature = f_191775_.m_203334_();
        boolean placed = false;
        for (BlockPos pos : positions.toList()) {
            placed |= feature.m_224953_(level, generator, random, pos);
        }
        return placed;
    }
}
