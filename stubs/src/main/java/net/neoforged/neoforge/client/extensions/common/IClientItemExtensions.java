// Stand-in for NeoForge's IClientItemExtensions: only the members that the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** How an item looks and behaves on the client. */
public interface IClientItemExtensions {
    /** The overlay drawn while the item is used as a scope, or null for none. */
    @Nullable
    default Identifier getScopeOverlayTexture(ItemStack stack) {
        return null;
    }
}
