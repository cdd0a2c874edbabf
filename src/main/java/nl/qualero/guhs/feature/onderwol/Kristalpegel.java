/*
 * A pointed crystal block that hangs from a ceiling or stands on a floor, grows, merges two facing
 * tips, falls when it loses support, and drips particles. Each piece's state holds its tip
 * direction, its thickness and whether it is waterlogged. Neighbour changes go through
 * updateShape, which recomputes the thickness with dikte or schedules a tick; tick then destroys a
 * standing piece or drops a hanging column through laatVallen. Random ticks on the top piece of a
 * hanging column run the growth path: gevoed, zoekPunt, puntKanGroeien, then groei or
 * groeiStalagmietOnder, which write blocks through zet and samenvoegen.
 */
package nl.qualero.guhs.feature.onderwol;

import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.registry.ModFluids;

import org.jspecify.annotations.Nullable;

/**
 * Stalactiet/stalagmiet van de OnderWolGrot die onder een gevoed
 * {@link OnderWolGrot#KRISTALPEGELBLOK} groeit, valt, samenvoegt en druppelt.
 */
public class Kristalpegel extends Block implements SimpleWaterloggedBlock, Fallable {

    /**
     * The codec rebuilds the block from its properties only; the block has no other fields to
     * serialise.
     */
    public static final MapCodec<Kristalpegel> CODEC = simpleCodec(Kristalpegel::new);

    public static final EnumProperty<Direction> TIP_DIRECTION = BlockStateProperties.VERTICAL_DIRECTION;
    public static final EnumProperty<DripstoneThickness> THICKNESS = BlockStateProperties.DRIPSTONE_THICKNESS;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * Chance per animation tick that a tip able to drip spawns a particle, 2.5 percent.
     */
    private static final float DRUP_KANS = 0.025F;
    /**
     * Growth chance per random tick, tested first so the block lookups in the growth path run only
     * rarely.
     */
    private static final float GROEI_KANS = 0.011377778F;
    /**
     * Passed as max to zoekVerticaal, which steps at most six blocks below the top piece, so a tip
     * further down is not found and that column stops growing.
     */
    private static final int MAX_GROEI = 7;

    /**
     * Shapes are centred columns given as width, bottom and top in sixteenths of a block; a
     * hanging tip fills from 5 to 16, a standing tip from 0 to 11.
     */
    private static final VoxelShape SHAPE_TIP_MERGE = Block.column(6.0, 0.0, 16.0);
    private static final VoxelShape SHAPE_TIP_UP = Block.column(6.0, 0.0, 11.0);
    private static final VoxelShape SHAPE_TIP_DOWN = Block.column(6.0, 5.0, 16.0);
    private static final VoxelShape SHAPE_FRUSTUM = Block.column(8.0, 0.0, 16.0);
    private static final VoxelShape SHAPE_MIDDLE = Block.column(10.0, 0.0, 16.0);
    private static final VoxelShape SHAPE_BASE = Block.column(12.0, 0.0, 16.0);

    /**
     * The bottom of a hanging tip, 5/16 of a block; animateTick starts the particle one sixteenth
     * below it, at 0.25.
     */
    private static final double DRUP_START = Kristalpegel.SHAPE_TIP_DOWN.min(Direction.Axis.Y);
    /**
     * The minimum X of the 12-wide base is 2/16, so the random horizontal offset never pushes even
     * the widest shape out of its block.
     */
    private static final float MAX_HORIZONTAL_OFFSET = (float) Kristalpegel.SHAPE_BASE.min(Direction.Axis.X);

