// Stand-in for Minecraft's CrossCollisionBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class CrossCollisionBlock extends net.minecraft.world.level.block.Block {
    public CrossCollisionBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
