// Stand-in for Minecraft's BlockStateConfiguration: only the members that the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.block.state.BlockState;

/** The configuration of a feature that places one block state. */
public class BlockStateConfiguration {
    public static final Codec<BlockStateConfiguration> CODEC =
            BlockState.CODEC.fieldOf("state").codec().xmap(BlockStateConfiguration::new, c -> c.state);

    public final BlockState state;

    public BlockStateConfiguration(BlockState state) {
        this.state = state;
    }
}
