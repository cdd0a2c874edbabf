/*
 * Block classes for sleep-care decoration. vormen turns boxes given for a north-facing block into
 * one shape per horizontal direction. Deco uses those shapes as its outline, Lampje adds a lit
 * toggle, and Wand places against the clicked wall without collision. Speeldoos adds a SPEELT
 * countdown driven by scheduled block ticks, playing either a lullaby or a dance step on each
 * tick. Every subclass codec rebuilds the block from the same boxes and extra fields.
 */
package nl.qualero.guhs.feature.slaapzorg;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.erfenis.ErfenisMuziek;

/**
 * Slaapzorg-blokken: decoratie, een lampje, een speeldoos en wandblokken.
 */
public final class SlaapBlokken {

    private SlaapBlokken() {
    }

    /** Draait de boxen (gegeven voor noord) naar elke horizontale richting. */
    static Map<Direction, VoxelShape> vormen(double[]... boxes) {
        Map<Direction, VoxelShape> m = new EnumMap<>(Direction.class);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : boxes) {
                double x0 = b[0], z0 = b[2], x1 = b[3], z1 = b[5];
                VoxelShape stuk = switch (dir) {
                    case SOUTH -> Block.box(16 - x1, b[1], 16 - z1, 16 - x0, b[4], 16 - z0);
                    case EAST -> Block.box(16 - z1, b[1], x0, 16 - z0, b[4], x1);
                    case WEST -> Block.box(z0, b[1], 16 - x1, z1, b[4], 16 - x0);
                    // Plane.HORIZONTAL yields only the four horizontal directions, so this arm is
                    // north and keeps the boxes as given.
                    default -> Block.box(x0, b[1], z0, x1, b[4], z1);
                };
                // The shape is the union of all boxes; optimize merges them once per direction.
                shape = Shapes.or(shape, stuk);
            }
            m.put(dir, shape.optimize());
        }
        return m;
    }

    /** Draaibaar decoratieblok met een vorm uit boxen. */
    public static class Deco extends HorizontalDirectionalBlock {
        final Map<Direction, VoxelShape> vorm;
        /**
         * Kept so the codec can build an equal block from the same boxes.
         */
        final double[][] boxes;

        public Deco(BlockBehaviour.Properties p, double[]... boxes) {
            super(p);
            this.boxes = boxes;
            this.vorm = vormen(boxes);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return simpleCodec(p -> new Deco(p, boxes));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Opposite to where the player looks, so the front faces the player.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The outline shape; unless a subclass overrides the collision shape, as Wand does, it
            // is also used for collision.
            return vorm.get(state.getValue(FACING));
        }
    }

    /** Een Deco die met een klik aan en uit gaat. */
    public static class Lampje extends Deco {
        public static final BooleanProperty LIT = BlockStateProperties.LIT;

        public Lampje(BlockBehaviour.Properties p, double[]... boxes) {
            super(p, boxes);
            // Registered again after Deco's constructor, so a new lamp starts lit.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, true));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return simpleCodec(p -> new Lampje(p, boxes));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, LIT);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // Only the server flips LIT; UPDATE_ALL sends the new state to neighbours and clients.
            if (!level.isClientSide()) {
                boolean aan = !state.getValue(LIT);
                level.setBlock(pos, state.setValue(LIT, aan), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.4f,
                        aan ? 1.4f : 1.1f);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** Speeldoos: klikken speelt een slaapliedje of een dans; speelt hij al, dan niet. */
    public static class Speeldoos extends Deco implements EntityBlock {
        /**
         * Steps still to play, where 12 is a fresh start and 0 is idle.
         */
        public static final IntegerProperty SPEELT = IntegerProperty.create("speelt", 0, 12);
        private final double bereik;
        private final float volume;
        /**
         * A mobiel box never dances, plays its notes from the block below and gets a
         * MobielBlockEntity.
         */
        private final boolean mobiel;

        public Speeldoos(BlockBehaviour.Properties p, double bereik, float volume, boolean mobiel, double[]... boxes) {
            super(p, boxes);
            this.bereik = bereik;
            this.volume = volume;
            this.mobiel = mobiel;
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SPEELT, 0));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return simpleCodec(p -> new Speeldoos(p, bereik, volume, mobiel, boxes));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, SPEELT);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel sl) {
                // A nonzero SPEELT without a pending tick counts as idle, so such a box can be
                // started again.
                if (speelt(sl, pos, state)) {
                    player.sendOverlayMessage(Component.translatable("gui.guhs.muziekdoosje.speelt_al"));
                    // CONSUME ends the click without restarting the music.
                    return InteractionResult.CONSUME;
                }
                speel(sl, pos, state);
            }
            return InteractionResult.SUCCESS;
        }

        public boolean speelt(ServerLevel level, BlockPos pos, BlockState state) {
            return state.getValue(SPEELT) > 0 && level.getBlockTicks().hasScheduledTick(pos, this);
        }

        private boolean dans(ServerLevel level, BlockPos pos) {
            // Re-evaluated on every tick, so the choice between dance and lullaby can change while
            // the box plays.
            return !mobiel && ErfenisMuziek.dansHier(level, pos);
        }

        /** Start een dans als die hier kan, anders een slaapliedje. */
        public int speel(ServerLevel level, BlockPos pos, BlockState state) {
            boolean dans = dans(level, pos);
            // Twelve steps at 40 ticks each take 480 ticks for a lullaby; at 50 ticks each, a
            // dance takes 600.
            level.setBlock(pos, state.setValue(SPEELT, 12), Block.UPDATE_ALL);
            // dans-stappen duren langer dan liedjes-noten
            level.scheduleTick(pos, this, dans ? 50 : 40);
            // Returns the value from whichever start call ran.
            return dans ? ErfenisMuziek.start(level, pos) : Slaapliedje.zing(level, pos, bereik, volume);
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            int rest = state.getValue(SPEELT);
            // An idle box ignores a stray scheduled tick.
            if (rest <= 0) return;
            boolean dans = dans(level, pos);
            if (!dans) {
                // Notes come from the block below for a mobiel box, and from the box itself
                // otherwise.
                Slaapliedje.noten(level, mobiel ? pos.below() : pos);
            } else if (rest > 1) {
                // The step index is 13 − rest: rest 12 gives step 1 and rest 2 gives step 11; rest
                // 1 ends the dance instead.
                ErfenisMuziek.stap(level, pos, 13 - rest);
            } else {
                ErfenisMuziek.einde(level, pos);
            }
            level.setBlock(pos, state.setValue(SPEELT, rest - 1), Block.UPDATE_ALL);
            // No tick is scheduled after the rest 1 call, so SPEELT drops to 0 with nothing
            // pending and speelt reports false.
            if (rest > 1) level.scheduleTick(pos, this, dans ? 50 : 40);
        }

        @Override
        @Nullable
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Only a mobiel box has a block entity; other boxes return null and have none.
            return mobiel ? new MobielBlockEntity(pos, state) : null;
        }
    }

    /** Deco die tegen een muur hangt. */
    public static class Wand extends Deco {
        public Wand(BlockBehaviour.Properties p, double[]... boxes) {
            super(p, boxes);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return simpleCodec(p -> new Wand(p, boxes));
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // op vloer of plafond: naar de speler gedraaid
            Direction kant = context.getClickedFace();
            // On a wall, FACING is the clicked face, pointing outward from the wall the block
            // hangs on.
            return defaultBlockState().setValue(FACING, kant.getAxis().isHorizontal()
                    ? kant
                    : context.getHorizontalDirection().getOpposite());
        }

        /** Geen botsing: je loopt er doorheen. */
        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                               CollisionContext context) {
            // Only collision is empty; Deco's getShape still supplies the outline for aiming at
            // and breaking the block.
            return Shapes.empty();
        }
    }
}
