// Stand-in for Minecraft's LecternBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LecternBlock extends net.minecraft.world.level.block.Block {
    public LecternBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
