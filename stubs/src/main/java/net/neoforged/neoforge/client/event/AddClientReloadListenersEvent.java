// Stand-in for NeoForge's AddClientReloadListenersEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus: mods add listeners that run when the client's resources are (re)loaded. */
public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, ResourceManagerReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalStateException("Duplicate reload listener " + id);
    }

    public Map<Identifier, ResourceManagerReloadListener> getListeners() {
        return listeners;
    }
}
