// Stand-in for Minecraft's EnderChestBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class EnderChestBlock extends net.minecraft.world.level.block.Block {
    /**
     * This stub has no facing, waterlogging or block entity, unlike the game's ender chest.
     */
    public EnderChestBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
