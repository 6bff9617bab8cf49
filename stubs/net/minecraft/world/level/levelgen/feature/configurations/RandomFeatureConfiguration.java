// Stand-in for Minecraft's RandomFeatureConfiguration: features with chances, and a default.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.WeightedPlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class RandomFeatureConfiguration implements FeatureConfiguration {
    public static final Codec<RandomFeatureConfiguration> CODEC = Codec.of((ops, config) -> {
        JsonObject out = new JsonObject();
        JsonArray features = new JsonArray();
        for (WeightedPlacedFeature entry : config.f_67882_) {
            JsonObject weighted = new JsonObject();
            weighted.add("feature", FeatureCodecs.encode(PlacedFeature.CODEC, ops, entry.f_191172_));
            weighted.addProperty("chance", entry.f_191173_);
            features.add(weighted);
        }
        out.add("features", features);
        out.add("default", FeatureCodecs.encode(PlacedFeature.CODEC, ops, config.f_67883_));
        return out;
    }, (ops, json) -> {
        List<WeightedPlacedFeature> features = new ArrayList<>();
        for (JsonElement entry : FeatureCodecs.field(json, "features").getAsJsonArray()) {
            // Minecraft's codec keeps each chance between 0 and 1; this one takes any float, and
            // in the stub selector a chance of 1 or more always wins, 0 or less never.
            features.add(new WeightedPlacedFeature(
                    FeatureCodecs.decode(PlacedFeature.CODEC, ops, FeatureCodecs.field(entry, "feature")),
                    FeatureCodecs.field(entry, "chance").getAsFloat()));
        }
        return new RandomFeatureConfiguration(features,
                FeatureCodecs.decode(PlacedFeature.CODEC, ops, FeatureCodecs.field(json, "default")));
    });

    public final List<WeightedPlacedFeature> f_67882_;
    public final Holder<PlacedFeature> f_67883_;

    public RandomFeatureConfiguration(List<WeightedPlacedFeature> features, Holder<PlacedFeature> defaultFeature) {
        this.f_67882_ = List.copyOf(features);
        this.f_67883_ = defaultFeature;
    }
}
