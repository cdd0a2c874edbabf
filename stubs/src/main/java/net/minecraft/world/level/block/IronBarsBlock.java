// Stand-in for Minecraft's IronBarsBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class IronBarsBlock extends net.minecraft.world.level.block.CrossCollisionBlock {
    public IronBarsBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
