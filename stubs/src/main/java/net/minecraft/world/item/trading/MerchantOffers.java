// Stand-in for Minecraft's MerchantOffers: only the members that the mod calls.
package net.minecraft.world.item.trading;

public class MerchantOffers {
}
