// Stand-in for Forge's net.minecraftforge.network.NetworkEvent (plain host replacement, not the game's code).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** How a message reached its handler: the sender (server side only) and the receiving side's work queue. */
    public static class Context {
        private final ServerPlayer sender;
        private final Consumer<Runnable> mainThreadQueue;

        /** Host helper: sender is the sending player for client-to-server, null for server-to-client. */
        public Context(ServerPlayer sender, Consumer<Runnable> mainThreadQueue) {
            this.sender = sender;
            this.mainThreadQueue = mainThreadQueue;
        }

        /** Queues the work onto the receiving side's main thread (the host drains it). */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            mainThreadQueue.accept(() -> {
                try {
                    runnable.run();
                    future.complete(null);
                } catch (RuntimeException | Error e) {
                    future.completeExceptionally(e);
                    throw e;
                }
            });
            return future;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
