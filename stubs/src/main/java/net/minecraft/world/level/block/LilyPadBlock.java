// Stand-in for Minecraft's LilyPadBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LilyPadBlock extends net.minecraft.world.level.block.Block {
    public LilyPadBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
