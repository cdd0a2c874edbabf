package nl.qualero.guhs.feature.vadsrijk.zone9.spullen;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * De blokvormen van de Zone 9-sierspullen: staand, hangend, gordijn, touw, leeslint en draad.
 */
public final class Z9SierBlokken {

    /** De horizontale richting van een sierspul. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Gordijn: bovenkant zichtbaar (geen gelijk gericht gordijn erboven). */
    public static final BooleanProperty BOVEN = BooleanProperty.create("boven");

    /** Gordijn: onderkant zichtbaar (geen gelijk gericht gordijn eronder). */
    public static final BooleanProperty ONDER = BooleanProperty.create("onder");

    /** Leeslint: eind aan de negatieve kant van de as (geen doorlopend lint daar). */
    public static final BooleanProperty EIND_A = BooleanProperty.create("eind_a");

    /** Leeslint: eind aan de positieve kant van de as. */
    public static final BooleanProperty EIND_B = BooleanProperty.create("eind_b");

    /** Richting → de bijbehorende verbindingseigenschap. */
    private static final Map<Direction, BooleanProperty> KANT = new EnumMap<>(Map.of(
            Direction.NORTH, BlockStateProperties.NORTH, Direction.EAST, BlockStateProperties.EAST,
            Direction.SOUTH, BlockStateProperties.SOUTH, Direction.WEST, BlockStateProperties.WEST,
            Direction.UP, BlockStateProperties.UP, Direction.DOWN, BlockStateProperties.DOWN));

    private Z9SierBlokken() {
    }

    /**
     * Een sierspul dat op de vloer staat, gedraaid naar de speler. De vorm is gegeven voor noord en
     * wordt voor de andere richtingen gedraaid.
     */
    public static class Staand extends Block {
        /**
         * One shape per horizontal facing, built once per block in the constructor.
         */
        private final Map<Direction, VoxelShape> vorm;

        public Staand(BlockBehaviour.Properties eigenschappen, VoxelShape noord) {
            super(eigenschappen);
            // The shape passed in is the north one; east, south and west are derived from it. For
            // hanging blocks it must sit at the high-z edge, because FACING points away from the
            // wall.
            this.vorm = Shapes.rotateHorizontal(noord);
            // createBlockStateDefinition already ran inside super(), so FACING exists here.
            // Subclasses that override it must still add FACING, or this line fails.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> bouwer) {
            bouwer.add(FACING);
        }

        /** Gericht naar de speler die het plaatst. */
        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // A player looking north gets a block facing south, toward them.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState staat, BlockGetter gaar, BlockPos plek, CollisionContext ctx) {
            return vorm.get(staat.getValue(FACING));
        }

        @Override
        protected BlockState rotate(BlockState staat, Rotation sprong) {
            return staat.setValue(FACING, sprong.rotate(staat.getValue(FACING)));
        }

