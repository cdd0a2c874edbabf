// Stand-in for Minecraft's DyeItem: only the members that the mod calls.
package net.minecraft.world.item;

public class DyeItem extends Item {
    public DyeItem(Item.Properties properties) {
        super(properties);
    }
}
