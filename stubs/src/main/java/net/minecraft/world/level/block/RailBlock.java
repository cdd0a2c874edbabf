// Stand-in for Minecraft's RailBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class RailBlock extends net.minecraft.world.level.block.Block {
    public RailBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
