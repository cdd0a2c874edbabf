/*
 * Registers the Zingende Weide biome's content under the "guhs" namespace: blocks, items, a fluid
 * with its block and bucket, a mob effect, a particle, a block entity type, world-generation
 * features and a structure type with its piece type. Fields are initialised in declaration order
 * when the class first loads, and the static block at the end then adds a block item for each
 * listed block plus the two paired sign items. Because calling register triggers that class
 * initialisation, every entry is already queued before the registers are attached to the mod bus.
 * register also hooks common setup (flammability), the sign block-entity extension and the
 * command, while creative supplies the creative-tab contents.
 */
package nl.qualero.guhs.feature.zingendeweide;

import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadswoud.VadshoutBlocks;

/** Zingende Weide. Dit bestand registreert het bioom: blokken en hun items,
 *  planten, de sapblok met emmer en bubbeleffect, de features, de bouwwerken
 *  en de badguh. */
public final class ZingendeWeideFeature {

    /**
     * Blocks and items get the specialised register types because they offer registerBlock,
     * registerSimpleBlock and registerItem helpers. Every register in this class is filled only by
     * the initialisers and the static block below, and entries must be queued before
     * register(IEventBus) attaches the register to the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Holds only the podium's block entity type. The sign blocks reuse the vanilla sign types,
     * which register extends through an event.
     */
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Each feature registered here is configured with NoneFeatureConfiguration, so the generation
     * code of each feature class has no settings passed in.
     */
    public static final DeferredRegister<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES =
            DeferredRegister.create(net.minecraft.core.registries.Registries.FEATURE, "guhs");

    /**
     * Holds one structure type, whose only job is to supply the structure codec.
     */
    public static final DeferredRegister<net.minecraft.world.level.levelgen.structure.StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(net.minecraft.core.registries.Registries.STRUCTURE_TYPE, "guhs");

    /**
     * Piece types let saved structure pieces be read back from chunk data by their registered id.
     */
    public static final DeferredRegister<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> PIECES =
            DeferredRegister.create(net.minecraft.core.registries.Registries.STRUCTURE_PIECE, "guhs");

    /** Particles: het trillertje. */
    public static final DeferredRegister<net.minecraft.core.particles.ParticleType<?>> PARTICLES =
            DeferredRegister.create(net.minecraft.core.registries.Registries.PARTICLE_TYPE, "guhs");

    /** Mob effects: Bubbelig (sapbad). */
    public static final DeferredRegister<net.minecraft.world.effect.MobEffect> EFFECTS =
            DeferredRegister.create(net.minecraft.core.registries.Registries.MOB_EFFECT, "guhs");

    /**
     * The FluidType holds the properties that the source and flowing fluids below share.
     */
    public static final DeferredRegister<net.neoforged.neoforge.fluids.FluidType> FLUID_TYPES =
            DeferredRegister.create(net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.FLUID_TYPES, "guhs");

    /**
     * Receives both halves of the sap, the still source and the flowing variant, under separate
     * ids.
     */
    public static final DeferredRegister<net.minecraft.world.level.material.Fluid> FLUIDS =
            DeferredRegister.create(net.minecraft.core.registries.Registries.FLUID, "guhs");

