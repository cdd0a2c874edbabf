// Stand-in for Minecraft's JigsawBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class JigsawBlock extends net.minecraft.world.level.block.Block {
    public JigsawBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
