// Stand-in for Minecraft's TagManager: where a registry's tags live in a data pack.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public final class TagManager {
    private TagManager() {
    }

    /** "tags/" plus the registry's path, e.g. "tags/worldgen/biome" (the namespace is left out). */
    public static String m_203918_(ResourceKey<? extends Registry<?>> registry) {
        return "tags/" + registry.m_135782_().m_135815_();
    }
}
