/*
 * A wall tile block with a horizontal FACING and a TEGEL index. Its shape is a two-pixel plate
 * pressed against the side opposite the direction it faces.
 */
package nl.qualero.guhs.feature.snackbar;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Eén tegel van een lichtbord van de snackbar: een dunne plaat tegen de muur; {@link #TEGEL} zegt
 * welk stukje van de borden erop staat (0 tot 131).
 */
public class SnackbarBordBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<SnackbarBordBlock> CODEC = simpleCodec(SnackbarBordBlock::new);
    /**
     * The range 0 to 131 gives 132 possible tile values in the block state.
     */
    public static final IntegerProperty TEGEL = IntegerProperty.create("tegel", 0, 131);

    /**
     * Facing north, the plate sits at the south edge, from z 14 to 16.
     */
    private static final VoxelShape NOORD = Block.box(0, 0, 14, 16, 16, 16);
    private static final VoxelShape ZUID = Block.box(0, 0, 0, 16, 16, 2);
    private static final VoxelShape WEST = Block.box(14, 0, 0, 16, 16, 16);
    /**
     * Facing east, the plate sits at the west edge, from x 0 to 2.
     */
    private static final VoxelShape OOST = Block.box(0, 0, 0, 2, 16, 16);

    public SnackbarBordBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Without a stored state, a block faces north and shows tile 0.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TEGEL, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, or the default state in the constructor could not
        // set them.
        builder.add(FACING, TEGEL);
    }

    /** De plaat hangt tegen de muur achter de kant waar hij naartoe kijkt. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> ZUID;
            case WEST -> WEST;
            case EAST -> OOST;
            // default also covers NORTH. FACING is horizontal only, so no other values reach it.
            default -> NOORD;
        };
    }
}
