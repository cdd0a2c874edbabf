// Stand-in for Minecraft's PlaceOnWaterBlockItem: only the members that the mod calls.
package net.minecraft.world.item;

/** The item of a block that is placed on the water surface (a lily pad). */
public class PlaceOnWaterBlockItem extends BlockItem {
    /**
     * Adds no water-targeting use, unlike Minecraft's.
     */
    public PlaceOnWaterBlockItem(net.minecraft.world.level.block.Block block, Item.Properties properties) {
        super(block, properties);
    }
}
