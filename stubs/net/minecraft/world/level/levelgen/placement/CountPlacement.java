// Stand-in for Minecraft's CountPlacement: repeats the position a drawn number of times.
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public class CountPlacement extends PlacementModifier {
    /**
     * The count is read with no bounds, unlike Minecraft, which only accepts counts from 0 to 256.
     */
    public static final Codec<CountPlacement> CODEC = Codec.of((ops, placement) -> {
        JsonObject out = new JsonObject();
        out.add("count", FeatureCodecs.encode(IntProvider.f_146531_, ops, placement.count));
        return out;
    }, (ops, json) -> new CountPlacement(
            FeatureCodecs.decode(IntProvider.f_146531_, ops, FeatureCodecs.field(json, "count"))));

    private final IntProvider count;

    public CountPlacement(IntProvider count) {
        this.count = count;
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        return IntStream.range(0, count.m_214085_(random)).mapToObj(i -> pos);
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return PlacementModifierType.COUNT;
    }
}
