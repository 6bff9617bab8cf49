// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterLists: the keys of the two presets.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Makes the nether and overworld preset keys in the minecraft namespace.
 */
public final class MultiNoiseBiomeSourceParameterLists {
    public static final ResourceKey<MultiNoiseBiomeSourceParameterList> f_273830_ = key("nether");
    public static final ResourceKey<MultiNoiseBiomeSourceParameterList> f_273878_ = key("overworld");

    private MultiNoiseBiomeSourceParameterLists() {
    }

    private static ResourceKey<MultiNoiseBiomeSourceParameterList> key(final String name) {
        return ResourceKey.m_135785_(Registries.f_273919_, new ResourceLocation("minecraft", name));
    }
}
