/*
 * A four-wide, six-high gate built from one block per cell, where each cell's state records the
 * width axis, its column DEEL_X, its row DEEL_Y and whether the gate is open. Placement first
 * checks the whole 4×6 area, then zet fills it. Breaking any cell clears the rest and drops a
 * single item. Every cell can find the corner through hoek, and only the corner's block entity
 * receives clicks and ticks. zetOpen switches OPEN on all cells together; when open, the top row
 * and the two outer columns keep their outline, while only players, guhs and SchemaRit entities
 * lose collision below the top row.
 */
package nl.qualero.guhs.feature.safari.rit;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.Draaien;
import nl.qualero.guhs.entity.GuhEntity;

/**
 * Een poort van vier blokken breed en zes hoog. Open laat hij spelers, guhs en ritten door;
 * de balk bovenaan blijft altijd dicht.
 */
public class SafariPoortBlock extends BaseEntityBlock {

    public static final MapCodec<SafariPoortBlock> CODEC = simpleCodec(SafariPoortBlock::new);

    /**
     * Only X or Z is allowed; this is the horizontal axis along which the gate's width runs.
     */
    public static final EnumProperty<Direction.Axis> AS = EnumProperty.create(
            "as", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);

    /** Het deel van de poort in de breedte, 0..3. */
    public static final IntegerProperty DEEL_X = IntegerProperty.create("deel_x", 0, 3);

    /** Het deel van de poort in de hoogte, 0..5. */
    public static final IntegerProperty DEEL_Y = IntegerProperty.create("deel_y", 0, 5);

    /**
     * Shared by every cell; zetOpen keeps all cells at the same value.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** De breedte van de poort in blokken. */
    public static final int BREED = 4;

    /** De hoogte van de poort in blokken. */
    public static final int HOOG = 6;

    /** De plaat van een deel van de poort. */
    private static final VoxelShape PLAAT_X = Block.box(0, 0, 6, 16, 16, 10);
    /**
     * A plate four pixels thick, centred across the width axis and spanning the full block along
     * it.
     */
    private static final VoxelShape PLAAT_Z = Block.box(6, 0, 0, 10, 16, 16);

    /** En de balk bovenaan. */
    private static final VoxelShape BALK_X = Block.box(0, 0, 5, 16, 10, 11);
    /**
     * The bar is six pixels thick and ten pixels high, so the top row is slightly deeper but lower
     * than a plate.
     */
    private static final VoxelShape BALK_Z = Block.box(5, 0, 0, 11, 10, 16);

