/*
 * Decorative house blocks, each a nested class. Blocks whose shape depends on facing extend
 * Gedraaid, which builds all four rotated shapes once from a north-facing pixel list through
 * Vorm.draai and then looks them up by FACING. Wallpaper and the lamp post keep their state in
 * step with the block below or above through updateShape. The shutter toggles OPEN when used, and
 * the chimney emits particles only from the client's animation tick.
 */
package nl.qualero.guhs.feature.bouwhulp.blokken;

import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/**
 * De details voor een guh-huis: behang, knuffelblokken, kozijnen, luiken, dakgoten en andere
 * kleine stukjes, de schoorsteen, de lantaarnpaal en het vogelhuisje.
 */
public final class DetailBlokken {

    private DetailBlokken() {}

    /** Aan welke kant een luik zijn scharnier heeft, gezien vanuit zijn kijkrichting. */
    public enum Kant implements StringRepresentable {
        /**
         * Serialised in lower case, so the state values are links and rechts.
         */
        LINKS, RECHTS;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Een gedraaid detail: een blok dat één vorm heeft per kijkrichting. */
    abstract static class Gedraaid extends NaarPlaatserBlock {
        /**
         * One shape per horizontal direction, computed once per block instance in the constructor
         * and shared by all of its states.
         */
        private final Map<Direction, VoxelShape> vormen;

        Gedraaid(BlockBehaviour.Properties properties, double[][] vormNoord) {
            super(properties);
            this.vormen = Vorm.draai(vormNoord);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return vormen.get(state.getValue(FACING));
        }
    }

    // ---------- behang ----------

    /** Behang; de onderste laag van een muur krijgt een plint. */
    public static class Behang extends Block {
        /**
         * True marks the lowest wallpaper of a stack, i.e. one with no wallpaper directly below
         * it.
         */
        public static final BooleanProperty PLINT = BooleanProperty.create("plint");

        public Behang(BlockBehaviour.Properties properties) {
            super(properties);
            // The default is true, which matches a wallpaper block with nothing beneath it.
            registerDefaultState(stateDefinition.any().setValue(PLINT, true));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(PLINT);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Checks the block already under the clicked position: wallpaper placed on wallpaper
            // gets PLINT false, and on anything else it gets true.
            return defaultBlockState().setValue(PLINT, !(context.getLevel()
                    .getBlockState(context.getClickedPos().below()).getBlock() instanceof Behang));
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
            // Any wallpaper below, of any pattern or colour, hides the skirting.
            if (direction == Direction.DOWN) return state.setValue(PLINT, !(neighbor.getBlock() instanceof Behang));
            // Updates from other directions leave PLINT as it is, so only a change directly below
            // can switch it.
            return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
        }
    }

    // ---------- knuffelblok ----------

    /** Een zacht knuffelblok: wie erop valt, valt zacht. */
    public static class Knuffelblok extends Block {
        public Knuffelblok(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
            // The damage multiplier is 0.2 where the default fallOn passes 1.0, so a fall onto
            // this block does a fifth of the usual scaled damage.
            entity.causeFallDamage(fallDistance, 0.2F, level.damageSources().fall());
        }
    }

    // ---------- kozijn ----------

    /** Een raamkozijn: alleen de lijst rondom, het midden blijft open. */
    public static class Kozijn extends Gedraaid {
        public static final MapCodec<Kozijn> CODEC = simpleCodec(Kozijn::new);

        public Kozijn(BlockBehaviour.Properties properties) {
            // Four boxes in the x-y plane, 4 pixels deep (z 6 to 10): two 2-wide posts at x 0–2
            // and 14–16, and two 2-high bars between them. This leaves a 12 by 12 opening;
            // Gedraaid turns the frame to the other facings.
            super(properties, new double[][]{
                    {0, 0, 6, 2, 16, 10}, {14, 0, 6, 16, 16, 10},
                    {2, 0, 6, 14, 2, 10}, {2, 14, 6, 14, 16, 10}});
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }

