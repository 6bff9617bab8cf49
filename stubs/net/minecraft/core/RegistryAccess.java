// Stand-in for Minecraft's RegistryAccess: a set of registries, by registry key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryEntry<?>> m_206193_();

    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>m_6632_(key).map(Registry::m_255303_);
    }

    default Frozen m_203557_() {
        // The registries themselves stay unfrozen here, whereas Minecraft's freeze also freezes
        // each one.
        return new ImmutableRegistryAccess(m_206193_().map(RegistryEntry::f_206234_).toList());
    }

    /** A set of every registry held in a registry of registries. */
    static Frozen m_206165_(Registry<? extends Registry<?>> registries) {
        // The registries are copied at call time, so ones added to the root later are not seen.
        // Minecraft's version looks them up in the root on each call.
        List<Registry<?>> all = new java.util.ArrayList<>();
        for (Registry<?> registry : registries) {
            all.add(registry);
        }
        return new ImmutableRegistryAccess(all);
    }

    /** A set that will not change any more. */
    interface Frozen extends RegistryAccess {
        @Override
        default Frozen m_203557_() {
            return this;
        }
    }

    /** One registry with its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> f_206233_, Registry<T> f_206234_) {
        static <T> RegistryEntry<T> of(Registry<T> registry) {
            return new RegistryEntry<>(registry.m_123023_(), registry);
        }
    }

    /** A fixed set of registries, in the order given. */
    final class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) {
                this.registries.put(registry.m_123023_(), registry);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override
        public Stream<RegistryEntry<?>> m_206193_() {
            return registries.values().stream().map(RegistryEntry::of);
        }
    }
}
