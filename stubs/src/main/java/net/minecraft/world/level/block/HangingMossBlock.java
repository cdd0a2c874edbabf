// Stand-in for Minecraft's HangingMossBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class HangingMossBlock extends net.minecraft.world.level.block.Block {
    public HangingMossBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
