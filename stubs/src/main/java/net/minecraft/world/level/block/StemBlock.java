// Stand-in for Minecraft's StemBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class StemBlock extends net.minecraft.world.level.block.Block {
    public StemBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
