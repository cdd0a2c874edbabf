package nl.qualero.guhs.feature.vadsrijk.zone5.wereld;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.bouwhulp.blokken.BouwBlokken;

/**
 * New blocks for zone 5.
 * <ul>
 *   <li>the rose-coloured marble and the cloud marble, each as a family
 *       (block, polished, stair, slab, wall, pillar);</li>
 *   <li>the gold of the cathedral;</li>
 *   <li>the stained glass of the cathedral, with a soft glow;</li>
 *   <li>the whale hide in its variants;</li>
 *   <li>the banner of the Hoogvads, in an upper and a lower half.</li>
 * </ul>
 * <p>
 * Every block gets a simple block item and lands in the extra building tab.
 * </p>
 */
public final class Z5Blokken {

    /**
     * Both registers use the "guhs" namespace, so ids read guhs:roze_marmer and so on.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Elk blok per id, in volgorde van registratie. */
    public static final Map<String, DeferredBlock<?>> PER_ID = new LinkedHashMap<>();

    /** Registreer de blokken en hun items op de mod-bus. */
    public static void register(IEventBus modBus) {
        // Calling this loads the class, so every reg in the static block has run by then.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    // --- eigenschappen ------------------------------------------------------

    /** Roze marmer. */
    private static final Supplier<BlockBehaviour.Properties> ROZE = () -> steen(MapColor.COLOR_PINK, 2.0F);

    /** Wolkmarmer — parelwit. */
    private static final Supplier<BlockBehaviour.Properties> WIT = () -> steen(MapColor.QUARTZ, 2.0F);

    /** Gouden steen — iets harder (2.5) en met metaalgeluid. */
    private static final Supplier<BlockBehaviour.Properties> GOUD = () -> steen(MapColor.GOLD, 2.5F)
            .sound(SoundType.METAL);

    /** Walvishuid — zacht, met wol-geluid. */
    private static final Supplier<BlockBehaviour.Properties> HUID = () ->
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(1.2F).sound(SoundType.WOOL);

    /** Roze hangdoek — zacht, zonder botsing, kan door lava vlam vatten. */
    private static final Supplier<BlockBehaviour.Properties> ROZE_DOEK = () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_PINK)
            .strength(0.8F).sound(SoundType.WOOL).noCollision().noOcclusion().ignitedByLava();

    /**
     * Stone needs the right tool to drop and resists blasts at 6, whatever its hardness.
     */
    private static BlockBehaviour.Properties steen(MapColor kleur, float hardheid) {
        return BlockBehaviour.Properties.of()
                .mapColor(kleur)
                .instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .strength(hardheid, 6.0F)
                .sound(SoundType.CALCITE);
    }

    /** De familie van een steen — blok, gepolijst, trap, plaat, muur en zuil. */
    private static void familie(String naam, Supplier<BlockBehaviour.Properties> eigenschappen,
                                boolean unused) {
        // Polished comes before its stair. The stair's factory reads glad.get() when the registry
        // fills, and blocks are made in order of registration.
        reg(naam, Block::new, eigenschappen);
        DeferredBlock<Block> glad = reg(naam + "_gepolijst", Block::new, eigenschappen);
        reg(naam + "_gepolijst_trap", q -> new StairBlock(glad.get().defaultBlockState(), q), eigenschappen);
        reg(naam + "_gepolijst_plaat", SlabBlock::new, eigenschappen);
        // De muur altijd solid.
        reg(naam + "_gepolijst_muur", WallBlock::new,
                () -> eigenschappen.get().forceSolidOn());
        reg(naam + "_zuil", RotatedPillarBlock::new, eigenschappen);
    }

    private static <B extends Block> DeferredBlock<B> reg(String naam, Function<BlockBehaviour.Properties, B> maker,
                                                          Supplier<BlockBehaviour.Properties> eigenschappen) {
        // PER_ID keeps the insertion order, which the item loop and the tab follow.
        DeferredBlock<B> blok = BLOCKS.registerBlock(naam, maker, eigenschappen);
        PER_ID.put(naam, blok);
        return blok;
    }

    // --- registratie --------------------------------------------------------

