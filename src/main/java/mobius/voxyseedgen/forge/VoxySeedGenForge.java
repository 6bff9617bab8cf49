/*
 * Forge builds this @Mod class once while loading. The constructor installs ForgePlatform,
 * registers the channel's messages, adds listeners to the game event bus, and finally calls
 * VoxySeedGen.loaded. Installing the platform first means later calls in the constructor, and code
 * they reach through Services, find it. Client-only listeners sit in a nested class that is
 * resolved only when the dist is CLIENT. They forward commands, login and logout, client ticks,
 * and the integrated server's start, stop and ticks to VoxySeedGenClient. The logout listener is
 * added on every side.
 */
package mobius.voxyseedgen.forge;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.VoxySeedGenClient;
import mobius.voxyseedgen.command.SeedGenCommand;
import mobius.voxyseedgen.net.SeedSharing;
import mobius.voxyseedgen.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Forge entry point. Runtime logic lives in {@code VoxySeedGen}/{@code VoxySeedGenClient}. */
@Mod("voxyseedgen")
public final class VoxySeedGenForge {

    public VoxySeedGenForge() {
        // First, so everything after it that goes through Services finds a platform.
        Services.install(new ForgePlatform());

        SeedGenChannel.declare();

        IEventBus gameBus = MinecraftForge.EVENT_BUS;
        // Added on every dist, since dedicated and integrated servers both see players log out.
        gameBus.addListener(VoxySeedGenForge::playerLeft);

        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The only reference to Client, so its client classes stay unresolved on a dedicated
            // server.
            Client.install(gameBus);
        }

        // Runs last, once the platform, channel and listeners are all in place.
        VoxySeedGen.loaded();
    }

    /** Drops what seed sharing keeps about a player who logged out. */
    private static void playerLeft(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players are forgotten; any other entity in the event is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            SeedSharing.forgetPlayer(player.m_20148_());
        }
    }

    /** Client-side wiring. This class name is resolved only on a physical client. */
    private static final class Client {

        static void install(IEventBus gameBus) {
            // Called before the listeners are added, so no event reaches VoxySeedGenClient before
            // it has started.
            VoxySeedGenClient.starting();

            gameBus.addListener(Client::registerCommands);
            gameBus.addListener(Client::joined);
            gameBus.addListener(Client::left);
            gameBus.addListener(Client::clientTick);
            // The integrated server's lifecycle and ticks are followed as well.
            gameBus.addListener(Client::serverStarted);
            gameBus.addListener(Client::serverStopping);
            gameBus.addListener(Client::serverTick);
        }

        private static void registerCommands(RegisterClientCommandsEvent event) {
            // SeedGenCommand.tree receives a printer that sends each output line back to the
            // command's source through m_288197_.
            event.getDispatcher().register(
                    SeedGenCommand.tree((source, line) -> source.m_288197_(() -> line, false)));
        }

        private static void joined(ClientPlayerNetworkEvent.LoggingIn event) {
            VoxySeedGenClient.joined();
        }

        private static void left(ClientPlayerNetworkEvent.LoggingOut event) {
            VoxySeedGenClient.left();
        }

        private static void clientTick(TickEvent.ClientTickEvent event) {
            // Tick events fire in a START and an END phase, so filtering on END runs the client
            // update once per tick, after the game's own.
            if (event.phase == TickEvent.Phase.END) {
                VoxySeedGenClient.tick(Minecraft.m_91087_());
            }
        }

        private static void serverStarted(ServerStartedEvent event) {
            // On a client, these server events come from the integrated server.
            VoxySeedGenClient.serverStarted(event.getServer());
        }

        private static void serverStopping(ServerStoppingEvent event) {
            VoxySeedGenClient.serverStopping(event.getServer());
        }

        private static void serverTick(TickEvent.ServerTickEvent event) {
            // Same END-only filter as the client tick, so the integrated server is updated once
            // per tick.
            if (event.phase == TickEvent.Phase.END) {
                VoxySeedGenClient.serverTick(event.getServer());
            }
        }
    }
}
