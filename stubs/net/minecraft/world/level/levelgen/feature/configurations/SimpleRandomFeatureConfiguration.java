// Stand-in for Minecraft's SimpleRandomFeatureConfiguration: features to pick one of evenly.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class SimpleRandomFeatureConfiguration implements FeatureConfiguration {
    /**
     * Minecraft's codec refuses an empty list; this one takes it, and the stub selector returns
     * false.
     */
    public static final Codec<SimpleRandomFeatureConfiguration> CODEC = Codec.of((ops, config) -> {
        JsonObject out = new JsonObject();
        out.add("features", FeatureCodecs.encode(PlacedFeature.LIST_CODEC, ops, config.f_68090_));
        return out;
    }, (ops, json) -> new SimpleRandomFeatureConfiguration(
            FeatureCodecs.decode(PlacedFeature.LIST_CODEC, ops, FeatureCodecs.field(json, "features"))));

    public final HolderSet<PlacedFeature> f_68090_;

    public SimpleRandomFeatureConfiguration(HolderSet<PlacedFeature> features) {
        this.f_68090_ = features;
    }
}
