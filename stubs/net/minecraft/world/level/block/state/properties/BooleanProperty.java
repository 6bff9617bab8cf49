// Stand-in for Minecraft's BooleanProperty: false or true.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty m_61465_(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> m_6908_() {
        // False comes first here, so a default state built from first values holds false;
        // Minecraft's BooleanProperty lists true first.
        return List.of(false, true);
    }

    @Override
    public String m_6940_(Boolean value) {
        return value.toString();
    }
}
