// Stand-in for Minecraft's TrapDoorBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends net.minecraft.world.level.block.HorizontalDirectionalBlock {
    public static final com.mojang.serialization.MapCodec<TrapDoorBlock> CODEC = simpleCodec(TrapDoorBlock::new);
    @Override protected com.mojang.serialization.MapCodec<? extends TrapDoorBlock> codec() { return CODEC; }
    public TrapDoorBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public TrapDoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType type, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        // The block set type is dropped in this stub, while the game's trapdoor keeps it and takes
        // from it its open and close sounds and whether a hand can open it.
        this(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> HALF = net.minecraft.world.level.block.state.properties.BlockStateProperties.HALF;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty OPEN = net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN;

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, OPEN, HALF, net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED, net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
    }
}
