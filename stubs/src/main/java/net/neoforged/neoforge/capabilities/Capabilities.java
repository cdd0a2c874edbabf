// Stand-in for NeoForge's Capabilities: only the members that the mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class Item {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static final BlockCapability<ResourceHandler<ItemResource>, Direction> BLOCK =
                (BlockCapability) BlockCapability.createSided(
                        net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "item_handler"), ResourceHandler.class);

        private Item() {
        }
    }

    public static final class Fluid {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static final BlockCapability<ResourceHandler<FluidResource>, Direction> BLOCK =
                (BlockCapability) BlockCapability.createSided(
                        net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), ResourceHandler.class);

        private Fluid() {
        }
    }
}
