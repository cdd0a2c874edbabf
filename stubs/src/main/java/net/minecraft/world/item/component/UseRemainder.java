// Stand-in for Minecraft's UseRemainder: only the members that the mod calls.
package net.minecraft.world.item.component;

/** What an item turns into once used up (a bowl for a stew). */
public record UseRemainder(net.minecraft.world.item.ItemStack convertInto) {
}
