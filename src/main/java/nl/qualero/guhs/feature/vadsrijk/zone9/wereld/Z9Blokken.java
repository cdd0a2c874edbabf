/*
 * Declares the zone 9 paper, ink-letter and ribbon blocks in deferred registers under the guhs
 * namespace and gives each one a plain block item. The shared state properties KLEUR, LICHT and AS
 * are static fields, and each block class adds the ones it needs; KAART turns a state's KLEUR into
 * a map colour. ALLE is the single list that drives item creation and the creative tab, so a new
 * block gets an item only if it is added there. register() attaches both registers and the tab
 * listener to the mod bus; none of these blocks exist in the game until it has been called.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wereld;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.registry.ModCreativeTabs;

/**
 * De papierblokken van zone 9: papiergras, sprieten, inktletters, papier en lint,
 * met hun platen en block-items.
 */
public final class Z9Blokken {

    /**
     * Blocks and items share the guhs namespace, and each block item below is registered under the
     * same name as its block.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** De kleuren van het papiergras, elk met de kaartkleur die erbij hoort. */
    public enum Kleur implements StringRepresentable {
        /**
         * CREME and CREME2 share a map colour but remain distinct state values, serialized as
         * creme and creme2.
         */
        CREME(MapColor.QUARTZ),
        CREME2(MapColor.QUARTZ),
        LILA(MapColor.ICE),
        ROZE(MapColor.COLOR_PINK),
        GEEL(MapColor.SAND),
        MINT(MapColor.GLOW_LICHEN),
        PERZIK(MapColor.TERRACOTTA_WHITE),
        BLAUW(MapColor.COLOR_LIGHT_BLUE);

        /**
         * Read by KAART whenever a state with KLEUR needs its map colour.
         */
        public final MapColor kaart;

        Kleur(MapColor kaart) { this.kaart = kaart; }

        /**
         * The lowercased constant name is the value written in block states, so BLAUW becomes
         * blauw, and renaming or removing a constant changes the stored state strings.
         */
        @Override
        public String getSerializedName() { return this.name().toLowerCase(Locale.ROOT); }
    }

    /**
     * One property instance is shared by Gekleurd, GekleurdePlaat, Sprietplaat and Spriet; with
     * eight colours it multiplies the state count of each of those blocks by eight.
     */
    public static final EnumProperty<Kleur> KLEUR = EnumProperty.create("kleur", Kleur.class);
    /**
     * Used by Letter and LetterPlaat, where it defaults to false.
     */
    public static final BooleanProperty LICHT = BooleanProperty.create("licht");
    /**
     * Axis values serialize as x, y and z; only Papier adds this property.
     */
    public static final EnumProperty<Direction.Axis> AS = EnumProperty.create("as", Direction.Axis.class);

    /** Kaartkleur volgt de KLEUR-staat; zonder die staat kwarts. */
    private static final Function<BlockState, MapColor> KAART =
            s -> s.hasProperty(KLEUR) ? s.getValue(KLEUR).kaart : MapColor.QUARTZ;

