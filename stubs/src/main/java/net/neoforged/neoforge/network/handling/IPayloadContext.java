// Stand-in for the host API net.neoforged.neoforge.network.handling.IPayloadContext, written from the mod's calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving player for a client-bound payload, the sending player for a server-bound one. */
    Player player();

    /** True when this payload travels to the client. */
    boolean isClientbound();

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);

    /** The stand-in has no network thread: the work runs at once, and its exceptions reach the sender. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * This also runs at once, and its exceptions are thrown rather than held in the future.
     */
    default <T> CompletableFuture<T> enqueueWork(Supplier<T> task) { return CompletableFuture.completedFuture(task.get()); }
}
