// Stand-in for Minecraft's HopperBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class HopperBlock extends net.minecraft.world.level.block.Block {
    public HopperBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
