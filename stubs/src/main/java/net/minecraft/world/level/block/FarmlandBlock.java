// Stand-in for Minecraft's FarmlandBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FarmlandBlock extends net.minecraft.world.level.block.Block {
    public FarmlandBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
