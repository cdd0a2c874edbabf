/*
 * Turns a fluid resource into a translatable display name, built from the fluid's registry
 * namespace and path, with its own key when the resource is empty.
 */
package nl.qualero.guhs.feature.techsaus;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/** De naam van een saus voor in een tekst. */
public final class SausTekst {
    private SausTekst() {
    }

    /** De vertaalde naam, bv. {@code fluid.guhs.kaas_saus}; "leeg" zonder saus. */
    public static Component naam(FluidResource saus) {
        // The empty check comes first, so an empty resource never reaches the registry lookup.
        if (saus.isEmpty()) return Component.translatable("gui.guhs.techsaus.leeg");
        Identifier id = BuiltInRegistries.FLUID.getKey(saus.getFluid());
        return Component.translatable("fluid." + id.getNamespace() + "." + id.getPath());
    }
}
