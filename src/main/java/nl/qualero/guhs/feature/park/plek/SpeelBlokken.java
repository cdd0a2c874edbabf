/*
 * Groups the park's play equipment as nested block classes, with state properties they share; the
 * holder itself cannot be instantiated. Gericht gives its subclasses a shape pre-rotated per
 * facing, facing from placement and no pathfinding. The seesaw and swing put a player on a
 * ParkZitje entity tied to the block's position as anchor; zitjes finds those seats and nieuwZitje
 * makes new ones. The slide has no collision, so any living entity inside it is pushed downhill.
 * The sandbox plays dig effects each time and gives a snack at most once per game day per player.
 */
package nl.qualero.guhs.feature.park.plek;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;

/**
 * Speeltoestellen voor het park: wip, schommel, glijbaan en zandbak, plus hulpjes voor de zitjes
 * van wip en schommel.
 */
public final class SpeelBlokken {

    /** Stand 0–6, per stap {@link #STAND_GRADEN} graden; {@code 3} is recht (de beginstand). */
    public static final IntegerProperty STAND = IntegerProperty.create("stand", 0, 6);
    /**
     * Default swing position; stand 0 and 6 lie three steps, so 3 × 15 = 45 degrees, on either
     * side of straight.
     */
    public static final int STAND_RECHT = 3;
    public static final int STAND_GRADEN = 15;
    /** Welk uiteinde op is. {@code vlak} = plat. */
    public static final EnumProperty<Kant> KANT = EnumProperty.create("kant", Kant.class);

    /**
     * Values serialize in lower case, so VLAK is stored in the block state as "vlak".
     */
    public enum Kant implements net.minecraft.util.StringRepresentable {
        VLAK, A, B;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Only static members and nested classes; the holder is never built.
     */
    private SpeelBlokken() {
    }

    /** Gericht speeltoestel met een vorm per kijkrichting; mobs plannen er geen pad over. */
    abstract static class Gericht extends HorizontalDirectionalBlock {
        /** Vorm per kijkrichting, vooraf gedraaid. */
        private final java.util.Map<Direction, VoxelShape> vormen;

        Gericht(BlockBehaviour.Properties properties, VoxelShape noord) {
            super(properties);
            // The north shape is rotated once per block instance into a shape for each horizontal
            // direction, so getShape only does a lookup.
            this.vormen = Shapes.rotateHorizontal(noord);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Unlike the puppet show, the equipment faces the way the player looks when placing
            // it.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return vormen.get(state.getValue(FACING));
        }

        @Override
        protected boolean isPathfindable(BlockState state, PathComputationType type) {
            // Mobs plan no path through it for any path type.
            return false;
        }
    }

    // ---------- wip ----------

    public static class Wip extends Gericht {
        public static final MapCodec<Wip> CODEC = simpleCodec(Wip::new);

        public static final double ARM = 1.2;

