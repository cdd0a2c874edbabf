// Stand-in for Minecraft's HoneycombItem: only the members that the mod calls.
package net.minecraft.world.item;

public class HoneycombItem extends Item {
    public HoneycombItem(Item.Properties properties) {
        super(properties);
    }
}
