// Stand-in for NeoForge's UnbakedStandaloneModel: only the members that the mod calls.
package net.neoforged.neoforge.client.model.standalone;

import net.minecraft.resources.Identifier;

/** A standalone model before baking: here only the model file it comes from. */
public interface UnbakedStandaloneModel<T> {
    Identifier model();
}
