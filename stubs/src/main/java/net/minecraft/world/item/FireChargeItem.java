// Stand-in for Minecraft's FireChargeItem: only the members that the mod calls.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Item.Properties properties) {
        super(properties);
    }
}
