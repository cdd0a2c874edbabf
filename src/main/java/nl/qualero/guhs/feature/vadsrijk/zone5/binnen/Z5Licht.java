/*
 * Registers seven gold light blocks in the guhs namespace and exposes them by id. The static block
 * runs once, when the class loads: each reg call queues a block on BLOCKS and records it in PER_ID
 * in insertion order. A block item is then queued for every entry, and one contributor is added to
 * BouwBlokken.TAB_EXTRA that lists them all. register must be given the mod event bus for anything
 * to be registered. The nested classes supply the shapes, and Kaarsenrand also joins to
 * neighbouring rails and chandeliers.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.binnen;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.bouwhulp.blokken.BouwBlokken;

/**
 * Licht in zone 5.
 */
public final class Z5Licht {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Alle zeven lichtblokken, op hun id. */
    public static final Map<String, DeferredBlock<?>> PER_ID = new LinkedHashMap<>();

    static {
        // Shared base for four of the lights: no occlusion and no collision. It builds a new
        // Properties on each call, so the lightLevel or sound chained on for one block does not
        // carry over to the next.
        Supplier<BlockBehaviour.Properties> goudLicht = () ->
                BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                        .strength(1.0F).sound(SoundType.METAL).noOcclusion().noCollision();
        // A constant level 15, whatever the state.
        reg("kroonluchter", Kroonluchter::new, () -> goudLicht.get().lightLevel(s -> 15));
        // Een kaars geeft meer licht dan alleen een kristal.
        reg("gouden_kaarsenrand", Kaarsenrand::new,
                () -> goudLicht.get().lightLevel(s -> s.getValue(Kaarsenrand.KAARS) ? 13
                        : s.getValue(Kaarsenrand.KRISTAL) ? 7 : 0));
        // The later sound call replaces the metal sound set by goudLicht.
        reg("kristallen_hanger", Hanger::new,
                () -> goudLicht.get().sound(SoundType.AMETHYST).lightLevel(s -> 9));
        reg("gouden_wandluchter", Wandluchter::new, () -> goudLicht.get().lightLevel(s -> 14));
        // Built from scratch rather than from goudLicht, so it leaves out noCollision and this
        // block keeps collision.
        reg("gouden_kandelaar", Kandelaar::new,
                () -> BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                        .strength(1.0F).sound(SoundType.METAL).noOcclusion().lightLevel(s -> 14));
        // Base for the two building pieces: they drop only with the correct tool, with hardness
        // 2.5 and blast resistance 6.0.
        Supplier<BlockBehaviour.Properties> goud = () ->
                BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                        .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                        .strength(2.5F, 6.0F).sound(SoundType.METAL);
        // No lightLevel is set here, so this wall emits no light, which is why the light test
        // skips it.
        reg("gouden_kroonlijst_muur", WallBlock::new, () -> goud.get().forceSolidOn());
        reg("gouden_lichtlijst", Block::new, () -> goud.get().lightLevel(s -> 15));
        // Must come after every reg call: a block added to PER_ID later would get no item.
        for (DeferredBlock<?> b : PER_ID.values()) ITEMS.registerSimpleBlockItem(b);
        // Each block is resolved only when the contributor runs, and it yields one stack per block
        // in PER_ID order.
        BouwBlokken.TAB_EXTRA.add((Consumer<Consumer<ItemStack>>) out ->
                PER_ID.values().forEach(b -> out.accept(new ItemStack(b.get()))));
    }

    private Z5Licht() {}

    /**
     * Hands the id, constructor and properties supplier to BLOCKS and records the resulting holder
     * under the same id in PER_ID.
     */
    private static <B extends Block> DeferredBlock<B> reg(String id,
                                                          Function<BlockBehaviour.Properties, B> maker,
                                                          Supplier<BlockBehaviour.Properties> p) {
        DeferredBlock<B> b = BLOCKS.registerBlock(id, maker, p);
        PER_ID.put(id, b);
        return b;
    }

    /** Het lichtblok met dit id. */
    public static Block blok(String id) {
        // An unknown id makes PER_ID.get return null, and the chained get then throws a
        // NullPointerException.
        return PER_ID.get(id).get();
    }

