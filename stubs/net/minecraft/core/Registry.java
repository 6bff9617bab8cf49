// Stand-in for Minecraft's Registry: entries by key and location, with holders and bound tags.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    /** The value at this location, or null. */
    T m_7745_(ResourceLocation location);

    /** The value under this key, or null. */
    T m_6246_(ResourceKey<T> key);

    /** The location this value is registered under, or null. */
    ResourceLocation m_7981_(T value);

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** The holder of a registered value, or a direct holder for a stranger. */
    Holder<T> m_263177_(T value);

    Set<ResourceLocation> m_6566_();

    Set<ResourceKey<T>> m_214010_();

    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    Stream<Holder.Reference<T>> m_203611_();

    int m_13562_();

    /** Replaces every tag of this registry with the given ones. */
    void m_203652_(Map<TagKey<T>, List<Holder<T>>> tags);

    HolderLookup.RegistryLookup<T> m_255303_();

}
