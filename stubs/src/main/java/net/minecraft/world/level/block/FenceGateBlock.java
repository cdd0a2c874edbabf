// Stand-in for Minecraft's FenceGateBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FenceGateBlock extends net.minecraft.world.level.block.HorizontalDirectionalBlock {
    public static final com.mojang.serialization.MapCodec<FenceGateBlock> CODEC = simpleCodec(FenceGateBlock::new);
    @Override protected com.mojang.serialization.MapCodec<? extends FenceGateBlock> codec() { return CODEC; }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public FenceGateBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(net.minecraft.world.level.block.state.properties.WoodType.OAK, properties);
    }

    private final net.minecraft.world.level.block.state.properties.WoodType type;

    /** A gate of this wood, which gives its sounds. */
    public FenceGateBlock(net.minecraft.world.level.block.state.properties.WoodType type,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN, net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED);
    }
}
