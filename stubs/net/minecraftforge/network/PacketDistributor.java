// Stand-in for Forge's PacketDistributor: picks the connections a server message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** To one player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            player -> player.connection == null ? List.of() : List.of(player.connection));

    private final Function<T, List<Connection>> connections;

    private PacketDistributor(Function<T, List<Connection>> connections) {
        this.connections = connections;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(connections.apply(input.get()));
    }

    /** The connections a message is sent on. */
    public record PacketTarget(List<Connection> connections) {
    }
}
