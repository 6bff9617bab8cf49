// Stand-in for Minecraft's RegistryOps: data ops that also carry registry lookups, so codecs can refer to entries.
package net.minecraft.resources;

import java.util.Optional;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookups;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookups) {
        this.delegate = delegate;
        this.lookups = lookups;
    }

    public static <T> RegistryOps<T> m_255058_(DynamicOps<T> delegate, HolderLookup.Provider lookups) {
        return new RegistryOps<>(delegate, lookups);
    }

    /** The format these ops write (JsonOps here). */
    public DynamicOps<T> delegate() {
        return delegate;
    }

    /** The lookup of one registry, for codecs that read or write entries by name. */
    public <E> Optional<HolderLookup.RegistryLookup<E>> lookup(ResourceKey<? extends Registry<? extends E>> registry) {
        return lookups.m_254861_(registry);
    }

    @Override
    public String toString() {
        return "RegistryOps over " + delegate;
    }
}