    /**
     * Attaches both deferred registers to the mod bus, and until this runs none of the blocks or
     * items exist.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /**
     * Rails treat this block as a connection point in verbindt. Its box only sets the outline,
     * because its properties remove collision.
     */
    public static final class Kroonluchter extends Block {
        public static final MapCodec<Kroonluchter> CODEC = simpleCodec(Kroonluchter::new);
        /**
         * Box coordinates are in sixteenths of a block: an 8-by-8 column, centred, at full height.
         */
        private static final VoxelShape VORM = Block.box(4, 0, 4, 12, 16, 12);

        public Kroonluchter(BlockBehaviour.Properties p) { super(p); }

        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return VORM; }
    }

    public static final class Hanger extends Block {
        public static final MapCodec<Hanger> CODEC = simpleCodec(Hanger::new);
        /**
         * A 4-wide centred column at full height.
         */
        private static final VoxelShape VORM = Block.box(6, 0, 6, 10, 16, 10);

        public Hanger(BlockBehaviour.Properties p) { super(p); }

        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return VORM; }
    }

    public static final class Kandelaar extends Block {
        public static final MapCodec<Kandelaar> CODEC = simpleCodec(Kandelaar::new);
        /**
         * A 6-wide centred column. Kandelaar keeps collision, so this box also blocks movement.
         */
        private static final VoxelShape VORM = Block.box(5, 0, 5, 11, 16, 11);

        public Kandelaar(BlockBehaviour.Properties p) { super(p); }

        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return VORM; }
    }

    /**
     * A wall sconce that faces one horizontal FACING direction, with one box per direction.
     */
    public static final class Wandluchter extends HorizontalDirectionalBlock {
        public static final MapCodec<Wandluchter> CODEC = simpleCodec(Wandluchter::new);
        /**
         * Each box is a 14-wide, 13-high panel, 10 deep, pressed against the side opposite FACING.
         * For NORTH it spans z 6 to 16 and touches the south side.
         */
        private static final VoxelShape SHAPE_NORTH = Block.box(1, 2, 6, 15, 15, 16);
        private static final VoxelShape SHAPE_SOUTH = Block.box(1, 2, 0, 15, 15, 10);
        private static final VoxelShape SHAPE_EAST  = Block.box(0, 2, 1, 10, 15, 15);
        private static final VoxelShape SHAPE_WEST  = Block.box(6, 2, 1, 16, 15, 15);

        public Wandluchter(BlockBehaviour.Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext c) {
            // A click on a wall's side faces the sconce away from that wall. A click on a floor or
            // ceiling faces it back toward the player: a player looking east gets WEST, whose box
            // hugs the east side.
            Direction d = c.getClickedFace().getAxis().isHorizontal() ? c.getClickedFace()
                    : c.getHorizontalDirection().getOpposite();
            return defaultBlockState().setValue(FACING, d);
        }

        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            // FACING only holds horizontal values, so the default branch stands for NORTH.
            return switch (s.getValue(FACING)) {
                case SOUTH -> SHAPE_SOUTH;
                case EAST  -> SHAPE_EAST;
                case WEST  -> SHAPE_WEST;
                default    -> SHAPE_NORTH;
            };
        }
    }

    /**
     * A candle rail with four side connections plus candle and crystal flags. Its registered light
     * is 13 with a candle, 7 with only a crystal and 0 with neither, and the default state has a
     * candle, so a newly set rail gives 13.
     */
    public static final class Kaarsenrand extends Block {
        public static final MapCodec<Kaarsenrand> CODEC = simpleCodec(Kaarsenrand::new);

        /**
         * These reuse the standard north, east, south and west property names.
         */
        public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
        public static final BooleanProperty EAST = BlockStateProperties.EAST;
        public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
        public static final BooleanProperty WEST = BlockStateProperties.WEST;
        /** Staat er een kaars op de rand? */
        public static final BooleanProperty KAARS = BooleanProperty.create("kaars");
        /** Hangt er een kristal aan de rand? */
        public static final BooleanProperty KRISTAL = BooleanProperty.create("kristal");

        /** De voet, en één arm per richting: noord, oost, zuid, west. */
        private static final VoxelShape KERN = Block.box(6, 0, 6, 10, 10, 10);
        /**
         * Indexed north, east, south, west, matching the loop order in getShape. Each arm runs
         * from the centre to one edge at heights 1 to 4, for example the north arm spans z 0 to 8.
         */
        private static final VoxelShape[] ARM = {
                Block.box(7, 1, 0, 9, 4, 8),
                Block.box(8, 1, 7, 16, 4, 9),
                Block.box(7, 1, 8, 9, 4, 16),
                Block.box(0, 1, 7, 8, 4, 9),
        };

        public Kaarsenrand(BlockBehaviour.Properties p) {
            super(p);
            // Starts unconnected, with a candle and no crystal.
            registerDefaultState(stateDefinition.any()
                    .setValue(NORTH, false).setValue(EAST, false)
                    .setValue(SOUTH, false).setValue(WEST, false)
                    .setValue(KAARS, true)
                    .setValue(KRISTAL, false));
        }

        @Override protected MapCodec<? extends Block> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(NORTH, EAST, SOUTH, WEST, KAARS, KRISTAL);
        }

        /**
         * Any direction other than north, east or south, including up and down, falls through to
         * WEST, so callers pass only horizontal directions.
         */
        private static BooleanProperty prop(Direction d) {
            return switch (d) {
                case NORTH -> NORTH;
                case EAST -> EAST;
                case SOUTH -> SOUTH;
                default -> WEST;
            };
        }

        /** Sluit de rand aan op een andere rand, of op een kroonluchter? */
        private boolean verbindt(BlockState s) {
            // is(this) matches another rail of this same block.
            return s.is(this) || s.getBlock() instanceof Kroonluchter;
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext c) {
            BlockState s = defaultBlockState();
            // On placement, each of the four sides is set from the block already next to it.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                s = s.setValue(prop(d),
                        verbindt(c.getLevel().getBlockState(c.getClickedPos().relative(d))));
            }
            return s;
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level,
                                         ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                         BlockPos neighborPos, BlockState neighborState,
                                         RandomSource random) {
            // Vertical neighbours never change a connection. A horizontal change resets only that
            // side, so removing the rail to the east clears EAST alone.
            if (direction.getAxis().isHorizontal()) {
                return state.setValue(prop(direction), verbindt(neighborState));
            }
            return state;
        }

        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            // The post is always present, and an arm is added for each connected side: a rail
            // joined only to the east is KERN plus ARM[1].
            VoxelShape v = KERN;
            int i = 0;
            // This order must match the order of ARM, because i picks the arm.
            for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST,
                    Direction.SOUTH, Direction.WEST}) {
                if (s.getValue(prop(d))) v = Shapes.or(v, ARM[i]);
                i++;
            }
            return v;
        }

        @Override
        protected BlockState rotate(BlockState s, Rotation r) {
            return switch (r) {
                // Every getValue reads the original s, not the half-built state, so the chain
                // swaps values without a temporary. Under CLOCKWISE_90 the old west becomes north,
                // so a rail joined only north ends up joined only east.
                case CLOCKWISE_90 -> s.setValue(NORTH, s.getValue(WEST))
                        .setValue(EAST, s.getValue(NORTH))
                        .setValue(SOUTH, s.getValue(EAST))
                        .setValue(WEST, s.getValue(SOUTH));
                case CLOCKWISE_180 -> s.setValue(NORTH, s.getValue(SOUTH))
                        .setValue(EAST, s.getValue(WEST))
                        .setValue(SOUTH, s.getValue(NORTH))
                        .setValue(WEST, s.getValue(EAST));
                case COUNTERCLOCKWISE_90 -> s.setValue(NORTH, s.getValue(EAST))
                        .setValue(EAST, s.getValue(SOUTH))
                        .setValue(SOUTH, s.getValue(WEST))
                        .setValue(WEST, s.getValue(NORTH));
                default -> s;
            };
        }

        @Override
        protected BlockState mirror(BlockState s, Mirror m) {
            return switch (m) {
                // LEFT_RIGHT swaps north and south, and FRONT_BACK swaps east and west, reading
                // from the original s as in rotate.
                case LEFT_RIGHT -> s.setValue(NORTH, s.getValue(SOUTH)).setValue(SOUTH, s.getValue(NORTH));
                case FRONT_BACK -> s.setValue(EAST, s.getValue(WEST)).setValue(WEST, s.getValue(EAST));
                default -> s;
            };
        }
    }
}
