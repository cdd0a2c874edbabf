/*
 * A low part of a larger BronBlock, with a full-width outline hoogte pixels tall. When doorgeven
 * is set, clicks with or without an item are handed to the BronBlock that lists this position
 * among its plekken, found by searching the neighbourhood. Otherwise, or when no such block is
 * found, the click is not handled here.
 */
package nl.qualero.guhs.feature.techbron;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Een laag deel van een grote {@link BronBlock}: {@code hoogte} pixels hoog. Met
 * {@code doorgeven} gaat een klik op het deel naar het hart van de bron.
 */
public class LaagDeelBlock extends Block {

    /** Zo ver zoekt een deel naar zijn hart. */
    static final int ZOEK = 5;

    private final VoxelShape vorm;
    private final boolean doorgeven;

    public LaagDeelBlock(Properties properties, int hoogte, boolean doorgeven) {
        super(properties);
        this.vorm = Block.box(0, 0, 0, 16, hoogte, 16);
        this.doorgeven = doorgeven;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return vorm;
    }

    /** Het hart van de bron waar dit deel bij hoort, of null. */
    @Nullable
    public BlockPos hart(Level level, BlockPos pos) {
        // Walks the positions around pos out to ZOEK in each axis, nearest first by Manhattan
        // distance. It returns the first BronBlock whose plekken for its FACING include pos. The
        // result is made immutable because the iterator reuses one mutable position.
        for (BlockPos p : BlockPos.withinManhattan(pos, ZOEK, ZOEK, ZOEK)) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof BronBlock b && s.hasProperty(BronBlock.FACING)) {
                for (BlockPos q : b.plekken(p, s.getValue(BronBlock.FACING))) {
                    if (q.equals(pos)) return p.immutable();
                }
            }
        }
        return null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND lets the game retry the click as useWithoutItem, which repeats the
        // lookup. The hit is moved to the heart so the heart's own handler sees its own position.
        BlockPos hart = doorgeven ? hart(level, pos) : null;
        if (hart == null) return InteractionResult.TRY_WITH_EMPTY_HAND;
        return level.getBlockState(hart).useItemOn(stack, level, player, hand, hit.withPosition(hart));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos hart = doorgeven ? hart(level, pos) : null;
        // PASS leaves the click unhandled when there is nothing to forward it to.
        if (hart == null) return InteractionResult.PASS;
        return level.getBlockState(hart).useWithoutItem(level, player, hit.withPosition(hart));
    }
}
