// Stand-in for Minecraft's BlockColors: only the members that the mod calls.
package net.minecraft.client.color.block;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;

/** How block models are tinted (grass, leaves, water...). The console host tints nothing. */
public class BlockColors {
    /** The tint of this tint index of the state's model, or null when it is not tinted. */
    @Nullable
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return null;
    }
}