    /**
     * Base for the paper blocks: strength(0.6F) sets both hardness and blast resistance to 0.6,
     * and the fixed quartz map colour is overridden by gras() and inkt().
     */
    private static BlockBehaviour.Properties papier() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.QUARTZ)
                .strength(0.6F)
                .sound(SoundType.CHERRY_LEAVES);
    }

    /** Als papier, maar met de kaartkleur uit de KLEUR-staat. */
    private static BlockBehaviour.Properties gras() {
        // mapColor with a function replaces the fixed colour, so the map colour is worked out per
        // state through KAART; a LILA state maps to ICE, and a state without KLEUR falls back to
        // QUARTZ.
        return papier().mapColor(KAART);
    }

    /** Als papier, maar blauw op de kaart. */
    private static BlockBehaviour.Properties inkt() {
        return papier().mapColor(MapColor.COLOR_BLUE);
    }

    /**
     * Built from scratch rather than from papier(), so ribbon is tougher at 0.8 and sounds like
     * wool.
     */
    private static BlockBehaviour.Properties lint() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_RED)
                .strength(0.8F)
                .sound(SoundType.WOOL);
    }

    /**
     * The block constructor and the property supplier are passed as references, and neither runs
     * until the register is attached and fires, so get() is unavailable before then.
     */
    public static final DeferredBlock<Gekleurd> PAPIERGRAS =
            BLOCKS.registerBlock("vr_z9_papiergras", Gekleurd::new, Z9Blokken::gras);

    public static final DeferredBlock<GekleurdePlaat> PAPIERGRAS_PLAAT =
            BLOCKS.registerBlock("vr_z9_papiergras_plaat", GekleurdePlaat::new, Z9Blokken::gras);

    /**
     * Ink blocks use inkt(), so they show blue on maps whatever their LICHT state.
     */
    public static final DeferredBlock<Letter> INKTLETTER =
            BLOCKS.registerBlock("vr_z9_inktletter", Letter::new, Z9Blokken::inkt);
    public static final DeferredBlock<LetterPlaat> INKTLETTER_PLAAT =
            BLOCKS.registerBlock("vr_z9_inktletter_plaat", LetterPlaat::new, Z9Blokken::inkt);

    public static final DeferredBlock<Papier> PAPIER =
            BLOCKS.registerBlock("vr_z9_papier", Papier::new, Z9Blokken::papier);
    /**
     * A plain SlabBlock: unlike PAPIER it has no AS state and keeps only the vanilla slab states.
     */
    public static final DeferredBlock<SlabBlock> PAPIER_PLAAT =
            BLOCKS.registerBlock("vr_z9_papier_plaat", SlabBlock::new, Z9Blokken::papier);

    /**
     * Uses gras(), so its map colour follows KLEUR like the grass blocks.
     */
    public static final DeferredBlock<Sprietplaat> SPRIETPLAAT =
            BLOCKS.registerBlock("vr_z9_papiergras_sprietplaat", Sprietplaat::new, Z9Blokken::gras);

    /** Gebaseerd op kort gras, met de kaartkleur uit de KLEUR-staat. */
    public static final DeferredBlock<Spriet> SPRIET = BLOCKS.registerBlock("vr_z9_papierspriet",
            Spriet::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SHORT_GRASS)
                    .mapColor(KAART)
                    .sound(SoundType.CHERRY_LEAVES));

    /**
     * registerSimpleBlock makes a plain Block with no extra states.
     */
    public static final DeferredBlock<Block> LINT = BLOCKS.registerSimpleBlock("vr_z9_lint", Z9Blokken::lint);
    public static final DeferredBlock<SlabBlock> LINT_PLAAT =
            BLOCKS.registerBlock("vr_z9_lint_plaat", SlabBlock::new, Z9Blokken::lint);

    /**
     * Must stay below every block field it lists, because static fields initialize top to bottom
     * and a field declared later would still be null here. The list order is also the order of
     * item registration and of the creative tab.
     */
    public static final List<DeferredBlock<? extends Block>> ALLE = List.of(
            PAPIERGRAS, PAPIERGRAS_PLAAT, SPRIETPLAAT, SPRIET,
            INKTLETTER, INKTLETTER_PLAAT, PAPIER, PAPIER_PLAAT, LINT, LINT_PLAAT);

    /**
     * Queues one BlockItem per entry in ALLE during class initialization. Because register()
     * belongs to this class, calling it first initializes the class, so these items are already
     * queued when ITEMS.register runs.
     */
    private static final List<DeferredItem<BlockItem>> ALLE_ITEMS = ALLE.stream()
            .map(ITEMS::registerSimpleBlockItem).toList();

    private Z9Blokken() {}

    public static void register(IEventBus modBus) {
        // Both registers must be attached to the mod bus; a register left unattached never creates
        // its entries.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // The tab listener is added here as well, so one call to register() covers the whole setup
        // of this class.
        modBus.addListener(Z9Blokken::creatieveTabBlij);
    }

    /** Zet alle block-items in het guhs-tabblad. */
    private static void creatieveTabBlij(BuildCreativeModeTabContentsEvent event) {
        // ResourceKey instances are interned, so an identity comparison matches the guhs tab's
        // key; every other tab is left untouched.
        if (event.getTabKey() != ModCreativeTabs.GUHS_TAB.getKey()) return;
        // Adds one stack of each item, in ALLE order.
        ALLE_ITEMS.forEach(i -> event.accept(new ItemStack(i.get())));
    }

    /** Papiergras met een KLEUR-staat. */
    public static class Gekleurd extends Block {
        public Gekleurd(BlockBehaviour.Properties p) {
            super(p);
            // The state definition is built inside the Block constructor, so the default can only
            // be set after super(p); the colour starts at CREME.
            this.registerDefaultState(this.stateDefinition.any().setValue(KLEUR, Kleur.CREME));
        }
        /**
         * Only KLEUR is added, giving eight states.
         */
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(KLEUR); }
    }

    /** Plaat met een KLEUR-staat naast de gewone plaat-staten. */
    public static class GekleurdePlaat extends SlabBlock {
        public GekleurdePlaat(BlockBehaviour.Properties p) {
            super(p);
            // Starts from SlabBlock's default state, a dry bottom slab, instead of any(), so only
            // KLEUR is overridden.
            this.registerDefaultState(this.defaultBlockState().setValue(KLEUR, Kleur.CREME));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            // The super call keeps TYPE and WATERLOGGED, which SlabBlock's own code reads; with
            // KLEUR added that gives 3 × 2 × 8 = 48 states.
            super.createBlockStateDefinition(b);
            b.add(KLEUR);
        }
    }

    /** Inktletter met een LICHT-staat, standaard uit. */
    public static class Letter extends Block {
        public Letter(BlockBehaviour.Properties p) {
            super(p);
            // Starts unlit; LICHT is the only property, giving two states.
            this.registerDefaultState(this.stateDefinition.any().setValue(LICHT, false));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LICHT); }
    }

    /** Plaatvorm van de inktletter, ook met een LICHT-staat. */
    public static class LetterPlaat extends SlabBlock {
        public LetterPlaat(BlockBehaviour.Properties p) {
            super(p);
            // Keeps the slab defaults from super and only adds LICHT as false.
            this.registerDefaultState(this.defaultBlockState().setValue(LICHT, false));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            // Keeps the slab states; with LICHT that gives 3 × 2 × 2 = 12 states.
            super.createBlockStateDefinition(b);
            b.add(LICHT);
        }
    }
    /** Papier dat zich bij het plaatsen naar de as van de aangeklikte kant richt. */
    public static class Papier extends Block {
        public Papier(BlockBehaviour.Properties p) {
            super(p);
            // Y is only the default for states made without placement; placing sets AS from the
            // clicked face.
            this.registerDefaultState(this.stateDefinition.any().setValue(AS, Direction.Axis.Y));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(AS); }
        @Override public BlockState getStateForPlacement(BlockPlaceContext c) {
            // Clicking a top or bottom face gives Y, an east or west face gives X, and a north or
            // south face gives Z.
            return this.defaultBlockState().setValue(AS, c.getClickedFace().getAxis());
        }
        @Override protected BlockState rotate(BlockState s, net.minecraft.world.level.block.Rotation r) {
            // A quarter turn swaps the two flat axes, as a pillar does.
            boolean kwart = r == net.minecraft.world.level.block.Rotation.CLOCKWISE_90 || r == net.minecraft.world.level.block.Rotation.COUNTERCLOCKWISE_90;
            // A half turn, or a state on Y, comes back unchanged; for example, AS=X turned
            // CLOCKWISE_90 becomes Z, and Z becomes X.
            return kwart && s.getValue(AS) != Direction.Axis.Y ? s.setValue(AS, s.getValue(AS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X) : s;
        }
    }
    /** Halfhoge graslaag met een KLEUR-staat die water kan bevatten. */
    public static class Sprietplaat extends Block implements SimpleWaterloggedBlock {
        /**
         * Reuses the vanilla WATERLOGGED property, which the default methods of
         * SimpleWaterloggedBlock read and write when buckets fill or drain the block.
         */
        public static final BooleanProperty WATERLOGGED = net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED;
        /**
         * A full 16 by 16 footprint from height 0 to 8, which is the lower half of the block.
         */
        private static final net.minecraft.world.phys.shapes.VoxelShape VORM = Block.column(16.0, 0.0, 8.0);

        public Sprietplaat(BlockBehaviour.Properties p) {
            super(p);
            // Starts CREME and dry; placement only changes WATERLOGGED, so a plate placed by a
            // player is CREME.
            this.registerDefaultState(this.stateDefinition.any()
                    .setValue(KLEUR, Kleur.CREME)
                    .setValue(WATERLOGGED, false));
        }

        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            // There is no slab TYPE: this class extends Block rather than SlabBlock, so the plate
            // is always a bottom half.
            b.add(KLEUR, WATERLOGGED);
        }

        /**
         * The same half shape serves as the outline, and because the collision shape is not
         * overridden, collision follows it too.
         */
        @Override protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, net.minecraft.world.phys.shapes.CollisionContext cc) { return VORM; }
        /**
         * Light occlusion uses the half shape, so the plate does not block light the way a full
         * cube would.
         */
        @Override protected boolean useShapeForLightOcclusion(BlockState s) { return true; }

        @Override public BlockState getStateForPlacement(BlockPlaceContext c) {
            // FluidState.is(Fluids.WATER) matches only source water, so placing into flowing water
            // gives a dry plate.
            return this.defaultBlockState().setValue(WATERLOGGED, c.getLevel().getFluidState(c.getClickedPos()).is(net.minecraft.world.level.material.Fluids.WATER));
        }
        @Override protected net.minecraft.world.level.material.FluidState getFluidState(BlockState s) {
            // A waterlogged plate reports still source water, so fluid checks treat it as a water
            // source.
            return s.getValue(WATERLOGGED) ? net.minecraft.world.level.material.Fluids.WATER.getSource(false) : super.getFluidState(s);
        }
        @Override protected BlockState updateShape(BlockState s, net.minecraft.world.level.LevelReader l, ScheduledTickAccess tiks, net.minecraft.core.BlockPos p, Direction kant, net.minecraft.core.BlockPos buur, BlockState buurStaat, net.minecraft.util.RandomSource r) {
            // Schedules a water tick so that neighbouring water reacts to the change, then lets
            // the parent compute the new state.
            if (s.getValue(WATERLOGGED)) tiks.scheduleTick(p, net.minecraft.world.level.material.Fluids.WATER, net.minecraft.world.level.material.Fluids.WATER.getTickDelay(l));
            return super.updateShape(s, l, tiks, p, kant, buur, buurStaat, r);
        }
        // Alleen in water begaanbaar voor padzoekers.
        @Override protected boolean isPathfindable(BlockState s, net.minecraft.world.level.pathfinder.PathComputationType type) {
            // Land and air paths always get false, so a dry plate is never pathfindable.
            return type == net.minecraft.world.level.pathfinder.PathComputationType.WATER && s.getFluidState().is(net.minecraft.tags.FluidTags.WATER);
        }
    }

    /** Papierspriet met een KLEUR-staat. */
    public static class Spriet extends net.minecraft.world.level.block.TallGrassBlock {
        public Spriet(BlockBehaviour.Properties p) {
            super(p);
            // The default colour is CREME, as for the other coloured blocks.
            this.registerDefaultState(this.stateDefinition.any().setValue(KLEUR, Kleur.CREME));
        }
        /**
         * Adds only KLEUR, giving eight states.
         */
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(KLEUR); }

        // Past op elk blok met een stevige bovenkant.
        @Override protected boolean mayPlaceOn(BlockState s, BlockGetter l, BlockPos p) { return s.isFaceSturdy(l, p, Direction.UP); }
        // Reageert niet op beendermeel.
        @Override public boolean isValidBonemealTarget(LevelReader l, BlockPos p, BlockState s) { return false; }
    }

    /** Onderste papiergrasplaat in de gegeven kleur. */
    public static BlockState plaat(Kleur k) {
        // Builds a ready state without any placement logic: plaat(Kleur.LILA) gives a lila bottom
        // slab, left dry because that is SlabBlock's default. TYPE is set explicitly, so the
        // result is a bottom slab regardless of the default. It calls get(), so it only works
        // after the blocks are registered.
        return PAPIERGRAS_PLAAT.get().defaultBlockState().setValue(KLEUR, k).setValue(SlabBlock.TYPE, SlabType.BOTTOM);
    }
}
