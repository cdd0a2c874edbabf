// Stand-in for NeoForge's IPayloadContext: only the members that the mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** Who sent a payload, and how to run work on the game thread for it. */
public interface IPayloadContext {
    /** The player on this end: the sender on the server, the local player on the client. */
    Player player();

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);

    /** Runs the work on the game thread; here that is the calling thread. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }

    default <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        return CompletableFuture.completedFuture(work.get());
    }
}
