// Stand-in for Minecraft's PlacementModifierType: a kind of placement modifier, with its codec.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.FeatureCodecs;

public final class PlacementModifierType<P extends PlacementModifier> {
    /**
     * Only four types are registered, unlike Minecraft, which also registers biome, height_range,
     * random_offset and other modifiers, so their names find no codec here.
     */
    public static final PlacementModifierType<CountPlacement> COUNT = register("count", CountPlacement.CODEC);
    public static final PlacementModifierType<RarityFilter> RARITY_FILTER = register("rarity_filter", RarityFilter.CODEC);
    public static final PlacementModifierType<InSquarePlacement> IN_SQUARE = register("in_square", InSquarePlacement.CODEC);
    public static final PlacementModifierType<HeightmapPlacement> HEIGHTMAP = register("heightmap", HeightmapPlacement.CODEC);

    private final Codec<P> codec;

    public PlacementModifierType(Codec<P> codec) {
        this.codec = codec;
    }

    public Codec<P> codec() {
        return codec;
    }

    /** Registers a modifier type under "minecraft:name" in the placement modifier type registry. */
    public static <P extends PlacementModifier> PlacementModifierType<P> register(String name, Codec<P> codec) {
        PlacementModifierType<P> type = new PlacementModifierType<>(codec);
        BuiltInRegistries.f_256986_.register(new ResourceLocation(FeatureCodecs.name(name)), type);
        return type;
    }

    /** The registered type of this name, or null; the built-in ones are registered first. */
    static PlacementModifierType<?> byName(String name) {
        return BuiltInRegistries.f_256986_.m_7745_(new ResourceLocation(FeatureCodecs.name(name)));
    }
}
