// Stand-in for Minecraft's ChestBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class ChestBlock extends net.minecraft.world.level.block.Block {
    public ChestBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
