// Stand-in for Minecraft's HolderLookup: a getter that can also list what it holds.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> m_214062_();

    default Stream<ResourceKey<T>> m_255209_() {
        return m_214062_().map(Holder.Reference::m_205785_);
    }

    /** A lookup over one registry. */
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    /** Lookups for several registries, by registry key. */
    interface Provider {
        <T> Optional<RegistryLookup<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>m_254861_(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
        }
    }
}
