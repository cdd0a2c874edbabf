// Stand-in for Minecraft's BedBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class BedBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Decodes every bed as red through the one-argument constructor, while the game's codec
     * carries the colour as a field.
     */
    public static final com.mojang.serialization.MapCodec<BedBlock> CODEC = simpleCodec(BedBlock::new);
    @Override protected com.mojang.serialization.MapCodec<? extends BedBlock> codec() { return CODEC; }
    private final net.minecraft.world.item.DyeColor color;

    public BedBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(net.minecraft.world.item.DyeColor.RED, properties);
    }

    public BedBlock(net.minecraft.world.item.DyeColor color, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.color = color;
        registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH)
                .setValue(PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT));
    }

    public net.minecraft.world.item.DyeColor getColor() { return color; }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // Leaves out the game's OCCUPIED property.
        builder.add(FACING, PART);
    }

    /** The game's bed keeps its colour in a block entity; the stand-in keeps none. */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        return null;
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> PART = net.minecraft.world.level.block.state.properties.BlockStateProperties.BED_PART;

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;

    /** From this half of the bed towards the other half. */
    public static net.minecraft.core.Direction getConnectedDirection(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.core.Direction facing = state.getValue(FACING);
        return state.getValue(PART) == net.minecraft.world.level.block.state.properties.BedPart.HEAD ? facing.getOpposite() : facing;
    }
}
