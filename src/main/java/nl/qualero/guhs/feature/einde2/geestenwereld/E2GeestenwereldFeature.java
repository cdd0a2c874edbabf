/*
 * Declares the spirit-world content and hooks it into the game: a family of blocks with matching
 * items, one world feature, four sounds and a list of inhabitants. Every block, item, feature and
 * sound goes into one of four deferred registers, and register() attaches those registers to the
 * mod bus, adds the game-bus listeners and declares the inhabitants through Bewoners. Java runs
 * the static fields and the static block in textual order, so the item loop sees the complete
 * BLOKKEN list, and all items are queued before register() runs, because calling register() first
 * initialises the class. creative() reuses the same list to fill a creative tab.
 */
package nl.qualero.guhs.feature.einde2.geestenwereld;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.balto.BaltoBlocks;
import nl.qualero.guhs.feature.einde2.Bewoners;

/**
 * E2 — de geestenwereld: de eigen blokserie met blok-items, de geluiden,
 * de bouw-feature {@link GeestBouw} en de geesten-bewoners.
 */
public final class E2GeestenwereldFeature {
    /**
     * All four registers use the "guhs" namespace and stay inert until register() hands them the
     * mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(Registries.FEATURE, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /**
     * The feature takes no configuration; the same GeestBouw class also gets the level-load,
     * chunk-load and tick listeners added in register().
     */
    public static final DeferredHolder<Feature<?>, GeestBouw> STUKKEN =
            FEATURES.register("einde2_geestenwereld_stukken", () -> new GeestBouw(NoneFeatureConfiguration.CODEC));

