/*
 * Provides shaped building blocks: waterloggable vertical slabs and corner pillars that share
 * state and water handling through Nat, posts and beams that grow arms toward their neighbours,
 * and roof slopes split into numbered parts. Each block works out its state on placement, from the
 * click position, the player's facing or the surrounding blocks. Slab and corner shapes come from
 * per-direction maps built by Vorm.draai. Post and roof shapes are computed once per state in the
 * constructor and only looked up afterwards. Posts rebuild their whole state whenever a neighbour
 * changes, and a roof block takes its part number from matching neighbours so that consecutive
 * blocks continue the slope.
 */
package nl.qualero.guhs.feature.bouwhulp.blokken;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.Draaien;

/**
 * Vormblokken voor de bouwhulp: verticale platen, hoekjes, palen/balken en dakhellingen.
 */
public final class VormBlokken {

    private VormBlokken() {}

    /** Gedeelde state en plaatsing voor de natte blokken (plaat en hoekje). */
    abstract static class Nat extends HorizontalDirectionalBlock implements SimpleWaterloggedBlock {

        static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

        Nat(Properties properties) {
            super(properties);
            // A freshly registered block faces north and is dry; nat() overrides both values on
            // placement.
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.NORTH)
                    .setValue(WATERLOGGED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, WATERLOGGED);
        }

