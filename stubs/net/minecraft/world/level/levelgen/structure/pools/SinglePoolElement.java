// Stand-in for Minecraft's SinglePoolElement: one structure template, by name.
package net.minecraft.world.level.levelgen.structure.pools;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    /** Encodes as {"location": template name, "projection": "rigid" or "terrain_matching"}. */
    public static final Codec<SinglePoolElement> f_210410_ = Codec.of((ops, element) -> {
        // Minecraft's codec also writes and reads a "processors" list, which this stub leaves out.
        JsonObject out = new JsonObject();
        out.addProperty("location", element.location.toString());
        out.addProperty("projection", element.m_210539_().getName());
        return out;
    }, (ops, json) -> new SinglePoolElement(
            new ResourceLocation(FeatureCodecs.field(json, "location").getAsString()),
            StructureTemplatePool.Projection.byName(FeatureCodecs.field(json, "projection").getAsString())));

    private final ResourceLocation location;

    public SinglePoolElement(ResourceLocation location, StructureTemplatePool.Projection projection) {
        super(projection);
        this.location = location;
    }

    @Override
    public BoundingBox boundingBox(StructureTemplateManager templates, BlockPos position, Rotation rotation) {
        // A template that cannot be found gives a one-block box here, while Minecraft's element
        // fetches templates with getOrCreate and so gets an empty template instead.
        return templates.m_230407_(location)
                .map(template -> template.boundingBox(position, rotation))
                .orElse(new BoundingBox(position.m_123341_(), position.m_123342_(), position.m_123343_(),
                        position.m_123341_(), position.m_123342_(), position.m_123343_()));
    }

    @Override
    public boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos position,
                         Rotation rotation, BoundingBox box, RandomSource random) {
        StructureTemplate template = templates.m_230407_(location).orElse(null);
        return template != null && template.placeIn(level, position, rotation, box);
    }

    @Override
    public String toString() {
        return "Single[" + location + "]";
    }
}
