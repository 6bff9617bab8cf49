// Stand-in for Forge's SimpleChannel: messages are encoded to bytes, carried over the in-process Connection to its
// peer, decoded there and handed to the handler.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Class<?>, Message<?>> byClass = new ConcurrentHashMap<>();
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepts,
            Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        byClass.put(type, message);
        byIndex.put(index, message);
    }

    /** Whether the other end of this connection offers this channel at a version this side accepts. */
    public boolean isRemotePresent(Connection connection) {
        Connection peer = connection.peer();
        String remote = peer == null ? null : peer.channelVersion(name);
        if (remote == null) return false;
        return connection.isClientSide() ? clientAccepts.test(remote) : serverAccepts.test(remote);
    }

    /** Sends to the server this client is connected to. */
    public <M> void sendToServer(M message) {
        ClientPacketListener listener = Minecraft.m_91087_() == null ? null : Minecraft.m_91087_().m_91403_();
        if (listener != null) sendOn(listener.m_104910_(), message);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (Connection connection : target.connections()) sendOn(connection, message);
    }

    /** Encodes on this end and delivers to the peer; dropped when the peer does not offer this channel. */
    @SuppressWarnings("unchecked")
    private <M> void sendOn(Connection connection, M message) {
        Connection peer = connection.peer();
        if (peer == null || peer.channelVersion(name) == null) return;
        Message<M> kind = (Message<M>) byClass.get(message.getClass());
        if (kind == null) throw new IllegalArgumentException("Message " + message.getClass() + " is not registered");
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        out.m_130130_(kind.index());
        kind.encoder().accept(message, out);
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        // Delivered at once on the sending thread, so the handler has run before send returns; in
        // Forge the bytes go over the network and the receiving side's handler runs later on its
        // network thread.
        receive(peer, bytes);
    }

    /** What the receiving end does with the bytes: decode by index and run the handler. */
    private void receive(Connection at, byte[] bytes) {
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        Message<?> kind = byIndex.get(in.m_130242_());
        // An unknown index is dropped silently, where Forge logs an error for a discriminator it
        // does not know.
        if (kind == null) return;
        handle(kind, in, at);
    }

    private <M> void handle(Message<M> kind, FriendlyByteBuf in, Connection at) {
        NetworkDirection direction = at.isClientSide() ? NetworkDirection.PLAY_TO_CLIENT : NetworkDirection.PLAY_TO_SERVER;
        if (kind.direction().isPresent() && kind.direction().get() != direction) return;
        M message = kind.decoder().apply(in);
        NetworkEvent.Context context = new NetworkEvent.Context(at, direction);
        kind.handler().accept(message, () -> context);
    }
}
