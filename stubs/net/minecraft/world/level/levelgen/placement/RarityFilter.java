// Stand-in for Minecraft's RarityFilter: keeps the position one time in "chance".
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public class RarityFilter extends PlacementModifier {
    public static final Codec<RarityFilter> CODEC = Codec.of((ops, filter) -> {
        JsonObject out = new JsonObject();
        out.addProperty("chance", filter.chance);
        return out;
    }, (ops, json) -> new RarityFilter(FeatureCodecs.field(json, "chance").getAsInt()));

    private final int chance;

    public RarityFilter(int chance) {
        this.chance = chance;
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        // Minecraft keeps the position when a random float is below 1/chance, while this stub
        // draws an int instead.
        return chance <= 1 || random.m_188503_(chance) == 0 ? Stream.of(pos) : Stream.empty();
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return PlacementModifierType.RARITY_FILTER;
    }
}