        @Override
        protected BlockState mirror(BlockState staat, Mirror spiegel) {
            // The mirror is applied as the rotation that maps this facing to its mirror image.
            return staat.rotate(spiegel.getRotation(staat.getValue(FACING)));
        }
    }

    /** Een sierspul dat aan de muur hangt: gericht naar het aangeklikte zijvlak, anders naar de speler. */
    public static class Hangend extends Staand {
        public Hangend(BlockBehaviour.Properties eigenschappen, VoxelShape noord) {
            super(eigenschappen, noord);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The clicked face points away from the clicked block, so FACING points away from the
            // wall. A floor or ceiling click gives UP or DOWN, which FACING cannot hold, so the
            // block faces the player as in Staand.
            Direction muur = context.getClickedFace();
            return defaultBlockState().setValue(FACING,
                    muur.getAxis().isHorizontal() ? muur : context.getHorizontalDirection().getOpposite());
        }
    }

    /**
     * Het kaftgordijn: hangend, en verbindt verticaal met gelijk gerichte gordijnen; BOVEN en ONDER
     * geven aan of dat eind vrij is.
     */
    public static class Gordijn extends Hangend {
        public Gordijn(BlockBehaviour.Properties eigenschappen) {
            super(eigenschappen, Block.box(0, 0, 12, 16, 16, 16));
            // Adds the end flags on top of the FACING default set by Staand, with both ends
            // starting free.
            registerDefaultState(defaultBlockState().setValue(BOVEN, true).setValue(ONDER, true));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> bouwer) {
            bouwer.add(FACING, BOVEN, ONDER);
        }

        /** Neemt de richting over van een aangeklikt gordijn. */
        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            BlockState q = super.getStateForPlacement(context);
            // clickedPos is where the new curtain goes, so stepping against the clicked face
            // reaches the block that was clicked.
            BlockState ri = context.getLevel().getBlockState(
                    context.getClickedPos().relative(context.getClickedFace().getOpposite()));
            // FACING is settled first, because BOVEN and ONDER compare neighbours against the
            // final facing.
            if (ri.is(this)) q = q.setValue(FACING, ri.getValue(FACING)); // dezelfde kant draaien
            // Een eind is alleen vrij als er geen gelijk gericht gordijn aan grenst.
            return q.setValue(BOVEN, !zelfde(q, context.getLevel().getBlockState(context.getClickedPos().above())))
                    .setValue(ONDER, !zelfde(q, context.getLevel().getBlockState(context.getClickedPos().below())));
        }

        private boolean zelfde(BlockState mij, BlockState erboven) {
            // Curtains facing another way never join, so a curtain next to a differently facing
            // one keeps that end free.
            return erboven.is(this) && erboven.getValue(FACING) == mij.getValue(FACING);
        }

        @Override
        protected BlockState updateShape(BlockState staat, LevelReader vloer, ScheduledTickAccess plan,
                                         BlockPos plek, Direction kant, BlockPos naast, BlockState netzo,
                                         RandomSource lot) {
            // Only the neighbours above and below change a flag, and side neighbours leave the
            // state as is. Breaking the curtain above sets BOVEN back to true.
            return kant == Direction.UP
                    ? staat.setValue(BOVEN, !zelfde(staat, netzo))
                    : kant == Direction.DOWN ? staat.setValue(ONDER, !zelfde(staat, netzo)) : staat;
        }
    }

    /** Het touw: een dunne streng langs zijn as. */
    public static class Touw extends RotatedPillarBlock {
        /**
         * Six pixels thick and centred (5 to 11), running through the full block along its axis.
         */
        private static final VoxelShape Y = Block.box(5, 0, 5, 11, 16, 11);
        private static final VoxelShape X = Block.box(0, 5, 5, 16, 11, 11);
        private static final VoxelShape Z = Block.box(5, 5, 0, 11, 11, 16);

        public Touw(BlockBehaviour.Properties eigenschappen) {
            super(eigenschappen);
        }

        @Override
        protected VoxelShape getShape(BlockState staat, BlockGetter gaar, BlockPos plek, CollisionContext ctx) {
            // AXIS and axis placement come from RotatedPillarBlock. The switch covers all three
            // axes, so it needs no default.
            return switch (staat.getValue(AXIS)) {
                case X -> X;
                case Y -> Y;
                case Z -> Z;
            };
        }
    }

    /**
     * Het leeslint: ligt plat langs een horizontale as en verbindt met linten op dezelfde as;
     * EIND_A en EIND_B geven aan of dat eind vrij is.
     */
    public static class Leeslint extends Block {
        /**
         * Only X or Z, so a ribbon always lies flat.
         */
        public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
        private static final VoxelShape X = Block.box(0, 0, 3, 16, 1, 13);
        private static final VoxelShape Z = Block.box(3, 0, 0, 13, 1, 16);

        public Leeslint(BlockBehaviour.Properties eigenschappen) {
            super(eigenschappen);
            registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Z)
                    .setValue(EIND_A, true).setValue(EIND_B, true));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> bouwer) {
            bouwer.add(AXIS, EIND_A, EIND_B);
        }

        /** De richting van eind A (negatief) of eind B (positief) langs de as. */
        private static Direction kant(BlockState staat, boolean a) {
            // End A is west on the X axis and north on the Z axis. End B is east or south.
            return Direction.fromAxisAndDirection(staat.getValue(AXIS),
                    a ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
        }

        private boolean door(BlockState mij, BlockState erkeurig) {
            return erkeurig.is(this) && erkeurig.getValue(AXIS) == mij.getValue(AXIS);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The ribbon runs along the player's view: looking east gives axis X. kant depends on
            // AXIS, so AXIS is set before either end is checked.
            BlockState q = defaultBlockState().setValue(AXIS, context.getHorizontalDirection().getAxis());
            return q.setValue(EIND_A, !door(q, context.getLevel().getBlockState(
                            context.getClickedPos().relative(kant(q, true)))))
                    .setValue(EIND_B, !door(q, context.getLevel().getBlockState(
                            context.getClickedPos().relative(kant(q, false)))));
        }

        @Override
        protected BlockState updateShape(BlockState staat, LevelReader vloer, ScheduledTickAccess plan,
                                         BlockPos plek, Direction kant, BlockPos naast, BlockState netzo,
                                         RandomSource lot) {
            // Only neighbours along the axis change an end. A block beside the ribbon, including a
            // ribbon on the other axis, leaves the state unchanged.
            return kant == kant(staat, true)
                    ? staat.setValue(EIND_A, !door(staat, netzo))
                    : kant == kant(staat, false) ? staat.setValue(EIND_B, !door(staat, netzo)) : staat;
        }

        @Override
        protected VoxelShape getShape(BlockState staat, BlockGetter gaar, BlockPos plek, CollisionContext ctx) {
            return staat.getValue(AXIS) == Direction.Axis.X ? X : Z;
        }

        @Override
        protected BlockState rotate(BlockState staat, Rotation sprong) {
            // Wijst eind A na het draaien naar de positieve kant, dan wisselen de einden.
            boolean a = staat.getValue(EIND_A), b = staat.getValue(EIND_B);
            // Example: axis Z with end A north. Clockwise 90 turns north to east, which is
            // positive, so the axis becomes X and the flags swap. Counterclockwise 90 turns north
            // to west, which is negative, so the flags stay.
            Direction na = sprong.rotate(kant(staat, true));
            boolean om = na.getAxisDirection() == Direction.AxisDirection.POSITIVE;
            return staat.setValue(AXIS, na.getAxis())
                    .setValue(EIND_A, om ? b : a)
                    .setValue(EIND_B, om ? a : b);
        }

        /**
         * The axis never changes here. Example: LEFT_RIGHT swaps north and south, so a Z ribbon
         * swaps its flags, while an X ribbon, whose west end stays west, is returned unchanged.
         */
        @Override
        protected BlockState mirror(BlockState staat, Mirror spiegel) {
            // Spiegelen langs de as van het lint wisselt de twee einden.
            return spiegel.mirror(kant(staat, true)) == kant(staat, true)
                    ? staat
                    : staat.setValue(EIND_A, staat.getValue(EIND_B)).setValue(EIND_B, staat.getValue(EIND_A));
        }
    }

    /**
     * De gouden draad: een kern met armen naar aangrenzende draden en naar het vlak waartegen hij
     * geplaatst is, zolang dat vlak stevig blijft.
     */
    public static class Draad extends Block {
        private static final VoxelShape KERN = Block.box(6, 6, 6, 10, 10, 10);

        /**
         * Filled for all 64 states (six booleans) in the constructor, so getShape is a plain
         * lookup.
         */
        private final Map<BlockState, VoxelShape> vormen = new HashMap<>();

        public Draad(BlockBehaviour.Properties eigenschappen) {
            super(eigenschappen);
            // Standaard zonder verbindingen.
            BlockState staat = stateDefinition.any();
            // Every side is set false explicitly, so the default has no arms whatever any()
            // picked.
            for (BooleanProperty k : KANT.values()) staat = staat.setValue(k, false);
            registerDefaultState(staat);
            // Vorm per toestand vooraf berekenen: kern plus een arm per verbonden kant.
            for (BlockState s : stateDefinition.getPossibleStates()) {
                // Every shape starts from the 4-pixel core, 6 to 10 on each axis.
                VoxelShape vorm = KERN;
                for (Direction d : Direction.values()) {
                    if (s.getValue(KANT.get(d))) {
                        // Each arm runs from the core to one face. UP gives box(6, 6, 6, 10, 16,
                        // 10) and WEST gives box(0, 6, 6, 10, 10, 10).
                        vorm = Shapes.or(vorm, Block.box(
                                d == Direction.WEST ? 0 : 6, d == Direction.DOWN ? 0 : 6, d == Direction.NORTH ? 0 : 6,
                                d == Direction.EAST ? 16 : 10, d == Direction.UP ? 16 : 10, d == Direction.SOUTH ? 16 : 10));
                    }
                }
                vormen.put(s, vorm);
            }
        }

        /** De verbindingseigenschap van een kant. */
        public static BooleanProperty kant(Direction d) {
            return KANT.get(d);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> bouwer) {
            bouwer.add(BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH,
                    BlockStateProperties.WEST, BlockStateProperties.UP, BlockStateProperties.DOWN);
        }

        /** Is het vlak van de buur dat naar deze draad wijst stevig? */
        private static boolean vast(LevelReader vloer, BlockPos naast, BlockState netzo, Direction soort) {
            // soort points from this wire to the neighbour, so the neighbour's opposite face is
            // tested. A block above must have a sturdy bottom face.
            return netzo.isFaceSturdy(vloer, naast, soort.getOpposite());
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            BlockState staat = defaultBlockState();
            // Verbind met aangrenzende draden en met het aangeklikte vlak als dat stevig is.
            for (Direction d : Direction.values()) {
                BlockPos naast = context.getClickedPos().relative(d);
                BlockState netzo = context.getLevel().getBlockState(naast);
                // Other wires always connect. A non-wire block connects only on the clicked side
                // and only if sturdy, so sturdy blocks on other sides get no arm.
                staat = staat.setValue(KANT.get(d),
                        netzo.is(this)
                                || (d == context.getClickedFace().getOpposite() && vast(context.getLevel(), naast, netzo, d)));
            }
            return staat;
        }

        @Override
        protected BlockState updateShape(BlockState staat, LevelReader vloer, ScheduledTickAccess plan,
                                         BlockPos plek, Direction kant, BlockPos naast, BlockState netzo,
                                         RandomSource lot) {
            // A wire neighbour always connects, even one placed later. A non-wire side keeps its
            // arm only if it already had one and the face stays sturdy. A block placed later never
            // adds an arm, and a lost arm does not come back.
            return staat.setValue(KANT.get(kant),
                    netzo.is(this) || (staat.getValue(KANT.get(kant)) && vast(vloer, naast, netzo, kant)));
        }

        @Override
        protected VoxelShape getShape(BlockState staat, BlockGetter gaar, BlockPos plek, CollisionContext ctx) {
            return vormen.get(staat);
        }

        @Override
        protected BlockState rotate(BlockState staat, Rotation sprong) {
            BlockState nieuw = staat;
            // Only the four horizontal sides move, and UP and DOWN keep their values. Values are
            // read from the unchanged staat, so writing into nieuw cannot overwrite a side not yet
            // read. Clockwise 90 moves the north arm to east.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                nieuw = nieuw.setValue(KANT.get(sprong.rotate(d)), staat.getValue(KANT.get(d)));
            }
            return nieuw;
        }

        @Override
        protected BlockState mirror(BlockState staat, Mirror spiegel) {
            BlockState nieuw = staat;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // The same read-from-staat rule applies. A mirror swaps one pair of opposite sides
                // and leaves the other pair in place.
                nieuw = nieuw.setValue(KANT.get(spiegel.mirror(d)), staat.getValue(KANT.get(d)));
            }
            return nieuw;
        }
    }
}
