// Stand-in for Minecraft's RotatedPillarBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class RotatedPillarBlock extends net.minecraft.world.level.block.Block {
    public RotatedPillarBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