    // ---------- luik ----------

    /**
     * Een luik tegen de muur. Dicht ligt het aan de achterkant (tegenover zijn kijkrichting); open
     * klapt het om zijn scharnier naar {@link #KANT}.
     */
    public static class Luik extends HorizontalDirectionalBlock {
        public static final MapCodec<Luik> CODEC = simpleCodec(Luik::new);
        public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
        public static final EnumProperty<Kant> KANT = EnumProperty.create("kant", Kant.class);

        /**
         * For north facing, the closed shape fills z 13 to 16, the back of the block. The open
         * shape fills the 3-pixel strip at the east edge (right, clockwise of north) or the west
         * edge, over the full depth.
         */
        private static final Map<Direction, VoxelShape> DICHT = Vorm.draai(new double[][]{{0, 0, 13, 16, 16, 16}});
        private static final Map<Direction, VoxelShape> OPEN_RECHTS = Vorm.draai(new double[][]{{13, 0, 0, 16, 16, 16}});
        private static final Map<Direction, VoxelShape> OPEN_LINKS = Vorm.draai(new double[][]{{0, 0, 0, 3, 16, 16}});

        public Luik(BlockBehaviour.Properties properties) {
            super(properties);
            // Placement only sets FACING and KANT on top of this default, so a newly placed
            // shutter always starts closed.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                    .setValue(OPEN, false).setValue(KANT, Kant.LINKS));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, OPEN, KANT);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // On a wall face it faces away from the wall; on a floor it faces the placer.
            Direction f = context.getClickedFace().getAxis().isHorizontal()
                    ? context.getClickedFace() : context.getHorizontalDirection().getOpposite();
            // The hinge goes to the half that was clicked.
            Vec3 k = Vorm.klik(context);
            // rechts is the direction to the right of the facing, and langs is the click offset
            // along that axis.
            Direction rechts = f.getClockWise();
            double langs = rechts.getStepX() != 0 ? k.x : k.z;
            // The sign of rechts tells whether a high offset lies on its side. Facing north,
            // rechts is east (step +1) and langs is x, so a click at x 0.7 gives RECHTS. Facing
            // south, rechts is west (step −1), so the same 0.7 gives LINKS.
            boolean naarRechts = (rechts.getStepX() + rechts.getStepZ() > 0) == (langs >= 0.5);
            return defaultBlockState().setValue(FACING, f).setValue(KANT, naarRechts ? Kant.RECHTS : Kant.LINKS);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            Direction f = state.getValue(FACING);
            // A closed shutter ignores KANT; its shape depends only on FACING.
            if (!state.getValue(OPEN)) return DICHT.get(f);
            return (state.getValue(KANT) == Kant.RECHTS ? OPEN_RECHTS : OPEN_LINKS).get(f);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            boolean open = !state.getValue(OPEN);
            // UPDATE_ALL sends the new state to clients and notifies neighbours, so the changed
            // shape is seen everywhere.
            level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_ALL);
            // With the player as the first argument, the server plays the sound to everyone except
            // that player, whose own client plays it when it runs this same use.
            level.playSound(player, pos, open ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            return InteractionResult.SUCCESS;
        }
    }

    // ---------- kleine details ----------

    /**
     * Een klein gedraaid detail, zoals een dakgoot of een deurmat. Een detail {@code aanMuur}
     * kijkt weg van de muur waartegen het geplaatst is; anders kijkt het naar wie het plaatst.
     */
    public static class Detail extends Gedraaid {
        private final boolean aanMuur;
        /**
         * Kept so that codec() can build an equal Detail with the same shape and wall setting.
         */
        private final double[][] vormNoord;

