// Stand-in for Minecraft's NetherForestVegetationConfig: the plants and how far they spread.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class NetherForestVegetationConfig implements FeatureConfiguration {
    /**
     * Minecraft's codec takes only positive spreads; this one reads any int, and the stub feature
     * clamps them to at least one.
     */
    public static final Codec<NetherForestVegetationConfig> CODEC = Codec.of((ops, config) -> {
        JsonObject out = new JsonObject();
        out.add("state_provider", FeatureCodecs.encode(BlockStateProvider.CODEC, ops, config.f_67540_));
        out.addProperty("spread_width", config.f_191259_);
        out.addProperty("spread_height", config.f_191260_);
        return out;
    }, (ops, json) -> new NetherForestVegetationConfig(
            FeatureCodecs.decode(BlockStateProvider.CODEC, ops, FeatureCodecs.field(json, "state_provider")),
            FeatureCodecs.field(json, "spread_width").getAsInt(),
            FeatureCodecs.field(json, "spread_height").getAsInt()));

    public final BlockStateProvider f_67540_;
    public final int f_191259_;
    public final int f_191260_;

    public NetherForestVegetationConfig(BlockStateProvider stateProvider, int spreadWidth, int spreadHeight) {
        this.f_67540_ = stateProvider;
        this.f_191259_ = spreadWidth;
        this.f_191260_ = spreadHeight;
    }
}
