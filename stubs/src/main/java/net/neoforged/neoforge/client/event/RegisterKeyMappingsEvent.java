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

    /** Adds the binding to the client's options, where the controls screen and the game look for bindings. */
    public void register(KeyMapping mapping) {
        mappings.add(mapping);
        net.minecraft.client.Options options = net.minecraft.client.Minecraft.getInstance().options;
        options.keyMappings = java.util.Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        options.keyMappings[options.keyMappings.length - 1] = mapping;
    }

    public void registerCategory(KeyMapping.Category category) { categories.add(category); }

    public List<KeyMapping> getMappings() { return mappings; }

    public List<KeyMapping.Category> getCategories() { return categories; }
}