        /**
         * Only a water source at the clicked position sets WATERLOGGED, because flowing water has
         * a different fluid type than Fluids.WATER. For example, placing into the side of a stream
         * gives a dry block.
         */
        BlockState nat(BlockPlaceContext context, Direction facing) {
            return defaultBlockState()
                    .setValue(FACING, facing)
                    .setValue(WATERLOGGED, context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER);
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                         Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
            // Scheduling a water tick on every neighbour update lets the water held in this block
            // spread into the changed neighbour space, the same way a free water source would.
            if (state.getValue(WATERLOGGED)) {
                ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
            }
            return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            // A waterlogged block reports a still water source, so it behaves as a source and not
            // as flowing water.
            return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
        }
    }

    public static class VerticalePlaat extends Nat {
        public static final MapCodec<VerticalePlaat> CODEC = simpleCodec(VerticalePlaat::new);
        /**
         * One box covering the full width and height but only half the depth, z 0 to 8. It is
         * turned into one shape per facing, and getShape picks the shape by FACING.
         */
        static final Map<Direction, VoxelShape> VORM = Vorm.draai(new double[][]{{0, 0, 0, 16, 16, 8}});

        public VerticalePlaat(Properties properties) { super(properties); }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            Direction f = context.getClickedFace();
            // Clicking a side face gives the opposite facing; for example, clicking a wall's south
            // face gives NORTH. Clicking a top or bottom face falls back to the player's
            // horizontal direction.
            return nat(context, f.getAxis().isHorizontal() ? f.getOpposite() : context.getHorizontalDirection());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM.get(state.getValue(FACING));
        }
    }

    public static class Hoekje extends Nat {
        public static final MapCodec<Hoekje> CODEC = simpleCodec(Hoekje::new);
        /**
         * A quarter column, x and z 0 to 8 at full height, turned per facing like the vertical
         * slab.
         */
        static final Map<Direction, VoxelShape> VORM = Vorm.draai(new double[][]{{0, 0, 0, 8, 16, 8}});

        public Hoekje(Properties properties) { super(properties); }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            Vec3 k = Vorm.klik(context);
            boolean oost = k.x >= 0.5;
            boolean zuid = k.z >= 0.5;
            // The clicked quadrant picks the facing, going clockwise. Low x and low z gives NORTH,
            // high x and low z gives EAST, both high gives SOUTH, and high x false with high z
            // gives WEST. For example, k = (0.7, 0.2) gives EAST, and exactly 0.5 counts as the
            // high side.
            Direction f = !oost && !zuid ? Direction.NORTH
                    : oost && !zuid ? Direction.EAST
                    : oost ? Direction.SOUTH
                    : Direction.WEST;
            return nat(context, f);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM.get(state.getValue(FACING));
        }
    }

    /**
     * Paal of balk met een arm naar elke aangrenzende paal/balk en, afhankelijk van de dikte,
     * naar stevige vlakken ernaast.
     */
    public static class PaalBalk extends Block {
        /**
         * One boolean per direction, all six, each marking an arm from the centre to that face.
         */
        static final Map<Direction, BooleanProperty> ARM = PipeBlock.PROPERTY_BY_DIRECTION;

        private final boolean dik;

        public PaalBalk(Properties properties, boolean dik) {
            super(properties);
            this.dik = dik;
            BlockState s = stateDefinition.any();
            for (BooleanProperty p : ARM.values()) {
                s = s.setValue(p, false);
            }
            // The default is a plain vertical post, with only the UP and DOWN arms set.
            registerDefaultState(s.setValue(ARM.get(Direction.UP), true).setValue(ARM.get(Direction.DOWN), true));
            // This must come after the assignment to dik, because vorm reads dik while shapes are
            // computed for every state here.
            vormen = getShapeForEachState(this::vorm);
        }

        public boolean dik() {
            return dik;
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            // simpleCodec only passes Properties, so the thickness is captured from this instance
            // to rebuild an equal block.
            return simpleCodec(p -> new PaalBalk(p, dik));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            ARM.values().forEach(builder::add);
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            return Draaien.kanten(state, ARM, rotation);
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            return Draaien.kanten(state, ARM, mirror);
        }

        private final Function<BlockState, VoxelShape> vormen;

        private VoxelShape vorm(BlockState s) {
            // The cross-section is 10 pixels for thick and 6 for thin, centred in the block. Thick
            // gives lo 3 and hi 13; thin gives lo 5 and hi 11. Each arm extends the centre cube
            // out to the block edge on its side.
            double t = dik ? 10 : 6;
            double lo = 8 - t / 2;
            double hi = 8 + t / 2;
            VoxelShape v = Block.box(lo, lo, lo, hi, hi, hi);
            if (s.getValue(ARM.get(Direction.NORTH))) v = Shapes.or(v, Block.box(lo, lo, 0, hi, hi, lo));
            if (s.getValue(ARM.get(Direction.SOUTH))) v = Shapes.or(v, Block.box(lo, lo, hi, hi, hi, 16));
            if (s.getValue(ARM.get(Direction.WEST))) v = Shapes.or(v, Block.box(0, lo, lo, lo, hi, hi));
            if (s.getValue(ARM.get(Direction.EAST))) v = Shapes.or(v, Block.box(hi, lo, lo, 16, hi, hi));
            if (s.getValue(ARM.get(Direction.DOWN))) v = Shapes.or(v, Block.box(lo, 0, lo, hi, lo, hi));
            if (s.getValue(ARM.get(Direction.UP))) v = Shapes.or(v, Block.box(lo, hi, lo, hi, 16, hi));
            // Merges the unioned boxes into a simpler shape before it is cached.
            return v.optimize();
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return vormen.apply(state);
        }

        /**
         * Bepaalt de armen naar aangrenzende palen/balken en stevige vlakken; een dunne variant,
         * of een zonder enige arm, is altijd omhoog en omlaag verbonden.
         */
        public BlockState verbonden(LevelReader level, BlockPos pos) {
            BlockState s = defaultBlockState();
            boolean iets = false;
            // Every one of the six directions is overwritten here, so the default UP and DOWN
            // values do not carry over.
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState b = level.getBlockState(n);
                // Any post or beam next to this block, thick or thin, gives an arm. A sturdy
                // facing side gives an arm in every direction for a thick block, but only up and
                // down for a thin one.
                boolean arm = b.getBlock() instanceof PaalBalk
                        || ((dik || d.getAxis() == Direction.Axis.Y) && b.isFaceSturdy(level, n, d.getOpposite()));
                s = s.setValue(ARM.get(d), arm);
                iets |= arm;
            }
            // Thin posts always stay vertically connected. A thick block also gets UP and DOWN
            // when nothing touched it. For example, a thick beam with only a stone block to its
            // east gets just an EAST arm and no vertical arms.
            if (!dik || !iets) {
                s = s.setValue(ARM.get(Direction.UP), true).setValue(ARM.get(Direction.DOWN), true);
            }
            return s;
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            return verbonden(context.getLevel(), context.getClickedPos());
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                         Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
            // The whole state is recomputed from the world, so which neighbour changed does not
            // matter.
            return verbonden(level, pos);
        }
    }

    /**
     * Dakhelling met oplopende treden, verdeeld over meerdere blokken. Elk blok houdt bij
     * welk deel van de helling het is; zonder item klikken schuift het één deel op.
     */
    public abstract static class DakHelling extends HorizontalDirectionalBlock {

        private final Function<BlockState, VoxelShape> vormen;

        DakHelling(Properties properties) {
            super(properties);
            // deel() is called here before the subclass constructor body runs, so it must return a
            // value that does not depend on instance fields; both subclasses return a static
            // property.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(deel(), 0));
            vormen = getShapeForEachState(this::vorm);
        }

        /** De eigenschap die bijhoudt hoe ver op het dak dit blok ligt. */
        abstract IntegerProperty deel();

        /** In hoeveel gelijke stappen het dak verdeeld is. */
        abstract int delen();

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, deel());
        }

        private VoxelShape vorm(BlockState s) {
            // Each part rises by 16 / delen() pixels: 8 for the half-height roof and 4 for the
            // quarter-height roof.
            double per = 16.0 / delen();
            int d = s.getValue(deel());
            // Vier treden langs de helling, oplopend vanaf de hoogte van dit deel.
            double[][] stappen = new double[4][];
            for (int i = 0; i < 4; i++) {
                double z1 = 16 - i * 4;
                // Step i covers z from 12 - 4i to 16 - 4i, and its top is the part's base height
                // plus a quarter of the part's rise per step. For example, a quarter roof at part
                // 2 has steps 9, 10, 11 and 12 pixels high, so it rises toward z 0 before turning.
                stappen[i] = new double[]{0, 0, z1 - 4, 16, d * per + per * (i + 1) / 4.0, z1};
            }
            return Vorm.draai(stappen).get(s.getValue(FACING));
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return vormen.apply(state);
        }

        /**
         * Bepaalt het deel aan de hand van een lagere, hogere of schuin hogere buur
         * met dezelfde richting; anders deel 0.
         */
        public int deelVoor(LevelReader level, BlockPos pos, Direction facing) {
            BlockState lager = level.getBlockState(pos.relative(facing.getOpposite()));
            // Only the same block instance with the same facing counts, so half and quarter roofs
            // never chain. The block behind continues upward with wrap-around; for example, a
            // quarter-roof part 3 behind gives part 0.
            if (lager.is(this) && lager.getValue(FACING) == facing) {
                return (lager.getValue(deel()) + 1) % delen();
            }
            BlockState hoger = level.getBlockState(pos.relative(facing));
            if (hoger.is(this) && hoger.getValue(FACING) == facing) {
                // The block ahead counts one part back with wrap-around; for example, a part 0
                // ahead on a quarter roof gives part 3. This is checked only if there is no
                // matching block behind.
                return (hoger.getValue(deel()) + delen() - 1) % delen();
            }
            // Buur schuin omhoog begint op deel 0: dit blok is dan het bovenste deel.
            BlockState hogerOp = level.getBlockState(pos.relative(facing).above());
            if (hogerOp.is(this) && hogerOp.getValue(FACING) == facing && hogerOp.getValue(deel()) == 0) {
                return delen() - 1;
            }
            return 0;
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            Direction f = context.getHorizontalDirection();
            // Facing follows the player's horizontal direction, and the part comes from deelVoor
            // at the clicked position.
            return defaultBlockState().setValue(FACING, f).setValue(deel(), deelVoor(context.getLevel(), context.getClickedPos(), f));
        }

        /** Zonder item klikken schuift het deel één op. */
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (!level.isClientSide()) {
                // Advances the part with wrap-around; for example, a half-roof part 1 becomes 0.
                // UPDATE_ALL notifies neighbours and sends the change to clients.
                level.setBlock(pos, state.setValue(deel(), (state.getValue(deel()) + 1) % delen()), Block.UPDATE_ALL);
                // A null player plays the sound for everyone nearby, including the player who
                // clicked.
                level.playSound(null, pos, state.getSoundType(level, pos, player).getPlaceSound(), SoundSource.BLOCKS, 0.7F, 1.3F);
            }
            // The click counts as handled on both sides, but only the server changes the block.
            return InteractionResult.SUCCESS;
        }
    }

    /** Dak in stappen van halfhoog. */
    public static class DakHalf extends DakHelling {
        /**
         * The range 0 to 1 matches delen() of 2.
         */
        public static final IntegerProperty DEEL = IntegerProperty.create("deel", 0, 1);
        public static final MapCodec<DakHalf> CODEC = simpleCodec(DakHalf::new);

        public DakHalf(Properties properties) { super(properties); }

        @Override IntegerProperty deel() { return DEEL; }
        @Override int delen() { return 2; }
        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
    }

    /** Dak in stappen van kwarthoog. */
    public static class DakKwart extends DakHelling {
        /**
         * The range 0 to 3 matches delen() of 4.
         */
        public static final IntegerProperty DEEL = IntegerProperty.create("deel", 0, 3);
        public static final MapCodec<DakKwart> CODEC = simpleCodec(DakKwart::new);

        public DakKwart(Properties properties) { super(properties); }

        @Override IntegerProperty deel() { return DEEL; }
        @Override int delen() { return 4; }
        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
    }
}
