// Stand-in for Minecraft's BuiltInRegistries: the registries filled in code (blocks, feature types, ...).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

public final class BuiltInRegistries {
    /** The registry of registries: every registry below is entered in it. */
    public static final MappedRegistry<Registry<?>> f_257047_ =
            new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("root")));
    public static final MappedRegistry<Block> f_256975_ = add(Registries.BLOCK);
    public static final MappedRegistry<Feature<?>> f_256810_ = add(Registries.FEATURE);
    public static final MappedRegistry<PlacementModifierType<?>> f_256986_ = add(Registries.PLACEMENT_MODIFIER_TYPE);

    static {
        // Blocks and features register themselves when their classes load; loading them here means
        // a lookup by name finds them even when nothing has touched those classes yet.
        load(Blocks.class);
        load(Feature.class);
        load(PlacementModifierType.class);
    }

    private BuiltInRegistries() {
    }

    private static void load(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static <T> MappedRegistry<T> add(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        f_257047_.register(key.m_135782_(), registry);
        return registry;
    }
}
