/*
 * Builds the example world inside this JVM. An integrated server with the seed-1234 levels ticks
 * on its own daemon thread, and the client gets a fresh Voxy instance, an overworld level and a
 * player, on which the Voxy tests then build their render system.
 */
package mobius.voxyseedgen.voxy;

import host.Worlds;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The example host's world for seed 1234, hosted in this JVM as the host builds it. */
final class HostedWorld {
    private HostedWorld() {
    }

    /**
     * Serves the world to the client from an integrated server whose thread runs a tick every {@code tickMillis};
     * the player stands in the overworld at 0.5, 80, 0.5 with a fresh Voxy instance. Returns the player's level.
     */
    static ClientLevel join(Minecraft client, long tickMillis) throws Exception {
        Worlds worlds = new Worlds();
        IntegratedServer server = new IntegratedServer();
        server.setRegistryAccess(worlds.access);
        worlds.addLevels(server, 1234L);
        // The loop ticks, then sleeps; an interrupt during the sleep is the only way it ends.
        Thread serverThread = new Thread(() -> {
            while (true) {
                server.runTick();
                try {
                    Thread.sleep(tickMillis);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }, "Server thread");
        // As a daemon, the server thread never keeps the JVM alive after the tests finish.
        serverThread.setDaemon(true);
        server.setServerThread(serverThread);
        serverThread.start();
        client.setSingleplayerServer(server);

        // Replaces any Voxy instance an earlier test in this JVM installed.
        VoxyCommon.setInstance(new VoxyInstance());
        ClientLevel level = new ClientLevel(Level.f_46428_, new DimensionType(-64, 384), worlds.access);
        client.f_91073_ = level;
        client.f_91074_ = new LocalPlayer(client, level, 0.5, 80, 0.5);
        return level;
    }
}
