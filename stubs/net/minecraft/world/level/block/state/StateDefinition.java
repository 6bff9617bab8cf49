// Stand-in for Minecraft's StateDefinition: a block's properties and its canonical states.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private final Block owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    // One state object per combination of values, so states can be compared with ==.
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();

    public StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        for (Property<?> property : properties) {
            this.properties.put(property.m_61708_(), property);
        }
    }

    /** The property with this name, or null. */
    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    /** The state with every property at its first value. */
    public BlockState m_61090_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) {
            values.put(property, property.m_6908_().get(0));
        }
        return state(values);
    }

    /**
     * States are made here on first request and then reused; Minecraft's StateDefinition builds
     * every combination of property values when the definition itself is built.
     */
    BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(owner, values));
    }
}
