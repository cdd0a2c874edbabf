// Stand-in for Minecraft's ItemSupplier: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

public interface ItemSupplier {
    net.minecraft.world.item.ItemStack getItem();
}
