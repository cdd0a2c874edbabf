// Stand-in for Minecraft's BlockTintSource: only the members that the mod calls.
package net.minecraft.client.color.block;

/** Gives the tint of a block model at a place in a level. */
@FunctionalInterface
public interface BlockTintSource {
    int colorInWorld(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos);
}