        public Wip(BlockBehaviour.Properties properties) {
            // Sizes are in sixteenths of a block in north facing: a 6×6 trestle 8 high in the
            // middle and a 4-wide plank along the full north–south length from height 8 to 10.
            super(properties, Shapes.or(
                Block.box(5, 0, 5, 11, 8, 11),  // de schraag
                Block.box(6, 8, 0, 10, 10, 16)  // de plank
            ));
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(KANT, Kant.VLAK));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, KANT);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            // Sneaking or already riding gives PASS, so the click is left to other handling.
            if (player.isSecondaryUseActive() || player.isPassenger()) return InteractionResult.PASS;
            if (level instanceof ServerLevel server) {
                Direction f = state.getValue(FACING);
                // Projects the player's offset from the block centre onto the facing axis; facing
                // east (stepX 1), a player at pos.x + 1.3 gives 0.8, so end 1, and a player on the
                // west side gives end -1.
                double langs = (player.getX() - (pos.getX() + 0.5)) * f.getStepX()
                    + (player.getZ() - (pos.getZ() + 0.5)) * f.getStepZ();
                int kant = langs >= 0 ? 1 : -1;
                // If the nearer end is taken the player gets the other end; if both are taken the
                // click is consumed without a seat.
                if (ParkZitje.op(server, pos, kant) != null) kant = -kant;
                if (ParkZitje.op(server, pos, kant) != null) return InteractionResult.CONSUME;
                ParkZitje.zet(server, pos, ParkZitje.Soort.WIP, kant, player);
            }
            // The client also returns SUCCESS, but seat handling runs only on the server.
            return InteractionResult.SUCCESS;
        }
    }

    // ---------- schommel ----------

    public static class Schommel extends Gericht {
        public static final MapCodec<Schommel> CODEC = simpleCodec(Schommel::new);

        public Schommel(BlockBehaviour.Properties properties) {
            // A single seat board, 12 wide and 4 high, raised 3 above the floor.
            super(properties, Block.box(2, 3, 5, 14, 7, 11));
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(STAND, STAND_RECHT));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, STAND);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            if (player.isSecondaryUseActive() || player.isPassenger()) return InteractionResult.PASS;
            if (level instanceof ServerLevel server) {
                // The swing has one seat, index 0; while it is taken, further clicks are consumed.
                if (ParkZitje.op(server, pos, 0) != null) return InteractionResult.CONSUME;
                ParkZitje.zet(server, pos, ParkZitje.Soort.SCHOMMEL, 0, player);
            }
            return InteractionResult.SUCCESS;
        }
    }

    // ---------- glijbaan ----------

    public static class Glijbaan extends Gericht {
        public static final MapCodec<Glijbaan> CODEC = simpleCodec(Glijbaan::new);

        /** Glijsnelheid per tik, naar voren en omlaag. */
        public static final double SNEL = 0.42;

        /** Sleutel voor de cooldown van geluid, melding en advancement. */
        public static final String WIEE = "guhs_parkplek_glij";

        public Glijbaan(BlockBehaviour.Properties properties) {
            // Drie treden die in noordstand naar het zuiden oplopen.
            super(properties, Shapes.or(
                Block.box(0, 0, 0, 16, 5, 6),
                Block.box(0, 0, 6, 16, 10, 11),
                Block.box(0, 0, 11, 16, 16, 16)
            ));
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();  // geen botsing, zodat je erin glijdt
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                InsideBlockEffectApplier effectApplier, boolean isPrecise) {
            // Called while an entity overlaps the block; with no collision it sinks into the steps
            // and keeps being pushed.
            glij(state.getValue(FACING), level, entity);
        }

        /**
         * Duwt een levend wezen de helling af. Spelers krijgen hooguit eens per 40 ticks geluid,
         * melding en advancement.
         */
        public static void glij(Direction neer, Level level, Entity entity) {
            // Only unmounted, non-spectator living entities slide.
            if (!(entity instanceof LivingEntity) || entity.isPassenger() || entity.isSpectator()) return;

            // Replaces the motion each call: 0.42 along the facing and 0.42 downward.
            entity.setDeltaMovement(neer.getStepX() * SNEL, -SNEL, neer.getStepZ() * SNEL);
            entity.resetFallDistance();  // geen valschade na het glijden

            if (level instanceof ServerLevel server && entity instanceof ServerPlayer sp) {
                long nu = server.getGameTime();
                // The default -1000 lets the first slide always pass; afterwards the gap must
                // exceed 40, so after a reward at tick 100 the next can come at tick 141.
                if (nu - sp.getPersistentData().getLongOr(WIEE, -1000) > 40) {
                    // The time is stored in the player's persistent data before the effects, so
                    // further calls inside the window skip them.
                    sp.getPersistentData().putLong(WIEE, nu);
                    server.playSound(null, sp.blockPosition(), ModSounds.GUH_HAPPY.get(), SoundSource.PLAYERS,
                        0.9F, 1.7F);
                    sp.sendOverlayMessage(Component.translatable("gui.guhs.parkplek.glijbaan")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                    GuhAdvancements.grant(sp, "parkplek_glijbaan");
                }
            }
        }
    }

    // ---------- zandbak ----------

    /** Rechtsklikken = graven. Eenmaal per dag een knabbel, anders een willekeurige vondstmelding. */
    public static class Zandbak extends Block {
        public static final MapCodec<Zandbak> CODEC = simpleCodec(Zandbak::new);

        /** Sleutel voor de laatste graafdag in de opgeslagen speldata. */
        public static final String DAG = "guhs_parkplek_zandbak_dag";
        /** Ticks per Minecraft-dag. */
        public static final int DAG_TICKS = 24_000;
        /** Aantal vondstmeldingen. */
        public static final int VONDSTEN = 6;

        public Zandbak(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            // Digging runs only for a server player; the client just returns SUCCESS.
            if (player instanceof ServerPlayer sp) graaf(sp, pos);
            return InteractionResult.SUCCESS;
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                Player player, InteractionHand hand, BlockHitResult hit) {
            // Met een item in de hand: graven zoals met lege hand.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }

        /** Graaf in de zandbak. @return {@code true} als er vandaag een knabbel bovenkwam. */
        public static boolean graaf(ServerPlayer p, BlockPos pos) {
            ServerLevel level = p.level();
            level.playSound(null, pos, SoundEvents.SAND_BREAK, SoundSource.BLOCKS, 0.9F,
                0.8F + level.getRandom().nextFloat() * 0.3F);
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.SAND.defaultBlockState()),
                pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5, 14, 0.3, 0.1, 0.3, 0.1);

            // Day index from total game time; for example tick 50,000 / 24,000 gives day 2.
            long dag = level.getGameTime() / DAG_TICKS;
            CompoundTag data = GuhQuests.saved(p);
            // The default -1 never matches a day index of 0 or more, so the first dig ever always
            // yields a snack.
            if (data.getLongOr(DAG, -1L) == dag) {
                // Repeat digs on the same day show one of six find messages, .0 to .5, and give
                // nothing.
                p.sendOverlayMessage(Component.translatable("gui.guhs.parkplek.zandbak.vondst."
                    + level.getRandom().nextInt(VONDSTEN)).withStyle(ChatFormatting.YELLOW));
                return false;
            }
            // The day is stored before the snack is given, marking today as used.
            data.putLong(DAG, dag);
            Minigames.give(p, new ItemStack(ModItems.KAAS_KNABBELS.get()));
            level.playSound(null, pos, ModSounds.GUH_HAPPY.get(), SoundSource.PLAYERS, 1.0F, 1.3F);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                8, 0.3, 0.2, 0.3, 0.05);
            p.sendSystemMessage(Component.translatable("gui.guhs.parkplek.zandbak.knabbel").withStyle(ChatFormatting.GOLD));
            GuhAdvancements.grant(p, "parkplek_zandbak");
            return true;
        }
    }

    // ---------- helpers voor de zitjes ----------

    /** De levende zitjes die bij dit anker horen. */
    static List<ParkZitje> zitjes(ServerLevel level, net.minecraft.core.BlockPos anker) {
        // Searches the anchor block grown by 3 and keeps only living seats whose anchor equals
        // this position, so seats of nearby equipment are left out.
        return level.getEntitiesOfClass(ParkZitje.class, new net.minecraft.world.phys.AABB(anker).inflate(3),
            z -> z.isAlive() && anker.equals(z.anker()));
    }

    static ParkZitje nieuwZitje(ServerLevel level) {
        // Only builds the entity with spawn reason TRIGGERED; the caller must position it and add
        // it to the level.
        return PlekA.ZITJE.get().create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
    }
}
