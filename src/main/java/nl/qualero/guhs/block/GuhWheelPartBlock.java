/*
 * One of the eight filler blocks of a guh wheel. FACING and DEEL together give the core's position
 * through GuhWheelBlock.kern, so a click on any part acts as a click on the core, and breaking a
 * part breaks the whole wheel.
 */
package nl.qualero.guhs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.registry.ModBlocks;

/** Een deel van het guhrad. Het weet welk deel het is, en daarmee waar zijn kernblok staat. */
public class GuhWheelPartBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<GuhWheelPartBlock> CODEC = simpleCodec(GuhWheelPartBlock::new);
    /** Welk van de acht delen (in de volgorde van {@link GuhWheelBlock#partPositions}). */
    public static final IntegerProperty DEEL = IntegerProperty.create("deel", 0, 7);

    public GuhWheelPartBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(DEEL, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, DEEL);
    }

    /** De plek van het kernblok van het rad waar dit deel bij hoort. */
    public static BlockPos wheelPos(BlockState deel, BlockPos pos) {
        // DEEL must hold the index set in partPositions order; any other value points at a
        // different block.
        return GuhWheelBlock.kern(pos, deel.getValue(FACING), deel.getValue(DEEL));
    }

    /** Een klik op een deel is een klik op het rad. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos wiel = wheelPos(state, pos);
        BlockState w = level.getBlockState(wiel);
        // The hit is moved to the core's position, so the wheel's use runs as if the core itself
        // had been clicked. If no wheel is there, the part does nothing.
        return w.is(ModBlocks.GUH_WHEEL.get()) ? w.useWithoutItem(level, player, hit.withPosition(wiel)) : InteractionResult.PASS;
    }

    /** Een klik met een voorwerp op een deel is ook een klik op het rad. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos wiel = wheelPos(state, pos);
        BlockState w = level.getBlockState(wiel);
        // Item use is forwarded the same way. Without a wheel, TRY_WITH_EMPTY_HAND lets the
        // empty-hand path run, and that then passes.
        return w.is(ModBlocks.GUH_WHEEL.get()) ? w.useItemOn(stack, level, player, hand, hit.withPosition(wiel)) : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Een deel zonder rad valt weg. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        BlockPos wiel = wheelPos(state, pos);
        // destroyBlock with drops set to true breaks the core as if it were mined, dropping its
        // loot, and the core's own removal then clears the remaining parts.
        if (level.getBlockState(wiel).is(ModBlocks.GUH_WHEEL.get())) level.destroyBlock(wiel, true);
    }
}
