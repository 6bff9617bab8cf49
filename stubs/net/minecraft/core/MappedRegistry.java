// Stand-in for Minecraft's MappedRegistry: the one Registry implementation, filled by register().
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T>, HolderLookup.RegistryLookup<T> {
    /**
     * The entries, replaced whole on each registration so that the many reading threads never
     * need a lock (registrations are few and come first).
     */
    private record Entries<T>(Map<ResourceLocation, Holder.Reference<T>> byLocation,
            Map<T, Holder.Reference<T>> byValue) {
    }

    private final ResourceKey<? extends Registry<T>> key;
    private volatile Entries<T> entries = new Entries<>(Map.of(), Map.of());

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds a value under a key; a later value for the same key replaces the earlier one. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entry, T value) {
        // Registrations are never refused here. Minecraft's registry throws once it is frozen, and
        // this one has no freezing.
        Holder.Reference<T> holder = new Holder.Reference<>(entry, value);
        Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>(entries.byLocation());
        Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>(entries.byValue());
        Holder.Reference<T> old = byLocation.put(entry.m_135782_(), holder);
        if (old != null) {
            byValue.remove(old.m_203334_());
        }
        byValue.put(value, holder);
        entries = new Entries<>(Collections.unmodifiableMap(byLocation), byValue);
        return holder;
    }

    /** Adds a value under a location in this registry. */
    public Holder.Reference<T> register(ResourceLocation location, T value) {
        return register(ResourceKey.m_135785_(key, location), value);
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public T m_7745_(ResourceLocation location) {
        Holder.Reference<T> holder = location == null ? null : entries.byLocation().get(location);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public T m_6246_(ResourceKey<T> entry) {
        return entry == null ? null : m_7745_(entry.m_135782_());
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = entries.byValue().get(value);
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entry) {
        return Optional.ofNullable(entry == null ? null : entries.byLocation().get(entry.m_135782_()));
    }

    @Override
    public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> entry) {
        return m_203636_(entry);
    }

    @Override
    public Holder<T> m_263177_(T value) {
        Holder.Reference<T> holder = entries.byValue().get(value);
        return holder != null ? holder : Holder.m_205709_(value);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return entries.byLocation().keySet();
    }

    @Override
    public Set<ResourceKey<T>> m_214010_() {
        return entries.byLocation().values().stream().map(Holder.Reference::m_205785_)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        // This builds a fresh copy on each call, unlike Minecraft's registry, which returns an
        // unmodifiable live view.
        Set<Map.Entry<ResourceKey<T>, T>> all = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : entries.byLocation().values()) {
            all.add(new AbstractMap.SimpleImmutableEntry<>(holder.m_205785_(), holder.m_203334_()));
        }
        return all;
    }

    @Override
    public Stream<Holder.Reference<T>> m_203611_() {
        return entries.byLocation().values().stream();
    }

    @Override
    public Stream<Holder.Reference<T>> m_214062_() {
        return m_203611_();
    }

    @Override
    public int m_13562_() {
        return entries.byLocation().size();
    }

    @Override
    public synchronized void m_203652_(Map<TagKey<T>, List<Holder<T>>> bound) {
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new IdentityHashMap<>();
        for (Holder.Reference<T> holder : entries.byLocation().values()) {
            perHolder.put(holder, new LinkedHashSet<>());
        }
        bound.forEach((tag, holders) -> {
            for (Holder<T> holder : holders) {
                // Direct holders and holders from outside this registry are skipped silently here,
                // whereas Minecraft's registry throws for them.
                if (holder instanceof Holder.Reference<T> reference && perHolder.containsKey(reference)) {
                    perHolder.get(reference).add(tag);
                }
            }
        });
        perHolder.forEach(Holder.Reference::bindTags);
    }

    @Override
    public HolderLookup.RegistryLookup<T> m_255303_() {
        return this;
    }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> holder : entries.byLocation().values()) {
            values.add(holder.m_203334_());
        }
        return values.iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
