// Stand-in for Minecraft's HeightmapPlacement: moves the position onto the surface by a heightmap.
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public class HeightmapPlacement extends PlacementModifier {
    public static final Codec<HeightmapPlacement> CODEC = Codec.of((ops, placement) -> {
        JsonObject out = new JsonObject();
        out.addProperty("heightmap", placement.heightmap.name());
        return out;
    }, (ops, json) -> new HeightmapPlacement(
            Heightmap.Types.valueOf(FeatureCodecs.field(json, "heightmap").getAsString())));

    private final Heightmap.Types heightmap;

    public HeightmapPlacement(Heightmap.Types heightmap) {
        this.heightmap = heightmap;
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = context.height(heightmap, pos.m_123341_(), pos.m_123343_());
        // A column with nothing in it places nothing.
        return y > context.minBuildHeight()
                ? Stream.of(new BlockPos(pos.m_123341_(), y, pos.m_123343_()))
                : Stream.empty();
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return PlacementModifierType.HEIGHTMAP;
    }
}
