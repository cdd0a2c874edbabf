// Stand-in for Minecraft's WallBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class WallBlock extends net.minecraft.world.level.block.Block {
    public WallBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
