// Stand-in for Minecraft's TntBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class TntBlock extends net.minecraft.world.level.block.Block {
    public TntBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
