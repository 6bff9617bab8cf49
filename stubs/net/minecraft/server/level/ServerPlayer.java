// Stand-in for Minecraft's ServerPlayer: a player on the server, with its level, position and connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final String name;
    private volatile ServerLevel level;
    private volatile double x;
    private volatile double z;
    /** The connection to this player's client (set by the host), or null. */
    public volatile Connection connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(uuid);
        this.server = server;
        this.level = level;
        this.name = name;
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    /** level */
    public ServerLevel m_9236_() {
        return level;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return level;
    }

    /** setServerLevel */
    public void m_284127_(ServerLevel level) {
        this.level = level;
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        // The y argument is dropped in this stub, while Minecraft's setPos keeps all three
        // coordinates.
        this.x = x;
        this.z = z;
    }

    /** chunkPosition */
    public ChunkPos m_146902_() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }
}
