/*
 * Decorates the surface of a pastel-wool world during world generation and registers the blocks,
 * items and 13 features it needs. Five features paint over the whole 16×16 chunk that contains the
 * placement origin: PastelWol, Viltkiezel, Kaaslappendeken, Regenboogheuvels and
 * BloemenvalleiGrond. They draw on one cached set of seed-derived simplex noises and on the
 * per-column hash, so a column depends only on seed and position. The other features build one
 * local shape from the context random, and most of them check the whole area before writing
 * anything. Each feature finds the ground with the shared helpers top, grond, draagt and plant.
 * The register method must be given the mod event bus so that the deferred registers are filled.
 */
package nl.qualero.guhs.feature.onderwol;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ColorRGBA;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PlaceOnWaterBlockItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LilyPadBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.bio.Bio;
import nl.qualero.guhs.feature.bio.BiomeLijst;
import nl.qualero.guhs.feature.bio.kompas.BiomeIconen;
import nl.qualero.guhs.feature.theehuis.TheehuisFeature;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.BouwRuimte;

/**
 * De stukjes die op het pastelwol-oppervlak staan.
 *
 * <p>Elke feature hangt alleen af van de wereld zelf: ruis die uitsluitend
 * uit de wereldzaad wordt afgeleid plus blokhashes. Zo krijgt dezelfde wereld
 * steeds hetzelfde oppervlak; bouwwerken worden ontweken via
 * {@link nl.qualero.guhs.world.BouwRuimte}.
 */
