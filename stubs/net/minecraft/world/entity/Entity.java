// Stand-in for Minecraft's Entity: something in a world with its own id.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;

    /**
     * Minecraft's constructor takes an entity type and a level and picks a random id itself; here
     * the caller passes the id.
     */
    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }
}
