// Stand-in for Minecraft's FlintAndSteelItem: only the members that the mod calls.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) {
        super(properties);
    }
}
