// Stand-in for Minecraft's SimpleBlockConfiguration: the block to place.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public record SimpleBlockConfiguration(BlockStateProvider f_68069_) implements FeatureConfiguration {
    public static final Codec<SimpleBlockConfiguration> CODEC = Codec.of((ops, config) -> {
        JsonObject out = new JsonObject();
        out.add("to_place", FeatureCodecs.encode(BlockStateProvider.CODEC, ops, config.f_68069_));
        return out;
    }, (ops, json) -> new SimpleBlockConfiguration(
            FeatureCodecs.decode(BlockStateProvider.CODEC, ops, FeatureCodecs.field(json, "to_place"))));
}