    // --- Geluiden ---
    public static final DeferredHolder<SoundEvent, SoundEvent> SFEER = sound("einde2_geestenwereld.sfeer");
    /**
     * Each sound is stored under the same name that sound() uses for its sound id, so the registry
     * name and the event id always match.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GEFLUISTER = sound("einde2_geestenwereld.gefluister");
    public static final DeferredHolder<SoundEvent, SoundEvent> MEDITATIE = sound("einde2_geestenwereld.meditatie");
    public static final DeferredHolder<SoundEvent, SoundEvent> TEGEL = sound("einde2_geestenwereld.tegel");

    // --- Grond & houtwerk ---
    public static final DeferredBlock<Block> GEESTENGRAS = BLOCKS.registerSimpleBlock("geestengras",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GRASS_BLOCK).mapColor(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<Block> GEESTENAARDE = BLOCKS.registerSimpleBlock("geestenaarde",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.DIRT).mapColor(MapColor.COLOR_LIGHT_BLUE));
    /**
     * The hout supplier builds a fresh Properties copy of birch log on every call, so this log and
     * the shadow log share the look but differ only in map colour.
     */
    public static final DeferredBlock<RotatedPillarBlock> GEESTENHOUT = BLOCKS.registerBlock("geestenhout",
            RotatedPillarBlock::new, hout(MapColor.SNOW));
    public static final DeferredBlock<Block> GEESTENPLANKEN = BLOCKS.registerSimpleBlock("geestenplanken",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BIRCH_PLANKS).mapColor(MapColor.SNOW));
    public static final DeferredBlock<RotatedPillarBlock> SCHADUWHOUT = BLOCKS.registerBlock("schaduwhout",
            RotatedPillarBlock::new, hout(MapColor.COLOR_BLACK));
    public static final DeferredBlock<Block> SCHADUWPLANKEN = BLOCKS.registerSimpleBlock("schaduwplanken",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.DARK_OAK_PLANKS).mapColor(MapColor.COLOR_BLACK));

    // --- Bladeren (gewone blokken, geen bladgedrag) ---
    public static final DeferredBlock<Block> GLOEIBLADEREN_CYAAN = BLOCKS.registerBlock("gloeibladeren_cyaan",
            Block::new, blad(MapColor.COLOR_CYAN, 13));
    /**
     * Both glowing leaf colours give light level 13, while the shadow leaves below pass 0 and give
     * no light.
     */
    public static final DeferredBlock<Block> GLOEIBLADEREN_ROZE = BLOCKS.registerBlock("gloeibladeren_roze",
            Block::new, blad(MapColor.COLOR_PINK, 13));
    public static final DeferredBlock<Block> SCHADUWBLADEREN = BLOCKS.registerBlock("schaduwbladeren",
            Block::new, blad(MapColor.COLOR_PURPLE, 0));

    // --- Maansteen ---
    public static final DeferredBlock<Block> MAANSTEEN = BLOCKS.registerSimpleBlock("maansteen", steen(MapColor.QUARTZ));
    public static final DeferredBlock<Block> MAANSTEEN_TEGELS = BLOCKS.registerSimpleBlock("maansteen_tegels", steen(MapColor.QUARTZ));
    /**
     * The stair factory calls MAANSTEEN_TEGELS.get() while the stair is being built, so it relies
     * on the tile block, added to BLOCKS just before, already being registered.
     */
    public static final DeferredBlock<StairBlock> MAANSTEEN_TRAP = BLOCKS.registerBlock("maansteen_trap",
            p -> new StairBlock(MAANSTEEN_TEGELS.get().defaultBlockState(), p), steen(MapColor.QUARTZ));
    public static final DeferredBlock<SlabBlock> MAANSTEEN_PLAAT = BLOCKS.registerBlock("maansteen_plaat",
            SlabBlock::new, steen(MapColor.QUARTZ));

    // --- Speciale blokken (klasse-gedrag in GeestBlokken) ---
    public static final DeferredBlock<GeestBlokken.Nevelwater> NEVELWATER = BLOCKS.registerBlock("nevelwater",
            GeestBlokken.Nevelwater::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).noCollision().strength(0.3f)
                    .sound(SoundType.WOOL).noOcclusion().lightLevel(s -> 8)
                    .isValidSpawn((s, l, p, e) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .pushReaction(PushReaction.DESTROY));

    // --- Paddenstoelblokken ---
    public static final DeferredBlock<RotatedPillarBlock> GEESTPADDENSTOEL_STEEL = BLOCKS.registerBlock("geestpaddenstoel_steel",
            RotatedPillarBlock::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.MUSHROOM_STEM).mapColor(MapColor.SNOW));
    /**
     * The mushroom cap copies brown mushroom block behaviour but glows at level 12; the stem above
     * uses RotatedPillarBlock so it can be placed along any axis.
     */
    public static final DeferredBlock<Block> GEESTPADDENSTOEL_HOED = BLOCKS.registerSimpleBlock("geestpaddenstoel_hoed",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BROWN_MUSHROOM_BLOCK).mapColor(MapColor.COLOR_CYAN)
                    .lightLevel(s -> 12));

    // --- Planten ---
    public static final DeferredBlock<GeestBlokken.Lotusblad> LOTUSBLAD = BLOCKS.registerBlock("lotusblad",
            GeestBlokken.Lotusblad::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK)
                    .strength(0.3f).sound(SoundType.LILY_PAD).noOcclusion());

    // --- Overige speciale blokken ---
    public static final DeferredBlock<LanternBlock> GEESTLANTAARN = BLOCKS.registerBlock("geestlantaarn",
            LanternBlock::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SOUL_LANTERN)
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).lightLevel(s -> 15));
    /**
     * The mask has no collision and no occlusion, gives light level 3, and is destroyed rather
     * than moved when a piston pushes it.
     */
    public static final DeferredBlock<GeestBlokken.Geestenmasker> GEESTENMASKER = BLOCKS.registerBlock("geestenmasker",
            GeestBlokken.Geestenmasker::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE)
                    .strength(0.5f).sound(SoundType.WOOD).noCollision().noOcclusion().lightLevel(s -> 3)
                    .pushReaction(PushReaction.DESTROY));
    public static final DeferredBlock<GeestBlokken.Meditatiesteen> MEDITATIESTEEN = BLOCKS.registerBlock("meditatiesteen",
            GeestBlokken.Meditatiesteen::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CALCITE)
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).lightLevel(s -> 7));
    public static final DeferredBlock<GeestBlokken.Gedenksteen> GEDENKSTEEN = BLOCKS.registerBlock("gedenksteen",
            GeestBlokken.Gedenksteen::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_DEEPSLATE)
                    .mapColor(MapColor.COLOR_GRAY).lightLevel(s -> 4));
    public static final DeferredBlock<GeestBlokken.Lotuspuzzeltegel> LOTUSPUZZELTEGEL = BLOCKS.registerBlock("lotuspuzzeltegel",
            GeestBlokken.Lotuspuzzeltegel::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_DEEPSLATE)
                    .mapColor(MapColor.COLOR_BROWN));

    /** Alles dat een blok-item krijgt en in het tabje wordt gelegd. */
    public static final List<DeferredBlock<? extends Block>> BLOKKEN = List.of(
            GEESTENGRAS, GEESTENAARDE, GEESTENHOUT, GEESTENPLANKEN,
            SCHADUWHOUT, SCHADUWPLANKEN,
            GLOEIBLADEREN_CYAAN, GLOEIBLADEREN_ROZE, SCHADUWBLADEREN,
            MAANSTEEN, MAANSTEEN_TEGELS, MAANSTEEN_TRAP, MAANSTEEN_PLAAT,
            NEVELWATER, GEESTPADDENSTOEL_STEEL, GEESTPADDENSTOEL_HOED,
            LOTUSBLAD, GEESTLANTAARN, GEESTENMASKER, MEDITATIESTEEN, GEDENKSTEEN,
            LOTUSPUZZELTEGEL);

    static {
        // Elk blok krijgt een LoreBlock-item met de blok-beschrijvingssleutel.
        for (DeferredBlock<? extends Block> blokken : BLOKKEN) {
            // Each block in BLOKKEN gets an item with the same registry path; the lambda calls
            // blokken.get() only when the item is built, and useBlockDescriptionPrefix gives the
            // item the block's translation key rather than an item key.
            ITEMS.registerItem(blokken.getId().getPath(), p -> new BaltoBlocks.LoreBlock(blokken.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix());
        }
    }

    // --- Materiaal-fabriekjes (gedeelde look per familie) ---

    private static Supplier<BlockBehaviour.Properties> steen(MapColor kleur) {
        // Each call returns a supplier that copies calcite afresh, so the four stone entries never
        // share one mutable Properties object.
        return () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CALCITE).mapColor(kleur);
    }

    /**
     * Wood pillars copy birch log properties and differ only by the map colour that is passed in.
     */
    private static Supplier<BlockBehaviour.Properties> hout(MapColor kleur) {
        return () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BIRCH_LOG).mapColor(kleur);
    }

    /** Bladeren-fabriek: niet afsluitend, met het opgegeven lichtniveau,
     *  geen spawns, niet verstikkend en kapot bij duwen. */
    private static Supplier<BlockBehaviour.Properties> blad(
            MapColor kleur, int licht) {
        // The light level is captured by the lambda, so every state of the block returns the same
        // value; the three predicates all return false for every input.
        return () -> BlockBehaviour.Properties.of().mapColor(kleur)
                .strength(0.2f).sound(SoundType.AZALEA_LEAVES).noOcclusion().lightLevel(s -> licht)
                .isValidSpawn((s, l, p, e) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false)
                .pushReaction(PushReaction.DESTROY);
    }

    /**
     * Declares one fixed place and then 36 further inhabitants through Bewoners.anders, building
     * numbered ids with loops; the meaning of the numeric and boolean arguments belongs to
     * Bewoners and is passed through unchanged.
     */
    private static void bewoners() {
        // --- Vaste plek ---
        Bewoners.vast("geestenwereld", Geestenwereld.DIM, Geestenwereld.OORSPRONG);

        // --- Lantaarngeesten ---
        for (int i = 1; i <= 4; i++) {
            // i - 1 turns lantaarngeest_1 through lantaarngeest_4 into the values 0 to 3 for the
            // third argument.
            Bewoners.anders("geestenwereld/lantaarngeest_" + i, "guhs:lantaarngeest",
                    i - 1, true, 0);
        }

        // --- Koi ---
        Bewoners.anders("geestenwereld/koi_tui", "guhs:geest_koi", 0, false, 14);
        // The two koi share the entity id and the last argument 14, and differ only in the third
        // argument, 0 versus 1.
        Bewoners.anders("geestenwereld/koi_la", "guhs:geest_koi", 1, false, 14);

        // --- Hei & Bai ---
        Bewoners.anders("geestenwereld/hei_bai", "guhs:hei_bai_guh",
                0, true, 0);

        // --- Schaduwgeesten ---
        for (int i = 1; i <= 4; i++) {
            // All four shadow spirits pass the same -1, false, 5, so only their ids tell them
            // apart.
            Bewoners.anders("geestenwereld/schaduwgeest_" + i, "guhs:schaduwgeest",
                    -1, false, 5);
        }

        // --- Libelkonijnguhs ---
        for (int i = 1; i <= 6; i++) {
            // Six libelkonijnguh entries, _1 to _6, all with -1, false, 8.
            Bewoners.anders("geestenwereld/libelkonijnguh_" + i, "guhs:libelkonijnguh",
                    -1, false, 8);
        }

        // --- Kijkmaskers ---
        for (int i = 1; i <= 12; i++) {
            // Twelve masks: kijkmasker_1 to kijkmasker_12 pass 0 to 11 as the third argument.
            Bewoners.anders("geestenwereld/kijkmasker_" + i, "guhs:kijkmasker",
                    i - 1, true, 0);
        }

        // --- Kennisvosjes ---
        for (int i = 1; i <= 4; i++) {
            // Four kennisvos entries share -1, false, 8, the same trailing values as the
            // libelkonijnguhs.
            Bewoners.anders("geestenwereld/kennisvos_" + i, "guhs:kennisvosje",
                    -1, false, 8);
        }

        // --- Overige lantaarngeesten ---
        Bewoners.anders("geestenwereld/roddel_1", "guhs:lantaarngeest",
                1, true, 0);
        // These three extra lantaarngeest entries pass 1, 2 and 3, the same values that
        // lantaarngeest_2 to lantaarngeest_4 already use, under different ids.
        Bewoners.anders("geestenwereld/geest_gast_1", "guhs:lantaarngeest",
                2, true, 0);
        Bewoners.anders("geestenwereld/visgeest_1", "guhs:lantaarngeest",
                3, true, 0);
    }

    /**
     * Must be called once during mod construction with the mod bus; calling it initialises the
     * class, so all static registrations and the item loop have run before the registers are
     * attached.
     */
    public static void register(IEventBus modBus) {
        // The mod-bus registers are attached before any game-bus listener is added.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        FEATURES.register(modBus);
        SOUNDS.register(modBus);
        GeestBescherming.register();
        // Game-bus listeners on NeoForge.EVENT_BUS infer their event type from the method
        // reference's parameter.
        NeoForge.EVENT_BUS.addListener(GeestCommando::register);
        // GeestBouw reacts to three events: level load, chunk load and tick.
        NeoForge.EVENT_BUS.addListener(GeestBouw::opLevelLoad);
        NeoForge.EVENT_BUS.addListener(GeestBouw::opChunkLoad);
        NeoForge.EVENT_BUS.addListener(GeestBouw::opTick);
        // The inhabitants are declared last, after everything else is hooked up.
        bewoners();
    }

    public static void payloads(PayloadRegistrar registrar) {
    }

    /**
     * Adds one stack per BLOKKEN entry in list order, so the tab order follows the list
     * declaration.
     */
    public static void creative(Consumer<ItemStack> output) {
        for (DeferredBlock<? extends Block> blokken : BLOKKEN) {
            output.accept(new ItemStack(blokken.get()));
        }
    }

    /**
     * Creates a variable-range sound event whose id is Guhs.id applied to the same name used as
     * the registry key.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String naam) {
        return SOUNDS.register(naam, () -> SoundEvent.createVariableRangeEvent(Guhs.id(naam)));
    }
    private E2GeestenwereldFeature() {}
}
