// Stand-in for NeoForge's RegisterGuiLayersEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Fired on the mod bus: mods add HUD layers, in order, relative to the game's own. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** A layer and where it goes. */
    public record Entry(Identifier id, GuiLayer layer, String where, Identifier other) {
    }

    private final List<Entry> layers = new ArrayList<>();

    public List<Entry> getLayers() { return layers; }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) { layers.add(new Entry(id, layer, "above", other)); }

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) { layers.add(new Entry(id, layer, "below", other)); }

    public void registerAboveAll(Identifier id, GuiLayer layer) { layers.add(new Entry(id, layer, "top", null)); }

    public void registerBelowAll(Identifier id, GuiLayer layer) { layers.add(new Entry(id, layer, "bottom", null)); }
}
