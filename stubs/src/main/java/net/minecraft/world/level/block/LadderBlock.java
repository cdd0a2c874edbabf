// Stand-in for Minecraft's LadderBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LadderBlock extends net.minecraft.world.level.block.Block {
    public LadderBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
