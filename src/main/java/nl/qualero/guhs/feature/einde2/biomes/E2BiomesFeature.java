/*
 * Declares the blocks, items, world-generation features, biome-source codec and sounds of the
 * Guheinde biomes through five deferred registers, and connects them to the mod. All registrations
 * run in static field initializers and one static block, so they happen in textual order when the
 * class is first loaded. Private helpers build shared block properties and derive stair, slab and
 * wall variants from a base block. BLOCK_ITEMS is the single list from which both the block items
 * and the creative-tab output are built. register attaches the registers to the mod bus, adds a
 * command listener on the game bus, and enters six biome names with their compass icons.
 */
package nl.qualero.guhs.feature.einde2.biomes;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ColorRGBA;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bio.BiomeLijst;
import nl.qualero.guhs.feature.bio.kompas.BiomeIconen;

/**
 * De registries en feature-koppeling van de Guheinde-biomen.
 */
public final class E2BiomesFeature {

    /**
     * Every register uses the "guhs" namespace. BLOCKS must stay declared above every block field,
     * because those initializers and the trap, plaat and muur helpers call it during static
     * initialization and would otherwise hit a null.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    /**
     * Filled both by the item fields below and by the static block that adds one block item for
     * each entry in BLOCK_ITEMS.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    /**
     * Holds the world-generation features below. Each is a Feature with NoneFeatureConfiguration,
     * so none of them reads configuration data.
     */
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "guhs");
    /**
     * Registers codecs, not biome sources. Its one entry maps the id to GuheindeBiomeSource.CODEC
     * so the biome source can be decoded from data.
     */
    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "guhs");
    /**
     * Filled only through the sound helper, which keeps each registry name equal to the sound
     * event's location.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    // -------------------------------------------------------------------
    // Blokken — instellingen mét endsteen-familiemaat en kaart-kleur
    // -------------------------------------------------------------------

    private static BlockBehaviour.Properties korst(MapColor kleur) {
        // Copies all of end stone's properties and changes only the map colour; the plain crust
        // blocks of several biomes are built from it.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.END_STONE).mapColor(kleur);
    }

    /**
     * Same as korst but based on end stone bricks; the schimmelkaas and klipkaas bricks use it,
     * and their stair, slab and wall then copy from those bricks.
     */
    private static BlockBehaviour.Properties stenen(MapColor kleur) {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.END_STONE_BRICKS)
                .mapColor(kleur);
    }

    // --- Korstgras ----------------------------------------------------

    public static final DeferredBlock<Block> KORSTGRAS = BLOCKS.registerBlock(
            "korstgras",
            props -> new E2BiomesBlokken.Plantje(12, 10, props),
            () -> plantje(MapColor.COLOR_YELLOW)
    );

    /**
     * Shared properties for small plants: no collision, instant breaking, replaceable, a random
     * horizontal offset per position, and destroyed when a piston pushes them. Callers may chain
     * more settings, as the mushroom does.
     */
    private static BlockBehaviour.Properties plantje(MapColor kleur) {
        return BlockBehaviour.Properties.of()
                .mapColor(kleur)
                .noCollision()
                .instabreak()
                .sound(SoundType.GRASS)
                .replaceable()
                .offsetType(BlockBehaviour.OffsetType.XZ)
                .pushReaction(PushReaction.DESTROY);
    }

    // --- Kruimelrots-familie -------------------------------------------

    public static final DeferredBlock<Block> KRUIMELROTS = BLOCKS.registerSimpleBlock(
            "kruimelrots", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.COBBLESTONE)
                    .mapColor(MapColor.TERRACOTTA_ORANGE));

    /**
     * Copies stone bricks instead of using the stenen helper, so this brick and its stair, slab
     * and wall take stone-brick properties rather than end-stone-brick ones.
     */
    public static final DeferredBlock<Block> KRUIMELROTS_STENEN = BLOCKS.registerSimpleBlock(
            "kruimelrots_stenen", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS)
                    .mapColor(MapColor.TERRACOTTA_ORANGE));

    /**
     * Stair, slab and wall are derived from the brick above. They must be declared after it,
     * because the field is passed in as an argument and read later through its DeferredBlock.
     */
    public static final DeferredBlock<StairBlock> KRUIMELROTS_STENEN_TRAP = trap(
            "kruimelrots_stenen_trap", KRUIMELROTS_STENEN);
    public static final DeferredBlock<SlabBlock> KRUIMELROTS_STENEN_PLAAT = plaat(
            "kruimelrots_stenen_plaat", KRUIMELROTS_STENEN);
    public static final DeferredBlock<WallBlock> KRUIMELROTS_STENEN_MUUR = muur(
            "kruimelrots_stenen_muur", KRUIMELROTS_STENEN);

    // --- Dorre gebarsten korst ------------------------------------------

    public static final DeferredBlock<Block> GEBARSTEN_KORST = BLOCKS.registerSimpleBlock(
            "gebarsten_korst", () -> korst(MapColor.TERRACOTTA_YELLOW));

    // --- Kruimelzand ------------------------------------------------------

    public static final DeferredBlock<Block> KRUIMELZAND = BLOCKS.registerBlock(
            "kruimelzand",
            props -> new E2BiomesBlokken.Kruimelzand(new ColorRGBA(0xFFE6C47C), props),
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SAND)
                    .mapColor(MapColor.SAND)
                    .speedFactor(0.6F)
    );

    // --- Kruimelzand-laag -------------------------------------------------

    public static final DeferredBlock<Block> KRUIMELZANDLAAG = BLOCKS.registerBlock(
            "kruimelzandlaag",
            E2BiomesBlokken.Kruimelzandlaag::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .instrument(NoteBlockInstrument.SNARE)
                    .strength(0.3F)
                    .sound(SoundType.SAND)
                    .replaceable()
                    .forceSolidOff()
                    .pushReaction(PushReaction.DESTROY)
                    .isViewBlocking((s, l, p) -> s.getValue(
                            E2BiomesBlokken.Kruimelzandlaag.LAYERS) >= 8)
    );

    // --- Duin-plantjes ---------------------------------------------------

    public static final DeferredBlock<Block> DORRE_KORSTSTRUIK = BLOCKS.registerBlock(
            "dorre_korststruik",
            props -> new E2BiomesBlokken.Plantje(12, 13, props),
            () -> plantje(MapColor.TERRACOTTA_BROWN)
    );

    // --- Kruimelwolken ----------------------------------------------------

    public static final DeferredBlock<Block> KRUIMELWOLK = BLOCKS.registerBlock(
            "kruimelwolk",
            E2BiomesBlokken.Kruimelwolk::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(0.2F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .dynamicShape()
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .isValidSpawn((s, l, p, e) -> false)
                    .pushReaction(PushReaction.DESTROY)
    );

    /**
     * Unlike the light cloud above, which turns off occlusion, suffocation, view blocking,
     * redstone conduction and mob spawning and is destroyed by pistons, this denser cloud keeps
     * the defaults of Properties.of(). It only sets strength 0.6, wool sound and the guitar
     * instrument.
     */
    public static final DeferredBlock<Block> DICHTE_KRUIMELWOLK = BLOCKS.registerBlock(
            "dichte_kruimelwolk",
            E2BiomesBlokken.DichteWolk::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(0.6F)
                    .sound(SoundType.WOOL)
                    .instrument(NoteBlockInstrument.GUITAR)
    );

    // --- Schimmelkaasvlakte ----------------------------------------------

    public static final DeferredBlock<Block> SCHIMMELKAAS = BLOCKS.registerSimpleBlock(
            "schimmelkaas", () -> korst(MapColor.QUARTZ));

    /**
     * Brick made with the stenen helper; the stair, slab and wall below copy its properties.
     */
    public static final DeferredBlock<Block> SCHIMMELKAAS_STENEN = BLOCKS.registerSimpleBlock(
            "schimmelkaas_stenen", () -> stenen(MapColor.QUARTZ));

    public static final DeferredBlock<StairBlock> SCHIMMELKAAS_STENEN_TRAP = trap(
            "schimmelkaas_stenen_trap", SCHIMMELKAAS_STENEN);
    public static final DeferredBlock<SlabBlock> SCHIMMELKAAS_STENEN_PLAAT = plaat(
            "schimmelkaas_stenen_plaat", SCHIMMELKAAS_STENEN);
    public static final DeferredBlock<WallBlock> SCHIMMELKAAS_STENEN_MUUR = muur(
            "schimmelkaas_stenen_muur", SCHIMMELKAAS_STENEN);

    /**
     * Starts from the plant properties and then overrides the sound with fungus. The later call on
     * the builder replaces the grass sound set in plantje. The light level 9 is the same for every
     * block state.
     */
    public static final DeferredBlock<Block> SCHIMMELPADDENSTOEL = BLOCKS.registerBlock(
            "schimmelpaddenstoel",
            props -> new E2BiomesBlokken.Plantje(8, 9, props),
            () -> plantje(MapColor.COLOR_CYAN)
                    .sound(SoundType.FUNGUS)
                    .lightLevel(s -> 9)
    );

    /**
     * Registered as a plain Block, so only the brown mushroom block's properties are copied, not
     * its block class. The colour and a constant light level of 10 are changed.
     */
    public static final DeferredBlock<Block> SCHIMMELHOED = BLOCKS.registerSimpleBlock(
            "schimmelhoed", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BROWN_MUSHROOM_BLOCK)
                    .mapColor(MapColor.COLOR_CYAN)
                    .lightLevel(s -> 10));

    /**
     * RotatedPillarBlock gives the stem an axis, so it can be placed lying along any direction
     * like a log.
     */
    public static final DeferredBlock<RotatedPillarBlock> SCHIMMELSTEEL = BLOCKS.registerBlock(
            "schimmelsteel",
            RotatedPillarBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.MUSHROOM_STEM)
                    .mapColor(MapColor.QUARTZ)
    );

    // --- Gatenkaasheuvels --------------------------------------------------

    public static final DeferredBlock<Block> KLIPKAAS = BLOCKS.registerSimpleBlock(
            "klipkaas", () -> korst(MapColor.COLOR_ORANGE));

    /**
     * Brick counterpart of the cliff crust above. That crust and the crystal ore further down both
     * use korst with the same orange map colour.
     */
    public static final DeferredBlock<Block> KLIPKAAS_STENEN = BLOCKS.registerSimpleBlock(
            "klipkaas_stenen", () -> stenen(MapColor.COLOR_ORANGE));

    public static final DeferredBlock<StairBlock> KLIPKAAS_STENEN_TRAP = trap(
            "klipkaas_stenen_trap", KLIPKAAS_STENEN);
    public static final DeferredBlock<SlabBlock> KLIPKAAS_STENEN_PLAAT = plaat(
            "klipkaas_stenen_plaat", KLIPKAAS_STENEN);
    public static final DeferredBlock<WallBlock> KLIPKAAS_STENEN_MUUR = muur(
            "klipkaas_stenen_muur", KLIPKAAS_STENEN);

    // --- Kristalkaasklippen -------------------------------------------------

    /** Erts dat bij breken XP laat vallen. */
    public static final DeferredBlock<DropExperienceBlock> KRISTALKAAS_ERTS = BLOCKS.registerBlock(
            "kristalkaas_erts",
            props -> new DropExperienceBlock(UniformInt.of(2, 5), props),
            () -> korst(MapColor.COLOR_ORANGE)
                    .strength(4.0F, 9.0F)
                    .lightLevel(s -> 4)
    );

    /**
     * The ore above drops 2 to 5 experience, because UniformInt includes both ends. It overrides
     * end stone's strength with hardness 4.0 and blast resistance 9.0. This crystal instead copies
     * the amethyst cluster, with a constant light of 12, and its behaviour comes from
     * E2BiomesBlokken.Kristal.
     */
    public static final DeferredBlock<Block> KRISTALKAAS_KRISTAL = BLOCKS.registerBlock(
            "kristalkaas_kristal",
            E2BiomesBlokken.Kristal::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_CLUSTER)
                    .mapColor(MapColor.GOLD)
                    .lightLevel(s -> 12)
    );

    /**
     * Copies the amethyst block; the light of 10 is the same for every state.
     */
    public static final DeferredBlock<Block> KRISTALKAAS_BLOK = BLOCKS.registerSimpleBlock(
            "kristalkaas_blok", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK)
                    .mapColor(MapColor.GOLD)
                    .lightLevel(s -> 10));

    // --- Knabbelkoorbos ------------------------------------------------------

    public static final DeferredBlock<Block> KOORKORST = BLOCKS.registerSimpleBlock(
            "koorkorst", () -> korst(MapColor.COLOR_PURPLE));

    /**
     * Properties come from the chorus plant, while its behaviour comes from Knabbelkoor.Plant.
     */
    public static final DeferredBlock<Block> KNABBELKOORPLANT = BLOCKS.registerBlock(
            "knabbelkoorplant",
            Knabbelkoor.Plant::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CHORUS_PLANT)
                    .mapColor(MapColor.COLOR_PURPLE)
    );

    /**
     * Typed as Knabbelkoor.Bloem rather than Block, so callers can reach that class's own members
     * without a cast.
     */
    public static final DeferredBlock<Knabbelkoor.Bloem> KNABBELKOORBLOEM = BLOCKS.registerBlock(
            "knabbelkoorbloem",
            Knabbelkoor.Bloem::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CHORUS_FLOWER)
                    .mapColor(MapColor.COLOR_MAGENTA)
                    .lightLevel(s -> 6)
    );

    /**
     * Copies the purpur block and is the base for the stair and slab below. Unlike the other brick
     * families, this one gets no wall.
     */
    public static final DeferredBlock<Block> KNABBELKOORBLOK = BLOCKS.registerSimpleBlock(
            "knabbelkoorblok", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.PURPUR_BLOCK)
                    .mapColor(MapColor.COLOR_MAGENTA));

    /**
     * RotatedPillarBlock with full purpur pillar properties, so it keeps an axis like the pillar
     * it copies.
     */
    public static final DeferredBlock<RotatedPillarBlock> KNABBELKOORPILAAR = BLOCKS.registerBlock(
            "knabbelkoorpilaar",
            RotatedPillarBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.PURPUR_PILLAR)
                    .mapColor(MapColor.COLOR_MAGENTA)
    );

    public static final DeferredBlock<StairBlock> KNABBELKOORBLOK_TRAP = trap(
            "knabbelkoorblok_trap", KNABBELKOORBLOK);
    public static final DeferredBlock<SlabBlock> KNABBELKOORBLOK_PLAAT = plaat(
            "knabbelkoorblok_plaat", KNABBELKOORBLOK);

    /**
     * End rod properties with a pink map colour and a constant light of 14, the highest light
     * level set in this class.
     */
    public static final DeferredBlock<Block> LICHTSTAAFJE = BLOCKS.registerBlock(
            "lichtstaafje",
            E2BiomesBlokken.Lichtstaafje::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.END_ROD)
                    .mapColor(MapColor.COLOR_PINK)
                    .lightLevel(s -> 14)
    );

    // -------------------------------------------------------------------
    // Familie-helpers
    // -------------------------------------------------------------------

    private static DeferredBlock<StairBlock> trap(String id, DeferredBlock<Block> van) {
        // The stair needs its base block's default state, and the properties are a full copy of
        // that base. Both are read only when these suppliers run at registration, so the base must
        // already be registered at that point.
        return BLOCKS.registerBlock(id,
                props -> new StairBlock(van.get().defaultBlockState(), props),
                () -> BlockBehaviour.Properties.ofFullCopy(van.get()));
    }

    private static DeferredBlock<SlabBlock> plaat(String id, DeferredBlock<Block> van) {
        // The slab class constructor is used directly; only the properties come from the base
        // block.
        return BLOCKS.registerBlock(id,
                SlabBlock::new,
                () -> BlockBehaviour.Properties.ofFullCopy(van.get()));
    }

    private static DeferredBlock<WallBlock> muur(String id, DeferredBlock<Block> van) {
        // Walls take the copied base properties and then force the solid flag on.
        return BLOCKS.registerBlock(id,
                WallBlock::new,
                () -> BlockBehaviour.Properties.ofFullCopy(van.get()).forceSolidOn());
    }

    // -------------------------------------------------------------------
    // Voorwerpen
    // -------------------------------------------------------------------

    public static final DeferredItem<Item> KRISTALKAAS = ITEMS.registerItem(
            "kristalkaas",
            Item::new,
            () -> new Item.Properties());

    /**
     * Plain item with default properties, built the same way as KRISTALKAAS above.
     */
    public static final DeferredItem<Item> KRISTALKAAS_BROKJE = ITEMS.registerItem(
            "kristalkaas_brokje",
            Item::new,
            () -> new Item.Properties());

    /**
     * Eating gives 4 nutrition with a saturation modifier of 0.3, is allowed even when the player
     * is not hungry, and then starts a one-second use cooldown. Any effect on eating comes from
     * KnabbelkoorvruchtItem.
     */
    public static final DeferredItem<Item> KNABBELKOORVRUCHT = ITEMS.registerItem(
            "knabbelkoorvrucht",
            KnabbelkoorvruchtItem::new,
            () -> new Item.Properties()
                    .food(new FoodProperties.Builder()
                            .nutrition(4)
                            .saturationModifier(0.3F)
                            .alwaysEdible()
                            .build())
                    .useCooldown(1.0F)
    );

    /**
     * Plain item with default properties and no food component of its own.
     */
    public static final DeferredItem<Item> GEPOFTE_KNABBELKOORVRUCHT = ITEMS.registerItem(
            "gepofte_knabbelkoorvrucht",
            Item::new,
            () -> new Item.Properties());

    /**
     * Every block that gets a block item and a creative-tab entry; a block left out of this list
     * gets neither. List.of rejects null, so each listed block must be declared above this field
     * or class loading fails.
     */
    public static final List<DeferredBlock<? extends Block>> BLOCK_ITEMS = List.of(
            KORSTGRAS,
            KRUIMELROTS, KRUIMELROTS_STENEN, KRUIMELROTS_STENEN_TRAP,
            KRUIMELROTS_STENEN_PLAAT, KRUIMELROTS_STENEN_MUUR,
            GEBARSTEN_KORST,
            KRUIMELZAND, KRUIMELZANDLAAG, DORRE_KORSTSTRUIK,
            KRUIMELWOLK, DICHTE_KRUIMELWOLK,
            SCHIMMELKAAS, SCHIMMELKAAS_STENEN,
            SCHIMMELKAAS_STENEN_TRAP, SCHIMMELKAAS_STENEN_PLAAT,
            SCHIMMELKAAS_STENEN_MUUR, SCHIMMELPADDENSTOEL, SCHIMMELHOED, SCHIMMELSTEEL,
            KLIPKAAS, KLIPKAAS_STENEN, KLIPKAAS_STENEN_TRAP,
            KLIPKAAS_STENEN_PLAAT, KLIPKAAS_STENEN_MUUR,
            KRISTALKAAS_ERTS, KRISTALKAAS_KRISTAL, KRISTALKAAS_BLOK,
            KOORKORST, KNABBELKOORPLANT, KNABBELKOORBLOEM,
            KNABBELKOORBLOK, KNABBELKOORPILAAR, KNABBELKOORBLOK_TRAP,
            KNABBELKOORBLOK_PLAAT, LICHTSTAAFJE
    );

    static {
        // Runs after BLOCK_ITEMS is set, because static initializers run in textual order. Each
        // entry gets a plain block item under the block's own name.
        for (DeferredBlock<? extends Block> blok : BLOCK_ITEMS) {
            ITEMS.registerSimpleBlockItem(blok);
        }
    }

    // -------------------------------------------------------------------
    // Worldgen-functies
    // -------------------------------------------------------------------

    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> KAASGAT =
            FEATURES.register("einde2_kaasgat", E2BiomesWorldgen.Kaasgat::new);
    /**
     * Like the other features here, the id starts with einde2_ and the feature comes from a
     * no-argument constructor in E2BiomesWorldgen. The holder's value exists only after the
     * register has fired.
     */
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> SAUSMEERTJE =
            FEATURES.register("einde2_sausmeertje", E2BiomesWorldgen.Sausmeertje::new);
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> KRUIMELROTS_KEI =
            FEATURES.register("einde2_kruimelrots", E2BiomesWorldgen.Kei::new);
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> DUIN =
            FEATURES.register("einde2_duin", E2BiomesWorldgen.Duin::new);
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> OASE =
            FEATURES.register("einde2_oase", E2BiomesWorldgen.Oase::new);
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> KRUIMELEILANDJE =
            FEATURES.register("einde2_kruimeleilandje", E2BiomesWorldgen.Kruimeleilandje::new);
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> WOLK =
            FEATURES.register("einde2_wolk", E2BiomesWorldgen.Wolk::new);
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> SCHIMMELREUS =
            FEATURES.register("einde2_schimmelreus", E2BiomesWorldgen.Schimmelreus::new);
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> VIJVER =
            FEATURES.register("einde2_vijver", E2BiomesWorldgen.Vijver::new);
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> KRISTALSPITS =
            FEATURES.register("einde2_kristalspits", E2BiomesWorldgen.Kristalspits::new);
    /** Knabbelkoorboom zoals hij in de biomen groeit. */
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> KNABBELKOOR =
            FEATURES.register("einde2_knabbelkoor",
                    () -> new E2BiomesWorldgen.KnabbelkoorBoom(false));
    /** Gekweekte knabbelkoorboom. */
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> KNABBELKOOR_GEKWEEKT =
            FEATURES.register("einde2_knabbelkoor_gekweekt",
                    () -> new E2BiomesWorldgen.KnabbelkoorBoom(true));

    // -------------------------------------------------------------------
    // Biome-bron
    // -------------------------------------------------------------------

    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<GuheindeBiomeSource>> BIOME_SOURCE =
            BIOME_SOURCES.register("guheinde_biomes", () -> GuheindeBiomeSource.CODEC);

    // -------------------------------------------------------------------
    // Geluiden
    // -------------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> KNABBELKOOR_ZING = sound(
            "einde2_biomes.knabbelkoor_zing");
    /**
     * Each name has dots in it. The sound helper turns it into the event's location through
     * Guhs.id, so the same string is both the registry name and the sound location.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VRUCHT_FLITS = sound(
            "einde2_biomes.vrucht_flits");
    public static final DeferredHolder<SoundEvent, SoundEvent> WOLK_PLOF = sound(
            "einde2_biomes.wolk_plof");

    /**
     * A variable-range event lets the hearing distance follow the volume it is played at, instead
     * of using a fixed range.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String naam) {
        return SOUNDS.register(naam,
                () -> SoundEvent.createVariableRangeEvent(Guhs.id(naam)));
    }

    // -------------------------------------------------------------------
    // Sleutel naar de gekweekte knabbelkoor-feature
    // -------------------------------------------------------------------

    public static final ResourceKey<ConfiguredFeature<?, ?>> GEKWEEKT =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    Guhs.id("einde2_biomes_knabbelkoor_gekweekt"));

    // -------------------------------------------------------------------
    // Koppelingen
    // -------------------------------------------------------------------

    public static void register(IEventBus modBus) {
        // Calling this static method loads the class first, so every registration above already
        // exists when the five registers are attached. The call must happen before the mod bus
        // fires its registry events.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        FEATURES.register(modBus);
        BIOME_SOURCES.register(modBus);
        SOUNDS.register(modBus);

        // Commands are registered on the game bus, not the mod bus. The event type is taken from
        // the parameter of E2BiomesCommando.register.
        NeoForge.EVENT_BUS.addListener(E2BiomesCommando::register);

        // Biomen aanmelden bij de biomelijst, met hun kompas-icoon.
        String[][] tab = {
                {"gatenkaasheuvels", "guhs:klipkaas"},
                {"korstwoestijn", "guhs:gebarsten_korst"},
                {"kruimelwolken", "guhs:kruimelwolk"},
                {"schimmelkaasvlakte", "guhs:schimmelpaddenstoel"},
                {"kristalkaasklippen", "guhs:kristalkaas"},
                {"knabbelkoorbos", "guhs:knabbelkoorvrucht"},
        };
        // Each row holds a biome name and the id of its icon. Those ids point at a block item or
        // an item registered in this class.
        for (String[] rij : tab) {
            BiomeLijst.biome("guheinde", rij[0]);
            BiomeIconen.zet(rij[0], rij[1]);
        }
    }

    public static void payloads(PayloadRegistrar registrar) {
    }

    /** Geeft alle voorwerpen uit deze module door. */
    public static void creative(Consumer<ItemStack> output) {
        // ItemStacks are built on each call, so this may only run after registration. Block items
        // come first, in BLOCK_ITEMS order, then the four loose items.
        for (DeferredBlock<? extends Block> blok : BLOCK_ITEMS) {
            output.accept(new ItemStack(blok.get()));
        }
        // KRISTALKAAS_BROKJE is listed before KRISTALKAAS, so the output follows this list rather
        // than the order in which the items are declared.
        for (DeferredItem<Item> item : List.of(KRISTALKAAS_BROKJE, KRISTALKAAS,
                KNABBELKOORVRUCHT, GEPOFTE_KNABBELKOORVRUCHT)) {
            output.accept(new ItemStack(item.get()));
        }
    }

    /**
     * No instances; all members are static.
     */
    private E2BiomesFeature() {
    }
}
