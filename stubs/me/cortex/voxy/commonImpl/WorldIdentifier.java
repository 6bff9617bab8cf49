// Stand-in for Voxy's WorldIdentifier: names a world by its dimension key.
package me.cortex.voxy.commonImpl;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class WorldIdentifier {
    private final ResourceKey<Level> key;

    public WorldIdentifier(ResourceKey<Level> key) {
        this.key = key;
    }

    /** The level's identifier, or null for no level. */
    public static WorldIdentifier of(Level level) {
        return level == null ? null : new WorldIdentifier(level.m_46472_());
    }

    public ResourceKey<Level> key() {
        return this.key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WorldIdentifier that && this.key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return "WorldIdentifier[" + this.key + "]";
    }
}
