// Stand-in for Minecraft's TallGrassBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class TallGrassBlock extends net.minecraft.world.level.block.Block {
    public TallGrassBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
