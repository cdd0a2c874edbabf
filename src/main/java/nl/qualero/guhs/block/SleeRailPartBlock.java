/*
 * Defines the non-anchor blocks of a slee rail piece. Their state records the horizontal direction
 * pointing from the anchor toward the part, and the block distance from the anchor (1 or 2).
 * SleeRailBlock.setPlacedBy calls forOffset with each part's offset from the anchor, and the part
 * reuses the anchor's outline.
 */
package nl.qualero.guhs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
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
 * Een deel van een stuk sleerail, niet het anker. Het weet in welke richting het anker ligt en
 * hoe ver, zodat elk deel bij zijn stuk hoort.
 */
public class SleeRailPartBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<SleeRailPartBlock> CODEC = simpleCodec(SleeRailPartBlock::new);
    /** Hoeveel blokken dit deel van het anker af ligt. */
    public static final IntegerProperty AFSTAND = IntegerProperty.create("afstand", 1, 2);

    public SleeRailPartBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(AFSTAND, 1));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, AFSTAND);
    }

    /** De stand van het deel dat {@code offset} van het anker af ligt. */
    public BlockState forOffset(Vec3i offset) {
        // The distance is the sum of the x and z offsets, and y is ignored. For example, offset
        // (0,0,-2) gives 2, with NORTH as the nearest direction.
        int afstand = Math.abs(offset.getX()) + Math.abs(offset.getZ());
        Direction richting = Direction.getApproximateNearest(offset.getX(), 0, offset.getZ());
        // If the nearest direction is vertical, NORTH is used. The distance is clamped into
        // AFSTAND's range 1..2, so offset (3,0,0) becomes EAST with 2.
        return defaultBlockState().setValue(FACING, richting.getAxis().isHorizontal() ? richting : Direction.NORTH)
                .setValue(AFSTAND, Math.max(1, Math.min(2, afstand)));
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return SleeRailBlock.VORM;
    }
}
