// Stand-in for Minecraft's Player: the entity a person plays as.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    /**
     * Minecraft's player takes its id from its game profile; here the id is passed straight in.
     */
    protected Player(UUID uuid) {
        super(uuid);
    }
}
