// Stand-in for Minecraft's StraightTrunkPlacer: a straight column of logs with foliage at its top.
package net.minecraft.world.level.levelgen.feature.trunkplacers;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;

public class StraightTrunkPlacer extends TrunkPlacer {
    public static final Codec<StraightTrunkPlacer> CODEC = Codec.of((ops, placer) -> {
        JsonObject out = new JsonObject();
        out.addProperty("base_height", placer.baseHeight);
        out.addProperty("height_rand_a", placer.heightRandA);
        out.addProperty("height_rand_b", placer.heightRandB);
        return out;
    }, (ops, json) -> new StraightTrunkPlacer(
            FeatureCodecs.field(json, "base_height").getAsInt(),
            FeatureCodecs.field(json, "height_rand_a").getAsInt(),
            FeatureCodecs.field(json, "height_rand_b").getAsInt()));

    public StraightTrunkPlacer(int baseHeight, int heightRandA, int heightRandB) {
        super(baseHeight, heightRandA, heightRandB);
    }

    @Override
    protected String type() {
        return "minecraft:straight_trunk_placer";
    }

    @Override
    public List<FoliagePlacer.FoliageAttachment> m_213934_(LevelSimulatedReader level,
            BiConsumer<BlockPos, BlockState> logs, RandomSource random, int height, BlockPos origin,
            TreeConfiguration config) {
        // Logs are set at every height with no check of what is there and no dirt below the
        // origin, unlike Minecraft, which sets dirt under the trunk and only replaces blocks a
        // tree may grow into.
        for (int dy = 0; dy < height; dy++) {
            BlockPos at = new BlockPos(origin.m_123341_(), origin.m_123342_() + dy, origin.m_123343_());
            logs.accept(at, config.f_68185_.m_213972_(random, at));
        }
        BlockPos top = new BlockPos(origin.m_123341_(), origin.m_123342_() + height, origin.m_123343_());
        return List.of(new FoliagePlacer.FoliageAttachment(top, 0, false));
    }
}
