// Stand-in for NeoForge's RegisterClientExtensionsEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Fired on the mod bus: mods give the client extensions of their items and fluid types. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    /**
     * These maps serve only to catch duplicates and are never read back, unlike NeoForge, where
     * the registered extensions are later looked up for each item or fluid type.
     */
    private final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();
    private final Map<FluidType, IClientFluidTypeExtensions> fluidTypes = new LinkedHashMap<>();

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike i : items) {
            if (this.items.putIfAbsent(i.asItem(), extensions) != null) {
                throw new IllegalStateException("Duplicate item extensions for " + i.asItem());
            }
        }
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... types) {
        for (FluidType t : types) {
            if (fluidTypes.putIfAbsent(t, extensions) != null) throw new IllegalStateException("Duplicate fluid type extensions");
        }
    }
}
