// Stand-in for Minecraft's SlotAccess: only the members that the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** One slot of an entity, read and written from outside. */
public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