public final class OnderWolOppervlak {
    private OnderWolOppervlak() {}

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "guhs");

    /**
     * Pink sand that falls like vanilla sand, since it copies every sand property and only changes
     * the map colour; the ColorRGBA argument is the colour ColoredFallingBlock gives its falling
     * dust.
     */
    public static final DeferredBlock<ColoredFallingBlock> ROZE_ZAND = BLOCKS.registerBlock("roze_zand",
            p -> new ColoredFallingBlock(new ColorRGBA(-738096), p),
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SAND).mapColor(MapColor.COLOR_PINK));

    /** Een roze schelpje op het roze strand - puur versiering. */
    public static final DeferredBlock<Schelpje> SCHELPJE = BLOCKS.registerBlock("schelpje", Schelpje::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .noCollision()
                    .instabreak()
                    .sound(SoundType.CORAL_BLOCK)
                    .offsetType(BlockBehaviour.OffsetType.XZ)
                    .pushReaction(PushReaction.DESTROY));

    /** Waterlelie met een klein hartje - voor het hartjesmeertje. */
    public static final DeferredBlock<Hartjeslelie> HARTJESLELIE = BLOCKS.registerBlock("hartjeslelie",
            Hartjeslelie::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.LILY_PAD).mapColor(MapColor.COLOR_PINK));

    /** Verzamellijst - elk blok hier krijgt een gewoon blok-item. */
    public static final List<DeferredBlock<? extends Block>> BLOCK_ITEMS =
            List.of(ROZE_ZAND, SCHELPJE);

    /**
     * The heart lily gets its own PlaceOnWaterBlockItem instead of a simple block item, so it is
     * used on water surfaces like a lily pad. It is kept out of BLOCK_ITEMS so it is not
     * registered twice. HARTJESLELIE.get() runs inside the factory, so the block must be
     * registered by the time the item is built.
     */
    public static final DeferredItem<PlaceOnWaterBlockItem> HARTJESLELIE_ITEM = ITEMS.registerItem(
            "hartjeslelie", p -> new PlaceOnWaterBlockItem(HARTJESLELIE.get(), p),
            () -> new Item.Properties().useBlockDescriptionPrefix());

    static {
        // This static block runs in textual order after BLOCK_ITEMS has been initialised, so the
        // loop sees both entries and registers an item with the block's own name for each one.
        for (DeferredBlock<? extends Block> block : BLOCK_ITEMS) {
            ITEMS.registerSimpleBlockItem(block);
        }
    }

    /**
     * Each feature is registered under an "onderwol_" name in the feature registry. Configured and
     * placed features elsewhere refer to these names, so renaming one breaks that data.
     */
    public static final DeferredHolder<Feature<?>, PastelWol> PASTELWOL =
            FEATURES.register("onderwol_pastelwol", PastelWol::new);
    public static final DeferredHolder<Feature<?>, Viltkiezel> VILTKIEZEL =
            FEATURES.register("onderwol_viltkiezel", Viltkiezel::new);
    public static final DeferredHolder<Feature<?>, Wolkei> WOLKEI =
            FEATURES.register("onderwol_wolkei", Wolkei::new);
    public static final DeferredHolder<Feature<?>, Vijvertje> VIJVERTJE =
            FEATURES.register("onderwol_vijvertje", Vijvertje::new);
    public static final DeferredHolder<Feature<?>, Waterval> WATERVAL =
            FEATURES.register("onderwol_waterval", Waterval::new);
    public static final DeferredHolder<Feature<?>, Paddenstoelenkring> KRING =
            FEATURES.register("onderwol_paddenstoelenkring", Paddenstoelenkring::new);
    public static final DeferredHolder<Feature<?>, Eilandje> EILANDJE =
            FEATURES.register("onderwol_eilandje", Eilandje::new);
    public static final DeferredHolder<Feature<?>, Heg> HEG =
            FEATURES.register("onderwol_heg", Heg::new);
    public static final DeferredHolder<Feature<?>, Kaaslappendeken> KAASLAPPEN =
            FEATURES.register("onderwol_kaaslappendeken", Kaaslappendeken::new);
    public static final DeferredHolder<Feature<?>, Kaasplasje> KAASPLASJE =
            FEATURES.register("onderwol_kaasplasje", Kaasplasje::new);
    public static final DeferredHolder<Feature<?>, Hartjesmeertje> HARTJESMEERTJE =
            FEATURES.register("onderwol_hartjesmeertje", Hartjesmeertje::new);
    public static final DeferredHolder<Feature<?>, Regenboogheuvels> REGENBOOG =
            FEATURES.register("onderwol_regenboogheuvels", Regenboogheuvels::new);
    public static final DeferredHolder<Feature<?>, BloemenvalleiGrond> VALLEI_GROND =
            FEATURES.register("onderwol_bloemenvallei_grond", BloemenvalleiGrond::new);

    /** Het oppervlak waar de pastelwol-stukjes op staan. */
    public static final TagKey<Block> GROND = TagKey.create(Registries.BLOCK, Guhs.id("onderwol/oppervlakgrond"));

    /**
     * Biome tags checked per column, so painting features only touch columns whose own biome is in
     * the tag, even when the chunk straddles a border.
     */
    public static final TagKey<Biome> PASTELWOL_BIOMES =
            TagKey.create(Registries.BIOME, Guhs.id("onderwol/pastelwol"));
    public static final TagKey<Biome> KIEZEL_BIOMES =
            TagKey.create(Registries.BIOME, Guhs.id("onderwol/viltkiezel"));
    public static final TagKey<Biome> STRAND_BIOMES =
            TagKey.create(Registries.BIOME, Guhs.id("onderwol/roze_strand"));
    public static final TagKey<Biome> REGENBOOG_BIOMES =
            TagKey.create(Registries.BIOME, Guhs.id("onderwol/regenboogheuvels"));
    public static final TagKey<Biome> KAAS_BIOMES =
            TagKey.create(Registries.BIOME, Guhs.id("onderwol/kaaslappendeken"));

    /**
     * An exact biome key, not a tag: BloemenvalleiGrond only converts columns that are in this one
     * biome.
     */
    public static final ResourceKey<Biome> BLOEMENVALLEI =
            ResourceKey.create(Registries.BIOME, Guhs.id("bloemenvallei"));

    private static final double VLEK_SCHAAL = 38.0;
    private static final double VLEK_HOOG = 0.5;
    private static final double VLEK_LAAG = -0.56;
    private static final double KLEUR_SCHAAL = 75.0;
    private static final double STRAND_SCHAAL = 44.0;
    private static final double STRAND_ROZE = 0.18;
    private static final double STRAND_ZAND = -0.42;
    private static final double REGENBOOG_SCHAAL = 320.0;
    private static final double REGENBOOG_DREMPEL = 0.6;

    /**
     * All three deferred registers have to be attached to the mod bus, or every DeferredBlock,
     * DeferredItem and DeferredHolder here fails on get(). The last two calls add the valley to
     * the biome list and give it an icon.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        FEATURES.register(modBus);
        // de bloemenvallei aanmelden in de biomelijst, met een icoon voor het kompas
        BiomeLijst.biome("guhmension", "bloemenvallei");
        BiomeIconen.zet("bloemenvallei", "guhs:knabbelroos");
    }

    // --- ruis, volledig uit de wereldzaad afgeleid --------------------------

    private record Ruis(long zaad, SimplexNoise vlek, SimplexNoise kleur, SimplexNoise kiezel,
                        SimplexNoise strand, SimplexNoise regen, SimplexNoise golf,
                        SimplexNoise kaas1, SimplexNoise kaas2, BlockState[] banden) {}

    /**
     * A single cached noise set shared by every feature and thread. It is volatile so a set built
     * on one thread is seen whole on another, and it is replaced whenever a level with a different
     * seed asks.
     */
    private static volatile Ruis ruis;

    /**
     * Reads the field once into a local, so the seed check and the returned value refer to the
     * same instance. Two threads may both build a set for a new seed, but each is built only from
     * that seed, so the noise values are the same either way.
     */
    private static Ruis ruis(long zaad) {
        Ruis r = ruis;
        if (r == null || r.zaad() != zaad) {
            // Each noise gets its own generator, seeded from the world seed XORed with a distinct
            // constant, so the layers vary independently while staying reproducible for one seed.
            r = new Ruis(zaad,
                    new SimplexNoise(new LegacyRandomSource(zaad ^ 0x9A57E1L)),
                    new SimplexNoise(new LegacyRandomSource(zaad ^ 0xC010E25L)),
                    new SimplexNoise(new LegacyRandomSource(zaad ^ 0x1C1E2E1L)),
                    new SimplexNoise(new LegacyRandomSource(zaad ^ 0x57A4D0L)),
                    new SimplexNoise(new LegacyRandomSource(zaad ^ 0x2E6EB00L)),
                    new SimplexNoise(new LegacyRandomSource(zaad ^ 0x601F5L)),
                    new SimplexNoise(new LegacyRandomSource(zaad ^ 0x4AA51L)),
                    new SimplexNoise(new LegacyRandomSource(zaad ^ 0x4AA52L)),
                    banden(zaad));
            // The banden array is built once per seed together with the noises, so
            // Regenboogheuvels always stacks the same band sequence for a given world.
            ruis = r;
        }
        return r;
    }

    /** De regenboogbanden: 64 wol/terracotta-bandjes, herhalend omhoog. */
    private static BlockState[] banden(long zaad) {
        // Palette for the band sequence; the weights below are matched to it by index.
        BlockState[] palet = {
                Blocks.PINK_WOOL.defaultBlockState(),
                Blocks.WHITE_TERRACOTTA.defaultBlockState(),
                Blocks.PINK_TERRACOTTA.defaultBlockState(),
                Blocks.WHITE_WOOL.defaultBlockState(),
                Blocks.MAGENTA_TERRACOTTA.defaultBlockState(),
                Blocks.LIGHT_BLUE_WOOL.defaultBlockState(),
        };
        // The weights add up to 12, which is why the draw below uses nextInt(12). The first two
        // colours each come up with odds of 3/12 per draw, before a draw that repeats the previous
        // colour is thrown away.
        int[] gewicht = {3, 3, 2, 2, 1, 1}; // de eerste kleuren komen vaker voor
        // The band pattern comes from its own seeded generator, so it does not change with the
        // order in which chunks are generated.
        RandomSource random = new LegacyRandomSource(zaad ^ 0x8A2DE7L);
        BlockState[] b = new BlockState[64];
        int vorige = -1;
        // y is advanced only inside the inner fill loop, so every pass writes one band of 1 to 3
        // entries until all 64 slots are filled. The last band is cut short at the array end.
        for (int y = 0; y < b.length;) {
            int k;
            do {
                // Weighted pick: subtract weights until t falls inside one. Example: t=7 gives
                // 7-3=4 at index 0, then 4-3=1 at index 1, and 1 is below weight 2, so k=2 (pink
                // terracotta).
                int t = random.nextInt(12);
                k = 0;
                while (t >= gewicht[k]) t -= gewicht[k++];
            } while (k == vorige); // nooit twee keer dezelfde band na elkaar
            // Remembering the last colour lets the do-while re-draw on a repeat, so neighbouring
            // bands always differ.
            vorige = k;
            int dik = 1 + random.nextInt(3); // 1-3 blokken dik
            for (int i = 0; i < dik && y < b.length; i++) b[y++] = palet[k];
        }
        return b;
    }

    /** Deterministische waarde 0..1 uit kolom + salt (splitmix64-stijl). */
    static double hash(long zaad, int x, int z, int salt) {
        // Each input is multiplied by its own large odd constant before XOR. This spreads
        // neighbouring x, z and salt values far apart, so different salts give unrelated values
        // for the same column.
        long h = zaad ^ (x * -7046029254386353131L) ^ (z * -4417276706812531889L)
                ^ (salt * 1609587929392839161L);
        // Two xor-shift-multiply rounds and a final xor-shift mix the high and low bits into each
        // other.
        h = (h ^ h >>> 30) * -4658895280553007687L;
        h = (h ^ h >>> 27) * -7723592293110705685L;
        h ^= h >>> 31;
        // Keeps the top 53 bits and scales them by 2^-53, so the result lies in [0, 1) and never
        // reaches 1.0. Callers depend on this, for example when they index an array with
        // hash*length.
        return (h >>> 11) * 0x1.0p-53;
    }

    // --- gedeelde invalhulpen ------------------------------------------------

    /** Y van het hoogste niet-luchtblok - hier staat de voet of de bedding. */
    static int top(WorldGenLevel level, int x, int z) {
        // The WG heightmap gives the first free y above the highest non-air block during
        // generation, so subtracting one gives that block. Water counts, so over a lake this is
        // the water surface.
        return level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
    }

    /** Y van het hoogste bewegingblokkerende blok, bladeren niet meegeteld. */
    static int grond(WorldGenLevel level, int x, int z) {
        // Same minus-one rule, but with the heightmap that skips leaves and non-blocking blocks.
        // Used where plants or foliage on top must not count as ground.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    /**
     * True only for a full fluid source, so flowing water next to a source is not counted as open
     * water.
     */
    static boolean bron(BlockState state) {
        FluidState f = state.getFluidState();
        return !f.isEmpty() && f.isSource();
    }

    /**
     * A block can carry something only when it is not air, holds no fluid and has a sturdy top
     * face. Waterlogged blocks are rejected as well.
     */
    static boolean draagt(WorldGenLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return !s.isAir() && s.getFluidState().isEmpty()
                && s.isFaceSturdy(level, pos, Direction.UP);
    }

    /** Bio-blok als aanwezig, anders de standaard-stand-in. */
    static BlockState blok(String id, Block standIn) {
        // Returns the default state of the block that Bio.blok resolves for the id.
        return Bio.blok(id, standIn).defaultBlockState();
    }

    /** Als {@link #blok}, maar bladeren worden blijvend gemaakt zodat ze niet vergaan. */
    static BlockState blad(String id, Block standIn) {
        // Only blocks that have the PERSISTENT property get it set, so a log or any other block
        // passes through unchanged.
        BlockState s = blok(id, standIn);
        return s.hasProperty(LeavesBlock.PERSISTENT) ? s.setValue(LeavesBlock.PERSISTENT, true) : s;
    }

    /** Zet {@code plant} als de plek vrij is en de plant kan overleven; dan true. */
    static boolean plant(WorldGenLevel level, BlockPos pos, BlockState plant) {
        // Checks the target is air (not just replaceable) and runs the plant's own survival test.
        // Nothing is overwritten, and a plant that would pop off is never placed.
        if (level.getBlockState(pos).isAir() && plant.canSurvive(level, pos)) {
            level.setBlock(pos, plant, 2);
            return true;
        }
        return false;
    }

    /** De gekleurde Guh-bloemen voor eilandjes en heggen. */
    static BlockState[] guhBloemen() {
        // Builds a new array on each call, so callers may index it freely; every caller picks with
        // random.nextInt(length).
        return new BlockState[]{
                blok("roze_guhbloem", Blocks.PINK_TULIP),
                blok("knabbelroos", Blocks.ALLIUM),
                blok("guhoortjes", Blocks.AZURE_BLUET),
                blok("kaasbloem", Blocks.DANDELION)};
    }

    /** Een klein boompje met bolle krans. */
    static void boompje(WorldGenLevel level, BlockPos voet, RandomSource random,
                        BlockState stam, BlockState blad) {
        // Trunk height is 3 or 4.
        int hoog = 3 + random.nextInt(2);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < hoog; i++) {
            // The trunk grows up from the foot. At the first block that is neither air nor
            // replaceable the method returns at once, so that tree gets no crown.
            BlockState s = level.getBlockState(p.set(voet.getX(), voet.getY() + i, voet.getZ()));
            if (!s.isAir() && !s.canBeReplaced()) return;
            level.setBlock(p, stam, 2);
        }
        // dy counts from the first block above the trunk: layers -2 and -1 get radius 2, layers 0
        // and 1 radius 1. Example: a 3-high trunk at foot y=64 fills y 64 to 66 and puts leaves
        // from y 65 to 68.
        for (int dy = -2; dy <= 1; dy++) {
            int r = dy <= -1 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Corners of the radius-1 layers are always skipped and corners of the
                    // radius-2 layers 60% of the time, which rounds the crown. The centre column
                    // is left open below dy=1, so only the top layer caps it.
                    boolean hoek = Math.abs(dx) == r && Math.abs(dz) == r;
                    if ((hoek && (r == 1 || random.nextFloat() < 0.6F))
                            || (dy < 1 && dx == 0 && dz == 0)) continue;
                    p.set(voet.getX() + dx, voet.getY() + hoog + dy, voet.getZ() + dz);
                    BlockState s = level.getBlockState(p);
                    // Leaves only go into air or dry replaceable blocks, so the crown never
                    // replaces water or solid ground.
                    if (s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty()))
                        level.setBlock(p, blad, 2);
                }
        }
    }

    // --- de features ---------------------------------------------------------

    /** Grote vlekken magenta en wit in de roze wol van het oppervlak. */
    public static class PastelWol extends Feature<NoneFeatureConfiguration> {
        /**
         * No configuration: everything comes from the seed, the noise and the terrain.
         */
        public PastelWol() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            // Uses the level seed and not the context random, so the patches line up across chunk
            // borders.
            long zaad = level.getSeed();
            Ruis r = ruis(zaad);
            // Drie vlekkleuren: magenta wol, witte wol en witte terracotta.
            BlockState[] palet = {Blocks.MAGENTA_WOOL.defaultBlockState(),
                    Blocks.WHITE_WOOL.defaultBlockState(), Blocks.WHITE_TERRACOTTA.defaultBlockState()};
            // Masking off the low four bits rounds down to the chunk corner, negative values
            // included. Example: x=-5 gives -16, so columns -16 to -1 are painted.
            int x0 = context.origin().getX() & ~0xF, z0 = context.origin().getZ() & ~0xF;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean iets = false;
            for (int dx = 0; dx < 16; dx++)
                for (int dz = 0; dz < 16; dz++) {
                    int x = x0 + dx, z = z0 + dz;
                    // kleine rafeling aan het randje zodat vlekken niet glad zijn
                    double v = r.vlek().getValue(x / 38.0, z / 38.0) + (hash(zaad, x, z, 1) - 0.5) * 0.08;
                    double over;
                    int set;
                    // Above 0.50 is one patch family (set 0) and below -0.56 the other (set 1).
                    // over measures how far past the threshold the value lies, and columns between
                    // the thresholds are skipped.
                    if (v > 0.50) { over = v - 0.50; set = 0; }
                    else if (v < -0.56) { over = -0.56 - v; set = 1; }
                    else continue;
                    // Both the top-block check and the biome check use the surface block, so
                    // columns already covered with something other than pink wool stay untouched.
                    int y = top(level, x, z);
                    p.set(x, y, z);
                    if (!level.getBlockState(p).is(Blocks.PINK_WOOL)
                            || !level.getBiome(p).is(PASTELWOL_BIOMES)) continue;
                    // A second, wider noise with an offset picks the colour. It is shared by both
                    // patch families, but they are shifted by one index against each other.
                    double c = r.kleur().getValue(x / 75.0 + 311.0, z / 75.0 - 97.0);
                    // Maps c in [-1, 1] to 0..2 and adds the family, modulo 3. Example: c=0.2
                    // gives floor(1.8)=1, and with set 1 that is (1+1)%3=2, white terracotta.
                    int idx = (Math.min(2, Math.max(0, (int) Math.floor((c + 1.0) * 1.5))) + set) % 3;
                    // Every 0.08 past the threshold adds a layer, up to 3. Example: over=0.1 gives
                    // 1+1=2 blocks deep.
                    int diepte = 1 + Math.min(2, (int) (over / 0.08)); // 1-3 blokken verdrongen
                    for (int i = 0; i < diepte; i++) {
                        p.setY(y - i);
                        // The layer stops at the first block below that is not pink wool, so a
                        // thin wool skin is never pierced.
                        if (!level.getBlockState(p).is(Blocks.PINK_WOOL)) break;
                        level.setBlock(p, palet[idx], 2);
                        iets = true;
                    }
                }
            // Reports whether anything changed, so chunks without patches report no placement.
            return iets;
        }
    }

    /** Viltkiezel langs het water - en op het roze strand roze zand en zand. */
    public static class Viltkiezel extends Feature<NoneFeatureConfiguration> {
        /**
         * Margin around the chunk in the sampled grid. It equals the largest search radius used
         * below (bereik up to 3), which keeps every neighbour index inside the arrays.
         */
        private static final int RAND = 3;

        public Viltkiezel() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            long zaad = level.getSeed();
            Ruis r = ruis(zaad);
            BlockState kiezel = OnderWolFeature.VILTKIEZEL.get().defaultBlockState();
            BlockState roze = ROZE_ZAND.get().defaultBlockState();
            BlockState zand = Blocks.SAND.defaultBlockState();
            BlockState schelp = SCHELPJE.get().defaultBlockState();

            int x0 = context.origin().getX() & ~0xF, z0 = context.origin().getZ() & ~0xF;
            // Sampling a 22×22 grid (16 plus 3 on each side) lets columns on the chunk edge see
            // water in the neighbouring chunk.
            int n = 16 + 2 * RAND;
            int[][] hoogte = new int[n][n];
            boolean[][] nat = new boolean[n][n];
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean water = false;
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++) {
                    int x = x0 + i - RAND, z = z0 + j - RAND;
                    hoogte[i][j] = top(level, x, z);
                    // A column counts as wet only when its top block is a fluid source, so nat
                    // marks open water surfaces.
                    nat[i][j] = bron(level.getBlockState(p.set(x, hoogte[i][j], z)));
                    water |= nat[i][j];
                }
            // Bails out before any per-column work when no water source lies in the chunk or its
            // margin.
            if (!water) return false; // geen water in de buurt: niets te doen
            boolean iets = false;
            for (int dx = 0; dx < 16; dx++)
                for (int dz = 0; dz < 16; dz++) {
                    int i = dx + RAND, j = dz + RAND, x = x0 + dx, z = z0 + dz;
                    int y = hoogte[i][j];
                    p.set(x, y, z);
                    Holder<Biome> biome = level.getBiome(p);
                    // Both branches below are gated on this tag, so columns outside the
                    // felt-pebble biomes are never changed.
                    if (!biome.is(KIEZEL_BIOMES)) continue;
                    int soort = 0; // 0 viltkiezel, 1 roze zand, 2 zand - op blok-niveau
                    if (biome.is(STRAND_BIOMES)) {
                        // Sand kind, decided per block: above 0.18 pink sand, below -0.42 plain
                        // sand, otherwise felt pebbles. The hash adds ±0.03 of fray.
                        double s = r.strand().getValue(x / 44.0, z / 44.0)
                                + (hash(zaad, x, z, 13) - 0.5) * 0.06;
                        soort = s > 0.18 ? 1 : s < -0.42 ? 2 : 0;
                    }
                    BlockState bodem = soort == 1 ? roze : (soort == 2 ? zand : kiezel);
                    if (nat[i][j]) {
                        // bedding onder een waterbron, alleen langs de oever
                        p.setY(y - 1);
                        if (!level.getBlockState(p).is(GROND)) continue;
                        // Not every shore cell is changed: about 70% of pebble beds and 90% of
                        // sand beds pass this hash gate.
                        if (hash(zaad, x, z, 7) > (soort == 0 ? 0.7 : 0.9)) continue;
                        boolean oever = false;
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            int a = i + d.getStepX(), b = j + d.getStepZ();
                            // A shore cell has at least one horizontal neighbour that is dry and
                            // not lower than the water surface. Only such beds are changed, so the
                            // middle of a lake keeps its original floor.
                            oever |= !nat[a][b] && hoogte[a][b] >= y;
                        }
                        // The bed is replaced only when the block under it is sturdy. This keeps
                        // the column from ending up unsupported.
                        if (oever && draagt(level, p.below())) {
                            level.setBlock(p, bodem, 2);
                            iets = true;
                        }
                        continue;
                    }
                    if (!level.getBlockState(p).is(GROND)) continue;
                    double k = r.kiezel().getValue(x / 18.0, z / 18.0);
                    // Felt pebbles reach 1 or 2 blocks from water, sand 2 or 3, chosen by a finer
                    // noise so the rim width wobbles along the shore.
                    int bereik = soort == 0 ? (k > 0.10 ? 2 : 1) : (k > -0.20 ? 3 : 2);
                    boolean langsWater = false;
                    for (int a = -bereik; a <= bereik && !langsWater; a++)
                        for (int b = -bereik; b <= bereik && !langsWater; b++) {
                            // Skips cells outside a rough disc of radius bereik (with +1 slack)
                            // and dry cells. Example: bereik 2 still accepts the diagonal offset
                            // (2,1), since 5 ≤ 5.
                            if (a * a + b * b > bereik * bereik + 1 || !nat[i + a][j + b]) continue;
                            int w = hoogte[i + a][j + b];
                            // Ground level with the water or one above always counts. Two above
                            // counts for sand at any range, but for pebbles only directly next to
                            // the water.
                            langsWater = y == w || y == w + 1
                                    || (y == w + 2 && (soort != 0 || a * a + b * b <= 1));
                        }
                    if (!langsWater) continue;
                    // zand ligt twee lagen dik, viltkiezel ongeveer de helft van de keren
                    boolean dubbel = soort != 0 || hash(zaad, x, z, 3) < 0.5;
                    // Two layers only when the block below is also ground, so the seam does not
                    // reach into whatever lies under the ground tag.
                    int diepte = dubbel && level.getBlockState(p.set(x, y - 1, z)).is(GROND) ? 2 : 1;
                    // Whatever lies under the bottom layer must be sturdy, so the new seam always
                    // rests on a solid block.
                    if (!draagt(level, p.set(x, y - diepte, z))) continue;
                    for (int q = 0; q < diepte; q++) level.setBlock(p.set(x, y - q, z), bodem, 2);
                    iets = true;
                    // een enkel schelpje bij het water - puur versiering
                    if (soort != 0 && hash(zaad, x, z, 14) < (soort == 1 ? 0.06 : 0.025))
                        plant(level, p.set(x, y + 1, z), schelp);
                }
            return iets;
        }
    }

    /** Ruwe wolkeien die op het oppervlak blijven liggen. */
    public static class Wolkei extends Feature<NoneFeatureConfiguration> {
        public Wolkei() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            // Needs air at the origin and ground under it, and keeps a 7×8×7 box clear of
            // buildings.
            if (!level.getBlockState(origin.below()).is(GROND) || !level.getBlockState(origin).isAir()) return false;
            if (BouwRuimte.touchesBuilding(level, origin.getX() - 3, origin.getY() - 3, origin.getZ() - 3,
                    origin.getX() + 3, origin.getY() + 4, origin.getZ() + 3)) return false;

            BlockState vilt = OnderWolFeature.VILTSTEEN.get().defaultBlockState();
            BlockState[] soorten = {
                    vilt, Blocks.PINK_WOOL.defaultBlockState(), Blocks.WHITE_WOOL.defaultBlockState()};
            // meestal viltsteen met spikkels wol, anders wol met spikkels viltsteen
            int s = random.nextInt(5);
            // s in 0..4: values 0 to 2 pick felt stone as the main block (3 in 5), 3 picks pink
            // wool and 4 white wool.
            BlockState hoofd = soorten[s < 3 ? 0 : s - 2];
            // A felt-stone boulder is speckled with one of the two wools, and a wool boulder with
            // felt stone.
            BlockState spikkel = hoofd == vilt ? (random.nextBoolean() ? soorten[1] : soorten[2]) : vilt;
            List<BlockPos> gezet = new ArrayList<>();
            BlockPos c = origin.below();
            int blobs = 2 + random.nextInt(2);
            for (int k = 0; k < blobs; k++) {
                int xr = random.nextInt(2), yr = random.nextInt(2), zr = random.nextInt(2);
                // Blob radius grows with the half-extents. Example: xr=1, yr=0, zr=1 gives
                // 2×0.333+0.6≈1.27, so the four edge cells (dist² 1) are inside and the corners
                // (dist² 2) are out.
                float tr = (xr + yr + zr) * 0.333F + 0.6F;
                for (BlockPos q : BlockPos.betweenClosed(c.offset(-xr, -yr, -zr), c.offset(xr, yr, zr))) {
                    if (q.distSqr(c) > tr * tr) continue;
                    BlockState oud = level.getBlockState(q);
                    // Never writes into fluids, and only replaces air, replaceable blocks or
                    // ground, so existing solid blocks survive.
                    if (!oud.getFluidState().isEmpty()
                            || !(oud.isAir() || oud.canBeReplaced() || oud.is(GROND))) continue;
                    level.setBlock(q, random.nextFloat() < 0.18F ? spikkel : hoofd, 2);
                    // Copies each position, because betweenClosed reuses one mutable position
                    // while iterating.
                    gezet.add(q.immutable());
                }
                // The next blob centre moves at most one block in x and z and rises by 0 or 1. The
                // check below caps it at one above the origin, so the boulder stays low.
                c = c.offset(-1 + random.nextInt(3), random.nextInt(2) == 0 ? 0 : 1, -1 + random.nextInt(3));
                if (c.getY() > origin.getY() + 1) c = c.below();
            }
            // een wolletje pastelroze (of lichtmos) op de bol
            BlockState tapijt = Blocks.PINK_CARPET.defaultBlockState();
            BlockState lichtmos = OnderWolFeature.LICHTMOS.get().defaultBlockState();
            // Each block placed gets a 50% chance of a cover on the air above it. Of those, 25%
            // are light moss and the rest pink carpet.
            for (BlockPos q : gezet) {
                BlockPos boven = q.above();
                if (level.getBlockState(boven).isAir() && random.nextFloat() < 0.5F)
                    level.setBlock(boven, random.nextFloat() < 0.25F ? lichtmos : tapijt, 2);
            }
            // False when every blob cell was blocked, so nothing was placed.
            return !gezet.isEmpty();
        }
    }

    /** Een klein vijvertje in het oppervlak, waterlaagje en al. */
    public static class Vijvertje extends Feature<NoneFeatureConfiguration> {
        public Vijvertje() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            int cx = origin.getX(), cz = origin.getZ();
            int y0 = top(level, cx, cz);
            // Half-axes fall in [3, 5.5), so R is 5 to 7 and the scanned square is 11 to 15 wide.
            double rx = 3 + random.nextInt(3) + random.nextDouble() * 0.5;
            double rz = 3 + random.nextInt(3) + random.nextDouble() * 0.5;
            int R = (int) Math.ceil(Math.max(rx, rz)) + 1;
            if (BouwRuimte.touchesBuilding(level, cx - R, y0 - 3, cz - R, cx + R, y0 + 4, cz + R))
                return false;
            // 1) alles wat moet: vlak, binnen de oever-hoogte, en een bodem eronder
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int dx = -R; dx <= R; dx++)
                for (int dz = -R; dz <= R; dz++) {
                    double d = Math.sqrt(dx / rx * (dx / rx) + dz / rz * (dz / rz));
                    // ruimer dan het water: ook de oeverrand moet op de grond liggen
                    if (d > 1.0 + 1.6 / Math.min(rx, rz)) continue;
                    int x = cx + dx, z = cz + dz;
                    int h = top(level, x, z);
                    BlockState s = level.getBlockState(p.set(x, h, z));
                    // Every cell in the footprint must be ground with its top between y0 and y0+2.
                    // One failing cell aborts before anything is written.
                    if (!s.is(GROND) || h < y0 || h > y0 + 2) return false;
                    if (d <= 1.0) {
                        // Cells in the inner 55% of the radius are two deep, the rest one deep.
                        // The floor block under each water cell must be sturdy and dry, or the
                        // water could drain away.
                        int diep = d < 0.55 ? 2 : 1;
                        if (!draagt(level, p.set(x, y0 - diep, z))
                                || !level.getBlockState(p.set(x, y0 - diep, z)).getFluidState().isEmpty())
                            return false;
                    }
                }
            // 2) graven: water op een viltkiezel-bodem, met lelies en oeverplanten
            BlockState water = Blocks.WATER.defaultBlockState();
            BlockState kiezel = OnderWolFeature.VILTKIEZEL.get().defaultBlockState();
            BlockState lelie = blok("guh_waterlelie", Blocks.LILY_PAD);
            BlockState riet = blok("bloesemmeertje_riet", Blocks.TALL_GRASS);
            BlockState gras = blok("roze_gras", Blocks.SHORT_GRASS);
            for (int dx = -R; dx <= R; dx++)
                for (int dz = -R; dz <= R; dz++) {
                    double d = Math.sqrt(dx / rx * (dx / rx) + dz / rz * (dz / rz));
                    int x = cx + dx, z = cz + dz;
                    if (d <= 1.0) {
                        int diep = d < 0.55 ? 2 : 1;
                        // Clears up to three blocks above the surface, then fills water from y0
                        // down and lays the pebble floor at y0-diep.
                        for (int y = y0 + 3; y > y0; y--)
                            level.setBlock(p.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                        for (int k = 0; k < diep; k++) level.setBlock(p.set(x, y0 - k, z), water, 2);
                        level.setBlock(p.set(x, y0 - diep, z), kiezel, 2);
                        // About 14% of water cells get a lily on the new surface.
                        if (random.nextFloat() < 0.14F) level.setBlock(p.set(x, y0 + 1, z), lelie, 2);
                    } else if (d <= 1.0 + 1.6 / Math.min(rx, rz)) {
                        int h = top(level, x, z);
                        // Shore cells level with the water have a 50% chance, by hash, of turning
                        // into pebbles, which rims the pond.
                        if (h == y0 && hash(level.getSeed(), x, z, 11) < 0.5) // om het meertje
                            level.setBlock(p.set(x, h, z), kiezel, 2);
                        p.set(x, h + 1, z);
                        // Shore plants need free air above a sturdy block.
                        if (!level.getBlockState(p).isAir() || !draagt(level, p.below())) continue;
                        // op de oever: riet of roze gras
                        float k = random.nextFloat();
                        // Reed needs two free blocks and a double-plant block type; placeAt then
                        // writes both halves. Otherwise grass is placed with a 27% chance.
                        if (k < 0.28F && level.getBlockState(p.above()).isAir()
                                && riet.getBlock() instanceof DoublePlantBlock) {
                            DoublePlantBlock.placeAt(level, riet, p.immutable(), 2);
                        } else if (k < 0.55F) {
                            level.setBlock(p, gras, 2);
                        }
                    }
                }
            // Always true once digging starts, since the checks above have already passed.
            return true;
        }
    }

    /** Een waterval langs een trede van minstens vier blokken. */
    public static class Waterval extends Feature<BlockStateConfiguration> {
        public Waterval() {
            super(BlockStateConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<BlockStateConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            BlockState vloeistof = context.config().state;
            int x = origin.getX(), z = origin.getZ();
            int h = top(level, x, z);
            List<Direction> richtingen = new ArrayList<>(Direction.Plane.HORIZONTAL.stream().toList());
            // Directions are tried in random order, and the first one that passes every test is
            // used.
            Util.shuffle(richtingen, random);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (Direction d : richtingen) {
                int fx = x + d.getStepX(), fz = z + d.getStepZ();
                int voet = top(level, fx, fz);
                // Needs the neighbouring column at least four blocks lower, with no source already
                // at its top.
                if (voet > h - 4 || bron(level.getBlockState(p.set(fx, voet, fz)))) continue;
                // de bron zit twee blokken onder de top, ingesloten in de grond
                BlockPos bronPos = new BlockPos(x, h - 2, z);
                // The source position must be ground and have ground above and below, with air on
                // the open side, so the fluid can leave only through that face.
                if (!level.getBlockState(bronPos).is(GROND)
                        || !level.getBlockState(bronPos.above()).is(GROND)
                        || !level.getBlockState(bronPos.below()).is(GROND)
                        || !level.getBlockState(bronPos.relative(d)).isAir()) continue;
                // The three remaining horizontal faces must also be ground, or the fluid would
                // break out sideways.
                boolean dicht = true; // de andere drie zijden moeten dicht zijn
                for (Direction zijde : Direction.Plane.HORIZONTAL)
                    if (zijde != d && !level.getBlockState(bronPos.relative(zijde)).is(GROND))
                        dicht = false;
                if (!dicht || BouwRuimte.touchesBuilding(level, x - 4, voet - 2, z - 4, x + 4, h + 1, z + 4))
                    continue;
                // plas van vijf blokken aan de voet, vlak en gedragen
                BlockPos m = new BlockPos(fx + d.getStepX(), voet, fz + d.getStepZ());
                List<BlockPos> poel = new ArrayList<>(List.of(m, m.relative(d.getOpposite()),
                        m.relative(d), m.relative(d.getClockWise()), m.relative(d.getCounterClockWise())));
                boolean ok = true;
                for (BlockPos q : poel)
                    ok &= top(level, q.getX(), q.getZ()) == voet
                            && level.getBlockState(q).is(GROND) && draagt(level, q.below());
                for (int k = 0; ok && k < poel.size(); k++)
                    for (Direction zijde : Direction.Plane.HORIZONTAL) {
                        BlockPos n = poel.get(k).relative(zijde);
                        // Each pool neighbour outside the pool must be sturdy, so there is no gap
                        // next to the pool for the fluid to run into.
                        ok &= poel.contains(n) || draagt(level, n); // geen gat-naast-plasje
                    }
                if (!ok) continue;
                // Turns the configured state's fluid back into its block form, so a source block
                // is placed whatever extra block properties the configured state carries.
                BlockState stil = vloeistof.getFluidState().createLegacyBlock();
                for (BlockPos q : poel) level.setBlock(q, stil, 2);
                level.setBlock(bronPos, stil, 2);
                // de bron meteen laten stromen
                level.scheduleTick(bronPos, stil.getFluidState().getType(), 0);
                return true;
            }
            return false;
        }
    }

    /** Paddenstoelen in een kring - soms met een Guh in het midden. */
    public static class Paddenstoelenkring extends Feature<NoneFeatureConfiguration> {
        public Paddenstoelenkring() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos midden = context.origin();
            // The centre must be a free, dry, replaceable spot on a sturdy block. A Guh may later
            // stand there.
            if (!draagt(level, midden.below()) || !level.getBlockState(midden).canBeReplaced()
                    || !level.getBlockState(midden).getFluidState().isEmpty()) return false;
            int r = 3 + random.nextInt(3);
            BlockState paddenstoel = OnderWolFeature.GLINSTERPADDENSTOEL.get().defaultBlockState();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int gezet = 0;
            for (int dx = -r - 1; dx <= r + 1; dx++)
                for (int dz = -r - 1; dz <= r + 1; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    // Keeps cells within half a block of the radius and randomly leaves out 15% of
                    // them, so the ring has gaps.
                    if (Math.abs(d - r) >= 0.5 || random.nextFloat() < 0.15F) continue;
                    // Searches from two above to two below and takes the first suitable spot, so
                    // on a slope the mushroom follows the ground. Flowers are not replaced.
                    for (int dy = 2; dy >= -2; dy--) { // op helling geen gat, geen zweef
                        p.set(midden.getX() + dx, midden.getY() + dy, midden.getZ() + dz);
                        BlockState s = level.getBlockState(p);
                        if ((s.isAir() || (s.canBeReplaced() && !s.is(BlockTags.FLOWERS)))
                                && s.getFluidState().isEmpty() && draagt(level, p.below())) {
                            level.setBlock(p, paddenstoel, 2);
                            gezet++;
                            break;
                        }
                    }
                }
            // The Guh spawns only when the ring has at least one mushroom and there is headroom
            // above the centre. A replaceable block in the middle is cleared first.
            if (gezet > 0 && random.nextFloat() < 0.3F && level.getBlockState(midden.above()).isAir()) {
                // een Guh in het midden van de kring
                if (!level.getBlockState(midden).isAir())
                    level.setBlock(midden, Blocks.AIR.defaultBlockState(), 2);
                // create may return null, and then no Guh is added; the ring is still placed.
                GuhEntity guh = ModEntities.GUH.get().create(level.getLevel(), EntitySpawnReason.CHUNK_GENERATION);
                if (guh != null) {
                    // Centred on the block with a random yaw.
                    guh.snapTo(midden.getX() + 0.5, midden.getY(), midden.getZ() + 0.5,
                            random.nextFloat() * 360.0F, 0.0F);
                    guh.finalizeSpawn(level, level.getCurrentDifficultyAt(midden),
                            EntitySpawnReason.CHUNK_GENERATION, null);
                    // zonder geheim briefje krijgt hij een wilde variant
                    if (!guh.hasSecretNote()) guh.setVariant(GuhEntity.wildeVariant(random, true));
                    // Marked persistent so the spawned Guh is not despawned like a natural mob.
                    guh.setPersistenceRequired();
                    level.addFreshEntityWithPassengers(guh);
                }
            }
            return gezet > 0;
        }
    }

    /** Een wol-eilandje in ondiep water met een boompje, bloemen en schelpjes. */
    public static class Eilandje extends Feature<NoneFeatureConfiguration> {
        public Eilandje() {
            super(NoneFeatureConfiguration.CODEC);
        }

        /** De bedding van een ondiep kolompje ín het bestaande water, of MIN_VALUE. */
        private static int bodem(WorldGenLevel level, int x, int z, int y0, BlockPos.MutableBlockPos p) {
            // Only columns whose top sits at the same level as the centre count, so the island
            // stays on one water surface.
            if (top(level, x, z) != y0) return Integer.MIN_VALUE;
            for (int d = 0; d < 5; d++) {
                BlockState s = level.getBlockState(p.set(x, y0 - d, z));
                // Walks down through water sources. The first block that is not one ends the walk,
                // and its depth d must be at least 1 (there must be water) and it must be sturdy.
                // Example: y0=62 with water at 62 and 61 and wool at 60 returns 60.
                if (!bron(s) || !s.getFluidState().is(FluidTags.WATER))
                    return d >= 1 && draagt(level, p) ? y0 - d : Integer.MIN_VALUE;
            }
            // Five layers of water sources in a row count as too deep.
            return Integer.MIN_VALUE; // te diep
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            int cx = context.origin().getX(), cz = context.origin().getZ();
            int y0 = top(level, cx, cz);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // The centre needs a bed no more than three blocks below the surface.
            if (bodem(level, cx, cz, y0, p) == Integer.MIN_VALUE
                    || bodem(level, cx, cz, y0, p) < y0 - 3) return false;
            double rx = 2 + random.nextInt(2) + random.nextDouble() * 0.6;
            double rz = 2 + random.nextInt(2) + random.nextDouble() * 0.6;
            // Shallow water must reach well past the island itself. Example: rx=2.3 and rz=3.1
            // give a limit of 1+2.5/2.3≈2.09 in normalised distance, so the check covers about
            // twice the island's radius.
            double rand = 1.0 + 2.5 / Math.min(rx, rz); // ook de rand moet in ondiep water liggen
            int R = (int) Math.ceil(Math.max(rx, rz) * rand) + 1;
            // bed keeps the bed height of every checked cell. The fill loop uses it to build each
            // column up from the bed.
            int[][] bed = new int[2 * R + 1][2 * R + 1];
            for (int dx = -R; dx <= R; dx++)
                for (int dz = -R; dz <= R; dz++) {
                    double d = Math.sqrt(dx / rx * (dx / rx) + dz / rz * (dz / rz));
                    if (d > rand) continue;
                    bed[dx + R][dz + R] = bodem(level, cx + dx, cz + dz, y0, p);
                    // One deep cell inside the checked area cancels the whole island before
                    // anything is built.
                    if (bed[dx + R][dz + R] == Integer.MIN_VALUE) return false; // rand in de diepte
                }
            if (BouwRuimte.touchesBuilding(level, cx - R, y0 - 5, cz - R, cx + R, y0 + 8, cz + R))
                return false;

            long zaad = level.getSeed();
            BlockState wol = Blocks.PINK_WOOL.defaultBlockState();
            BlockState zand = ROZE_ZAND.get().defaultBlockState();
            BlockState gras = Blocks.GRASS_BLOCK.defaultBlockState(); // de "vaste grond" op een eilandje
            BlockState schelp = SCHELPJE.get().defaultBlockState();
            BlockState[] bloemen = guhBloemen();
            List<BlockPos> toppen = new ArrayList<>();
            for (int dx = -R; dx <= R; dx++)
                for (int dz = -R; dz <= R; dz++) {
                    // The hash moves the edge by up to ±0.1. A cell kept by d ≤ 1 is therefore at
                    // most 1.1 from the centre, inside the checked area, so its bed entry has
                    // always been filled.
                    double d = Math.sqrt(dx / rx * (dx / rx) + dz / rz * (dz / rz))
                            + (hash(zaad, cx + dx, cz + dz, 21) - 0.5) * 0.2;
                    if (d > 1.0) continue;
                    int x = cx + dx, z = cz + dz;
                    // Core cells (d < 0.45) rise to y0+2, the rest to y0+1, one or two blocks
                    // above the water.
                    int h = y0 + (d < 0.45 ? 2 : 1); // bol in de kern, rand op y0+1
                    for (int y = bed[dx + R][dz + R] + 1; y < h; y++)
                        level.setBlock(p.set(x, y, z), wol, 2);
                    // Top block by distance: grass in the core, wool in between, pink sand past
                    // 0.68. Example: d=0.7 gives sand at y0+1.
                    level.setBlock(p.set(x, h, z), d > 0.68 ? zand : (d < 0.45 ? gras : wol), 2);
                    toppen.add(new BlockPos(x, h + 1, z));
                }
            if (toppen.isEmpty()) return false;

            // een bloesem- of pluizenboompje
            boolean bloesem = random.nextBoolean();
            BlockState stam = bloesem ? blok("guhbloesem_log", Blocks.CHERRY_LOG)
                    : blok("pluizenboom_stam", Blocks.BIRCH_LOG);
            BlockState blad = bloesem ? blad("guhbloesem_leaves", Blocks.CHERRY_LEAVES)
                    : blad("pluizenboom_bladeren", Blocks.CHERRY_LEAVES);
            // midden op het eilandje
            BlockPos voet = new BlockPos(cx, top(level, cx, cz) + 1, cz);
            boompje(level, voet, random, stam, blad);
            // hoogstens twee schelpjes op het zand, elders bloemen
            int schelpen = 0;
            // Shells only on sand, at most two in all, each with a 15% chance. Other top cells get
            // a flower 30% of the time, and plant leaves them out where they cannot survive.
            for (BlockPos q : toppen) {
                BlockState onder = level.getBlockState(q.below());
                if (onder.is(zand.getBlock())) {
                    if (schelpen < 2 && random.nextFloat() < 0.15F && plant(level, q, schelp)) schelpen++;
                } else if (random.nextFloat() < 0.3F)
                    plant(level, q, bloemen[random.nextInt(bloemen.length)]);
            }
            return true;
        }
    }

    /** Een lage heg van bladeren in een rechte lijn. */
    public static class Heg extends Feature<NoneFeatureConfiguration> {
        public Heg() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            Direction richting = Direction.Plane.HORIZONTAL.getRandomDirection(random);
            int lengte = 3 + random.nextInt(5);
            List<BlockPos> plekken = new ArrayList<>();
            // Starts from the origin height, so the first spot already has to be within one block
            // of it.
            int vorige = origin.getY();
            for (int i = 0; i < lengte; i++) {
                int x = origin.getX() + richting.getStepX() * i;
                int z = origin.getZ() + richting.getStepZ() * i;
                int h = grond(level, x, z);
                BlockPos q = new BlockPos(x, h + 1, z);
                BlockState s = level.getBlockState(q);
                // The line stops at the first spot that steps more than one block up or down, is
                // blocked or wet, or is not on sturdy ground. Everything gathered so far is kept.
                if (Math.abs(q.getY() - vorige) > 1 || !(s.isAir() || s.canBeReplaced())
                        || !s.getFluidState().isEmpty() || !level.getBlockState(q.below()).is(GROND)
                        || !draagt(level, q.below())) break;
                plekken.add(q);
                vorige = q.getY();
            }
            // Fewer than three spots means no hedge.
            if (plekken.size() < 3) return false;
            BlockPos a = plekken.getFirst(), b = plekken.getLast();
            // The building check spans the line's bounding box plus one block, from two below to
            // three above the first spot's height.
            if (BouwRuimte.touchesBuilding(level, Math.min(a.getX(), b.getX()) - 1, a.getY() - 2,
                    Math.min(a.getZ(), b.getZ()) - 1, Math.max(a.getX(), b.getX()) + 1, a.getY() + 3,
                    Math.max(a.getZ(), b.getZ()) + 1)) return false;
            BlockState pluis = blad("pluizenboom_bladeren", Blocks.CHERRY_LEAVES);
            BlockState bloesem = blad("guhbloesem_leaves", Blocks.CHERRY_LEAVES);
            for (int i = 0; i < plekken.size(); i++) {
                BlockPos q = plekken.get(i);
                // Each block is blossom leaves 28% of the time, fluffy leaves otherwise.
                level.setBlock(q, random.nextFloat() < 0.28F ? bloesem : pluis, 2);
                // soms een tweede laag, nooit op de uiteinden
                if (i > 0 && i < plekken.size() - 1 && random.nextFloat() < 0.22F
                        && level.getBlockState(q.above()).isAir())
                    level.setBlock(q.above(), random.nextFloat() < 0.4F ? bloesem : pluis, 2);
            }
            // Guh-bloemen op de open eindjes
            BlockState[] bloemen = guhBloemen();
            // The two ends are the spots just before the first and just past the last position
            // along the line. Each gets a flower 60% of the time, at its own ground height.
            for (BlockPos eind : List.of(a.relative(richting.getOpposite()),
                    b.relative(richting))) {
                if (random.nextFloat() < 0.6F) {
                    BlockPos q = new BlockPos(eind.getX(), grond(level, eind.getX(), eind.getZ()) + 1,
                            eind.getZ());
                    plant(level, q, bloemen[random.nextInt(bloemen.length)]);
                }
            }
            return true;
        }
    }

    /** Lappen gatenkaas en kaasmos op het kaasoppervlak. */
    public static class Kaaslappendeken extends Feature<NoneFeatureConfiguration> {
        public Kaaslappendeken() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            long zaad = level.getSeed();
            Ruis r = ruis(zaad);
            BlockState gatenkaas = blok("gatenkaas", Blocks.YELLOW_TERRACOTTA);
            BlockState kaasmos = blok("kaasmos", Blocks.MOSS_BLOCK);
            BlockState tapijt = blok("kaasmos_tapijt", Blocks.MOSS_CARPET);
            BlockState bloem = blok("kaasbloem", Blocks.DANDELION);
            Block knabbels = Bio.blok("block_of_kaasknabbels", Blocks.YELLOW_WOOL);

            int x0 = context.origin().getX() & ~0xF, z0 = context.origin().getZ() & ~0xF;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean iets = false;
            for (int dx = 0; dx < 16; dx++)
                for (int dz = 0; dz < 16; dz++) {
                    int x = x0 + dx, z = z0 + dz;
                    // The same hash fray is added to both noises, so a column is nudged the same
                    // way for both.
                    double rafel = (hash(zaad, x, z, 31) - 0.5) * 0.08;
                    double a = r.kaas1().getValue(x / 17.0, z / 17.0) + rafel;
                    double b = r.kaas2().getValue(x / 13.0 + 50.0, z / 13.0 - 20.0) + rafel;
                    // The holey-cheese noise (scale 17) wins over the moss noise (scale 13). Moss
                    // appears only where the cheese value is at most 0.46.
                    BlockState lap = a > 0.46 ? gatenkaas : (b > 0.50 ? kaasmos : null);
                    if (lap == null) continue;
                    // alleen op kaasknabbels of roze wol in de kaasbiomes
                    int y = top(level, x, z);
                    p.set(x, y, z);
                    BlockState oud = level.getBlockState(p);
                    // Only the top block is replaced, and only when it is kaasknabbels or pink
                    // wool inside a cheese biome.
                    if ((oud.is(knabbels) || oud.is(Blocks.PINK_WOOL))
                            && level.getBiome(p).is(KAAS_BIOMES)) {
                        level.setBlock(p, lap, 2);
                        // Where the cheese value is above 0.56 and the block below is
                        // kaasknabbels, that block becomes holey cheese as well, two layers deep.
                        if (lap == gatenkaas && a > 0.56
                                && level.getBlockState(p.set(x, y - 1, z)).is(knabbels))
                            level.setBlock(p, lap, 2); // twee lagen dik
                        iets = true;
                        if (lap == kaasmos) {
                            // One hash per column decides the cover on moss: below 0.16 carpet,
                            // 0.16 to 0.24 a flower, otherwise nothing.
                            double kans = hash(zaad, x, z, 32);
                            p.set(x, y + 1, z);
                            if (kans < 0.16) plant(level, p, tapijt);
                            else if (kans < 0.24) plant(level, p, bloem);
                        }
                    }
                }
            return iets;
        }
    }

    /** Een klein plasje kaassaus. */
    public static class Kaasplasje extends Feature<NoneFeatureConfiguration> {
        public Kaasplasje() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            int cx = context.origin().getX(), cz = context.origin().getZ();
            int y0 = top(level, cx, cz);
            BlockPos midden = new BlockPos(cx, y0, cz);
            List<BlockPos> plas = new ArrayList<>(List.of(midden));
            Set<BlockPos> in = new HashSet<>(plas);
            // The target size is 3 to 8. With at most 30 tries some pools stay smaller.
            int doel = 3 + random.nextInt(6);
            for (int poging = 0; poging < 30 && plas.size() < doel; poging++) {
                BlockPos n = plas.get(random.nextInt(plas.size()))
                        .relative(Direction.Plane.HORIZONTAL.getRandomDirection(random));
                // Each new cell must be a neighbour of a pool cell and stay within 2 blocks of the
                // centre in x and z, so the pool fits a 5×5 square. The HashSet drops duplicates.
                if (Math.abs(n.getX() - cx) <= 2 && Math.abs(n.getZ() - cz) <= 2 && in.add(n)) plas.add(n);
            }
            // vlak en op de grond, en ongebroken rond - anders loopt de saus weg
            for (BlockPos q : plas) {
                // Every pool cell must be ground at exactly y0 on a sturdy block.
                if (top(level, q.getX(), q.getZ()) != y0 || !level.getBlockState(q).is(GROND)
                        || !draagt(level, q.below()))
                    return false;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos n = q.relative(d);
                    // Every neighbour outside the pool must be sturdy and not lower than y0, so
                    // the sauce has no edge to run over.
                    if (!in.contains(n) && (top(level, n.getX(), n.getZ()) < y0 || !draagt(level, n)))
                        return false;
                }
            }
            if (BouwRuimte.touchesBuilding(level, cx - 3, y0 - 2, cz - 3, cx + 3, y0 + 3, cz + 3))
                return false;
            BlockState saus = blok("kaas_saus", Blocks.WATER);
            BlockState kaasmos = blok("kaasmos", Blocks.MOSS_BLOCK);
            Block knabbels = Bio.blok("block_of_kaasknabbels", Blocks.YELLOW_WOOL);
            // The sauce goes into the ground layer itself, at y0, not on top of it.
            for (BlockPos q : plas) level.setBlock(q, saus, 2);
            for (BlockPos q : plas)
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos n = q.relative(d);
                    // Each neighbouring kaasknabbels block at y0 gets a 30% chance to become moss.
                    // A neighbour shared by two pool cells gets two chances.
                    if (!in.contains(n) && random.nextFloat() < 0.3F
                            && level.getBlockState(n).is(knabbels) && top(level, n.getX(), n.getZ()) == y0)
                        level.setBlock(n, kaasmos, 2);
                }
            return true;
        }
    }

    /** Een meertje in de vorm van een hartje, met hartjeslelies erop. */
    public static class Hartjesmeertje extends Feature<NoneFeatureConfiguration> {
        public Hartjesmeertje() {
            super(NoneFeatureConfiguration.CODEC);
        }

        /** De klassieke hartkromme: (u² + v² - 1)³ - u²v³ ≤ 0. */
        static boolean inHart(double u, double v) {
            // Evaluates (u²+v²-1)³ - u²v³. Example: the origin gives (-1)³ - 0 = -1 ≤ 0, so it is
            // inside, and u=0, v=1.5 gives 1.25³ - 0 ≈ 1.95, so it is outside.
            double a = u * u + v * v - 1.0;
            return a * a * a - u * u * v * v * v <= 0.0;
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            int cx = context.origin().getX(), cz = context.origin().getZ();
            int y0 = top(level, cx, cz);
            // Scale s in [5, 6.5); R = ceil(1.3 s)+1 is 8 or 10, so the grid is 17 or 21 wide.
            double s = 5.0 + random.nextDouble() * 1.5; // formaat
            int draai = random.nextInt(4); // ligging
            int R = (int) Math.ceil(1.3 * s) + 1;
            int n = 2 * R + 1;
            int[][] soort = new int[n][n]; // 0 niets, 1 ondiep water, 2 diep water, 3 bloemenrand
            for (int dx = -R; dx <= R; dx++)
                for (int dz = -R; dz <= R; dz++) {
                    // draai picks one of four quarter-turn rotations by remapping dx and dz, so
                    // the heart can face any horizontal direction.
                    int rx = switch (draai) {
                        case 0 -> dx;
                        case 1 -> dz;
                        case 2 -> -dx;
                        default -> -dz;
                    }, rz = switch (draai) {
                        case 0 -> dz;
                        case 1 -> -dx;
                        case 2 -> -dz;
                        default -> dx;
                    };
                    // Flips and shifts v by 0.12, which moves the heart a little within the grid.
                    // Dividing by 0.55 gives a heart 0.55 times the size for the deep water.
                    double u = rx / s, v = -rz / s + 0.12;
                    soort[dx + R][dz + R] = inHart(u / 0.55, v / 0.55) ? 2 : (inHart(u, v) ? 1 : 0);
                }
            // de rand van het water: bloemen op het land net langs de oever
            for (int i = 1; i < n - 1; i++)
                for (int j = 1; j < n - 1; j++) if (soort[i][j] == 0)
                    for (int a = -1; a <= 1 && soort[i][j] == 0; a++)
                        for (int b = -1; b <= 1; b++)
                            if (soort[i + a][j + b] == 1 || soort[i + a][j + b] == 2) {
                                soort[i][j] = 3;
                                break;
                            }
            if (BouwRuimte.touchesBuilding(level, cx - R, y0 - 3, cz - R, cx + R, y0 + 4, cz + R))
                return false;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // eerst alles controleren: vlak, op de grond, met een bodem onder het water
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++) {
                    // Land cells beyond the border (0) are never checked or touched.
                    if (soort[i][j] == 0) continue;
                    int x = cx + i - R, z = cz + j - R;
                    int h = top(level, x, z);
                    // Every water and border cell must be ground, with its top between y0 and
                    // y0+2. One failure aborts before any write.
                    if (!level.getBlockState(p.set(x, h, z)).is(GROND)
                            || h < y0 || h > y0 + 2) return false;
                    // Water cells also need a sturdy block at the depth the floor will go to.
                    if (soort[i][j] != 3) {
                        int diep = soort[i][j] == 2 ? 2 : 1;
                        if (!draagt(level, p.set(x, y0 - diep, z))) return false;
                    }
                }
            // dan graven
            BlockState water = Blocks.WATER.defaultBlockState();
            BlockState zand = ROZE_ZAND.get().defaultBlockState();
            BlockState lelie = blok("guh_waterlelie", Blocks.LILY_PAD);
            BlockState hartje = HARTJESLELIE.get().defaultBlockState();
            BlockState[] rand = {
                    blok("roze_guhbloem", Blocks.PINK_TULIP), blok("knabbelroos", Blocks.ALLIUM),
                    blok("roze_guhbloem", Blocks.PINK_TULIP), Blocks.PINK_TULIP.defaultBlockState(),
                    blok("guhoortjes", Blocks.AZURE_BLUET)};
            int hartjes = 0;
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++) {
                    int x = cx + i - R, z = cz + j - R;
                    if (soort[i][j] == 1 || soort[i][j] == 2) {
                        int diep = soort[i][j] == 2 ? 2 : 1;
                        // Clears three blocks above, fills water from y0 down, and lays a
                        // pink-sand floor at y0-diep.
                        for (int y = y0 + 3; y > y0; y--)
                            level.setBlock(p.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                        for (int k = 0; k < diep; k++) level.setBlock(p.set(x, y0 - k, z), water, 2);
                        level.setBlock(p.set(x, y0 - diep, z), zand, 2);
                        float f = random.nextFloat();
                        // Each water cell has a 7% chance of a heart lily while fewer than six
                        // have been placed, and otherwise a 6% chance of a plain lily (f between
                        // 0.07 and 0.13). Once six hearts exist, draws below 0.07 give nothing.
                        if (f < 0.07F && hartjes < 6) { // hoogstens zes hartjes
                            level.setBlock(p.set(x, y0 + 1, z), hartje, 2);
                            hartjes++;
                        } else if (f < 0.13F) level.setBlock(p.set(x, y0 + 1, z), lelie, 2);
                    } else if (soort[i][j] == 3) {
                        int h = top(level, x, z);
                        p.set(x, h + 1, z);
                        // bijna overal een bloem op de rand
                        BlockState b = rand[(int) (hash(level.getSeed(), x, z, 41) * rand.length)];
                        if (random.nextFloat() < 0.92F) {
                            // On 92% of border cells the spot above ground is cleared first and
                            // the chosen flower planted. If that flower cannot survive there, the
                            // pink Guh flower is tried.
                            if (!level.getBlockState(p).isAir())
                                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                            if (!plant(level, p, b))
                                plant(level, p, rand[0]); // roze guhbloem als noodnopje
                        }
                    }
                }
            // minstens één hartje, anders is het geen hartjesmeertje
            if (hartjes == 0) level.setBlock(new BlockPos(cx, y0 + 1, cz), hartje, 2);
            return true;
        }
    }

    /** De regenboogheuvels: gekleurde banden in de flanken van steile heuvels. */
    public static class Regenboogheuvels extends Feature<NoneFeatureConfiguration> {
        public Regenboogheuvels() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            long zaad = level.getSeed();
            Ruis r = ruis(zaad);
            int x0 = context.origin().getX() & ~0xF, z0 = context.origin().getZ() & ~0xF;
            // snel voorwerk: vijf punten van de chunk testen; ver van de heuvels niets doen
            boolean dichtbij = false;
            // Samples the four corners and the middle against 0.55, a little under the real 0.60
            // cut-off, so chunks that only touch a band at an edge still go on to the full scan.
            for (int[] c : new int[][]{{0, 0}, {15, 0}, {0, 15}, {15, 15}, {8, 8}})
                dichtbij |= r.regen().getValue((x0 + c[0]) / 320.0, (z0 + c[1]) / 320.0) > 0.60 - 0.05;
            if (!dichtbij) return false;
            // An 18×18 height grid with a one-column margin gives every column in the chunk its
            // four horizontal neighbours.
            int[][] hoogte = new int[18][18];
            for (int i = 0; i < 18; i++)
                for (int j = 0; j < 18; j++) hoogte[i][j] = grond(level, x0 + i - 1, z0 + j - 1);
            BlockState[] banden = r.banden();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean iets = false;
            for (int dx = 0; dx < 16; dx++)
                for (int dz = 0; dz < 16; dz++) {
                    int x = x0 + dx, z = z0 + dz, i = dx + 1, j = dz + 1;
                    int h = hoogte[i][j];
                    double v = r.regen().getValue(x / 320.0, z / 320.0)
                            + (hash(zaad, x, z, 51) - 0.5) * 0.04;
                    // The real cut-off, with ±0.02 of hash fray.
                    if (v < 0.60) continue;
                    // laag is the lowest horizontal neighbour. The column needs a drop of at least
                    // 2 to it and a rainbow biome.
                    int laag = Math.min(Math.min(hoogte[i - 1][j], hoogte[i + 1][j]),
                            Math.min(hoogte[i][j - 1], hoogte[i][j + 1]));
                    if (h - laag < 2 || !level.getBiome(p.set(x, h, z)).is(REGENBOOG_BIOMES)) continue;
                    // A second noise shifts the bands by -3 to +3 blocks, so the stripes wave
                    // gently instead of lying flat.
                    int golf = (int) Math.round(r.golf().getValue(x / 52.0, z / 52.0) * 3.0);
                    // Walks from the surface down to just above the lowest neighbour, at most 14
                    // blocks.
                    for (int y = h; y > laag && y > h - 14; y--) {
                        // alleen blokken op de flank, die van opzij zichtbaar zijn
                        boolean open = hoogte[i - 1][j] < y || hoogte[i + 1][j] < y
                                || hoogte[i][j - 1] < y || hoogte[i][j + 1] < y;
                        if (!open) continue;
                        BlockState s = level.getBlockState(p.set(x, y, z));
                        // Falling blocks tagged as ground are kept, so sand is never replaced.
                        if (!s.is(GROND) || s.getBlock() instanceof FallingBlock) continue;
                        // floorMod keeps the index in 0 to 63 for any y. Example: y=70 with
                        // golf=-2 gives 68 mod 64 = 4.
                        level.setBlock(p, banden[Math.floorMod(y + golf, banden.length)], 2);
                        iets = true;
                    }
                }
            return iets;
        }
    }

    /** Toplaag van de bloemenvallei: wol en kaasknabbels op het oppervlak
     * worden grasgrond, op enkele open vlekken na. */
    public static class BloemenvalleiGrond extends Feature<NoneFeatureConfiguration> {
        public BloemenvalleiGrond() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            long zaad = level.getSeed();
            Ruis r = ruis(zaad);
            BlockState gras = Blocks.GRASS_BLOCK.defaultBlockState();
            Block knabbels = Bio.blok("block_of_kaasknabbels", Blocks.YELLOW_WOOL);
            int x0 = context.origin().getX() & ~0xF, z0 = context.origin().getZ() & ~0xF;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            boolean iets = false;
            for (int dx = 0; dx < 16; dx++)
                for (int dz = 0; dz < 16; dz++) {
                    int x = x0 + dx, z = z0 + dz;
                    int y = top(level, x, z);
                    BlockState s = level.getBlockState(p.set(x, y, z));
                    // de gewone oppervlakteblokken
                    if (!(s.is(Blocks.PINK_WOOL) || s.is(Blocks.MAGENTA_WOOL)
                            || s.is(Blocks.WHITE_WOOL) || s.is(Blocks.WHITE_TERRACOTTA)
                            || s.is(Blocks.PINK_CONCRETE_POWDER) || s.is(knabbels))) continue;
                    if (!level.getBiome(p).is(BLOEMENVALLEI)) continue;
                    // Reuses the patch noise at another scale and offset. Columns under -0.62
                    // (with ±0.05 fray) stay bare, so only the lowest values leave a patch
                    // uncovered.
                    if (r.vlek().getValue(x / 21.0 + 77.0, z / 21.0 - 13.0)
                            + (hash(zaad, x, z, 61) - 0.5) * 0.10 < -0.62) continue;
                    level.setBlock(p, gras, 2);
                    iets = true;
                }
            return iets;
        }
    }

    /** Een roze schelpje - strandversiering. */
    public static class Schelpje extends VegetationBlock {
        /**
         * The codec rebuilds the block from its properties alone, as simpleCodec does for blocks
         * with no other data.
         */
        public static final MapCodec<Schelpje> CODEC = simpleCodec(Schelpje::new);
        /**
         * A 10×2×10 pixel slab centred in the block.
         */
        private static final VoxelShape SHAPE = Block.box(3.0, 0.0, 3.0, 13.0, 2.0, 13.0);

        public Schelpje(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends VegetationBlock> codec() {
            return CODEC;
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            // Unlike vanilla vegetation, which checks for dirt-like soil, a shell stands on any
            // block with a sturdy top face.
            return state.isFaceSturdy(level, pos, Direction.UP);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                      CollisionContext context) {
            // The shape is moved by the state's random XZ offset, so the outline lines up with the
            // shifted model.
            return SHAPE.move(state.getOffset(pos));
        }
    }

    /** Waterlelie met een hartje erop, die af en toe een hartjesdeeltje geeft. */
    public static class Hartjeslelie extends LilyPadBlock {
        /**
         * Same simpleCodec pattern as Schelpje.
         */
        public static final MapCodec<Hartjeslelie> CODEC = simpleCodec(Hartjeslelie::new);

        public Hartjeslelie(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public MapCodec<LilyPadBlock> codec() {
            // The double cast is needed because LilyPadBlock's codec() must return a codec of
            // LilyPadBlock. The codec still builds Hartjeslelie instances.
            return (MapCodec<LilyPadBlock>) (MapCodec<?>) CODEC;
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // af en toe een hartje dat boven de lelie opstijgt
            if (random.nextInt(14) == 0)
                level.addParticle(TheehuisFeature.GEZELLIG_HARTJE.get(),
                        pos.getX() + 0.2 + random.nextDouble() * 0.6,
                        pos.getY() + 0.25,
                        pos.getZ() + 0.2 + random.nextDouble() * 0.6,
                        0.0, 0.02, 0.0);
        }
    }
}
