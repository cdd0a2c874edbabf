// Stand-in for NeoForge's StandaloneModelKey: only the members that the mod calls.
package net.neoforged.neoforge.client.model.standalone;

import java.util.function.Supplier;

/** Names a model that is baked on its own (not for a block state or item), of type T once baked. */
public class StandaloneModelKey<T> {
    private final Supplier<String> name;

    public StandaloneModelKey(Supplier<String> name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name.get();
    }
}
