// Stand-in for Minecraft's RootedDirtBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class RootedDirtBlock extends net.minecraft.world.level.block.Block {
    public RootedDirtBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
