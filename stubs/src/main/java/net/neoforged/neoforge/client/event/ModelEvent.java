// Stand-in for NeoForge's ModelEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import net.neoforged.neoforge.client.model.standalone.UnbakedStandaloneModel;

/** The model loading events. */
public abstract class ModelEvent extends Event {
    /** Fired on the mod bus: mods name the models to bake on their own. */
    public static class RegisterStandalone extends ModelEvent implements IModBusEvent {
        private final Map<StandaloneModelKey<?>, UnbakedStandaloneModel<?>> models = new LinkedHashMap<>();

        public <T> void register(StandaloneModelKey<T> key, UnbakedStandaloneModel<T> model) {
            if (models.putIfAbsent(key, model) != null) throw new IllegalStateException("Duplicate standalone model " + key);
        }

        public Map<StandaloneModelKey<?>, UnbakedStandaloneModel<?>> getModels() {
            return models;
        }
    }
}
