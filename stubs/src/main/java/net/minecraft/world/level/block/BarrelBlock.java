// Stand-in for Minecraft's BarrelBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class BarrelBlock extends net.minecraft.world.level.block.Block {
    public BarrelBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
