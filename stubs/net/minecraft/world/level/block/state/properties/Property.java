// Stand-in for Minecraft's Property: a named block-state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Equality here is identity, with no equals or hashCode override; Minecraft's properties compare
 * equal by name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String m_61708_() {
        return name;
    }

    public Class<T> m_61709_() {
        return type;
    }

    /** Every value, the first being the one a block's default state takes. */
    public abstract List<T> m_6908_();

    /** The written form of a value, as in a state's "Properties". */
    public abstract String m_6940_(T value);

    /** The value written this way, if it is one of this property's. */
    public Optional<T> m_6215_(String written) {
        for (T value : m_6908_()) {
            if (m_6940_(value).equals(written)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "Property{" + name + "}";
    }
}
