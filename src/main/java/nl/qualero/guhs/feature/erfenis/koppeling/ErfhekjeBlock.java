/*
 * Implements a two-block-high gate that sends a server player from the world to their own Plot and
 * from the Plot back again. A right-click or walking through the lower half checks permission in
 * mag and queues the player in ONDERWEG. tick, which a server tick listener must call, empties
 * that queue and calls reis for each queued player. reis does the teleport and stores the gate and
 * a return point in KoppelingData and ErfenisData. The shared map RUSTIG holds per-player cooldown
 * end ticks, so one trip or refusal does not fire again on the next tick.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.feature.erfenis.ErfenisData;
import nl.qualero.guhs.feature.erfenis.Plot;

/**
 * Het erfhekje: een twee blokken hoog hekje. Rechtsklikken of erdoor lopen
 * brengt je vanuit de wereld naar je eigen Plot, en vanuit de Plot weer terug.
 * Reizen mag alleen met een gekochte Makelaarsbrief, in creative of binnen de erfenis.
 */
public class ErfhekjeBlock extends Block {

    /**
     * FACING and HALF together make up the whole block state; only the LOWER half triggers travel
     * when walked into.
     */
    public static final MapCodec<ErfhekjeBlock> CODEC = simpleCodec(ErfhekjeBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /** Ticks rust voordat een speler weer via een hekje kan reizen. */
    static final int RUST = 60;

    /**
     * The two dust colours used by the server burst in reis and the client ambience in
     * animateTick.
     */
    private static final DustParticleOptions
            ROZE = new DustParticleOptions(0xFF9ACD, 1.0f),
            LILA = new DustParticleOptions(0xD8B4FF, 0.8f);

    /**
     * Two 3-pixel posts at opposite edges with a 10-pixel opening between them; NZ is for gates
     * whose FACING lies on the Z axis, so the posts sit at x 0–3 and 13–16.
     */
    private static final VoxelShape PALEN_NZ = Shapes.or(
            Block.box(0, 0, 5, 3, 16, 11), Block.box(13, 0, 5, 16, 16, 11));
    private static final VoxelShape PALEN_OW = Shapes.or(
            Block.box(5, 0, 0, 11, 16, 3), Block.box(5, 0, 13, 11, 16, 16));
    /**
     * The upper half adds a 3-pixel crossbar across the top of the posts.
     */
    private static final VoxelShape BOVEN_NZ = Shapes.or(PALEN_NZ, Block.box(0, 13, 5, 16, 16, 11));
    private static final VoxelShape BOVEN_OW = Shapes.or(PALEN_OW, Block.box(5, 13, 0, 11, 16, 16));

    /** Spelers die bij de volgende servertick reizen, met de onderste positie van hun hekje. */
    private static final Map<UUID, BlockPos> ONDERWEG = new ConcurrentHashMap<>();
    /** Tot welke servertick een speler niet opnieuw via een hekje reist. */
    private static final Map<UUID, Long> RUSTIG = new ConcurrentHashMap<>();

    /**
     * A new gate starts facing north as the lower half; placement overrides FACING.
     */
    public ErfhekjeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Override @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Placement is cancelled by returning null when the gate would stick out above the build
        // limit or the cell above cannot be replaced, so setPlacedBy can always write the upper
        // half.
        var pos = ctx.getClickedPos();
        Level level = ctx.getLevel();
        if (pos.getY() >= level.getMaxY() || !level.getBlockState(pos.above()).canBeReplaced(ctx)) return null;
        // The gate faces back toward the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                .setValue(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        // Copies the placed state, facing included, into the upper half.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction richting, BlockPos buurPos, BlockState buur,
                                     RandomSource random) {
        // Each half only watches its partner: the lower half reacts to changes above it, the upper
        // half to changes below it; every other direction falls through to the default.
        DoubleBlockHalf half = state.getValue(HALF);
        if (richting.getAxis() != Direction.Axis.Y || (half == DoubleBlockHalf.LOWER) != (richting == Direction.UP)) {
            return super.updateShape(state, level, ticks, pos, richting, buurPos, buur, random);
        }
        // If the partner cell no longer holds this block with the other half, this half turns into
        // air, so breaking either half removes both.
        return buur.is(this) && buur.getValue(HALF) != half ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking the upper half removes the lower half directly with drops
        // suppressed and plays its break particles.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos onder = pos.below();
            BlockState o = level.getBlockState(onder);
            if (o.is(this) && o.getValue(HALF) == DoubleBlockHalf.LOWER) {
                level.setBlock(onder, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
                level.levelEvent(player, net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK, onder, Block.getId(o));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline shape: the upper half includes the crossbar, so it can be aimed at and clicked
        // as a whole.
        boolean nz = state.getValue(FACING).getAxis() == Direction.Axis.Z;
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER) return nz ? BOVEN_NZ : BOVEN_OW;
        return nz ? PALEN_NZ : PALEN_OW;
    }

    /** Alleen de palen botsen; de doorgang en de bovenbalk zijn vrij. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Gives the walk-through gap its meaning: entityInside can only fire while a player stands
        // between the posts.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? PALEN_NZ : PALEN_OW;
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into the matching rotation for the current facing, so FACING stays
        // the only property to change.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** Rechtsklikken: reizen via dit hekje, gerekend vanaf de onderste helft. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only runs on the server, but still returns SUCCESS on the client so the hand swing plays
        // there.
        if (player instanceof ServerPlayer p) {
            // Clicking either half queues the position of the lower half, which reis reads for the
            // facing.
            BlockPos onder = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
            if (mag(p, true)) ONDERWEG.put(p.getUUID(), onder);
        }
        return InteractionResult.SUCCESS;
    }

    /** Door het hekje lopen (niet sluipend) laat je reizen; zonder toestemming volgt een korte rust. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effects, boolean precies) {
        // Triggers only for a non-sneaking server player whose own block position is this lower
        // cell, i.e. feet inside the gate.
        if (!(entity instanceof ServerPlayer p) || state.getValue(HALF) != DoubleBlockHalf.LOWER
                || p.isShiftKeyDown() || !pos.equals(p.blockPosition())) return;
        Long rust = RUSTIG.get(p.getUUID());
        // Skipped while the cooldown end tick lies in the future; for example, a refusal at tick
        // 1000 blocks retries until tick 1060.
        if (rust != null && rust > p.level().getServer().getTickCount()) return;
        // On refusal the cooldown is set too, so the locked message is not resent on every tick
        // the player stays inside.
        if (mag(p, false)) ONDERWEG.put(p.getUUID(), pos.immutable());
        else RUSTIG.put(p.getUUID(), p.level().getServer().getTickCount() + (long) RUST);
    }

    /** Mag de speler reizen: met gekochte Makelaarsbrief, in creative of binnen de erfenis. */
    static boolean mag(ServerPlayer p, boolean klik) {
        // Allowed when any of the three checks passes; otherwise a purple overlay message follows,
        // plus a locked-chest sound only for clicks.
        if (Makelaarsbrief.gekocht(p.level().getServer(), p.getUUID()) || p.isCreative() || Erfenis.in(p)) return true;
        p.sendOverlayMessage(Component.translatable("erfenis.koppeling.hekje.op_slot").withStyle(ChatFormatting.LIGHT_PURPLE));
        if (klik) p.level().playSound(null, p.blockPosition(), SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 0.6f, 1.4f);
        return false;
    }

    /** Laat elke servertick de spelers reizen die onderweg zijn. */
    static void tick(ServerTickEvent.Post event) {
        // ONDERWEG keeps one entry per player, so a click and a walk-in in the same tick lead to
        // one trip, and the last stored position wins.
        if (ONDERWEG.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterates over a copy and removes each key before travelling, so entries added during
        // reis wait for the next tick instead of being lost or repeated.
        for (var e : Map.copyOf(ONDERWEG).entrySet()) {
            ONDERWEG.remove(e.getKey());
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null && p.isAlive()) reis(p, e.getValue());
        }
    }

    /**
     * Vanuit de Plot: terug naar de wereld. Vanuit de wereld: naar de eigen Plot,
     * waarbij dit hekje en een plek ernaast als terugkeerplek worden onthouden.
     */
    public static boolean reis(ServerPlayer p, BlockPos onder) {
        // The cooldown, particles and sound happen before the direction branch, so even a failed
        // trip to the Plot leaves a cooldown.
        MinecraftServer server = p.level().getServer();
        ServerLevel van = p.level();
        BlockState state = van.getBlockState(onder);
        // If the gate is gone, the player's own yaw reversed stands in for FACING.
        Direction voor = state.hasProperty(FACING) ? state.getValue(FACING)
                : Direction.fromYRot(p.getYRot()).getOpposite();
        // terugkeerplek aan de kant van het hekje waar de speler stond
        Vec3 midden = Vec3.atBottomCenterOf(onder);
        Vec3 rel = p.position().subtract(midden);
        Direction kant = voor;
        // Projects the offset from the gate centre onto the direction opposite FACING; above 0.05
        // the player stood on that side. Example: FACING north, player 0.3 south of centre gives
        // 0.3, so kant is south and the return point lies 1.2 south.
        if (rel.x * voor.getOpposite().getStepX() + rel.z * voor.getOpposite().getStepZ() > 0.05) kant = voor.getOpposite();
        Vec3 terug = midden.add(kant.getStepX() * 1.2, 0, kant.getStepZ() * 1.2);
        float yaw = kant.toYRot();
        RUSTIG.put(p.getUUID(), server.getTickCount() + (long) RUST);
        van.sendParticles(ROZE, p.getX(), p.getY() + 1.0, p.getZ(), 20, 0.3, 0.6, 0.3, 0.0);
        van.playSound(null, onder, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1f, 1.3f);

        // Vanuit de Plot: terug.
        if (van.dimension() == Plot.DIM) {
            Erfenis.terug(p);
            rust(p);
            return true;
        }
        // Vanuit de wereld: naar je eigen Plot.
        if (!Erfenis.gaNaar(p, Erfenis.eigenBase(p))) {
            p.sendOverlayMessage(Component.translatable("erfenis.koppeling.hekje.dicht").withStyle(ChatFormatting.RED));
            return false;
        }
        KoppelingData d = KoppelingData.get(server);
        var s = d.speler(p.getUUID());
        // Stored as an immutable GlobalPos with the dimension, so laatste can find this gate later
        // from another dimension.
        s.hekje = GlobalPos.of(van.dimension(), onder.immutable()); // dit hekje onthouden
        s.hekjeYaw = yaw;
        d.setDirty();
        // The return point keeps the dimension id as a string, the side position, the yaw facing
        // away from the gate, and pitch 0.
        ErfenisData.get(server).zetTerug(p.getUUID(), new ErfenisData.Terug(
                van.dimension().identifier().toString(), terug.x, terug.y, terug.z, yaw, 0f));
        return true;
    }

    /** Het laatst gebruikte hekje van de speler in de wereld, of null. */
    @Nullable public static GlobalPos laatste(MinecraftServer server, UUID speler) {
        // Uses spelerAls, not speler, so a lookup for a player without a record returns null.
        KoppelingData.Speler s = KoppelingData.get(server).spelerAls(speler);
        return s == null ? null : s.hekje;
    }

    /** Korte rust voordat je weer via een hekje kunt vertrekken. */
    static void rust(ServerPlayer p) {
        RUSTIG.put(p.getUUID(), p.level().getServer().getTickCount() + (long) RUST);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource r) {
        // Client-side ambience: two dust motes per call, spread along the opening (a from 0.25 to
        // 0.75) and kept near the centre line across it (d within 0.45–0.55).
        boolean nz = state.getValue(FACING).getAxis() == Direction.Axis.Z;
        boolean onder = state.getValue(HALF) == DoubleBlockHalf.LOWER;
        for (int i = 0; i < 2; i++) {
            double a = 0.25 + r.nextDouble() * 0.5, h = r.nextDouble();
            double d = 0.5 + (r.nextDouble() - 0.5) * 0.2;
            double x = pos.getX() + (nz ? a : d), z = pos.getZ() + (nz ? d : a);
            // About one mote in three is lilac, the rest pink.
            level.addParticle(r.nextInt(3) == 0 ? LILA : ROZE, x, pos.getY() + h, z, 0, 0.02, 0);
        }
        // Hartjes en klokgeluid bij het lage deel, sterretjes bij het hoge.
        if (onder && r.nextInt(14) == 0)
            level.addParticle(ParticleTypes.HEART, pos.getX() + 0.5, pos.getY() + 1.2 + r.nextDouble() * 0.5, pos.getZ() + 0.5, 0, 0, 0);
        // The upper half shows an end-rod spark about once in six calls, and the lower half a
        // chime about once in eighty.
        if (!onder && r.nextInt(6) == 0)
            level.addParticle(ParticleTypes.END_ROD, pos.getX() + 0.5 + (r.nextDouble() - 0.5) * 0.6, pos.getY() + 0.9,
                    pos.getZ() + 0.5 + (r.nextDouble() - 0.5) * 0.6, 0, 0.01, 0);
        if (onder && r.nextInt(80) == 0)
            level.playLocalSound(pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.3f, 1.4f + r.nextFloat() * 0.3f, false);
    }
}