        public Detail(BlockBehaviour.Properties properties, boolean aanMuur, double[]... vormNoord) {
            super(properties, vormNoord);
            this.aanMuur = aanMuur;
            this.vormNoord = vormNoord;
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            // The codec carries the shape and placement over, so decoded blocks keep them.
            return simpleCodec(p -> new Detail(p, aanMuur, vormNoord));
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            Direction f = context.getClickedFace();
            // Only a wall-face click on a detail that is aanMuur is handled here, turning the
            // detail away from that wall. Floor and ceiling clicks, and details that are not
            // aanMuur, fall back to the parent's placement.
            if (aanMuur && f.getAxis().isHorizontal()) return defaultBlockState().setValue(FACING, f.getOpposite());
            return super.getStateForPlacement(context);
        }
    }

    // ---------- schoorsteen ----------

    /** Een schoorsteen die rookt. */
    public static class Schoorsteen extends Block {
        /**
         * 12 by 12 pixels in the middle of the block, full height.
         */
        private static final VoxelShape VORM = Block.box(2, 0, 2, 14, 16, 14);

        public Schoorsteen(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Smoke only rises from an open top.
            if (!level.getBlockState(pos.above()).isAir()) return;
            // Smoke starts at the top face, within 0.25 of the centre on x and on z:
            // random.nextDouble() / 4 stays below 0.25 and gets a random sign. It moves straight
            // up at speed 0.07.
            level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    pos.getX() + 0.5 + random.nextDouble() / 4 * (random.nextBoolean() ? 1 : -1),
                    pos.getY() + 1.0, pos.getZ() + 0.5 + random.nextDouble() / 4 * (random.nextBoolean() ? 1 : -1),
                    0.0, 0.07, 0.0);
        }
    }

    // ---------- lantaarnpaal ----------

    /** Een lantaarnpaal van twee hoog: de paal onder, de lamp erboven. */
    public static class Lantaarnpaal extends Block {
        public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
        private static final VoxelShape PAAL = Block.box(6, 0, 6, 10, 16, 10);
        /**
         * The post is 4 by 4 pixels and full height. The lamp is 8 by 8 and 12 high, standing on
         * the floor of the upper block.
         */
        private static final VoxelShape LAMP = Block.box(4, 0, 4, 12, 12, 12);

        public Lantaarnpaal(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(HALF);
        }

        /** Zet de paal op {@code pos} en de lamp erboven. */
        public void zet(Level level, BlockPos pos) {
            // The post is set before the lamp. When the lamp goes in, the post's updateShape sees
            // a matching upper half above it and stays.
            level.setBlock(pos, defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER), Block.UPDATE_ALL);
            level.setBlock(pos.above(), defaultBlockState().setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }

        @Override
        public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
            BlockPos pos = context.getClickedPos();
            // Room is needed for the lamp.
            if (pos.getY() >= context.getLevel().getMaxY()
                    || !context.getLevel().getBlockState(pos.above()).canBeReplaced(context)) return null;
            return defaultBlockState();
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                ItemStack stack) {
            // Only the lamp is set here, because the placed state is already the post (HALF LOWER
            // from defaultBlockState).
            level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
            DoubleBlockHalf half = state.getValue(HALF);
            // Each half needs the other: no lamp without its post, no post without its lamp.
            if (direction == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)
                    && !(neighbor.is(this) && neighbor.getValue(HALF) != half)) {
                return Blocks.AIR.defaultBlockState();
            }
            return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return state.getValue(HALF) == DoubleBlockHalf.LOWER ? PAAL : LAMP;
        }
    }

    // ---------- vogelhuisje ----------

    /** Een vogelhuisje aan een paaltje, met de opening naar wie het plaatst. */
    public static class Vogelhuisje extends Gedraaid {
        public static final MapCodec<Vogelhuisje> CODEC = simpleCodec(Vogelhuisje::new);

        public Vogelhuisje(BlockBehaviour.Properties properties) {
            // Both boxes are centred on x and z, so all four rotations give the same shape; FACING
            // does not change the outline or collision shape.
            super(properties, new double[][]{{7, 0, 7, 9, 6, 9}, {4, 6, 4, 12, 15, 12}});
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }
}
