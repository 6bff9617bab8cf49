// Stand-in for Forge's NetworkEvent: only its Context, handed to message handlers.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {

    /** The receiving side of one message. */
    public static class Context {
        private final Connection connection;
        /**
         * Stored but not readable here; Forge's Context returns it from getDirection.
         */
        private final NetworkDirection direction;
        private boolean packetHandled;

        public Context(Connection connection, NetworkDirection direction) {
            this.connection = connection;
            this.direction = direction;
        }

        /** The player who sent it, on the server; null on the client. */
        public ServerPlayer getSender() {
            return connection.isClientSide() ? null : connection.player();
        }

        /** Runs the work on the receiving side's main thread (the connection's executor); a failure is rethrown there. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            connection.workExecutor().execute(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException | Error failed) {
                    done.completeExceptionally(failed);
                    throw failed;
                }
            });
            return done;
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }
    }
}
