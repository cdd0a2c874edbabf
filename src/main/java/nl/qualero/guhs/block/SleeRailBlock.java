/*
 * Places the anchor block of a slee rail piece and fills in the rest of the piece.
 * getStateForPlacement builds a SleePath.Placement from the clicked position and the player's
 * horizontal facing, and refuses placement if any block of that path cannot be replaced.
 * setPlacedBy then runs on the server only and writes a SleeRailPartBlock state into every path
 * block except the anchor, each derived from its offset to the anchor. Anchor and parts share the
 * same flat outline VORM.
 */
package nl.qualero.guhs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.slee.SleePath;

/** Het ankerblok van een stuk sleerail; de rest van het stuk zijn {@link SleeRailPartBlock}s. */
public class SleeRailBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<SleeRailBlock> CODEC = simpleCodec(SleeRailBlock::new);
    public static final EnumProperty<SleePath.Shape> SHAPE = EnumProperty.create("shape", SleePath.Shape.class);
    /**
     * Block.box works in sixteenths of a block, so this covers the whole footprint and is 3/16 of
     * a block high.
     */
    static final VoxelShape VORM = Block.box(0, 0, 0, 16, 3, 16);

    public SleeRailBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SHAPE, SleePath.Shape.STRAIGHT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, SHAPE);
    }

    /** Het item waarmee je een stuk van deze vorm legt. */
    public static Item itemFor(SleePath.Shape shape) {
        return ModItems.SLEERAIL_RECHT.get();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        Direction facing = c.getHorizontalDirection();
        // The check always uses the STRAIGHT shape, which matches the default SHAPE that the
        // returned state keeps.
        SleePath.Placement pad = new SleePath.Placement(c.getClickedPos(), facing, SleePath.Shape.STRAIGHT);
        for (BlockPos p : pad.blocks()) {
            // Returning null cancels the placement, so nothing is set when even one block of the
            // path is occupied.
            if (!c.getLevel().getBlockState(p).canBeReplaced(c)) return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Parts are written only on the server; flag 3 in the loop below notifies neighbours and
        // sends each change to clients.
        if (level.isClientSide()) return;
        SleeRailPartBlock part = ModBlocks.SLEE_RAIL_PART.get();
        for (BlockPos p : new SleePath.Placement(pos, state.getValue(FACING), state.getValue(SHAPE)).blocks()) {
            // The anchor position is skipped because it already holds this block. For example, a
            // path block at pos plus (0,0,-2) gets the state forOffset((0,0,-2)).
            if (!p.equals(pos)) level.setBlock(p, part.forOffset(p.subtract(pos)), 3);
        }
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return VORM;
    }
}
