// Stand-in for Minecraft's SnifferEggBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class SnifferEggBlock extends net.minecraft.world.level.block.Block {
    public SnifferEggBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
