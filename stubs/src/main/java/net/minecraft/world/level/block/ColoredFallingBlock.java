// Stand-in for Minecraft's ColoredFallingBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class ColoredFallingBlock extends net.minecraft.world.level.block.Block {
    public ColoredFallingBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
