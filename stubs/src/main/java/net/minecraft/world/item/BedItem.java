// Stand-in for Minecraft's BedItem: only the members that the mod calls.
package net.minecraft.world.item;

public class BedItem extends BlockItem {
    public BedItem(net.minecraft.world.level.block.Block block, Item.Properties properties) {
        super(block, properties);
    }
}
