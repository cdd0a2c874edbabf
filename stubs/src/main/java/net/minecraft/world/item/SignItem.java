// Stand-in for Minecraft's SignItem: only the members that the mod calls.
package net.minecraft.world.item;

/** Places the standing block, or the wall block when used on a wall. */
public class SignItem extends BlockItem {
    private final net.minecraft.world.level.block.Block wallBlock;

    public SignItem(net.minecraft.world.level.block.Block block, net.minecraft.world.level.block.Block wallBlock, Item.Properties properties) {
        super(block, properties);
        this.wallBlock = wallBlock;
    }

    public net.minecraft.world.level.block.Block getWallBlock() { return wallBlock; }
}
