// Stand-in for Minecraft's RandomPatchConfiguration: a feature tried a number of times around a spot.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record RandomPatchConfiguration(int f_67907_, int f_191302_, int f_191303_, Holder<PlacedFeature> f_191304_)
        implements FeatureConfiguration {
    /**
     * Minecraft's codec lets tries, xz_spread and y_spread be left out for 128, 7 and 3; this stub
     * requires all three.
     */
    public static final Codec<RandomPatchConfiguration> CODEC = Codec.of((ops, config) -> {
        JsonObject out = new JsonObject();
        out.addProperty("tries", config.f_67907_);
        out.addProperty("xz_spread", config.f_191302_);
        out.addProperty("y_spread", config.f_191303_);
        out.add("feature", FeatureCodecs.encode(PlacedFeature.CODEC, ops, config.f_191304_));
        return out;
    }, (ops, json) -> new RandomPatchConfiguration(
            FeatureCodecs.field(json, "tries").getAsInt(),
            FeatureCodecs.field(json, "xz_spread").getAsInt(),
            FeatureCodecs.field(json, "y_spread").getAsInt(),
            FeatureCodecs.decode(PlacedFeature.CODEC, ops, FeatureCodecs.field(json, "feature"))));
}
