// Stand-in for Minecraft's InkSacItem: only the members that the mod calls.
package net.minecraft.world.item;

public class InkSacItem extends Item {
    public InkSacItem(Item.Properties properties) {
        super(properties);
    }
}
