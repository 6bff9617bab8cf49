// Stand-in for Minecraft's FeatureSorter: the features of every biome gathered per step, each with its index.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureSorter {
    private FeatureSorter() {
    }

    /** Per step, the features in first-seen order over the biomes; a feature's index is its place in that list. */
    public static List<StepFeatureData> m_220603_(final List<Holder<Biome>> biomes,
            final Function<Holder<Biome>, List<HolderSet<PlacedFeature>>> featuresOf) {
        // Keeps first-seen order per step and never checks for clashes, unlike Minecraft, which
        // sorts the features of all biomes into one order and throws on a cycle.
        final List<List<PlacedFeature>> steps = new ArrayList<>();
        for (final Holder<Biome> biome : biomes) {
            final List<HolderSet<PlacedFeature>> perStep = featuresOf.apply(biome);
            for (int step = 0; step < perStep.size(); step++) {
                while (steps.size() <= step) {
                    steps.add(new ArrayList<>());
                }
                for (final Holder<PlacedFeature> feature : perStep.get(step)) {
                    if (!steps.get(step).contains(feature.m_203334_())) {
                        steps.get(step).add(feature.m_203334_());
                    }
                }
            }
        }
        final List<StepFeatureData> result = new ArrayList<>();
        for (final List<PlacedFeature> features : steps) {
            final Map<PlacedFeature, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < features.size(); i++) {
                index.put(features.get(i), i);
            }
            result.add(new StepFeatureData(List.copyOf(features), feature -> index.getOrDefault(feature, -1)));
        }
        return result;
    }

    public record StepFeatureData(List<PlacedFeature> f_220623_, ToIntFunction<PlacedFeature> f_220625_) {
    }
}
