// Stand-in for Minecraft's InSquarePlacement: moves the position to a random column of its chunk.
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class InSquarePlacement extends PlacementModifier {
    public static final Codec<InSquarePlacement> CODEC = Codec.of((ops, placement) -> new JsonObject(),
            (ops, json) -> new InSquarePlacement());

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        int x = random.m_188503_(16) + pos.m_123341_();
        int z = random.m_188503_(16) + pos.m_123343_();
        return Stream.of(new BlockPos(x, pos.m_123342_(), z));
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return PlacementModifierType.IN_SQUARE;
    }
}
