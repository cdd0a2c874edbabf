/*
 * A two-cell bunk bed built from two blocks of the same type that differ only in the HALF
 * property. Placement is refused when the cell above cannot be replaced. setPlacedBy then writes
 * the upper half there, and when a player breaks either half, the other half goes too. Both halves
 * use the same half-height box passed to SlaapplekBlock.
 */
package nl.qualero.guhs.feature.bedden;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import nl.qualero.guhs.feature.dromen.SlaapplekBlock;

/** Een stapelbedje: twee slaapplekken boven elkaar, een onderste en een bovenste helft. */
public class StapelbedBlock extends SlaapplekBlock {
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public StapelbedBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 8, 16));
        // Every newly created state starts as the lower half.
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super goes first so whatever properties SlaapplekBlock defines stay in the state, with
        // HALF added on top.
        super.createBlockStateDefinition(builder);
        builder.add(HALF);
    }

    /** Of dit de onderste plek van een stapelbed is (daarboven staat de bovenste, dus geen vrije ruimte). */
    public static boolean isOnder(BlockState state) {
        // The instanceof check must come first, because getValue throws for a state that has no
        // HALF property.
        return state.getBlock() instanceof StapelbedBlock && state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos boven = context.getClickedPos().above();
        // Returning null cancels the placement, so the item is not used up when the cell above is
        // blocked.
        if (!context.getLevel().getBlockState(boven).canBeReplaced(context)) return null;
        // HALF is forced to LOWER whatever the parent state carried.
        return super.getStateForPlacement(context).setValue(HALF, DoubleBlockHalf.LOWER);
    }

    /** Zet de bovenste helft erop. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // No check is needed here, since getStateForPlacement already made sure the cell above
        // could be replaced.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    /** Gaat een helft weg, dan de andere ook. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player) {
        // The partner lies above a lower half and below an upper half.
        BlockPos ander = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        // The partner is cleared only if that cell still holds this block, so an unrelated block
        // there is left alone; setting it to air drops nothing for it.
        if (level.getBlockState(ander).is(this)) level.setBlock(ander, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        return super.playerWillDestroy(level, pos, state, player);
    }
}
