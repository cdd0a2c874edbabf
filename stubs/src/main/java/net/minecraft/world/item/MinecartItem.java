// Stand-in for Minecraft's MinecartItem: only the members that the mod calls.
package net.minecraft.world.item;

public class MinecartItem extends Item {
    public MinecartItem(Item.Properties properties) {
        super(properties);
    }
}
