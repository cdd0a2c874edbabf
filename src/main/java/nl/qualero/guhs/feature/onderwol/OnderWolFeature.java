/*
 * Registers the underworld content with NeoForge deferred registers (blocks, layered ores, cave
 * plants, items, sounds, a density function type, a surface rule type and a worldgen feature) and
 * wires it into the game. Static fields and static blocks run in textual order, so the ore map and
 * the block item list are complete before block items are registered from them. register hands
 * every deferred register here, plus those of OnderWolGrot, OnderWolOppervlak and OnderWolWater,
 * to the mod bus. It also adds a spawn check that denies natural monster spawns underground in the
 * guhmension. creative feeds item stacks from these classes to a creative tab consumer.
 */
package nl.qualero.guhs.feature.onderwol;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ColorRGBA;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.RedStoneOreBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bio.BiomeLijst;
import nl.qualero.guhs.feature.bio.kompas.BiomeIconen;
import nl.qualero.guhs.world.ModDimensions;

/**
 * Register- en wiring-kant van de onderwereld: blokken, lagenertsen, planten,
 * items, geluiden, de spawnblokker en de creatieve tab.
 */
public final class OnderWolFeature {
    /**
     * Every field below that calls BLOCKS, ITEMS or FEATURES only queues an entry under the "guhs"
     * namespace; the objects exist only after register passes these registers to the mod bus and
     * the registry events fire.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "guhs");
    /**
     * Private, so the only way this register reaches the mod bus is through register below.
     */
    private static final DeferredRegister<MapCodec<? extends DensityFunction>> DICHTHEDEN =
            DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, "guhs");
    /**
     * Registering the codec as "grotten" is what lets worldgen data refer to the density function
     * type guhs:grotten.
     */
    public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<GrottenFunctie>>
            GROTTEN = DICHTHEDEN.register("grotten", () -> GrottenFunctie.DATA_CODEC);

    // sfeergeluiden plus één muziekloop per grot
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    static {
        // The list is mutable because one music entry per cave is appended below, giving 8 ambient
        // names plus 8 music loops, 16 sounds in total.
        List<String> geluiden = new ArrayList<>(List.of("sfeer.druppels", "sfeer.zacht", "sfeer.slaap",
                "sfeer.belletjes", "plink", "tingel", "giechel", "snurkje"));
        for (String grot : List.of("gatenkaasgrotten", "guh_kristalmijn", "glitterspelonk", "pluisgrot",
                "kristalpegelgrot", "knuffelwortelgrot", "slaapgrot", "belletjesgrot")) {
            geluiden.add("muziek." + grot);
        }
        // Each sound gets the same id for its registry name and its event location, so
        // "muziek.slaapgrot" becomes onderwol.muziek.slaapgrot in both places.
        for (String g : geluiden) {
            SOUNDS.register("onderwol." + g, () -> SoundEvent.createVariableRangeEvent(Guhs.id("onderwol." + g)));
        }
    }

    /**
     * Registering the codec as "onderwol_lagen" makes OnderWolLagen usable as a surface rule type
     * from data.
     */
    private static final DeferredRegister<MapCodec<? extends SurfaceRules.RuleSource>> REGELS =
            DeferredRegister.create(Registries.MATERIAL_RULE, "guhs");
    public static final DeferredHolder<MapCodec<? extends SurfaceRules.RuleSource>,
            MapCodec<OnderWolLagen>> LAGEN_REGEL =
            REGELS.register("onderwol_lagen", () -> OnderWolLagen.DATA_CODEC);

    /**
     * Only keys are created here; the biomes themselves are resolved from the registry by these
     * ids.
     */
    public static final ResourceKey<Biome> GLITTERSPELONK =
            ResourceKey.create(Registries.BIOME, Guhs.id("glitterspelonk"));
    public static final ResourceKey<Biome> PLUISGROT =
            ResourceKey.create(Registries.BIOME, Guhs.id("pluisgrot"));

    /** Gesteentelagen van de onderwereld; elke ertssoort bestaat in elke laag. */
    public static final List<String> LAGEN = List.of("vilt", "knuffel", "kristal");

    // --- materialen ---
    public static final DeferredBlock<Block> VILTSTEEN = BLOCKS.registerSimpleBlock(
            "viltsteen", OnderWolFeature::vilt);
    /**
     * The later strength call overrides the base 1.0/4.0 from vilt(), so the worked variants are
     * harder than plain viltsteen.
     */
    public static final DeferredBlock<Block> GEPOLIJSTE_VILTSTEEN = BLOCKS.registerSimpleBlock(
            "gepolijste_viltsteen", () -> vilt().strength(1.5F, 6.0F));
    public static final DeferredBlock<Block> VILTSTEEN_BAKSTENEN = BLOCKS.registerSimpleBlock(
            "viltsteen_bakstenen", () -> vilt().strength(1.5F, 6.0F));
    public static final DeferredBlock<Block> VILTSTEEN_TEGELS = BLOCKS.registerSimpleBlock(
            "viltsteen_tegels", () -> vilt().strength(1.5F, 6.0F));
    public static final DeferredBlock<Block> GEBEITELDE_VILTSTEEN = BLOCKS.registerSimpleBlock(
            "gebeitelde_viltsteen", () -> vilt().strength(1.5F, 6.0F));

    /**
     * The helpers call van.get() inside the registration suppliers, so each source block must be
     * registered before its stair, slab or wall; keeping these fields below their sources keeps
     * that order.
     */
    public static final DeferredBlock<StairBlock> VILTSTEEN_TRAP = trap("viltsteen_trap", VILTSTEEN);
    public static final DeferredBlock<SlabBlock> VILTSTEEN_PLAAT = plaat("viltsteen_plaat", VILTSTEEN);
    public static final DeferredBlock<WallBlock> VILTSTEEN_MUUR = muur("viltsteen_muur", VILTSTEEN);
    public static final DeferredBlock<StairBlock> GEPOLIJSTE_VILTSTEEN_TRAP =
            trap("gepolijste_viltsteen_trap", GEPOLIJSTE_VILTSTEEN);
    public static final DeferredBlock<SlabBlock> GEPOLIJSTE_VILTSTEEN_PLAAT =
            plaat("gepolijste_viltsteen_plaat", GEPOLIJSTE_VILTSTEEN);
    public static final DeferredBlock<StairBlock> VILTSTEEN_BAKSTENEN_TRAP =
            trap("viltsteen_bakstenen_trap", VILTSTEEN_BAKSTENEN);
    public static final DeferredBlock<SlabBlock> VILTSTEEN_BAKSTENEN_PLAAT =
            plaat("viltsteen_bakstenen_plaat", VILTSTEEN_BAKSTENEN);
    public static final DeferredBlock<WallBlock> VILTSTEEN_BAKSTENEN_MUUR =
            muur("viltsteen_bakstenen_muur", VILTSTEEN_BAKSTENEN);
    public static final DeferredBlock<StairBlock> VILTSTEEN_TEGELS_TRAP =
            trap("viltsteen_tegels_trap", VILTSTEEN_TEGELS);
    public static final DeferredBlock<SlabBlock> VILTSTEEN_TEGELS_PLAAT =
            plaat("viltsteen_tegels_plaat", VILTSTEEN_TEGELS);

    public static final DeferredBlock<Block> ROZE_KNUFFELSTEEN = BLOCKS.registerSimpleBlock(
            "roze_knuffelsteen", () -> laag("knuffel"));
    /**
     * A falling block like gravel, with pink map color and wool sound; the ColorRGBA value is the
     * dust color handed to ColoredFallingBlock.
     */
    public static final DeferredBlock<ColoredFallingBlock> VILTKIEZEL = BLOCKS.registerBlock(
            "viltkiezel", p -> new ColoredFallingBlock(new ColorRGBA(0xFFD49AB0), p),
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.GRAVEL)
                    .mapColor(MapColor.COLOR_PINK).sound(SoundType.WOOL));
    /**
     * ofFullCopy takes over all of bedrock's properties, including its hardness and blast
     * resistance; only the map color changes.
     */
    public static final DeferredBlock<Block> KNUFFELNAAD = BLOCKS.registerSimpleBlock(
            "knuffelnaad", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BEDROCK)
                    .mapColor(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<Block> GUHKLEI = BLOCKS.registerSimpleBlock(
            "guhklei", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CLAY)
                    .mapColor(MapColor.COLOR_PINK));

    // --- lagenertsen: 12 soorten x 3 lagen; null betekent een redstone-achtig erts ---
    private static final Map<String, IntProvider> SOORTEN = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, which sets the order of ERTSEN and of the ore
        // items in the creative tab. Each IntProvider is the experience dropped on mining:
        // UniformInt.of(3, 7) gives 3 to 7, ConstantInt.ZERO gives none, and null selects the
        // redstone-style branch below.
        SOORTEN.put("kolenerts", UniformInt.of(0, 2));
        SOORTEN.put("kopererts", ConstantInt.ZERO);
        SOORTEN.put("ijzererts", ConstantInt.ZERO);
        SOORTEN.put("gouderts", ConstantInt.ZERO);
        SOORTEN.put("lapiserts", UniformInt.of(2, 5));
        SOORTEN.put("redstoneerts", null);
        SOORTEN.put("diamanterts", UniformInt.of(3, 7));
        SOORTEN.put("smaragderts", UniformInt.of(3, 7));
        SOORTEN.put("vadserts", UniformInt.of(1, 3));
        SOORTEN.put("kaasknabbelerts", UniformInt.of(0, 2));
        SOORTEN.put("kaaskorrelerts", UniformInt.of(0, 2));
        SOORTEN.put("pigmenterts", UniformInt.of(0, 2));
    }

    /**
     * Filled below with one entry per ore type and layer, keyed "<type>_<layer>": 12 types x 3
     * layers = 36 blocks, in the order kolenerts_vilt, kolenerts_knuffel, kolenerts_kristal,
     * kopererts_vilt, and so on.
     */
    public static final Map<String, DeferredBlock<? extends Block>> ERTSEN = new LinkedHashMap<>();

    static {
        for (String soort : SOORTEN.keySet()) {
            for (String laag : LAGEN) {
                String id = soort + "_" + laag;
                // For the null entry (redstoneerts) a RedStoneOreBlock is built with random ticks
                // enabled and light level 9 only while its LIT property is true; every other type
                // becomes a DropExperienceBlock with its provider. Both use the shared properties
                // of their layer.
                IntProvider xp = SOORTEN.get(soort);
                ERTSEN.put(id, xp == null
                        ? BLOCKS.registerBlock(id, RedStoneOreBlock::new,
                                () -> laag(laag).randomTicks()
                                        .lightLevel(s -> s.getValue(RedStoneOreBlock.LIT) ? 9 : 0))
                        : BLOCKS.registerBlock(id,
                                p -> new DropExperienceBlock(xp, p), () -> laag(laag)));
            }
        }
    }

    /**
     * Sits in the crystal layer like the crystal ores, but with strength raised to 5.0 and a
     * constant light level of 5.
     */
    public static final DeferredBlock<DropExperienceBlock> VAHOEGIET_ERTS = BLOCKS.registerBlock(
            "vahoegiet_erts", p -> new DropExperienceBlock(UniformInt.of(3, 7), p),
            () -> laag("kristal").strength(5.0F, 6.0F).lightLevel(s -> 5));

    /**
     * Moss copies that glow: the block gives light level 4, the carpet 3.
     */
    public static final DeferredBlock<Block> LICHTMOSBLOK = BLOCKS.registerSimpleBlock(
            "lichtmosblok", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.MOSS_BLOCK)
                    .mapColor(MapColor.COLOR_PINK).lightLevel(s -> 4));
    public static final DeferredBlock<CarpetBlock> LICHTMOS = BLOCKS.registerBlock(
            "lichtmos", CarpetBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.MOSS_CARPET)
                    .mapColor(MapColor.COLOR_PINK).lightLevel(s -> 3));

    /**
     * The plain vine gives light 8 and the berry variant 13; both share rank() properties.
     */
    public static final DeferredBlock<Block> GLITTERRANK = BLOCKS.registerBlock(
            "glitterrank", OnderWolBlokken.Glitterrank::new, () -> rank().lightLevel(s -> 8));
    public static final DeferredBlock<Block> GLITTERRANK_BES = BLOCKS.registerBlock(
            "glitterrank_bes", OnderWolBlokken.GlitterrankBes::new, () -> rank().lightLevel(s -> 13));
    /**
     * Both cave plants share plantje() properties and differ in map color, sound and light level
     * (7 versus 5).
     */
    public static final DeferredBlock<Block> GLINSTERPADDENSTOEL = BLOCKS.registerBlock(
            "glinsterpaddenstoel", p -> new OnderWolBlokken.Grotplantje(10, 8, false, p),
            () -> plantje(MapColor.COLOR_PURPLE).sound(SoundType.FUNGUS).lightLevel(s -> 7));
    public static final DeferredBlock<Block> PLUISBOLLETJE = BLOCKS.registerBlock(
            "pluisbolletje", p -> new OnderWolBlokken.Grotplantje(10, 10, true, p),
            () -> plantje(MapColor.SNOW).sound(SoundType.WOOL).lightLevel(s -> 5));
    /**
     * A wool-like block with strength lowered to 0.6.
     */
    public static final DeferredBlock<Block> PLUISKUSSEN = BLOCKS.registerBlock(
            "pluiskussen", OnderWolBlokken.Pluiskussen::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.PINK_WOOL)
                    .mapColor(MapColor.SNOW).strength(0.6F));

    // --- items ---
    public static final DeferredItem<Item> VAHOEGIET = ITEMS.registerItem(
            "vahoegiet", Item::new, () -> new Item.Properties());
    /**
     * A food item restoring 2 hunger with saturation modifier 0.2.
     */
    public static final DeferredItem<Item> GLITTERBES = ITEMS.registerItem(
            "glitterbes", Item::new, () -> new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2)
                            .saturationModifier(0.2F).build()));

    /** Alle blokken die een eigen item krijgen (ook voor de creatieve tab). */
    public static final List<DeferredBlock<? extends Block>> BLOCK_ITEMS;

    static {
        // The order of this list sets the order of block item registration and of the creative
        // tab: the viltsteen family and other materials first, then all 36 layer ores, then the
        // remaining blocks.
        List<DeferredBlock<? extends Block>> l = new ArrayList<>(List.of(
                VILTSTEEN, GEPOLIJSTE_VILTSTEEN, VILTSTEEN_BAKSTENEN, VILTSTEEN_TEGELS,
                GEBEITELDE_VILTSTEEN, VILTSTEEN_TRAP, VILTSTEEN_PLAAT, VILTSTEEN_MUUR,
                GEPOLIJSTE_VILTSTEEN_TRAP, GEPOLIJSTE_VILTSTEEN_PLAAT, VILTSTEEN_BAKSTENEN_TRAP,
                VILTSTEEN_BAKSTENEN_PLAAT, VILTSTEEN_BAKSTENEN_MUUR, VILTSTEEN_TEGELS_TRAP,
                VILTSTEEN_TEGELS_PLAAT, ROZE_KNUFFELSTEEN, VILTKIEZEL, KNUFFELNAAD, GUHKLEI));
        l.addAll(ERTSEN.values());
        l.addAll(List.of(VAHOEGIET_ERTS, LICHTMOSBLOK, LICHTMOS, GLITTERRANK, GLITTERRANK_BES,
                GLINSTERPADDENSTOEL, PLUISBOLLETJE, PLUISKUSSEN));
        // List.copyOf yields an unmodifiable list, so BLOCK_ITEMS cannot be changed by callers.
        BLOCK_ITEMS = List.copyOf(l);
    }

    static {
        // This block must follow the one that fills BLOCK_ITEMS; each listed block gets a plain
        // block item under the same id.
        for (DeferredBlock<? extends Block> block : BLOCK_ITEMS) {
            ITEMS.registerSimpleBlockItem(block);
        }
    }

    // --- worldgen-feature ---
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> SAUSZEE =
            FEATURES.register("onderwol_sauszee", OnderWolWorldgen.Sauszee::new);

    // --- eigenschappen-fabrieken ---
    private static BlockBehaviour.Properties vilt() {
        // Base properties for the felt stone family: pink, bass drum note, needs the correct tool
        // to drop anything, strength 1.0 with resistance 4.0, wool sound.
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK)
                .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                .strength(1.0F, 4.0F).sound(SoundType.WOOL);
    }

    /** Eigenschappen per laag; de ertsen van een laag gebruiken dezelfde. */
    private static BlockBehaviour.Properties laag(String laag) {
        // Any layer name other than "vilt" or "knuffel" falls to the default, so "kristal", and
        // any unknown name, gets the deepslate-based crystal properties.
        return switch (laag) {
            // The later strength call replaces the 1.0/4.0 set in vilt(), making felt layer ores
            // 2.5/4.0.
            case "vilt" -> vilt().strength(2.5F, 4.0F);
            case "knuffel" -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
                    .mapColor(MapColor.COLOR_PINK).strength(3.0F, 3.0F);
            default -> BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE)
                    .mapColor(MapColor.COLOR_MAGENTA).strength(4.5F, 3.0F).sound(SoundType.AMETHYST);
        };
    }

    private static BlockBehaviour.Properties rank() {
        // No collision and instant breaking, and a piston push destroys the block instead of
        // moving it.
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK)
                .noCollision().instabreak().sound(SoundType.CAVE_VINES)
                .pushReaction(PushReaction.DESTROY);
    }

    private static BlockBehaviour.Properties plantje(MapColor kleur) {
        // Like rank() but also replaceable, and with an XZ offset so each plant is shifted
        // sideways per position.
        return BlockBehaviour.Properties.of().mapColor(kleur).noCollision().instabreak()
                .replaceable().offsetType(BlockBehaviour.OffsetType.XZ)
                .pushReaction(PushReaction.DESTROY);
    }

    /**
     * StairBlock needs the base block's default state, so van.get() is called in the factory, when
     * the stair is constructed during registration.
     */
    private static DeferredBlock<StairBlock> trap(String id, DeferredBlock<Block> van) {
        return BLOCKS.registerBlock(id, p -> new StairBlock(van.get().defaultBlockState(), p),
                () -> BlockBehaviour.Properties.ofFullCopy(van.get()));
    }

    /**
     * Slabs only copy the source block's properties.
     */
    private static DeferredBlock<SlabBlock> plaat(String id, DeferredBlock<Block> van) {
        return BLOCKS.registerBlock(id, SlabBlock::new,
                () -> BlockBehaviour.Properties.ofFullCopy(van.get()));
    }

    private static DeferredBlock<WallBlock> muur(String id, DeferredBlock<Block> van) {
        // forceSolidOn is added on top of the copied properties.
        return BLOCKS.registerBlock(id, WallBlock::new,
                () -> BlockBehaviour.Properties.ofFullCopy(van.get()).forceSolidOn());
    }

    /**
     * Call with the mod event bus; every deferred register of this class and of the three related
     * classes is attached to it here.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        FEATURES.register(modBus);
        DICHTHEDEN.register(modBus);
        REGELS.register(modBus);
        SOUNDS.register(modBus);
        OnderWolGrot.register(modBus);
        OnderWolOppervlak.register(modBus);
        OnderWolWater.register(modBus);

        // Spawn checks and GrotZoeken::register go on the game event bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(OnderWolFeature::onSpawnCheck);
        NeoForge.EVENT_BUS.addListener(GrotZoeken::register);

        // Six cave biomes are passed to BiomeLijst under "guhmension", each paired with a block id
        // in BiomeIconen; slaapgrot reuses the pluiskussen id.
        BiomeLijst.biome("guhmension", "glitterspelonk");
        BiomeIconen.zet("glitterspelonk", "guhs:glitterrank_bes");
        BiomeLijst.biome("guhmension", "pluisgrot");
        BiomeIconen.zet("pluisgrot", "guhs:pluiskussen");
        // de overige grotbiomen met hun icoon
        for (String[] grot : new String[][]{
                {"slaapgrot", "guhs:pluiskussen"},
                {"knuffelwortelgrot", "guhs:knuffelwortels"},
                {"belletjesgrot", "guhs:belletjestrosje"},
                {"kristalpegelgrot", "guhs:kristalpegel"}}) {
            BiomeLijst.biome("guhmension", grot[0]);
            BiomeIconen.zet(grot[0], grot[1]);
        }
    }

    /**
     * Blokkeert natuurlijke monsterspawns onder de grond in de guhmension,
     * behalve in structuren die eigen monsterspawns hebben.
     */
    static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
        // Only natural and chunk-generation spawns of MONSTER-category mobs are considered;
        // anything else returns with the result left unchanged.
        if ((event.getSpawnType() != EntitySpawnReason.NATURAL
                && event.getSpawnType() != EntitySpawnReason.CHUNK_GENERATION)
                || event.getEntity().getType().getCategory() != MobCategory.MONSTER) {
            return;
        }
        // Non-server levels and every dimension other than GUHMENSION are skipped.
        if (!(event.getLevel().getLevel() instanceof ServerLevel level)
                || level.dimension() != ModDimensions.GUHMENSION) {
            return;
        }
        // The check uses the block position of the entity being placed.
        BlockPos pos = event.getEntity().blockPosition();
        // Spawns at or above the underground limit, or inside a structure that defines its own
        // monster spawns, keep their default result.
        if (!onderDeGrond(level, pos) || inMonsterStructuur(level, pos)) {
            return;
        }
        // Reaching this point means a natural monster spawn underground in the guhmension outside
        // such a structure, so the position check fails and the spawn is denied.
        event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
    }

    /** Aantal blokken onder de hoogtekaart vanaf waar iets als ondergronds telt. */
    static final int ONDER_OPPERVLAK = 3;

    public static boolean onderDeGrond(ServerLevel level, BlockPos pos) {
        // Compares Y with the heightmap minus ONDER_OPPERVLAK: with a heightmap value of 70 the
        // limit is 67, so Y 66 counts as underground and Y 67 does not.
        return pos.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ()) - ONDER_OPPERVLAK;
    }

    static boolean inMonsterStructuur(ServerLevel level, BlockPos pos) {
        // getStructureWithPieceAt returns a valid start only when pos lies inside a piece of a
        // structure whose spawn overrides include MONSTER; otherwise isValid is false.
        return level.structureManager().getStructureWithPieceAt(pos,
                s -> s.value().spawnOverrides().containsKey(MobCategory.MONSTER)).isValid();
    }

    // --- creatieve tab ---
    public static void creative(Consumer<ItemStack> output) {
        // Tab order: this class's block items, then the cave blocks, the water entries, the
        // surface blocks, the heart lily item and finally the two plain items. Each get() needs
        // the registries to be filled.
        for (DeferredBlock<? extends Block> block : BLOCK_ITEMS) {
            output.accept(new ItemStack(block.get()));
        }
        for (DeferredBlock<? extends Block> block : OnderWolGrot.BLOCK_ITEMS) {
            output.accept(new ItemStack(block.get()));
        }
        OnderWolWater.creative(output);
        for (DeferredBlock<? extends Block> block : OnderWolOppervlak.BLOCK_ITEMS) {
            output.accept(new ItemStack(block.get()));
        }
        output.accept(new ItemStack(OnderWolOppervlak.HARTJESLELIE_ITEM.get()));
        output.accept(new ItemStack(VAHOEGIET.get()));
        output.accept(new ItemStack(GLITTERBES.get()));
    }

    /**
     * Private constructor: the class only holds static registrations and helpers.
     */
    private OnderWolFeature() {
    }
}
