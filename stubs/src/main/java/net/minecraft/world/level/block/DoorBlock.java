// Stand-in for Minecraft's DoorBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

/**
 * Nothing here opens or closes the door or keeps its two halves together; the game's door does
 * these on use, redstone and neighbour change.
 */
public class DoorBlock extends net.minecraft.world.level.block.Block {
    public DoorBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoorHingeSide> HINGE =
            net.minecraft.world.level.block.state.properties.EnumProperty.create("hinge", net.minecraft.world.level.block.state.properties.DoorHingeSide.class);
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty OPEN =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> HALF =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty POWERED =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED;
    /** The kind of door: its sounds and who may open it. The stand-in's doors are wooden. */
    public net.minecraft.world.level.block.state.properties.BlockSetType type() {
        // Always oak, whatever type the constructor stored; the game's door returns its own set
        // type, so an iron door there opens only by redstone.
        return net.minecraft.world.level.block.state.properties.BlockSetType.OAK;
    }

    private net.minecraft.world.level.block.state.properties.BlockSetType type;

    public DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType type, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(properties);
        this.type = type;
    }

    /** The block's state properties, as the game's own block of this kind has them. */
    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(HALF, FACING, OPEN, HINGE, POWERED);
    }
    @Override
    protected net.minecraft.world.level.block.state.BlockState rotate(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }
    @Override
    protected net.minecraft.world.level.block.state.BlockState mirror(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.Mirror mirror) {
        return mirror == net.minecraft.world.level.block.Mirror.NONE ? state
                : state.rotate(mirror.getRotation(state.getValue(FACING))).cycle(HINGE);
    }
}
