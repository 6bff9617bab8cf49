// Stand-in for Minecraft's SimpleStateProvider: always the same block state.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public class SimpleStateProvider extends BlockStateProvider {
    public static final Codec<SimpleStateProvider> CODEC = Codec.of((ops, provider) -> {
        JsonObject out = new JsonObject();
        out.add("state", FeatureCodecs.encode(BlockState.f_61039_, ops, provider.state));
        return out;
    }, (ops, json) -> new SimpleStateProvider(
            FeatureCodecs.decode(BlockState.f_61039_, ops, FeatureCodecs.field(json, "state"))));

    private final BlockState state;

    public SimpleStateProvider(BlockState state) {
        this.state = state;
    }

    @Override
    protected String type() {
        return "minecraft:simple_state_provider";
    }

    @Override
    public BlockState m_213972_(RandomSource random, BlockPos pos) {
        return state;
    }
}
