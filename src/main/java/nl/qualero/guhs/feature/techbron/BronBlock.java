/*
 * Base block for sources that can span several blocks. plekken works out every position from the
 * heart and FACING, and placement, part creation and part removal all use that list. Subclasses
 * set the size through breed, diep and hoog and name a part block through deel. Every tick goes to
 * BronBlockEntity.tikNu, which updates the SNOET face. A change to that face goes through onPlace
 * with the same block, and the oud.is(this) check makes sure the parts are not placed again.
 */
package nl.qualero.guhs.feature.techbron;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import nl.qualero.guhs.feature.vadskracht.Snoet;

/**
 * Een vadskrachtbron: een blok met een kijkrichting en een gezichtje ({@link Snoet}), en een
 * {@link BronBlockEntity} die elke tik bijwerkt. Een grote bron beslaat {@link #breed()} bij
 * {@link #diep()} bij {@link #hoog()} blokken: het hart staat vooraan in het midden, de rest wordt
 * gevuld met {@link #deel()}-blokken, die met het hart weer verdwijnen.
 */
public abstract class BronBlock extends BaseEntityBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Snoet> SNOET = EnumProperty.create("snoet", Snoet.class);

    protected BronBlock(Properties properties) {
        super(properties);
        // A fresh source faces north and shows SLAAPT until its block entity picks a face.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SNOET, Snoet.SLAAPT));
    }

    /** Breedte dwars op de kijkrichting. */
    public int breed() {
        return 1;
    }

    /** Diepte naar achteren. */
    public int diep() {
        return 1;
    }

    /** Hoogte. */
    public int hoog() {
        return 1;
    }

    /** Het blok voor de rest van een grote bron, of null bij een bron van één blok. */
    @Nullable
    public Block deel() {
        return null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SNOET);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Alle plekken van een bron met dit hart en deze kijkrichting, het hart eerst. */
    public Iterable<BlockPos> plekken(BlockPos hart, Direction facing) {
        // The list has breed times diep times hoog entries, with the heart always first.
        java.util.List<BlockPos> uit = new java.util.ArrayList<>();
        uit.add(hart.immutable());
        Direction rechts = facing.getClockWise();
        Direction achter = facing.getOpposite();
        // The heart sits in the middle column; for an even width there is one column more on the
        // right, so breed 3 gives columns -1..1 and breed 2 gives 0..1.
        int links = (breed() - 1) / 2;
        for (int y = 0; y < hoog(); y++) {
            for (int d = 0; d < diep(); d++) {
                for (int b = -links; b < breed() - links; b++) {
                    // Skips the heart's own cell, which was already added first.
                    if (y == 0 && d == 0 && b == 0) continue;
                    uit.add(hart.relative(rechts, b).relative(achter, d).above(y));
                }
            }
        }
        return uit;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The source faces the player who places it.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        Level level = ctx.getLevel();
        // A large source needs all of its room free.
        for (BlockPos p : plekken(ctx.getClickedPos(), facing)) {
            // Any occupied cell other than the clicked one refuses placement, so a large source
            // never overwrites blocks.
            if (!p.equals(ctx.getClickedPos()) && !level.getBlockState(p).canBeReplaced(ctx)) return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    /** Zet de delen neer zodra het hart staat. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oud, boolean moved) {
        super.onPlace(state, level, pos, oud, moved);
        Block deel = deel();
        // Parts are placed only on the server and only when the heart first appears; a state
        // change of the same block, such as a new SNOET face, leaves them alone.
        if (deel == null || level.isClientSide() || oud.is(this)) return;
        for (BlockPos p : plekken(pos, state.getValue(FACING))) {
            if (!p.equals(pos)) level.setBlock(p, deel.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        Block deel = deel();
        if (deel != null) {
            // Uses the FACING of the removed heart to find the parts again.
            for (BlockPos p : plekken(pos, state.getValue(FACING))) {
                // Only cells that still hold the part block are cleared, so other blocks built
                // there later are left intact.
                if (!p.equals(pos) && level.getBlockState(p).is(deel)) level.removeBlock(p, false);
            }
        }
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into the matching rotation for the current facing and applied through
        // rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The same ticker serves both sides and ignores the type; tikNu picks server or client
        // work, and the instanceof check skips any other block entity.
        return (l, pos, s, be) -> {
            if (be instanceof BronBlockEntity bron) bron.tikNu(l);
        };
    }
}
