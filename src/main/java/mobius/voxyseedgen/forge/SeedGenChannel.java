/*
 * Declares one Forge SimpleChannel and three records that carry already serialized SeedShare
 * bytes: ClientMods goes from client to server, while World and Refusal go from server to client.
 * declare must run before any message is sent or received, because it binds each record to its id,
 * encoder, decoder, handler and direction. Each handler decodes the bytes on the network thread
 * and drops the message if decoding fails. Otherwise it hands the decoded value to the matching
 * SeedSharing method through enqueueWork, so the shared state is only touched on the main thread.
 * Every handler path marks the packet handled.
 */
package mobius.voxyseedgen.forge;

import java.util.Optional;
import java.util.function.Supplier;

import mobius.voxyseedgen.VoxySeedGen;
import mobius.voxyseedgen.net.SeedShare;
import mobius.voxyseedgen.net.SeedSharing;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The channel that carries seed sharing messages between client and server.
 */
public final class SeedGenChannel {

    /**
     * Both ends compare this string; a peer with a different value is refused, but a peer without
     * the channel at all is still accepted.
     */
    private static final String PROTOCOL = "1";

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("voxyseedgen", "share"),
            () -> PROTOCOL,
            // A side without this channel is still accepted on both ends.
            NetworkRegistry.acceptMissingOr(PROTOCOL),
            NetworkRegistry.acceptMissingOr(PROTOCOL));

    /** What a client tells the server about its mods. */
    public record ClientMods(byte[] bytes) {
    }

    /** The world the server shares with a client. */
    public record World(byte[] bytes) {
    }

    /**
     * The server turns the client down.
     */
    public record Refusal(byte[] bytes) {
    }

    private SeedGenChannel() {
    }

    /** Whether the server on this connection has our channel. */
    static boolean serverHasSeedGen(Connection connection) {
        try {
            // A null connection or any error gives false, so callers may ask before a connection
            // is fully set up.
            return connection != null && CHANNEL.isRemotePresent(connection);
        } catch (RuntimeException | LinkageError notConnected) {
            return false;
        }
    }

    static void sendToServer(ClientMods mine) {
        CHANNEL.sendToServer(mine);
    }

    static void send(ServerPlayer player, World world) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), world);
    }

    static void send(ServerPlayer player, Refusal refusal) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), refusal);
    }

    public static void declare() {
        // Ids 0, 1 and 2 identify the message on the wire, so both sides must register the same
        // record under the same id; each encoder and decoder pair must stay symmetric, with
        // m_130087_ writing the bytes and m_130052_ reading them back.
        CHANNEL.registerMessage(0, ClientMods.class, (message, buf) -> buf.m_130087_(message.bytes()),
                buf -> new ClientMods(buf.m_130052_()), SeedGenChannel::onClientMods,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, World.class, (message, buf) -> buf.m_130087_(message.bytes()),
                buf -> new World(buf.m_130052_()), SeedGenChannel::onWorld,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, Refusal.class, (message, buf) -> buf.m_130087_(message.bytes()),
                buf -> new Refusal(buf.m_130052_()), SeedGenChannel::onRefusal,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    private static void onClientMods(ClientMods message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // getSender is null when the message did not come from a player, and such messages are
        // marked handled and ignored.
        ServerPlayer player = ctx.getSender();
        if (player != null) {
            SeedShare.ClientMods theirs;
            try {
                // Decoding here, before enqueueing, lets an unreadable payload be logged and
                // dropped without ever reaching SeedSharing.
                theirs = SeedShare.readClientMods(message.bytes());
            } catch (RuntimeException otherVersion) {
                VoxySeedGen.LOGGER.info(
                        "Voxy SeedGen cannot read what {} sent, so its world is not shared with them: {}",
                        player.m_7755_().getString(), otherVersion.getMessage());
                ctx.setPacketHandled(true);
                return;
            }
            // The player, its server from m_20194_ and the decoded value are captured now, and
            // SeedSharing runs later on the main thread.
            ctx.enqueueWork(() -> SeedSharing.onClientMods(player, player.m_20194_(), theirs));
        }
        ctx.setPacketHandled(true);
    }

    private static void onWorld(World message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        SeedShare.World world;
        try {
            world = SeedShare.readWorld(message.bytes());
        } catch (RuntimeException otherVersion) {
            // Unlike ClientMods there is no sender check; a World message is read on the client
            // from the server connection.
            VoxySeedGen.LOGGER.info("Voxy SeedGen cannot read what this server sent: {}", otherVersion.getMessage());
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> SeedSharing.onWorld(world));
        ctx.setPacketHandled(true);
    }

    private static void onRefusal(Refusal message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        SeedShare.Refusal refusal;
        try {
            refusal = SeedShare.readRefusal(message.bytes());
        } catch (RuntimeException otherVersion) {
            // An unreadable refusal is dropped silently, with no log line.
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> SeedSharing.onRefused(refusal));
        ctx.setPacketHandled(true);
    }
}
