// Stand-in for Minecraft's LeverBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class LeverBlock extends net.minecraft.world.level.block.HorizontalDirectionalBlock {
    public static final com.mojang.serialization.MapCodec<LeverBlock> CODEC = simpleCodec(LeverBlock::new);
    @Override protected com.mojang.serialization.MapCodec<? extends LeverBlock> codec() { return CODEC; }
    public LeverBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.AttachFace> FACE = net.minecraft.world.level.block.state.properties.BlockStateProperties.ATTACH_FACE;

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;

    public static final net.minecraft.world.level.block.state.properties.BooleanProperty POWERED = net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED;

    /** Flips the lever; the stand-in carries no redstone power onward. */
    public void pull(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, @javax.annotation.Nullable net.minecraft.world.entity.player.Player player) {
        level.setBlock(pos, state.cycle(POWERED), 3);
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACE, FACING, POWERED);
    }
}
