// Stand-in for Minecraft's VineBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class VineBlock extends net.minecraft.world.level.block.Block {
    public VineBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
