// Stand-in for FML's FMLCommonSetupEvent: fired on the mod bus after registration.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    /** Runs the work on the main thread; the stand-in loader is single-threaded, so at once. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // An exception from the work is thrown straight to the caller, not completed into the
        // future as in FML.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
