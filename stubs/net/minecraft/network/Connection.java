// Stand-in for Minecraft's network Connection: one end of an in-process link; the host pairs a client end with a
// server end and says which mod channels each end offers.
package net.minecraft.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class Connection {
    private final boolean clientSide;
    private final Map<ResourceLocation, String> channels = new ConcurrentHashMap<>();
    private volatile Connection peer;
    private volatile ServerPlayer player;
    private volatile Executor work = Runnable::run;

    /** clientSide: whether this is the client's end (which receives PLAY_TO_CLIENT messages). */
    public Connection(boolean clientSide) {
        this.clientSide = clientSide;
    }

    /** Links a client end and a server end to each other. */
    public static void pair(Connection client, Connection server) {
        client.peer = server;
        server.peer = client;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** The other end, or null when not connected. */
    public Connection peer() {
        return peer;
    }

    /** This end offers a mod channel at the given version (a side with the mod declares its channels). */
    public void declareChannel(ResourceLocation name, String version) {
        channels.put(name, version);
    }

    /** Offers every channel the loaded mods made, as a side with the mods does. */
    public void declareModChannels() {
        for (SimpleChannel channel : NetworkRegistry.channels()) declareChannel(channel.getName(), channel.getVersion());
    }

    /** The version of a channel this end offers, or null. */
    public String channelVersion(ResourceLocation name) {
        return channels.get(name);
    }

    /** On a server end: the player this connection belongs to. */
    public ServerPlayer player() {
        return player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /** Where received messages queue their game work (the receiving side's main thread; runs at once by default). */
    public Executor workExecutor() {
        return work;
    }

    public void setWorkExecutor(Executor work) {
        this.work = work;
    }
}