    public Kristalpegel(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(TIP_DIRECTION, Direction.UP)
                .setValue(THICKNESS, DripstoneThickness.TIP)
                .setValue(WATERLOGGED, false));
    }

    @Override
    public MapCodec<Kristalpegel> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIP_DIRECTION, THICKNESS, WATERLOGGED);
    }

    /**
     * Lichtniveau per dikte: punten geven 10, een frustum 5, de rest niets.
     */
    public static int licht(BlockState state) {
        final DripstoneThickness d = state.getValue(THICKNESS);
        return switch (d) {
            case TIP_MERGE, TIP -> 10;
            case FRUSTUM -> 5;
            default -> 0;
        };
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Support is judged on the block behind the tip, toward the base.
        return magHier(level, pos, state.getValue(TIP_DIRECTION));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction naar, BlockPos buurPos, BlockState buur, RandomSource random) {
        // A waterlogged piece keeps its water ticking so the water next to it flows as for any
        // waterlogged block.
        if (state.getValue(WATERLOGGED)) {
            ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // Only the blocks above and below affect support and thickness.
        if (naar != Direction.UP && naar != Direction.DOWN) {
            return state;
        }
        final Direction punt = state.getValue(TIP_DIRECTION);
        // A hanging piece that already has a fall pending keeps its state unchanged, so the
        // pending tick drops it as it is.
        if (punt == Direction.DOWN && ticks.getBlockTicks().hasScheduledTick(pos, this)) {
            return state;
        }
        // Losing support on the base side only schedules a tick, one tick for a standing piece and
        // two for a hanging one; tick then removes or drops it.
        if (naar == punt.getOpposite() && !this.canSurvive(state, level, pos)) {
            ticks.scheduleTick(pos, this, punt == Direction.DOWN ? 2 : 1);
            return state;
        }
        // The merge flag is carried over so a merged tip stays merged when dikte runs again.
        final boolean samen = state.getValue(THICKNESS) == DripstoneThickness.TIP_MERGE;
        return state.setValue(THICKNESS, dikte(level, pos, punt, samen));
    }

    @Override
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        final BlockPos pos = hit.getBlockPos();
        // Only a trident moving faster than 0.6 blocks per tick breaks the block, and only on the
        // server and when the projectile may interact with and break blocks there; it drops as an
        // item.
        if (level instanceof ServerLevel server && projectile.mayInteract(server, pos)
                && projectile.mayBreak(server) && projectile instanceof ThrownTrident
                && projectile.getDeltaMovement().length() > 0.6) {
            level.destroyBlock(pos, true);
        }
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        // Only a bare upward tip hurts more: the fall distance gets 2.5 added and the multiplier
        // is 2. A merged tip or a thicker piece takes normal fall damage.
        if (state.getValue(TIP_DIRECTION) == Direction.UP && state.getValue(THICKNESS) == DripstoneThickness.TIP) {
            entity.causeFallDamage(fallDistance + 2.5, 2.0f, level.damageSources().stalagmite());
        } else {
            super.fallOn(level, state, pos, entity, fallDistance);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (kanDruppen(state) && random.nextFloat() < DRUP_KANS) {
            // The same offset as getShape, so the drip lines up with the visible tip.
            final Vec3 offset = state.getOffset(pos);
            level.addParticle(ParticleTypes.DRIPPING_HONEY, pos.getX() + 0.5 + offset.x,
                    pos.getY() + DRUP_START - 0.0625, pos.getZ() + 0.5 + offset.z, 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A standing piece without support breaks and drops. Every other scheduled tick goes to
        // laatVallen, which does nothing unless the piece hangs down.
        if (isPegel(state, Direction.UP) && !this.canSurvive(state, level, pos)) {
            level.destroyBlock(pos, true);
        } else {
            laatVallen(state, level, pos);
        }
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only the top piece of a hanging column, the one touching the root block, starts growth.
        if (random.nextFloat() < GROEI_KANS && isBovenkant(state, level, pos)) {
            groeiAlsHetKan(state, level, pos, random);
        }
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        final LevelAccessor level = context.getLevel();
        final BlockPos pos = context.getClickedPos();
        // Looking up gives a hanging piece. If that direction has no support, the opposite one is
        // tried, and null rejects the placement.
        final Direction gewenst = context.getNearestLookingVerticalDirection().getOpposite();
        Direction punt = null;
        if (magHier(level, pos, gewenst)) {
            punt = gewenst;
        } else if (magHier(level, pos, gewenst.getOpposite())) {
            punt = gewenst.getOpposite();
        }
        if (punt == null) {
            return null;
        }
        return this.defaultBlockState()
                .setValue(TIP_DIRECTION, punt)
                .setValue(THICKNESS, dikte(level, pos, punt, !context.isSecondaryUseActive()))
                .setValue(WATERLOGGED, level.getFluidState(pos).is(Fluids.WATER));
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        final VoxelShape shape1 = switch (state.getValue(THICKNESS)) {
            case TIP_MERGE -> SHAPE_TIP_MERGE;
            case TIP -> (state.getValue(TIP_DIRECTION) == Direction.DOWN ? SHAPE_TIP_DOWN : SHAPE_TIP_UP);
            case FRUSTUM -> SHAPE_FRUSTUM;
            case MIDDLE -> SHAPE_MIDDLE;
            case BASE -> SHAPE_BASE;
        };
        // The outline follows the same random horizontal offset as the rendered model.
        return shape1.move(state.getOffset(pos));
    }

    @Override
    protected boolean isCollisionShapeFullBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    @Override
    protected float getMaxHorizontalOffset() {
        return MAX_HORIZONTAL_OFFSET;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    @Override
    public void onBrokenAfterFall(Level level, BlockPos pos, FallingBlockEntity entity) {
        if (!entity.isSilent()) {
            // The level event is sent only when the falling entity is not silent.
            level.levelEvent(1045, pos, 0);
        }
    }

    @Override
    public DamageSource getFallDamageSource(Entity entity) {
        return entity.damageSources().fallingStalactite(entity);
    }

    // -------- vallen --------

    private static void laatVallen(BlockState state, ServerLevel level, BlockPos pos) {
        // Walks down from the unsupported piece, turning each hanging piece into a falling block
        // entity. It stops after the first tip, merged or not, or at the first block that is not a
        // hanging piece.
        final BlockPos.MutableBlockPos p = pos.mutable();
        BlockState s = state;
        while (isPegel(s, Direction.DOWN)) {
            final FallingBlockEntity vallend = FallingBlockEntity.fall(level, p, s);
            if (isPunt(s, true)) {
                // The value grows with the number of pieces that fell but is never below 6, and 40
                // is passed as the limit. Example: start at y 70 with the tip at 62 gives 1 + 8 =
                // 9; a tip at 67 gives 4, raised to 6.
                final int lengte = Math.max(1 + pos.getY() - p.getY(), 6);
                vallend.setHurtsEntities(lengte, 40);
                break;
            }
            p.move(Direction.DOWN);
            s = level.getBlockState(p);
        }
    }

    // -------- groeien --------

    private static void groeiAlsHetKan(BlockState boven, ServerLevel level, BlockPos pos, RandomSource random) {
        // The block above the top piece must be the root block and the one above that a fluid
        // source; otherwise nothing grows.
        if (!gevoed(level.getBlockState(pos.above()), level.getBlockState(pos.above(2)))) {
            return;
        }
        // Merged tips are excluded, so a column that already reaches the floor never grows
        // further.
        final BlockPos puntPos = zoekPunt(boven, level, pos,
                MAX_GROEI, false);
        if (puntPos == null) {
            return;
        }
        final BlockState punt = level.getBlockState(puntPos);
        // A waterlogged tip, or one with no free space ahead, stops growth.
        if (!kanDruppen(punt) || !puntKanGroeien(punt, level, puntPos)) {
            return;
        }
        // Even odds between lengthening the hanging column and building a standing one below it.
        if (random.nextBoolean()) {
            groei(level, puntPos, Direction.DOWN);
        } else {
            groeiStalagmietOnder(level, puntPos);
        }
    }

    /** Gevoed: een {@link OnderWolGrot#KRISTALPEGELBLOK} met daarboven een bron
     * van water of kaassaus. */
    private static boolean gevoed(BlockState wortel, BlockState daarboven) {
        final FluidState f = daarboven.getFluidState();
        // Only a source block counts, so flowing water or sauce does not feed growth. The mod
        // fluid is matched with isSame, so any form of it that is a source passes.
        return wortel.is(OnderWolGrot.KRISTALPEGELBLOK.get())
                && f.isSource() && (f.is(Fluids.WATER) || f.getType().isSame(ModFluids.KAAS_SAUS.get()));
    }

    private static void groeiStalagmietOnder(ServerLevel level, BlockPos boven) {
        final BlockPos.MutableBlockPos p = boven.mutable();
        // Scans at most ten blocks below the hanging tip and stops at the first fluid.
        for (int i = 0; i < 10; i++) {
            p.move(Direction.DOWN);
            final BlockState s = level.getBlockState(p);
            if (!s.getFluidState().isEmpty()) {
                return;
            }
            // An existing loose upward tip is lengthened first.
            if (isLossePunt(s, Direction.UP) && puntKanGroeien(s, level, p)) {
                groei(level, p, Direction.UP);
                return;
            }
            // Otherwise a new standing tip goes at p when the block under p supports an upward
            // piece and holds no water.
            if (magHier(level, p, Direction.UP) && !level.isWaterAt(p.below())) {
                groei(level, p.below(), Direction.UP);
                return;
            }
            // Any solid or colliding block ends the scan, so a stalagmite never forms beyond an
            // obstacle.
            if (!s.isAir() && (s.isSolidRender() || !s.getCollisionShape(level, p).isEmpty())) {
                return;
            }
        }
    }

    private static void groei(ServerLevel level, BlockPos van, Direction richting) {
        final BlockPos doel = van.relative(richting);
        final BlockState daar = level.getBlockState(doel);
        // A loose tip pointing back at the grower is merged with instead of being overwritten. Any
        // block other than air or water leaves the target untouched.
        if (isLossePunt(daar, richting.getOpposite())) {
            samenvoegen(daar, level, doel);
        } else if (daar.isAir() || daar.is(Blocks.WATER)) {
            zet(level, doel, richting, DripstoneThickness.TIP);
        }
    }

    private static void zet(LevelAccessor level, BlockPos pos, Direction richting, DripstoneThickness dikte) {
        // Flag 3 updates neighbours and sends the change to clients; placing into water makes the
        // new piece waterlogged.
        level.setBlock(pos, OnderWolGrot.KRISTALPEGEL.get().defaultBlockState()
                .setValue(TIP_DIRECTION, richting)
                .setValue(THICKNESS, dikte)
                .setValue(WATERLOGGED, level.getFluidState(pos).is(Fluids.WATER)), 3);
    }

    private static void samenvoegen(BlockState punt, LevelAccessor level, BlockPos puntPos) {
        // hangend is always the upper of the two touching tips. Example: a hanging tip at y 64
        // grows down onto a standing tip at 63; the standing tip points up, so hangend is 64 and
        // 63 is set below it.
        final BlockPos hangend = punt.getValue(TIP_DIRECTION) == Direction.UP ? puntPos.above() : puntPos;
        zet(level, hangend, Direction.DOWN, DripstoneThickness.TIP_MERGE);
        zet(level, hangend.below(), Direction.UP, DripstoneThickness.TIP_MERGE);
    }

    private static boolean puntKanGroeien(BlockState punt, ServerLevel level, BlockPos puntPos) {
        final Direction richting = punt.getValue(TIP_DIRECTION);
        final BlockState daar = level.getBlockState(puntPos.relative(richting));
        // Any fluid ahead, even a waterlogged tip, blocks growth.
        if (!daar.getFluidState().isEmpty()) {
            return false;
        }
        return daar.isAir() || isLossePunt(daar, richting.getOpposite());
    }

    private static @Nullable BlockPos zoekPunt(BlockState state, LevelAccessor level, BlockPos pos, int max, boolean ookSamen) {
        // A top piece that is itself a tip is returned at once, for a column one piece long.
        if (isPunt(state, ookSamen)) {
            return pos;
        }
        final Direction richting = state.getValue(TIP_DIRECTION);
        final BiPredicate<BlockPos, BlockState> pad = (p, s) -> isPegel(s, richting);
        // The path only continues through pieces pointing the same way, so a gap or a piece of
        // another kind ends the search.
        return zoekVerticaal(level, pos, richting, pad, s -> isPunt(s, ookSamen), max).orElse(null);
    }

    /** Stapt in {@code richting} tot een staat {@code doel} haalt; stopt buiten
     * de bouwhoogte of waar {@code pad} niet meer geldt. */
    private static Optional<BlockPos> zoekVerticaal(LevelAccessor level, BlockPos pos, Direction richting,
            BiPredicate<BlockPos, BlockState> pad, Predicate<BlockState> doel, int max) {
        // The target test runs before the height and path checks, so the tip itself need not
        // satisfy pad. With max 7, only the six blocks after pos are checked.
        final BlockPos.MutableBlockPos p = pos.mutable();
        for (int i = 1; i < max; i++) {
            p.move(richting);
            final BlockState s = level.getBlockState(p);
            if (doel.test(s)) {
                return Optional.of(p.immutable());
            }
            if (level.isOutsideBuildHeight(p.getY()) || !pad.test(p, s)) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    // -------- dikte --------

    /**
     * De dikte van een pegel op {@code pos} met zijn punt in richting {@code punt},
     * afgeleid van de buren voor en achter hem.
     */
    public static DripstoneThickness dikte(LevelReader level, BlockPos pos, Direction punt, boolean samenvoegen) {
        // Example for a hanging column of four pieces under a solid block, from tip to top: TIP,
        // then FRUSTUM (its neighbour ahead is a tip), then MIDDLE (the piece ahead is FRUSTUM and
        // the one behind is a piece), then BASE (behind it is the solid block).
        final Direction voet = punt.getOpposite();
        final BlockState voor = level.getBlockState(pos.relative(punt));
        // Two tips pointing at each other merge when merging is requested or the other one is
        // already merged; otherwise this one stays a loose tip.
        if (isPegel(voor, voet)) {
            return !samenvoegen && voor.getValue(THICKNESS) != DripstoneThickness.TIP_MERGE
                    ? DripstoneThickness.TIP : DripstoneThickness.TIP_MERGE;
        }
        if (!isPegel(voor, punt)) {
            return DripstoneThickness.TIP;
        }
        final DripstoneThickness voorDikte = voor.getValue(THICKNESS);
        if (voorDikte == DripstoneThickness.TIP || voorDikte == DripstoneThickness.TIP_MERGE) {
            return DripstoneThickness.FRUSTUM;
        }
        return isPegel(level.getBlockState(pos.relative(voet)), punt)
                ? DripstoneThickness.MIDDLE : DripstoneThickness.BASE;
    }

    public static boolean magHier(LevelReader level, BlockPos pos, Direction punt) {
        final BlockPos achter = pos.relative(punt.getOpposite());
        final BlockState s = level.getBlockState(achter);
        // A piece stands on a face of the block behind it that is sturdy toward the tip, or on
        // another piece pointing the same way.
        return s.isFaceSturdy(level, achter, punt) || isPegel(s, punt);
    }

    // -------- hulpfuncties --------

    /** Een omlaag wijzende, niet onder water staande punt. */
    public static boolean kanDruppen(BlockState state) {
        // Merged tips and waterlogged tips neither drip particles nor grow.
        return isPegel(state, Direction.DOWN)
                && state.getValue(THICKNESS) == DripstoneThickness.TIP
                && !state.getValue(WATERLOGGED);
    }

    public static boolean isPegel(BlockState state, Direction richting) {
        // The instanceof test runs first, so getValue is only read from states that have
        // TIP_DIRECTION.
        return state.getBlock() instanceof Kristalpegel && state.getValue(TIP_DIRECTION) == richting;
    }

    private static boolean isPunt(BlockState state, boolean ookSamen) {
        // Other blocks lack THICKNESS, so reading it from them would fail.
        if (!(state.getBlock() instanceof Kristalpegel)) {
            return false;
        }
        final DripstoneThickness d = state.getValue(THICKNESS);
        return d == DripstoneThickness.TIP || (ookSamen && d == DripstoneThickness.TIP_MERGE);
    }

    /** Niet-samengevoegde punt die in {@code richting} wijst. */
    private static boolean isLossePunt(BlockState state, Direction richting) {
        return isPunt(state, false) && state.getValue(TIP_DIRECTION) == richting;
    }

    /** Hangende pegel zonder andere pegel erboven: het bovenste stuk van de stapel. */
    private static boolean isBovenkant(BlockState state, LevelReader level, BlockPos pos) {
        return isPegel(state, Direction.DOWN) && !(level.getBlockState(pos.above()).getBlock() instanceof Kristalpegel);
    }
}
