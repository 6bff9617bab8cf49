// Stand-in for Minecraft's BlobFoliagePlacer: square layers of leaves, one narrower on top, corners trimmed.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public class BlobFoliagePlacer extends FoliagePlacer {
    public static final Codec<BlobFoliagePlacer> CODEC = Codec.of((ops, placer) -> {
        JsonObject out = new JsonObject();
        out.add("radius", FeatureCodecs.encode(IntProvider.f_146531_, ops, placer.radius));
        out.add("offset", FeatureCodecs.encode(IntProvider.f_146531_, ops, placer.offset));
        out.addProperty("height", placer.height);
        return out;
    }, (ops, json) -> new BlobFoliagePlacer(
            FeatureCodecs.decode(IntProvider.f_146531_, ops, FeatureCodecs.field(json, "radius")),
            FeatureCodecs.decode(IntProvider.f_146531_, ops, FeatureCodecs.field(json, "offset")),
            FeatureCodecs.field(json, "height").getAsInt()));

    private final int height;

    public BlobFoliagePlacer(IntProvider radius, IntProvider offset, int height) {
        super(radius, offset);
        this.height = height;
    }

    @Override
    protected String type() {
        return "minecraft:blob_foliage_placer";
    }

    @Override
    public int m_214116_(RandomSource random, int treeHeight, TreeConfiguration config) {
        return height;
    }

    @Override
    protected void placeFoliage(LevelSimulatedReader level, FoliageSetter leaves, RandomSource random,
                                TreeConfiguration config, FoliageAttachment attachment,
                                int foliageHeight, int foliageRadius, int offset) {
        BlockPos top = attachment.pos();
        // Minecraft's blob sets one layer more than the foliage height, widens its layers
        // gradually going down rather than only below the top, and widens for a double trunk; this
        // stub does none of these.
        for (int layer = 0; layer < foliageHeight; layer++) {
            int y = top.m_123342_() + offset - layer;
            // The top layer is one narrower than the rest.
            int r = Math.max(0, foliageRadius + attachment.radiusOffset() - (layer == 0 ? 1 : 0));
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    boolean corner = r > 0 && Math.abs(dx) == r && Math.abs(dz) == r;
                    if (corner && (layer == 0 || random.m_188503_(2) == 0)) {
                        continue;
                    }
                    leaf(level, leaves, random, config, new BlockPos(top.m_123341_() + dx, y, top.m_123343_() + dz));
                }
            }
        }
    }
}