    static {
        // Roze marmer en wolkmarmer: elk een volledige familie.
        familie("roze_marmer", ROZE, false);
        familie("wolkmarmer", WIT, false);
        // Roze marmer met een guh-gezicht.
        reg("roze_marmer_guhgezicht", Block::new, ROZE);

        // Gouden kroonlijst + dakpannen van de kathedraal.
        DeferredBlock<Block> kroonlijst = reg("gouden_kroonlijst", Block::new, GOUD);
        // Same order rule as in familie: the base block is registered before its stair.
        reg("gouden_kroonlijst_trap", q -> new StairBlock(kroonlijst.get().defaultBlockState(), q), GOUD);
        reg("gouden_kroonlijst_plaat", SlabBlock::new, GOUD);
        reg("gouden_zuilkop", RotatedPillarBlock::new, GOUD);
        DeferredBlock<Block> dak = reg("gouden_dakpan", Block::new, GOUD);
        reg("gouden_dakpan_trap", q -> new StairBlock(dak.get().defaultBlockState(), q), GOUD);
        reg("gouden_dakpan_plaat", SlabBlock::new, GOUD);

        // Kathedraalglas in vier motieven — glas met een zachte gloed (licht 2).
        for (String vorm : new String[]{"guh", "hart", "roos", "ruitjes"}) {
            // Full glass copy with light level 2 in every state.
            reg("kathedraalglas_" + vorm, TransparentBlock::new,
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).lightLevel(s -> 2));
        }

        // Walvishuid en zijn varianten, elk met een eigen kaartkleur.
        reg("walvishuid", Block::new, HUID);
        // The variants differ only in map colour; each call builds fresh properties from HUID.
        reg("walvishuid_licht", Block::new, () -> HUID.get().mapColor(MapColor.COLOR_PURPLE));
        reg("walvisbuik", Block::new, () -> HUID.get().mapColor(MapColor.SNOW));
        reg("walvishuid_wolkpok", Block::new, () -> HUID.get().mapColor(MapColor.SNOW));

        // Roze hangdoek van het Hoogvads, in twee helften.
        reg("hoogvads_vaandel_boven", Vaandel::new, ROZE_DOEK);
        // The two halves are separate blocks with the same shape and properties.
        reg("hoogvads_vaandel_onder", Vaandel::new, ROZE_DOEK);

        // Elk blok krijgt een item en komt in de extra bouwtab.
        for (DeferredBlock<?> blok : PER_ID.values()) {
            // Must follow every reg: a block added to PER_ID later would get no item.
            ITEMS.registerSimpleBlockItem(blok);
        }
        // The tab reads PER_ID when it is filled, in registration order.
        BouwBlokken.TAB_EXTRA.add(out -> PER_ID.values().forEach(blok -> out.accept(new ItemStack(blok.get()))));
    }

    public static Block blok(String id) {
        // Unknown id: the map gives null and this throws a NullPointerException.
        return PER_ID.get(id).get();
    }

    private Z5Blokken() {}

    /**
     * Hangdoek van het Hoogvads: een dun vlak tegen de wand, zonder botsing,
     * met de voorkant naar de speler die hem plaatst.
     */
    public static final class Vaandel extends HorizontalDirectionalBlock {
        /**
         * simpleCodec rebuilds a Vaandel from its properties alone.
         */
        public static final MapCodec<Vaandel> CODEC = simpleCodec(Vaandel::new);
        /** Dun vlak tegen de wand — 2 dik (facing = wandvlak). */
        private static final VoxelShape N = Block.box(0, 0, 14, 16, 16, 16);
        private static final VoxelShape S = Block.box(0, 0, 0, 16, 16, 2);
        private static final VoxelShape O = Block.box(0, 0, 0, 2, 16, 16);
        private static final VoxelShape W = Block.box(14, 0, 0, 16, 16, 16);

        public Vaandel(BlockBehaviour.Properties props) {
            super(props);
            // North until placement sets it.
            this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext c) {
            // Opposite of the player's horizontal look direction, so the panel sits against the wall.
            return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
            // This is the outline only; with noCollision from ROZE_DOEK, players still walk
            // through.
            return switch (s.getValue(FACING)) {
                case SOUTH -> S;
                case EAST -> O;
                case WEST -> W;
                // FACING only holds horizontal values, so the default is NORTH.
                default -> N;
            };
        }
    }
}
