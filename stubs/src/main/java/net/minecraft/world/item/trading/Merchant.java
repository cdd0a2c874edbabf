// Stand-in for Minecraft's Merchant: only the members that the mod calls.
package net.minecraft.world.item.trading;

public interface Merchant {
}
