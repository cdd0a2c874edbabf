// Stand-in for NeoForge's RegisterKeyMappingsEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus: mods give their key bindings and categories. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public void register(KeyMapping mapping) { mappings.add(mapping); }

    public void registerCategory(KeyMapping.Category category) { categories.add(category); }

    public List<KeyMapping> getMappings() { return mappings; }

    public List<KeyMapping.Category> getCategories() { return categories; }
}
