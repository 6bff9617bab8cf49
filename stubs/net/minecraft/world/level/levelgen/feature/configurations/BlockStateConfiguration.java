// Stand-in for Minecraft's BlockStateConfiguration: one block state.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public class BlockStateConfiguration implements FeatureConfiguration {
    public static final Codec<BlockStateConfiguration> CODEC = Codec.of((ops, config) -> {
        JsonObject out = new JsonObject();
        out.add("state", FeatureCodecs.encode(BlockState.f_61039_, ops, config.f_67547_));
        return out;
    }, (ops, json) -> new BlockStateConfiguration(
            FeatureCodecs.decode(BlockState.f_61039_, ops, FeatureCodecs.field(json, "state"))));

    public final BlockState f_67547_;

    public BlockStateConfiguration(BlockState state) {
        this.f_67547_ = state;
    }
}