    /**
     * Only a key that names the biome. Nothing in this class registers the biome itself, which is
     * why the key can be created at class load.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> ZINGENDE_WEIDE =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME,
                    Guhs.id("zingende_weide"));

    // Sleutels van de boom-features, gebruikt door de zaailing.
    public static final net.minecraft.resources.ResourceKey<
            net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> BOOM =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE,
                    Guhs.id("wolkjeshout_boom"));
    /**
     * Key of the giant tree. GROWER uses it for the 2x2 sapling case.
     */
    public static final net.minecraft.resources.ResourceKey<
            net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> REUZENBOOM =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE,
                    Guhs.id("wolkjeshout_reuzenboom"));
    /**
     * Registered straight away through BlockSetType.register rather than through a
     * DeferredRegister, so it exists as soon as the class initialises. The door, trapdoor, button
     * and pressure plate receive it in their constructors.
     */
    public static final net.minecraft.world.level.block.state.properties.BlockSetType WOLKJESHOUT_SET =
            net.minecraft.world.level.block.state.properties.BlockSetType.register(
                    new net.minecraft.world.level.block.state.properties.BlockSetType("guhs_wolkjeshout"));
    /**
     * Built on WOLKJESHOUT_SET, so it must stay declared after that field. The fence gate and all
     * four sign blocks take this wood type.
     */
    public static final net.minecraft.world.level.block.state.properties.WoodType WOLKJESHOUT_WOOD =
            net.minecraft.world.level.block.state.properties.WoodType.register(
                    new net.minecraft.world.level.block.state.properties.WoodType("guhs:wolkjeshout",
                            WOLKJESHOUT_SET));
    /**
     * Under the vanilla TreeGrower rules, the first Optional is the mega tree grown from a 2x2 of
     * saplings, the second is the ordinary single-sapling tree, and the empty third means there is
     * no variant for saplings next to flowers.
     */
    public static final net.minecraft.world.level.block.grower.TreeGrower GROWER =
            new net.minecraft.world.level.block.grower.TreeGrower("guhs:wolkjeshout",
                    java.util.Optional.of(REUZENBOOM), java.util.Optional.of(BOOM),
                    java.util.Optional.empty());

    // Het gras, in twee tinten.
    public static final net.neoforged.neoforge.registries.DeferredBlock<WeideBlokken.Gras> ZALMKLEI_GRAS =
            BLOCKS.registerBlock("zalmklei_gras", WeideBlokken.Gras::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK));
    /**
     * Same grass class as the salmon-clay grass. Only the map colour differs (cyan instead of
     * pink).
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<WeideBlokken.Gras> ZEEGROEN_GRAS =
            BLOCKS.registerBlock("zeegroen_gras", WeideBlokken.Gras::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_CYAN));

    // Zalmklei, met de gestreepte varianten.
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> ZALMKLEI =
            BLOCKS.registerSimpleBlock("zalmklei", ZingendeWeideFeature::klei);
    /**
     * The striped variants share klei() with plain clay, so they differ only in registry id and
     * therefore in model and texture.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> ZALMKLEI_STREEP_A =
            BLOCKS.registerSimpleBlock("zalmklei_streep_a", ZingendeWeideFeature::klei);
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> ZALMKLEI_STREEP_B =
            BLOCKS.registerSimpleBlock("zalmklei_streep_b", ZingendeWeideFeature::klei);
    // Schildjeszand.
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.ColoredFallingBlock> SCHILDJESZAND =
            BLOCKS.registerBlock("schildjeszand",
                    p -> new net.minecraft.world.level.block.ColoredFallingBlock(
                            new net.minecraft.util.ColorRGBA(0xE8DFA0), p),
                    () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.SAND));
    // De zeegroene stenen + trap / plaat / muur.
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> ZEEGROEN_STEEN =
            BLOCKS.registerSimpleBlock("zeegroen_steen", ZingendeWeideFeature::steen);
    /**
     * The factory looks up the base block's default state only when block registration runs.
     * ZEEGROEN_STEEN was queued earlier in the same register and already exists by then, so moving
     * this field above the base block would break that lookup.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.StairBlock> ZEEGROEN_STEEN_TRAP = BLOCKS.registerBlock(
            "zeegroen_steen_trap",
            p -> new net.minecraft.world.level.block.StairBlock(ZEEGROEN_STEEN.get().defaultBlockState(), p),
            ZingendeWeideFeature::steen);
    /**
     * SlabBlock::new matches the factory shape directly because a slab needs nothing besides its
     * properties.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.SlabBlock> ZEEGROEN_STEEN_PLAAT =
            BLOCKS.registerBlock("zeegroen_steen_plaat",
                    net.minecraft.world.level.block.SlabBlock::new, ZingendeWeideFeature::steen);
    /**
     * forceSolidOn keeps the wall counted as solid even though its shape is not a full cube.
     * steen() returns a fresh Properties each call, so the extra setting does not leak into the
     * other stone blocks.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.WallBlock> ZEEGROEN_STEEN_MUUR =
            BLOCKS.registerBlock("zeegroen_steen_muur",
                    net.minecraft.world.level.block.WallBlock::new,
                    () -> steen().forceSolidOn());
    // De zeegroene bakstenen + trap / plaat / muur.
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block> ZEEGROEN_BAKSTENEN =
            BLOCKS.registerSimpleBlock("zeegroen_bakstenen", ZingendeWeideFeature::steen);
    /**
     * Same lazy base-state pattern as the stone stair. It depends on ZEEGROEN_BAKSTENEN being
     * queued first.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.StairBlock> ZEEGROEN_BAKSTENEN_TRAP = BLOCKS.registerBlock(
            "zeegroen_bakstenen_trap",
            p -> new net.minecraft.world.level.block.StairBlock(
                    ZEEGROEN_BAKSTENEN.get().defaultBlockState(), p), ZingendeWeideFeature::steen);
    /**
     * Slab of the bricks, with the shared stone properties.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.SlabBlock> ZEEGROEN_BAKSTENEN_PLAAT =
            BLOCKS.registerBlock("zeegroen_bakstenen_plaat",
                    net.minecraft.world.level.block.SlabBlock::new, ZingendeWeideFeature::steen);
    /**
     * Brick wall, forced solid like the stone wall.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.WallBlock> ZEEGROEN_BAKSTENEN_MUUR =
            BLOCKS.registerBlock("zeegroen_bakstenen_muur",
                    net.minecraft.world.level.block.WallBlock::new,
                    () -> steen().forceSolidOn());
    // De gepolijste zeegroene steen + trap / plaat.
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block>
            GEPOLIJSTE_ZEEGROEN_STEEN =
                    BLOCKS.registerSimpleBlock("gepolijste_zeegroen_steen",
                            ZingendeWeideFeature::steen);
    /**
     * The polished set has a stair and a slab but no wall.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.StairBlock> GEPOLIJSTE_ZEEGROEN_STEEN_TRAP =
            BLOCKS.registerBlock("gepolijste_zeegroen_steen_trap",
                    p -> new net.minecraft.world.level.block.StairBlock(
                            GEPOLIJSTE_ZEEGROEN_STEEN.get().defaultBlockState(), p),
                    ZingendeWeideFeature::steen);
    /**
     * Polished slab, with the shared stone properties.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.SlabBlock> GEPOLIJSTE_ZEEGROEN_STEEN_PLAAT =
            BLOCKS.registerBlock("gepolijste_zeegroen_steen_plaat",
                    net.minecraft.world.level.block.SlabBlock::new, ZingendeWeideFeature::steen);
    // Kort en hoog gras in roze en lichtroze; het korte gras groeit uit tot het hoge.
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            WeideBlokken.KortGras> ROZE_GRAS = BLOCKS.registerBlock("weide_roze_gras",
            p -> new WeideBlokken.KortGras(() -> ZingendeWeideFeature.HOOG_ROZE_GRAS.get(), p),
            () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties
                    .ofFullCopy(net.minecraft.world.level.block.Blocks.SHORT_GRASS)
                    .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK));
    /**
     * The target of growth is a Supplier, so the tall grass is only looked up when growth happens,
     * after registration. The qualified name ZingendeWeideFeature.HOOG_LICHTROZE_GRAS is what lets
     * Java accept this reference to a field declared further down; a bare simple name here would
     * be a compile-time illegal forward reference.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            WeideBlokken.KortGras> LICHTROZE_GRAS = BLOCKS.registerBlock("weide_lichtroze_gras",
            p -> new WeideBlokken.KortGras(() -> ZingendeWeideFeature.HOOG_LICHTROZE_GRAS.get(), p),
            () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties
                    .ofFullCopy(net.minecraft.world.level.block.Blocks.SHORT_GRASS)
                    .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK));
    /**
     * Copies the vanilla tall grass properties. This is the block that ROZE_GRAS grows into.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            WeideBlokken.HoogGras> HOOG_ROZE_GRAS = BLOCKS.registerBlock("weide_hoog_roze_gras",
            WeideBlokken.HoogGras::new,
            () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties
                    .ofFullCopy(net.minecraft.world.level.block.Blocks.TALL_GRASS)
                    .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK));
    /**
     * Tall variant that LICHTROZE_GRAS grows into. It uses the same pink map colour as the other
     * grasses.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            WeideBlokken.HoogGras> HOOG_LICHTROZE_GRAS = BLOCKS.registerBlock("weide_hoog_lichtroze_gras",
            WeideBlokken.HoogGras::new,
            () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties
                    .ofFullCopy(net.minecraft.world.level.block.Blocks.TALL_GRASS)
                    .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK));
    // Zingbloemetjes in roze, geel en blauw; met sprongkracht als effect.
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.FlowerBlock> ZINGBLOEMETJE_ROZE = bloem("roze");
    /**
     * Each flower comes from bloem(). Only the colour word in the registry id differs, so all
     * three share the same effect and properties.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.FlowerBlock> ZINGBLOEMETJE_GEEL = bloem("geel");
    /**
     * Third flower colour, built through the same helper.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.FlowerBlock> ZINGBLOEMETJE_BLAUW = bloem("blauw");

    // De weide-kristallen en kristalletjes, in drie kleuren, met een zachte gloed.
    public static final List<String> KLEUREN = List.of("cyaan", "lila", "roze");
    /**
     * Three crystal blocks from one helper. The colour words match the entries of KLEUREN, and
     * each becomes the suffix of a "weidekristal_" id.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<WeideBlokken.Kristal>
            KRISTAL_CYAAN = kristal("cyaan"), KRISTAL_LILA = kristal("lila"), KRISTAL_ROZE = kristal("roze");
    /**
     * Crystal clusters in the same three colours, with ids "weidekristalletjes_" plus the colour.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<WeideBlokken.Kristalletjes>
            KRISTALLETJES_CYAAN = kristalletjes("cyaan"), KRISTALLETJES_LILA = kristalletjes("lila"),
            KRISTALLETJES_ROZE = kristalletjes("roze");

    // Het hout: de gestripte versies, de stam, het hout, het gezicht, en planken / trap /
    // plaat / hek / poort.
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.RotatedPillarBlock> GESTRIPT = BLOCKS.registerBlock(
            "wolkjeshout_gestript",
            net.minecraft.world.level.block.RotatedPillarBlock::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.STRIPPED_CHERRY_LOG)
                            .mapColor(net.minecraft.world.level.material.MapColor.QUARTZ));
    /**
     * Stripped wood block. HOUT turns into it when stripped.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.RotatedPillarBlock> GESTRIPT_HOUT = BLOCKS.registerBlock(
            "wolkjeshout_gestript_hout",
            net.minecraft.world.level.block.RotatedPillarBlock::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.STRIPPED_CHERRY_WOOD)
                            .mapColor(net.minecraft.world.level.material.MapColor.QUARTZ));
    // Stam en hout worden bij het strippen hun gestripte versie.
    public static final net.neoforged.neoforge.registries.DeferredBlock<VadshoutBlocks.Log> STAM =
            BLOCKS.registerBlock("wolkjeshout_stam",
                    p -> new VadshoutBlocks.Log(() -> GESTRIPT.get(), p), () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.CHERRY_LOG)
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GRAY));
    /**
     * HOUT is wrapped in a Supplier so that the stripped block is only resolved when stripping
     * happens, not while this block is being built.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<VadshoutBlocks.Log> HOUT =
            BLOCKS.registerBlock("wolkjeshout_hout",
                    p -> new VadshoutBlocks.Log(() -> GESTRIPT_HOUT.get(), p), () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.CHERRY_WOOD)
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GRAY));
    /**
     * Copies cherry-log properties, so it mines and sounds like the log, but it is a separate
     * block class that is not tied to any stripped form here.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            WeideBlokken.Gezicht> GEZICHT = BLOCKS.registerBlock("wolkjeshout_gezicht",
            WeideBlokken.Gezicht::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.CHERRY_LOG)
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_GRAY));
    /**
     * Base block of the wooden stair. It must be queued before TRAP because the stair's factory
     * reads its default state.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block>
            PLANKEN = BLOCKS.registerSimpleBlock("wolkjeshout_planken", ZingendeWeideFeature::hout);
    /**
     * Reads PLANKEN's default state when the factory runs during registration.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.StairBlock> TRAP = BLOCKS.registerBlock(
            "wolkjeshout_trap",
            p -> new net.minecraft.world.level.block.StairBlock(
                    PLANKEN.get().defaultBlockState(), p), ZingendeWeideFeature::hout);
    /**
     * Wooden slab, with the shared hout() properties.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.SlabBlock> PLAAT =
            BLOCKS.registerBlock("wolkjeshout_plaat",
                    net.minecraft.world.level.block.SlabBlock::new, ZingendeWeideFeature::hout);
    /**
     * Fence, with the shared hout() properties. Connecting to the gate is handled by the vanilla
     * fence and gate classes.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.FenceBlock> HEK =
            BLOCKS.registerBlock("wolkjeshout_hek",
                    net.minecraft.world.level.block.FenceBlock::new, ZingendeWeideFeature::hout);
    /**
     * The gate takes the wood type. forceSolidOn marks it as solid despite its open shape.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.FenceGateBlock> POORT =
            BLOCKS.registerBlock("wolkjeshout_poort",
                    p -> new net.minecraft.world.level.block.FenceGateBlock(WOLKJESHOUT_WOOD, p),
                    () -> hout().forceSolidOn());
    // Deur, luik, knop, drukplaat.
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.DoorBlock> DEUR =
            BLOCKS.registerBlock("wolkjeshout_deur",
                    p -> new net.minecraft.world.level.block.DoorBlock(WOLKJESHOUT_SET, p),
                    () -> hout().strength(3.0f).noOcclusion().pushReaction(
                            net.minecraft.world.level.material.PushReaction.DESTROY));
    /**
     * isValidSpawn always returning false means no mob can spawn on top of the trapdoor. Like the
     * door it is strength 3 and does not occlude neighbouring faces.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.TrapDoorBlock> LUIK =
            BLOCKS.registerBlock("wolkjeshout_luik",
                    p -> new net.minecraft.world.level.block.TrapDoorBlock(WOLKJESHOUT_SET, p),
                    () -> hout().strength(3.0f).noOcclusion().isValidSpawn(
                            (s, l, pos, e) -> false));
    /**
     * The 30 is the number of ticks the button stays pressed, so 1.5 seconds at 20 ticks per
     * second.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.ButtonBlock> KNOP =
            BLOCKS.registerBlock("wolkjeshout_knop",
                    p -> new net.minecraft.world.level.block.ButtonBlock(WOLKJESHOUT_SET, 30, p),
                    () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.CHERRY_BUTTON));
    /**
     * The pressure plate copies the cherry plate's properties and takes the block set type that
     * defines its sounds.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.PressurePlateBlock> DRUKPLAAT =
            BLOCKS.registerBlock("wolkjeshout_drukplaat",
                    p -> new net.minecraft.world.level.block.PressurePlateBlock(WOLKJESHOUT_SET, p),
                    () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.CHERRY_PRESSURE_PLATE));
    // De borden.
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.StandingSignBlock> BORD = BLOCKS.registerBlock(
            "wolkjeshout_bord",
            p -> new net.minecraft.world.level.block.StandingSignBlock(WOLKJESHOUT_WOOD, p),
            () -> hout().forceSolidOn().noCollision().strength(1f));
    /**
     * Wall-mounted half of the standing sign. Both halves share one item, and both must be added
     * to the vanilla sign block entity type in register.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.WallSignBlock> WANDBORD = BLOCKS.registerBlock(
            "wolkjeshout_wandbord",
            p -> new net.minecraft.world.level.block.WallSignBlock(WOLKJESHOUT_WOOD, p),
            () -> hout().forceSolidOn().noCollision().strength(1f));
    /**
     * Ceiling-hanging sign. Its wall counterpart follows, and the two share one HangingSignItem.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.CeilingHangingSignBlock> HANGBORD = BLOCKS.registerBlock(
            "wolkjeshout_hangbord",
            p -> new net.minecraft.world.level.block.CeilingHangingSignBlock(WOLKJESHOUT_WOOD, p),
            () -> hout().forceSolidOn().noCollision().strength(1f));
    /**
     * Wall-hanging half, added to the vanilla hanging-sign block entity type in register.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.WallHangingSignBlock> WANDHANGBORD = BLOCKS.registerBlock(
            "wolkjeshout_wandhangbord",
            p -> new net.minecraft.world.level.block.WallHangingSignBlock(WOLKJESHOUT_WOOD, p),
            () -> hout().forceSolidOn().noCollision().strength(1f));
    // De bladeren + zaailing + sliert.
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            WeideBlokken.Bladeren> BLADEREN = BLOCKS.registerBlock("wolkjeshout_bladeren",
            WeideBlokken.Bladeren::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.CHERRY_LEAVES)
                            .mapColor(net.minecraft.world.level.material.MapColor.SNOW));
    /**
     * Second leaf variant. Same class and copied cherry-leaf properties, only a pink map colour.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            WeideBlokken.Bladeren> BLADEREN_ROZE = BLOCKS.registerBlock("wolkjeshout_bladeren_roze",
            WeideBlokken.Bladeren::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.CHERRY_LEAVES)
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PINK));
    /**
     * The sapling's tree choice lives in the Zaailing class and is not configured in this call.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            WeideBlokken.Zaailing> ZAAILING = BLOCKS.registerBlock("wolkjeshout_zaailing",
            WeideBlokken.Zaailing::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.CHERRY_SAPLING));
    /**
     * Hanging strands built on the vanilla hanging-moss block. They copy the pale hanging moss
     * properties and recolour the map to snow white.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            net.minecraft.world.level.block.HangingMossBlock> SLIERT = BLOCKS.registerBlock(
            "wolkjes_sliert", net.minecraft.world.level.block.HangingMossBlock::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.PALE_HANGING_MOSS)
                            .mapColor(net.minecraft.world.level.material.MapColor.SNOW));

    // De sap + de sapblok + emmer + Bubbelig.
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.neoforged.neoforge.fluids.FluidType,
            net.neoforged.neoforge.fluids.FluidType> BUBBELSAP_TYPE =
            FLUID_TYPES.register("bubbelsap", Bubbelsap::type);
    /**
     * Source and flowing fluid are each built from Bubbelsap.properties(). The bucket and the
     * liquid block use this source.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.material.Fluid,
            net.neoforged.neoforge.fluids.BaseFlowingFluid.Source> BUBBELSAP =
            FLUIDS.register("bubbelsap",
                    () -> new net.neoforged.neoforge.fluids.BaseFlowingFluid.Source(Bubbelsap.properties()));
    /**
     * Flowing half of the sap, registered under its own id "bubbelsap_stroom".
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.material.Fluid,
            net.neoforged.neoforge.fluids.BaseFlowingFluid.Flowing> BUBBELSAP_STROOM =
            FLUIDS.register("bubbelsap_stroom",
                    () -> new net.neoforged.neoforge.fluids.BaseFlowingFluid.Flowing(Bubbelsap.properties()));
    /**
     * The liquid block takes the source fluid and copies water's properties. It is left out of the
     * auto-item list, so it gets no block item; the bucket is how the player carries it.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<
            Bubbelsap.Blok> BUBBELSAP_BLOK = BLOCKS.registerBlock("bubbelsap",
            p -> new Bubbelsap.Blok(BUBBELSAP.get(), p), () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.WATER)
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_BLUE)
                            // Zachte gloed.
                            .lightLevel(s -> 4)
                            // Altijd nabewerken.
                            .postProcess((s, l, pos) -> true));
    /**
     * The bucket places the source fluid. As a crafting ingredient it leaves an empty vanilla
     * bucket behind, and stacksTo(1) matches vanilla buckets.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<
            net.minecraft.world.item.BucketItem> BUBBELSAP_EMMER =
            ITEMS.registerItem("bubbelsap_emmer",
                    p -> new net.minecraft.world.item.BucketItem(BUBBELSAP.get(), p),
                    () -> new net.minecraft.world.item.Item.Properties()
                            .craftRemainder(net.minecraft.world.item.Items.BUCKET).stacksTo(1));
    /**
     * The Bubbelig effect instance is created by its class constructor. Its behaviour lives in
     * Bubbelsap.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.effect.MobEffect,
            Bubbelsap.Bubbelig> BUBBELIG = EFFECTS.register("bubbelig", Bubbelsap.Bubbelig::new);

    // Het Koorkom-podium, met zijn blokentiteit.
    public static final net.neoforged.neoforge.registries.DeferredBlock<KoorkomPodium> KOORKOM_PODIUM =
            BLOCKS.registerBlock("koorkom_podium", KoorkomPodium::new, () ->
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties
                            .ofFullCopy(net.minecraft.world.level.block.Blocks.STONE_BRICKS)
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_CYAN));
    /**
     * The block entity type accepts only the podium block. It reads KOORKOM_PODIUM only in its
     * supplier, which runs during block-entity registration when the block already exists.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<KoorkomPodium.Entity>>
            KOORKOM_BE = BLOCK_ENTITIES.register("koorkom_podium",
            () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
                    KoorkomPodium.Entity::new, KOORKOM_PODIUM.get()));

    // Het handdoekje.
    public static final net.neoforged.neoforge.registries.DeferredItem<WeideBlokken.Handdoekje> HANDDOEKJE =
            ITEMS.registerItem("handdoekje", WeideBlokken.Handdoekje::new,
                    () -> new net.minecraft.world.item.Item.Properties().stacksTo(16));

    // De wereldgeneratie-features van de weide.
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_PILAAR = FEATURES.register("weide_pilaar", WeideFeatures.Pilaar::new);
    /**
     * The world-generation features all follow the same pattern: the registry id is what
     * placed-feature data refers to, and the class constructor is the factory.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_BOOG = FEATURES.register("weide_boog", WeideFeatures.Boog::new);
    /**
     * Giant tree as a separate world-generation feature, distinct from the REUZENBOOM
     * configured-feature key that the sapling uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_REUZENBOOM = FEATURES.register("weide_reuzenboom", WeideFeatures.Reuzenboom::new);
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_BOOMPJE = FEATURES.register("weide_boompje", WeideFeatures.Boompje::new);
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_BOOMPJES = FEATURES.register("weide_boompjes", WeideFeatures.Boompjes::new);
    /**
     * Scatters the crystals during world generation, configured with NoneFeatureConfiguration like
     * its siblings.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_KRISTALLEN = FEATURES.register("weide_kristallen", WeideFeatures.Kristallen::new);
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_POELTJE = FEATURES.register("weide_poeltje", WeideFeatures.Poeltje::new);
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_HOLLETJE = FEATURES.register("weide_holletje", WeideFeatures.Holletje::new);
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_SCHILDROTS = FEATURES.register("weide_schildrots", WeideFeatures.Schildrots::new);
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_KLOOF = FEATURES.register("weide_kloof", WeideFeatures.Kloof::new);
    /**
     * Last of the eleven features registered here.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>,
            net.minecraft.world.level.levelgen.feature.Feature<
                    net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration>>
            F_BEGROEIING = FEATURES.register("weide_begroeiing", WeideFeatures.Begroeiing::new);

    /**
     * The outer lambda is the registry supplier. The inner lambda is the StructureType itself,
     * whose single method returns the structure's codec.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.structure.StructureType<?>,
            net.minecraft.world.level.levelgen.structure.StructureType<WeideBouw.Structuur>>
            BOUW = STRUCTURE_TYPES.register("weide_bouw",
            () -> () -> WeideBouw.Structuur.CODEC);

    /**
     * The cast picks StructurePieceType.ContextlessType, so Stuk::new must bind to a constructor
     * that takes only the saved CompoundTag. Without the cast the method reference would not know
     * which piece-type shape to target.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType,
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType>
            BOUW_STUK = PIECES.register("weide_bouw",
            () -> (net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType.ContextlessType)
                    WeideBouw.Stuk::new);

    /** Het trillertje-deeltje. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.core.particles.ParticleType<?>,
            net.minecraft.core.particles.SimpleParticleType> TRILLERTJE =
            PARTICLES.register("trillertje",
                    () -> new net.minecraft.core.particles.SimpleParticleType(false));

    /** De NPC-soort van de badguh, die bij de baden hoort. */
    public static final nl.qualero.guhs.entity.GuhNpcEntity.Kind BADGUH =
            nl.qualero.guhs.entity.GuhNpcEntity.Kind.BUBBELBADGUH;

    /** Eigenschappen van de klei: aarde, her-tint naar terracotta-roze. */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties klei() {
        // Each call builds a new Properties from dirt, so callers can chain extra settings without
        // affecting other blocks. This is why the helpers are passed as suppliers rather than
        // shared instances.
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties
                .ofFullCopy(net.minecraft.world.level.block.Blocks.DIRT)
                .mapColor(net.minecraft.world.level.material.MapColor.TERRACOTTA_PINK);
    }
    /**
     * Stone properties with a cyan map colour. Shared by every block in the seagreen stone family,
     * and like klei() it returns a fresh copy on each call.
     */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties steen() {
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties
                .ofFullCopy(net.minecraft.world.level.block.Blocks.STONE)
                .mapColor(net.minecraft.world.level.material.MapColor.COLOR_CYAN);
    }
    /** Het hout van de kersenboom (cherry), her-tint naar kwartskleur. */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties hout() {
        // Fresh cherry-plank properties on each call. The gate, door, trapdoor and signs extend
        // them with extra settings.
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties
                .ofFullCopy(net.minecraft.world.level.block.Blocks.CHERRY_PLANKS)
                .mapColor(net.minecraft.world.level.material.MapColor.QUARTZ);
    }

    /** Zingbloemetje in een weide-kleur; met sprongkracht als effect. */
    private static net.neoforged.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.FlowerBlock>
    bloem(String kleur) {
        // The id becomes "zingbloemetje_" plus the colour word. The flower always gets jump boost
        // with the value 5 and cornflower properties, whatever the colour.
        return BLOCKS.registerBlock("zingbloemetje_" + kleur,
                p -> new WeideBlokken.Zingbloemetje(MobEffects.JUMP_BOOST, 5f, p),
                () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CORNFLOWER));
    }

    private static net.neoforged.neoforge.registries.DeferredBlock<WeideBlokken.Kristal> kristal(String k) {
        // The crystals let light through (noOcclusion) and give light level 6, whatever their
        // colour.
        return BLOCKS.registerBlock("weidekristal_" + k, WeideBlokken.Kristal::new,
                () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK)
                        .noOcclusion().lightLevel(s -> 6));
    }

    private static net.neoforged.neoforge.registries.DeferredBlock<WeideBlokken.Kristalletjes>
    kristalletjes(String k) {
        // Both float arguments go to the Kristalletjes constructor. The clusters glow at level 5,
        // one level below the full crystals.
        return BLOCKS.registerBlock("weidekristalletjes_" + k,
                p -> new WeideBlokken.Kristalletjes(7f, 10f, p),
                () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_CLUSTER)
                        .lightLevel(s -> 5));
    }

    static {
        // Auto-item per blok.
        for (net.neoforged.neoforge.registries.DeferredBlock<?> b : List.of(ZALMKLEI_GRAS, ZEEGROEN_GRAS,
                ZALMKLEI, ZALMKLEI_STREEP_A, ZALMKLEI_STREEP_B, SCHILDJESZAND,
                ZEEGROEN_STEEN, ZEEGROEN_STEEN_TRAP, ZEEGROEN_STEEN_PLAAT, ZEEGROEN_STEEN_MUUR,
                ZEEGROEN_BAKSTENEN, ZEEGROEN_BAKSTENEN_TRAP, ZEEGROEN_BAKSTENEN_PLAAT,
                ZEEGROEN_BAKSTENEN_MUUR, GEPOLIJSTE_ZEEGROEN_STEEN, GEPOLIJSTE_ZEEGROEN_STEEN_TRAP,
                GEPOLIJSTE_ZEEGROEN_STEEN_PLAAT,
                ROZE_GRAS, LICHTROZE_GRAS, HOOG_ROZE_GRAS, HOOG_LICHTROZE_GRAS,
                ZINGBLOEMETJE_ROZE, ZINGBLOEMETJE_GEEL, ZINGBLOEMETJE_BLAUW,
                KRISTAL_CYAAN, KRISTAL_LILA, KRISTAL_ROZE,
                KRISTALLETJES_CYAAN, KRISTALLETJES_LILA, KRISTALLETJES_ROZE,
                STAM, GESTRIPT, HOUT, GESTRIPT_HOUT, GEZICHT, PLANKEN, TRAP, PLAAT, HEK, POORT,
                DEUR, LUIK, KNOP, DRUKPLAAT, BLADEREN, BLADEREN_ROZE, ZAAILING, SLIERT,
                KOORKOM_PODIUM))
            ITEMS.registerSimpleBlockItem(b);
        // De borden en hangborden: één item per staand/wand-paar.
        ITEMS.registerItem("wolkjeshout_bord",
                p -> new net.minecraft.world.item.SignItem(BORD.get(), WANDBORD.get(), p),
                p -> p.stacksTo(16).useBlockDescriptionPrefix());
        // The standing and wall-hanging blocks share this single item. useBlockDescriptionPrefix
        // makes the item take its name from the block's translation key, and stacks are capped at
        // 16.
        ITEMS.registerItem("wolkjeshout_hangbord",
                p -> new net.minecraft.world.item.HangingSignItem(HANGBORD.get(), WANDHANGBORD.get(), p),
                p -> p.stacksTo(16).useBlockDescriptionPrefix());
    }

    /**
     * Must be called once during mod construction. Referencing the class here runs all field
     * initialisers and the static block first, so every entry is queued before the registers go
     * onto the bus.
     */
    public static void register(IEventBus bus) {
        // Attaches each register to the mod bus, which fires the registry events that create the
        // queued entries.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        FEATURES.register(bus);
        STRUCTURE_TYPES.register(bus);
        PIECES.register(bus);
        PARTICLES.register(bus);
        EFFECTS.register(bus);
        FLUID_TYPES.register(bus);
        FLUIDS.register(bus);

        // FMLCommonSetupEvent runs after registration, so the flammability code in setup can
        // safely call get() on the blocks.
        bus.addListener(ZingendeWeideFeature::setup);
        // The sign blocks use the vanilla sign and hanging-sign block entity types, which only
        // accept the blocks they list. This event adds the four new blocks to those lists; without
        // it the game would not treat them as valid holders of those sign entities.
        bus.addListener((net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent e) -> {
            // Adds the standing and wall sign to the vanilla sign block entity type.
            e.modify(net.minecraft.world.level.block.entity.BlockEntityType.SIGN,
                    BORD.get(), WANDBORD.get());
            // Adds the ceiling and wall hanging signs to the vanilla hanging-sign block entity
            // type.
            e.modify(net.minecraft.world.level.block.entity.BlockEntityType.HANGING_SIGN,
                    HANGBORD.get(), WANDHANGBORD.get());
        });
        // Het weide-commando.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.RegisterCommandsEvent e) -> WeideCommando.register(e));
        // Unlike the registers above, which go on the mod bus, the command listener is attached to
        // the NeoForge game bus because RegisterCommandsEvent fires there. This call then links
        // the bath NPC kind to a new BadGuh role instance.
        nl.qualero.guhs.feature.verhaal.NpcRollen.zet(BADGUH, new BadGuh());
        // Passes the dimension name and the biome id to the biome list.
        nl.qualero.guhs.feature.bio.BiomeLijst.biome("guhmension", "zingende_weide");
        // The compass icon for the biome is given as the sapling's item id string, so it must
        // match the sapling's registry id.
        nl.qualero.guhs.feature.bio.kompas.BiomeIconen.zet("zingende_weide",
                "guhs:wolkjeshout_zaailing");
    }

    /** Maakt het hout, de planken, de bladeren en de begroeiing brandbaar. */
    private static void setup(net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent event) {
        // enqueueWork runs the changes on the main thread after the parallel setup phase. The maps
        // behind FireBlock.setFlammable are not meant for concurrent writes.
        event.enqueueWork(() -> {
            // The cast is needed because Blocks.FIRE is typed as a plain Block, while setFlammable
            // is a FireBlock method.
            net.minecraft.world.level.block.FireBlock fire =
                    (net.minecraft.world.level.block.FireBlock) Blocks.FIRE;
            // The first number is how readily fire spreads onto the block, the second how quickly
            // it burns away. Logs and wood use the low vanilla log pair (5, 5), so they burn
            // slowly.
            for (net.minecraft.world.level.block.Block b : List.of(STAM.get(), GESTRIPT.get(),
                    HOUT.get(), GESTRIPT_HOUT.get(), GEZICHT.get()))
                fire.setFlammable(b, 5, 5);
            // Planks, stair, slab, fence and gate use (5, 20): they catch as slowly as logs but
            // burn away faster. The door, trapdoor, button, plate and signs are not in any list
            // here, so this code makes them not flammable.
            for (net.minecraft.world.level.block.Block b : List.of(PLANKEN.get(), TRAP.get(),
                    PLAAT.get(), HEK.get(), POORT.get()))
                fire.setFlammable(b, 5, 20);
            // Leaves use (30, 60) and catch far more readily than wood.
            for (net.minecraft.world.level.block.Block b : List.of(BLADEREN.get(), BLADEREN_ROZE.get()))
                fire.setFlammable(b, 30, 60);
            // Grass, strands and flowers use (60, 100), the highest pair here, so fire spreads
            // onto them fastest and destroys them quickest.
            for (net.minecraft.world.level.block.Block b : List.of(ROZE_GRAS.get(),
                    LICHTROZE_GRAS.get(), HOOG_ROZE_GRAS.get(), HOOG_LICHTROZE_GRAS.get(), SLIERT.get(),
                    ZINGBLOEMETJE_ROZE.get(), ZINGBLOEMETJE_GEEL.get(), ZINGBLOEMETJE_BLAUW.get()))
                fire.setFlammable(b, 60, 100);
        });
    }

    /** De creatief-tab-vulling: alles. */
    public static void creative(java.util.function.Consumer<ItemStack> add) {
        // Items are added in list order, which sets their order in the tab. The list mirrors the
        // auto-item list in the static block, and a block that is in this list but has no block
        // item would produce an empty stack.
        for (net.neoforged.neoforge.registries.DeferredBlock<?> b : List.of(ZALMKLEI_GRAS,
                ZEEGROEN_GRAS, ZALMKLEI, ZALMKLEI_STREEP_A, ZALMKLEI_STREEP_B, SCHILDJESZAND,
                ZEEGROEN_STEEN, ZEEGROEN_STEEN_TRAP, ZEEGROEN_STEEN_PLAAT, ZEEGROEN_STEEN_MUUR,
                ZEEGROEN_BAKSTENEN, ZEEGROEN_BAKSTENEN_TRAP, ZEEGROEN_BAKSTENEN_PLAAT,
                ZEEGROEN_BAKSTENEN_MUUR, GEPOLIJSTE_ZEEGROEN_STEEN, GEPOLIJSTE_ZEEGROEN_STEEN_TRAP,
                GEPOLIJSTE_ZEEGROEN_STEEN_PLAAT,
                ROZE_GRAS, LICHTROZE_GRAS, HOOG_ROZE_GRAS, HOOG_LICHTROZE_GRAS, ZINGBLOEMETJE_ROZE,
                ZINGBLOEMETJE_GEEL, ZINGBLOEMETJE_BLAUW, KRISTAL_CYAAN, KRISTAL_LILA, KRISTAL_ROZE,
                KRISTALLETJES_CYAAN, KRISTALLETJES_LILA, KRISTALLETJES_ROZE, STAM,
                GESTRIPT, HOUT, GESTRIPT_HOUT, GEZICHT, PLANKEN, TRAP, PLAAT, HEK, POORT, DEUR, LUIK,
                KNOP, DRUKPLAAT, BLADEREN, BLADEREN_ROZE, ZAAILING, SLIERT, KOORKOM_PODIUM))
            add.accept(new ItemStack(b.get()));
        // Standing-sign block's item is used because the shared SignItem is registered as that
        // block's item. The wall sign therefore has no separate entry.
        add.accept(new ItemStack(BORD.get().asItem()));
        // The hanging sign is added through its ceiling block in the same way.
        add.accept(new ItemStack(HANGBORD.get().asItem()));
        // The bucket and the towel are not block items, so they are added directly from their item
        // holders.
        add.accept(new ItemStack(BUBBELSAP_EMMER.get()));
        add.accept(new ItemStack(HANDDOEKJE.get()));
    }

    /**
     * Private constructor: the class only holds static registrations and helpers and is never
     * instantiated.
     */
    private ZingendeWeideFeature() {}
}
