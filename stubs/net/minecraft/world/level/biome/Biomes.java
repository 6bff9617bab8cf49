// Stand-in for Minecraft's Biomes: the biome keys this mod names.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Makes a subset of the game's biome keys, each in the minecraft namespace of the biome registry;
 * biomes such as forest, river or ocean have no constant here, unlike the game's Biomes.
 */
public final class Biomes {
    public static final ResourceKey<Biome> f_48202_ = key("plains");
    public static final ResourceKey<Biome> f_186754_ = key("meadow");
    public static final ResourceKey<Biome> f_48203_ = key("desert");
    public static final ResourceKey<Biome> f_48157_ = key("savanna");
    public static final ResourceKey<Biome> f_186761_ = key("snowy_plains");
    public static final ResourceKey<Biome> f_48206_ = key("taiga");
    public static final ResourceKey<Biome> f_48152_ = key("snowy_taiga");
    public static final ResourceKey<Biome> f_186756_ = key("snowy_slopes");
    public static final ResourceKey<Biome> f_186755_ = key("grove");
    public static final ResourceKey<Biome> f_186757_ = key("frozen_peaks");
    public static final ResourceKey<Biome> f_186758_ = key("jagged_peaks");
    public static final ResourceKey<Biome> f_186759_ = key("stony_peaks");
    public static final ResourceKey<Biome> f_186760_ = key("stony_shore");
    public static final ResourceKey<Biome> f_186753_ = key("wooded_badlands");
    public static final ResourceKey<Biome> f_48159_ = key("badlands");
    public static final ResourceKey<Biome> f_48194_ = key("eroded_badlands");
    public static final ResourceKey<Biome> f_48182_ = key("ice_spikes");
    public static final ResourceKey<Biome> f_48215_ = key("mushroom_fields");
    public static final ResourceKey<Biome> f_48172_ = key("deep_frozen_ocean");
    public static final ResourceKey<Biome> f_48211_ = key("frozen_ocean");
    public static final ResourceKey<Biome> f_48212_ = key("frozen_river");
    public static final ResourceKey<Biome> f_48166_ = key("warm_ocean");
    public static final ResourceKey<Biome> f_48167_ = key("lukewarm_ocean");
    public static final ResourceKey<Biome> f_48170_ = key("deep_lukewarm_ocean");
    public static final ResourceKey<Biome> f_48151_ = key("dark_forest");
    public static final ResourceKey<Biome> f_48149_ = key("birch_forest");
    public static final ResourceKey<Biome> f_186762_ = key("old_growth_birch_forest");
    public static final ResourceKey<Biome> f_186763_ = key("old_growth_pine_taiga");
    public static final ResourceKey<Biome> f_186764_ = key("old_growth_spruce_taiga");
    public static final ResourceKey<Biome> f_48222_ = key("jungle");
    public static final ResourceKey<Biome> f_48197_ = key("bamboo_jungle");
    public static final ResourceKey<Biome> f_186769_ = key("sparse_jungle");
    public static final ResourceKey<Biome> f_271432_ = key("cherry_grove");
    public static final ResourceKey<Biome> f_220595_ = key("mangrove_swamp");
    public static final ResourceKey<Biome> f_48207_ = key("swamp");
    public static final ResourceKey<Biome> f_186767_ = key("windswept_forest");
    public static final ResourceKey<Biome> f_186765_ = key("windswept_hills");
    public static final ResourceKey<Biome> f_186766_ = key("windswept_gravelly_hills");
    public static final ResourceKey<Biome> f_48209_ = key("nether_wastes");
    public static final ResourceKey<Biome> f_48199_ = key("soul_sand_valley");
    public static final ResourceKey<Biome> f_48200_ = key("crimson_forest");
    public static final ResourceKey<Biome> f_48201_ = key("warped_forest");
    public static final ResourceKey<Biome> f_48175_ = key("basalt_deltas");
    public static final ResourceKey<Biome> f_48210_ = key("the_end");
    public static final ResourceKey<Biome> f_48164_ = key("end_highlands");
    public static final ResourceKey<Biome> f_48163_ = key("end_midlands");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(final String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", name));
    }
}
