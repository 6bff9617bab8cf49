// Stand-in for Minecraft's DiskConfiguration: the block a disk lays and how far it reaches.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Minecraft's also holds a target predicate and a half height; this stub keeps only these two.
 */
public record DiskConfiguration(BlockStateProvider stateProvider, IntProvider radius) implements FeatureConfiguration {
    public static final Codec<DiskConfiguration> CODEC = Codec.of((ops, config) -> {
        JsonObject out = new JsonObject();
        out.add("state_provider", FeatureCodecs.encode(BlockStateProvider.CODEC, ops, config.stateProvider));
        out.add("radius", FeatureCodecs.encode(IntProvider.f_146531_, ops, config.radius));
        return out;
    }, (ops, json) -> new DiskConfiguration(
            FeatureCodecs.decode(BlockStateProvider.CODEC, ops, FeatureCodecs.field(json, "state_provider")),
            FeatureCodecs.decode(IntProvider.f_146531_, ops, FeatureCodecs.field(json, "radius"))));
}
