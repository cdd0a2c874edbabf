// Stand-in for Minecraft's ArmorStandItem: only the members that the mod calls.
package net.minecraft.world.item;

public class ArmorStandItem extends Item {
    public ArmorStandItem(Item.Properties properties) {
        super(properties);
    }
}