    public SafariPoortBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // The default is a closed corner cell along X; getStateForPlacement replaces the axis
        // before placement.
        registerDefaultState(this.stateDefinition.any()
                .setValue(AS, Direction.Axis.X)
                .setValue(DEEL_X, 0)
                .setValue(DEEL_Y, 0)
                .setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AS, DEEL_X, DEEL_Y, OPEN);
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        // The axis is turned into a direction, rotated, and handed to Draaien.rij together with
        // AS, DEEL_X and BREED; mirror below takes the same route.
        return Draaien.rij(state, AS, DEEL_X, BREED,
                rotation.rotate(Draaien.langs(state.getValue(AS))));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        return Draaien.rij(state, AS, DEEL_X, BREED,
                mirror.mirror(Draaien.langs(state.getValue(AS))));
    }

    /**
     * De hoek (deel 0,0) van de poort waar dit deel bij hoort.
     */
    public static BlockPos hoek(final BlockPos deel, final BlockState state) {
        // For example, an X-axis cell at (10,64,5) with DEEL_X 2 and DEEL_Y 3 gives corner
        // (8,61,5); on the Z axis the column offset is subtracted from z instead.
        final int dx = state.getValue(DEEL_X), dy = state.getValue(DEEL_Y);
        return state.getValue(AS) == Direction.Axis.X
                ? deel.offset(-dx, -dy, 0)
                : deel.offset(0, -dy, -dx);
    }

    /** Het blok {@code dx} langs {@code as} en {@code dy} omhoog vanaf de hoek. */
    public static BlockPos deel(final BlockPos hoek, final Direction.Axis as, final int dx, final int dy) {
        // This is the inverse of hoek: deel(hoek(p, s), s's axis, DEEL_X, DEEL_Y) returns p again.
        return as == Direction.Axis.X ? hoek.offset(dx, dy, 0) : hoek.offset(0, dy, dx);
    }

    /** Zet alle delen van de poort neer. */
    public static void zet(final Level level, final BlockPos hoek, final Direction.Axis as) {
        // Cells grow from the corner toward positive x or z and upward; each one gets its own
        // column and row, so the cell at 0,0 is the one newBlockEntity gives a block entity.
        final var basis = SafariRitten.POORT.get().defaultBlockState().setValue(AS, as);
        for (int dy = 0; dy < HOOG; dy++)
            for (int dx = 0; dx < BREED; dx++)
                level.setBlock(deel(hoek, as, dx, dy),
                        basis.setValue(DEEL_X, dx).setValue(DEEL_Y, dy), Block.UPDATE_ALL);
    }

    /**
     * Opent of sluit alle delen van de poort, met het geluid van een hek.
     *
     * @param open of de poort open moet.
     */
    public static void zetOpen(final Level level, final BlockPos hoek, final boolean open) {
        final var h = level.getBlockState(hoek);
        // The corner's OPEN stands for the whole gate, so a request that matches it does nothing
        // and plays no sound again.
        if (!(h.getBlock() instanceof SafariPoortBlock) || h.getValue(OPEN) == open) return;
        final var as = h.getValue(AS);
        for (int dy = 0; dy < HOOG; dy++)
            for (int dx = 0; dx < BREED; dx++) {
                final var p = deel(hoek, as, dx, dy);
                final var s = level.getBlockState(p);
                // Cells that are no longer gate blocks are skipped. UPDATE_CLIENTS sends the
                // change to clients without notifying neighbouring blocks.
                if (s.getBlock() instanceof SafariPoortBlock)
                    level.setBlock(p, s.setValue(OPEN, open), Block.UPDATE_CLIENTS);
            }
        // The sound plays at column 2 (BREED / 2), one block above the ground row, with lowered
        // pitch .7.
        final var midden = deel(hoek, as, BREED / 2, 1);
        level.playSound(null, midden,
                open ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE,
                SoundSource.BLOCKS, 1f, .7f);
    }

    /**
     * Wie door een open poort mag: spelers, guhs en ritten.
     */
    public static boolean magDoor(final @Nullable Entity e) {
        // A missing entity may never pass.
        if (e == null) return false;
        return e instanceof Player
                || e instanceof GuhEntity
                || e instanceof SchemaRit;
    }

    private static boolean magDoor(final CollisionContext context) {
        // Only a context that carries an entity can let something through; any other collision
        // context gets the closed shape.
        return context instanceof EntityCollisionContext ec && magDoor(ec.getEntity());
    }

    /** De vorm van een gesloten deel: een plaat, of bovenaan de balk. */
    private static VoxelShape plaat(final BlockState state) {
        final boolean x = state.getValue(AS) == Direction.Axis.X;
        // Row HOOG - 1 = 5 is the bar; every lower row is a plate.
        return state.getValue(DEEL_Y) == HOOG - 1
                ? (x ? BALK_X : BALK_Z)
                : (x ? PLAAT_X : PLAAT_Z);
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final CollisionContext context) {
        // The outline does not depend on who asks: when open, columns 1 and 2 below the top row
        // vanish, while columns 0 and 3 and the whole top row stay.
        if (state.getValue(OPEN) && state.getValue(DEEL_Y) != HOOG - 1) {
            // Open: alleen de buitenste delen blijven zichtbaar staan.
            final int dx = state.getValue(DEEL_X);
            if (dx == 0 || dx == BREED - 1) return plaat(state);
            return Shapes.empty();
        }
        return plaat(state);
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                           final CollisionContext context) {
        // Collision opens for all four columns below the top row, but only for entities that
        // magDoor accepts; other mobs keep hitting the plate even when the gate is open.
        if (state.getValue(OPEN) && state.getValue(DEEL_Y) != HOOG - 1
                && magDoor(context)) return Shapes.empty();
        return plaat(state);
    }

    @Override
    protected boolean isPathfindable(final BlockState state, final PathComputationType type) {
        // Only land pathfinding counts, and only below the bar while the gate is open; the entity
        // type is not considered here.
        return type == PathComputationType.LAND
                && state.getValue(OPEN) && state.getValue(DEEL_Y) < HOOG - 1;
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        // The block itself draws no model.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // A click on any cell is sent to the corner's block entity on the server. The client gets
        // SUCCESS without doing anything.
        if (level instanceof ServerLevel sl
                && sl.getBlockEntity(hoek(pos, state)) instanceof SafariPoortBlockEntity be)
            be.klik(sl);
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The axis is clockwise from the player's facing direction: a player facing north gets
        // east, so the X axis, and the gate spans across the player's view. The clicked position
        // becomes the corner.
        final var as = context.getHorizontalDirection().getClockWise().getAxis();
        final var hoek = context.getClickedPos();
        final var level = context.getLevel();
        for (int dy = 0; dy < HOOG; dy++)
            for (int dx = 0; dx < BREED; dx++) {
                final var p = deel(hoek, as, dx, dy);
                // A single cell that cannot be replaced, or that lies outside the world border,
                // refuses the whole placement with null.
                if (!level.getBlockState(p).canBeReplaced(context)
                        || !level.getWorldBorder().isWithinBounds(p)) return null;
            }
        return this.defaultBlockState().setValue(AS, as);
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
                            final @Nullable LivingEntity placer, final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server fills the other 23 cells, so clients receive them as normal block
        // updates.
        if (!level.isClientSide())
            zet(level, pos, state.getValue(AS));
    }

    @Override
    public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state,
                                        final Player player) {
        // On the client, only the normal break handling runs.
        if (level.isClientSide()) return super.playerWillDestroy(level, pos, state, player);
        final var hoek = hoek(pos, state);
        final var as = state.getValue(AS);
        for (int dy = 0; dy < HOOG; dy++)
            for (int dx = 0; dx < BREED; dx++) {
                final var p = deel(hoek, as, dx, dy);
                // The broken cell itself is left to the normal break; the others are cleared with
                // UPDATE_SUPPRESS_DROPS so they drop nothing.
                if (p.equals(pos)) continue;
                if (level.getBlockState(p).getBlock() instanceof SafariPoortBlock)
                    level.setBlock(p, Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        // One gate item is dropped at the broken cell, except in creative mode.
        if (!player.isCreative()) popResource(level, pos, new ItemStack(this));
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Alleen de hoek heeft een blokentiteit.
        return state.getValue(DEEL_X) == 0 && state.getValue(DEEL_Y) == 0
                ? new SafariPoortBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level,
            final BlockState state, final BlockEntityType<T> type) {
        // Ticks run only on the server. createTickerHelper returns a ticker only when the type is
        // POORT_BE, which exists only at the corner, so one ticker runs per gate.
        return level.isClientSide() ? null : createTickerHelper(type,
                SafariRitten.POORT_BE.get(), (lvl, pos, st, be) -> SafariPoortBlockEntity.tick(lvl, pos, st, be));
    }
}
