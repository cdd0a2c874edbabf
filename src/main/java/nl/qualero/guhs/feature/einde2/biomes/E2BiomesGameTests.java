package nl.qualero.guhs.feature.einde2.biomes;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;

import org.slf4j.Logger;

/**
 * Gametests voor de buitenbiomes van de Guheinde: het terrein, de verdeling van de
 * biomes, de structuren, de features en de nieuwe blokken en items.
 */
public class E2BiomesGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String EMPTY = "empty";
    private static final String KAMER = "einde2_biomes_test_kamer";
    private static final String BATCH = "einde2_biomes";
    /**
     * Fixed seeds keep every measurement the same on each run. The streken test divides by
     * SEEDS.length, so adding a seed changes that mean.
     */
    private static final long[] SEEDS = {21400101L, 21400102L, 21400103L, 21400104L, 21400105L};
    /**
     * The room is 33 blocks wide (0 to 32), so x and z 16 are its middle column. Y 7 is the level
     * the ground features here are placed at.
     */
    private static final BlockPos MIDDEN = new BlockPos(16, 7, 16);
    /** De breedte van de testkamer in blokken. */
    private static final int KAMER_BREED = 33;

    /**
     * Het terrein blijft gelijk aan dat van de oude noise settings met guhs:guheinde als
     * enige biome: dezelfde hoogte en, bij een deel van de punten, dezelfde kolom.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 600)
    public static void einde2BiomesTerreinGelijk(GameTestHelper helper) {
        RegistryAccess toegang = helper.getLevel().registryAccess();
        Holder<NoiseGeneratorSettings> oud = toegang.lookupOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(ResourceKey.create(Registries.NOISE_SETTINGS, Guhs.id("einde2_biomes_oud")));
        Holder<NoiseGeneratorSettings> nieuw = toegang.lookupOrThrow(Registries.NOISE_SETTINGS)
                .getOrThrow(ResourceKey.create(Registries.NOISE_SETTINGS, Guhs.id("guheinde")));
        helper.assertTrue(oud.value().noiseSettings().equals(nieuw.value().noiseSettings()),
                "the noise size is the same");
        helper.assertTrue(oud.value().defaultBlock() == nieuw.value().defaultBlock(),
                "the default block is the same");

        for (long seed : new long[]{SEEDS[0], SEEDS[1]}) {
            Einde2Test.Wereld wereld = Einde2Test.wereld(helper, seed);
            // De oude generator: de oude noise settings, guhs:guheinde als enige biome.
            NoiseBasedChunkGenerator oudeGen = new NoiseBasedChunkGenerator(
                    new FixedBiomeSource(toegang.lookupOrThrow(Registries.BIOME).getOrThrow(Einde2Ids.GUHEINDE)), oud);
            // The old RandomState uses the same seed as the dimension, so a height difference
            // comes from the settings, not from the noise seed.
            RandomState oudRandom = RandomState.create(oud.value(), toegang.lookupOrThrow(Registries.NOISE), seed);
            // A fixed seed keeps the 200 points the same on every run and for both world seeds.
            Random rand = new Random(21_400_150L);
            int grond = 0;
            for (int i = 0; i < 200; i++) {
                // De eerste veertig punten dicht bij het midden, de rest verder weg.
                int reikwijdte = i < 40 ? 300 : 4200;
                // nextInt(2r) - r gives -r to r-1. With r 300 that is -300 to 299.
                int x = rand.nextInt(2 * reikwijdte) - reikwijdte;
                int z = rand.nextInt(2 * reikwijdte) - reikwijdte;
                int a = oudeGen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, wereld.hoogte(), oudRandom);
                int b = wereld.generator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                        wereld.hoogte(), wereld.random());
                helper.assertTrue(a == b, "seed " + seed + ": the height at " + x + "," + z
                        + " moved: " + a + " -> " + b);
                // A height at the bottom of the world means the column is empty void. Such points
                // only take part in the height check.
                if (a > wereld.hoogte().getMinY()) {
                    grond++;
                    // Every fifth point with terrain also gets a full column check, so the 40
                    // ground points required below give at least eight columns.
                    if (grond % 5 == 0) {
                        NoiseColumn kolomA = oudeGen.getBaseColumn(x, z, wereld.hoogte(), oudRandom);
                        NoiseColumn kolomB = wereld.generator().getBaseColumn(x, z, wereld.hoogte(), wereld.random());
                        // Only air against non-air is compared, so surface blocks that differ per
                        // biome do not fail the test. The terrain's shape must match from the
                        // bottom of the world up to y 127.
                        for (int y = wereld.hoogte().getMinY(); y < 128; y++) {
                            helper.assertTrue(kolomA.getBlock(y).isAir() == kolomB.getBlock(y).isAir(),
                                    "seed " + seed + ": the column at " + x + "," + z + " differs at y " + y);
                        }
                    }
                }
            }
            // At least 40 of the 200 points need terrain, else a pass could rest on comparing
            // mostly empty void.
            helper.assertTrue(grond >= 40, "seed " + seed + ": enough of the 200 points have terrain"
                    + " to mean something: " + grond);
        }
        helper.succeed();
    }

    /**
     * aantal follows index(): 0 is the middle, 1 and 2 the common biomes, 3 to 6 the rare ones.
     * deel divides by totaal, the number of counted cells, so the seven shares add up to 1.
     */
    private record Streken(int[] aantal, int totaal, double typisch, int stukken) {
        double deel(int k) {
            return (double) aantal[k] / totaal;
        }
        /** De zeldzame vier samen. */
        double zeldzaam() {
            return deel(3) + deel(4) + deel(5) + deel(6);
        }
    }

    private interface Kiezer {
        /**
         * Takes block coordinates and must return an index from 0 to 6.
         */
        int kies(int x, int z);
    }

    /**
     * Meet het veld op een raster van 16 blokken: wat binnen 1000 of buiten 4000 blokken
     * van het midden ligt telt niet mee. Geeft het aandeel van elke biome, het aantal
     * zeldzame vlekken en de typische doorsnee van zo'n vlek.
     */
    private static Streken meet(Kiezer kiesIndex) {
        int stap = 16;
        // 250 steps of 16 blocks each way give a 501 by 501 grid from -4000 to 4000, just reaching
        // the outer edge of the ring.
        int pool = 250, n = 2 * pool + 1;
        byte[][] traject = new byte[n][n];
        int[] aantal = new int[7];
        int totaal = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Cell i,j stands for blocks (i-250)·16, (j-250)·16, so cell 250,250 is 0,0.
                int x = (i - pool) * stap, z = (j - pool) * stap;
                double afstand = Math.sqrt((double) x * x + (double) z * z);
                // Only the ring from 1000 to 4000 blocks counts towards the shares and the
                // patches.
                if (afstand < 1000 || afstand > 4000) {
                    // -1 fits in a byte and is below 3, so both the share count and the patch
                    // search skip these cells.
                    traject[i][j] = -1;     // niet in de telling
                    continue;
                }
                traject[i][j] = (byte) kiesIndex.kies(x, z);
                // aantal has seven slots, so an index outside 0 to 6 throws here.
                aantal[traject[i][j]]++;
                totaal++;
            }
        }
        // De samenhangende vlekken van de zeldzame biomes; de typische vlek is die waarbij
        // de helft van hun oppervlakte bereikt is, met doorsnee 2·√(A/π).
        List<Integer> vlekken = new ArrayList<>();
        boolean[][] gezien = new boolean[n][n];
        ArrayDeque<int[]> rij = new ArrayDeque<>();
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                // Values below 3 are the excluded -1 cells, the middle and the two common biomes.
                // Only indices 3 to 6 start a patch.
                if (traject[i][j] < 3 || gezien[i][j]) continue;
                int soort = traject[i][j], cellen = 0;
                // A cell is marked when it is queued, not when it is polled, so no cell is counted
                // twice.
                gezien[i][j] = true;
                rij.add(new int[]{i, j});
                while (!rij.isEmpty()) {
                    int[] c = rij.poll();
                    cellen++;
                    for (int[] r : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        int a = c[0] + r[0], b = c[1] + r[1];
                        // Only four-way neighbours of the same biome join a patch. Two different
                        // rare biomes that touch count as separate patches, and diagonal contact
                        // joins nothing.
                        if (a >= 0 && b >= 0 && a < n && b < n && !gezien[a][b] && traject[a][b] == soort) {
                            gezien[a][b] = true;
                            rij.add(new int[]{a, b});
                        }
                    }
                }
                vlekken.add(cellen);
            }
        vlekken.sort(Comparator.naturalOrder());
        long alle = vlekken.stream().mapToLong(Integer::longValue).sum();
        double typisch = 0;
        long som = 0;
        for (int cellen : vlekken) {
            som += cellen;
            // The list runs from small to large, so this picks the first patch size at which the
            // running area reaches half of all rare area. With no rare patches the loop never runs
            // and typisch stays 0, which fails the 100–500 check.
            if (som * 2 >= alle) {
                // Each grid cell stands for 16 by 16 blocks. A patch of 100 cells covers 25,600
                // blocks and gets a diameter of 2·√(25600/π), about 180 blocks.
                typisch = 2 * Math.sqrt((double) cellen * 16 * 16 / Math.PI);
                break;
            }
        }
        // stukken counts the patches of all four rare biomes together.
        return new Streken(aantal, totaal, typisch, vlekken.size());
    }

    /** Index volgens Einde2Ids.BUITEN plus één; 0 is guhs:guheinde. */
    private static int index(Holder<Biome> biome) {
        // BUITEN entry k gets index k+1. Since aantal holds seven slots, BUITEN may hold at most
        // six biomes.
        if (biome.is(Einde2Ids.GUHEINDE)) return 0;
        for (int k = 0; k < Einde2Ids.BUITEN.size(); k++)
            if (biome.is(Einde2Ids.BUITEN.get(k))) return k + 1;
        // A biome outside the seven fails the test loudly instead of being counted in a wrong
        // slot.
        throw new IllegalStateException("a biome that is not the Guheinde's: " + biome);
    }

    /**
     * De verdeling van de zeven biomes over vijf seeds: het midden blijft guhs:guheinde,
     * de twee gewone beslaan elk minstens een kwart van de buitengrond, de vier zeldzame
     * elk minstens 1% en samen 8–18%, en een zeldzame vlek is typisch 100–500 blokken breed.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 1200)
    public static void einde2BiomesStreken(GameTestHelper helper) {
        double typischTotaal = 0;
        for (long seed : SEEDS) {
            Einde2Test.Wereld wereld = Einde2Test.wereld(helper, seed);
            helper.assertTrue(wereld.generator().getBiomeSource() instanceof GuheindeBiomeSource,
                    "the dimension has the biome source guhs:guheinde_biomes");
            // Seven possible biomes match the seven slots of the share count.
            helper.assertTrue(wereld.generator().getBiomeSource().possibleBiomes().size() == 7,
                    "seven possible biomes");

            // Binnen de duizend blokken guhs:guheinde, daarbuiten een buitenbiome.
            for (int[] pt : new int[][]{{0, 0}, {300, -200}, {-640, 640}, {900, 100}, {0, -950}})
                helper.assertTrue(Einde2Test.biome(wereld, pt[0], pt[1]).is(Einde2Ids.GUHEINDE),
                        "seed " + seed + ": the middle stays guhs:guheinde at " + pt[0] + "," + pt[1]);
            // The point -700,700 lies about 990 blocks out and the inner point 0,-950 lies 950
            // out. Together these checks put the edge of the middle between those two distances,
            // below the 1000 the comment names.
            for (int[] pt : new int[][]{{1000, 0}, {-700, 700}, {0, 2400}, {-3000, -3000}})
                helper.assertTrue(!Einde2Test.biome(wereld, pt[0], pt[1]).is(Einde2Ids.GUHEINDE),
                        "seed " + seed + ": an outer biome at " + pt[0] + "," + pt[1]);

            Streken s = meet((x, z) -> index(Einde2Test.biome(wereld, x, z)));
            LOGGER.info("einde2_biomes: seed {}: gewoon {} / {} %, zeldzaam {} / {} / {} / {} % (together {} %),"
                            + " {} rare patches, typically {} blocks across",
                    seed, pct(s.deel(1)), pct(s.deel(2)), pct(s.deel(3)), pct(s.deel(4)), pct(s.deel(5)),
                    pct(s.deel(6)), pct(s.zeldzaam()), s.stukken(), (int) s.typisch());

            // The ring starts at 1000 blocks, so any guhs:guheinde sample there means the middle
            // reaches too far.
            helper.assertTrue(s.aantal()[0] == 0, "seed " + seed + ": no guhs:guheinde beyond 1000 blocks");
            for (int k = 1; k <= 2; k++)
                helper.assertTrue(s.deel(k) >= 0.25, "seed " + seed + ": common biome "
                        + Einde2Ids.BUITEN.get(k - 1).identifier() + " takes " + pct(s.deel(k)) + " %");
            for (int k = 3; k <= 6; k++)
                helper.assertTrue(s.deel(k) >= 0.01, "seed " + seed + ": rare biome "
                        + Einde2Ids.BUITEN.get(k - 1).identifier() + " takes " + pct(s.deel(k)) + " %");
            helper.assertTrue(s.zeldzaam() >= 0.08 && s.zeldzaam() <= 0.18,
                    "seed " + seed + ": the rare biomes take " + pct(s.zeldzaam()) + " % together");
            helper.assertTrue(s.typisch() >= 100 && s.typisch() <= 500, "seed " + seed
                    + ": a rare patch is typically " + (int) s.typisch() + " blocks across");
            // Each seed adds a fifth of its typical width, so after the loop typischTotaal is the
            // mean over SEEDS.
            typischTotaal += s.typisch() / SEEDS.length;

            // Een kolom is van onder tot boven één biome.
            Random rand = new Random(seed);
            for (int i = 0; i < 60; i++) {
                // Range -4000 to 3999 on both axes, so the middle is sampled too.
                int x = rand.nextInt(8000) - 4000, z = rand.nextInt(8000) - 4000;
                // Noise biome coordinates go in steps of four blocks. The shift rounds down, so -5
                // becomes -2, and quart y 0 and 60 are block heights 0 and 240.
                Holder<Biome> laag = wereld.generator().getBiomeSource()
                        .getNoiseBiome(x >> 2, 0, z >> 2, wereld.random().sampler());
                Holder<Biome> hoog = wereld.generator().getBiomeSource()
                        .getNoiseBiome(x >> 2, 60, z >> 2, wereld.random().sampler());
                helper.assertTrue(laag.equals(hoog), "seed " + seed + ": the column at " + x + "," + z
                        + " is one biome");
            }
        }
        // Gemiddeld over de vijf seeds is een zeldzame vlek typisch 150–400 blokken breed.
        helper.assertTrue(typischTotaal >= 150 && typischTotaal <= 400, "over the five seeds a rare patch"
                + " is typically " + (int) typischTotaal + " blocks across (150-400)");
        // De keuze van GuheindeBiomeSource.kies zelf, op vaste invoer.
        helper.assertTrue(GuheindeBiomeSource.kies(10_000, 960, 0.9, 0.9, 0.55) == 0, "inside the middle: midden");
        helper.assertTrue(GuheindeBiomeSource.kies(4_000_000, 960, 0.2, 0.1, 0.55) == 1
                && GuheindeBiomeSource.kies(4_000_000, 960, -0.2, -0.5, 0.55) == 2, "the common two by the sign of streek");
        helper.assertTrue(GuheindeBiomeSource.kies(4_000_000, 960, 0.2, 0.6, 0.55) == 3
                && GuheindeBiomeSource.kies(4_000_000, 960, -0.2, 0.6, 0.55) == 4
                && GuheindeBiomeSource.kies(4_000_000, 960, 0.2, -0.6, 0.55) == 5
                && GuheindeBiomeSource.kies(4_000_000, 960, -0.2, -0.6, 0.55) == 6,
                "the rare four by the two signs: kruimelwolken and kristalkaasklippen lie in gatenkaasheuvels country");
        helper.succeed();
    }

    private static String pct(double deel) {
        // Locale.ROOT keeps a point as decimal separator whatever the server's locale. 0.1234
        // gives "12.3".
        return String.format(java.util.Locale.ROOT, "%.1f", deel * 100);
    }

    /**
     * De structuren: de Mika-vesting en de Terugpoort staan in de tag `has_structure/` van
     * elke buitenbiome en van guhs:guheinde, houden hun rooster, en de bouwwerken in de
     * leegte kloppen.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BiomesStructuren(GameTestHelper helper) {
        RegistryAccess toegang = helper.getLevel().registryAccess();
        for (String naam : new String[]{"mika_vesting", "guheinde_terugpoort"}) {
            TagKey<Biome> tag = TagKey.create(Registries.BIOME, Guhs.id("has_structure/" + naam));
            for (ResourceKey<Biome> biome : Einde2Ids.BUITEN)
                helper.assertTrue(toegang.lookupOrThrow(Registries.BIOME).getOrThrow(biome).is(tag),
                        naam + " still generates in " + biome.identifier());
            // guhs:guheinde must keep both tags as well, next to every outer biome.
            helper.assertTrue(toegang.lookupOrThrow(Registries.BIOME).getOrThrow(Einde2Ids.GUHEINDE).is(tag),
                    naam + " keeps guhs:guheinde (old chunks)");
        }
        // Het rooster: de Mika-vesting 20 / 8, de Terugpoort 24 / 10.
        StructureSet vesting = toegang.lookupOrThrow(Registries.STRUCTURE_SET)
                .getValue(Guhs.id("mika_vesting"));
        StructureSet poort = toegang.lookupOrThrow(Registries.STRUCTURE_SET)
                .getValue(Guhs.id("guheinde_terugpoort"));
        // The null check comes first, because getValue gives null for an unknown id. The pattern
        // binds only when the placement is a RandomSpreadStructurePlacement.
        helper.assertTrue(vesting != null
                        && vesting.placement() instanceof net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement v
                        && v.spacing() == 20 && v.separation() == 8,
                "the vesting keeps its grid (20 / 8)");
        helper.assertTrue(poort != null
                        && poort.placement() instanceof net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement p
                        && p.spacing() == 24 && p.separation() == 10,
                "the terugpoort keeps its grid (24 / 10)");
        // De bouwwerken in de leegte.
        for (String structuur : new String[]{"omashguh", "westelijke_luchttempel", "vuurtempel_roku",
                "kyoshi_dorp", "bibliotheek_wan_shi_guh", "leegtehaven"})
            Einde2Test.controleerLeegteBouw(helper, structuur);
        helper.succeed();
    }

    /** Plaats een feature in de kamer, op z'n relatieve positie. */
    private static boolean plaats(GameTestHelper helper, Feature<NoneFeatureConfiguration> feature,
                                  BlockPos relatief, long seed) {
        ServerLevel wereld = helper.getLevel();
        // The feature is placed bare, without a configured-feature wrapper. A RandomSource from
        // the seed makes each placement repeat exactly for that seed, and the position is turned
        // into world coordinates first.
        return feature.place(new FeaturePlaceContext(Optional.empty(), wereld,
                wereld.getChunkSource().getGenerator(), RandomSource.create(seed),
                helper.absolutePos(relatief), NoneFeatureConfiguration.INSTANCE));
    }

    /** Tel de blokken van een soort in de kamer, y van `y0` t/m `y1`. */
    private static int tel(GameTestHelper helper, Block soort, int y0, int y1) {
        // y0 and y1 are both inclusive. Coordinates are relative to the room and span the full 33
        // by 33.
        int n = 0;
        for (int x = 0; x < KAMER_BREED; x++)
            for (int z = 0; z < KAMER_BREED; z++)
                for (int y = y0; y <= y1; y++)
                    if (helper.getBlockState(new BlockPos(x, y, z)).is(soort)) n++;
        return n;
    }

    /**
     * `guhs:kaasgat` vreet de korst uit de eilanden: op een dik eiland een gat, met de
     * onderste laag heel, en nooit waar het eiland dun is.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void einde2BiomesKaasgat(GameTestHelper helper) {
        // The island's crust lies in y 1 to 6. Its count before and after gives the amount eaten
        // away.
        int korstVoor = tel(helper, GuheindeFeature.KAASKORST.get(), 1, 6);
        boolean gatGemaakt = false;
        for (long seed = 1; seed <= 6; seed++) {
            // Six tries at x 9, 12 … 24, with z 15, 22, 8, 15, 22, 8 from seed % 3. |= still runs
            // every place call after the first hole.
            gatGemaakt |= plaats(helper, E2BiomesFeature.KAASGAT.get(),
                    new BlockPos(6 + (int) seed * 3, 7, 8 + (int) (seed % 3) * 7), seed);
        }
        helper.assertTrue(gatGemaakt, "a hole on a thick island");
        int korstNa = tel(helper, GuheindeFeature.KAASKORST.get(), 1, 6);
        // At least 12 crust blocks must be gone over all six tries together.
        helper.assertTrue(korstVoor - korstNa >= 12, "cheese is gone: " + (korstVoor - korstNa) + " blocks");
        // De onderste laag van het eiland blijft heel.
        helper.assertTrue(tel(helper, GuheindeFeature.KAASKORST.get(), 1, 1) == 33 * 33,
                "the bottom layer of the island is whole");
        // En op een dunne plek: niets.
        helper.setBlock(new BlockPos(16, 20, 16), GuheindeFeature.KAASKORST.get());
        // A crust stack only two blocks high, y 19 and 20. gat gets world coordinates directly and
        // must refuse to make a hole there.
        helper.setBlock(new BlockPos(16, 19, 16), GuheindeFeature.KAASKORST.get());
        helper.assertTrue(!E2BiomesWorldgen.Kaasgat.gat(helper.getLevel(),
                helper.absolutePos(new BlockPos(16, 20, 16)).getX(),
                helper.absolutePos(new BlockPos(16, 20, 16)).getY(),
                helper.absolutePos(new BlockPos(16, 20, 16)).getZ(), 2.5f),
                "no hole where the island is thin");
        helper.succeed();
    }

    /**
     * De poelen: een sausmeertje, een vijver en een oase — stilstaande vloeistof in een
     * dichte bak, met paddenstoelen en gras op de oever.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void einde2BiomesPoelen(GameTestHelper helper) {
        // Alle drie op vlakke grond.
        helper.assertTrue(plaats(helper, E2BiomesFeature.SAUSMEERTJE.get(), new BlockPos(8, 7, 8), 3),
                "a sauce pond on flat ground");
        helper.assertTrue(plaats(helper, E2BiomesFeature.VIJVER.get(), new BlockPos(23, 7, 9), 4),
                "a pond on flat ground");
        helper.assertTrue(plaats(helper, E2BiomesFeature.OASE.get(), new BlockPos(16, 7, 24), 5),
                "an oasis on flat ground");

        // Saus en water in de kamer.
        int saus = tel(helper, ModBlocks.KAAS_SAUS.get(), 1, 7);
        // Only y 1 to 7 is counted: the ground and the level the pools are placed at.
        int water = tel(helper, Blocks.WATER, 1, 7);
        helper.assertTrue(saus >= 6 && water >= 20, "sauce and water: " + saus + ", " + water);

        // Alle vloeistof is een bron en ligt in de grond (tot y 6).
        for (int x = 0; x < KAMER_BREED; x++)
            for (int z = 0; z < KAMER_BREED; z++)
                for (int y = 1; y <= 7; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Any block with a fluid counts, waterlogged blocks included.
                    if (helper.getBlockState(pos).getFluidState().isEmpty()) continue;
                    // Y 6 or lower means the fluid sits below the placing level 7. Source means
                    // none of it flows.
                    helper.assertTrue(y <= 6
                                    && helper.getBlockState(pos).getFluidState().isSource(),
                            "still fluid in the ground at " + pos);
                    // En de bak is dicht: onder en opzij vloeistof of een vol blok.
                    for (Direction d : new Direction[]{Direction.DOWN, Direction.NORTH, Direction.EAST,
                            Direction.SOUTH, Direction.WEST}) {
                        // Up is not checked because the surface is open. Every other neighbour
                        // must hold fluid or be a full block, so nothing can run out.
                        BlockState naast = helper.getBlockState(pos.relative(d));
                        helper.assertTrue(!naast.getFluidState().isEmpty()
                                        || naast.isCollisionShapeFullBlock(helper.getLevel(),
                                        helper.absolutePos(pos.relative(d))),
                                "the pool is closed at " + pos + " " + d);
                    }
                }

        // Schimmelpaddenstoelen op de oever.
        helper.assertTrue(tel(helper, E2BiomesFeature.SCHIMMELPADDENSTOEL.get(), 7, 8) >= 1,
                "glowing mushrooms on the pond's bank");
        // De oase is groen: korstgras eromheen.
        helper.assertTrue(tel(helper, E2BiomesFeature.KORSTGRAS.get(), 7, 8) >= 10, "the oasis is green");

        // Aan de rand van een eiland mislukt het.
        helper.assertTrue(!plaats(helper, E2BiomesFeature.SAUSMEERTJE.get(), new BlockPos(1, 7, 1), 6),
                "no pond at the edge of an island");
        helper.succeed();
    }

    /**
     * Wat op de grond groeit: een kei van kruimelrots, een duin, een reuzenpaddenstoel en
     * kristalspitsen — en geen van de grondfeatures lukt in de lucht.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void einde2BiomesOpDeGrond(GameTestHelper helper) {
        helper.assertTrue(plaats(helper, E2BiomesFeature.KRUIMELROTS_KEI.get(), new BlockPos(5, 7, 5), 1),
                "a boulder");
        helper.assertTrue(tel(helper, E2BiomesFeature.KRUIMELROTS.get(), 5, 12) >= 4,
                "of kruimelrots");

        helper.assertTrue(plaats(helper, E2BiomesFeature.DUIN.get(), new BlockPos(24, 7, 8), 2), "a dune");
        int laagBlokken = tel(helper, E2BiomesFeature.KRUIMELZANDLAAG.get(), 7, 11);
        int blokken = tel(helper, E2BiomesFeature.KRUIMELZAND.get(), 7, 11);
        helper.assertTrue(laagBlokken >= 8, "with slopes of layers: " + laagBlokken
                + " (and " + blokken + " blocks)");
        // Geen zwevend zand: elke laag en elk blok zand ligt op iets.
        for (int x = 0; x < KAMER_BREED; x++)
            for (int z = 0; z < KAMER_BREED; z++)
                for (int y = 7; y <= 11; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState s = helper.getBlockState(pos);
                    if (!s.is(E2BiomesFeature.KRUIMELZANDLAAG.get())
                            && !s.is(E2BiomesFeature.KRUIMELZAND.get())) continue;
                    // Each sand block must pass its own survival rule and also have a non-air
                    // block under it.
                    helper.assertTrue(s.canSurvive(helper.getLevel(), helper.absolutePos(pos))
                            && !helper.getBlockState(pos.below()).isAir(),
                            "the dune lies on something at " + pos);
                }

        // De reuzenpaddenstoel: een steel onder een hoed; tot vier seeds geprobeerd.
        boolean reus = false;
        // The loop stops at the first seed that succeeds, trying seeds 1 to 4.
        for (long seed = 1; seed <= 4 && !reus; seed++)
            reus = plaats(helper, E2BiomesFeature.SCHIMMELREUS.get(), new BlockPos(8, 7, 24), seed);
        // The stem is counted in y 7 to 16 and the cap higher, in y 9 to 18.
        helper.assertTrue(reus && tel(helper, E2BiomesFeature.SCHIMMELSTEEL.get(), 7, 16) >= 4
                        && tel(helper, E2BiomesFeature.SCHIMMELHOED.get(), 9, 18) >= 12,
                "a giant mushroom: a stem under a cap");

        // De kristalspitsen: zuilen van klipkaas met kristallen.
        helper.assertTrue(plaats(helper, E2BiomesFeature.KRISTALSPITS.get(), new BlockPos(23, 7, 23), 7),
                "crystal spires");
        // Spires are counted up to y 39, the top of every scan in the room.
        int klipkaas = tel(helper, E2BiomesFeature.KLIPKAAS.get(), 7, 39);
        int knoppen = tel(helper, E2BiomesFeature.KRISTALKAAS_KRISTAL.get(), 7, 39);
        helper.assertTrue(klipkaas >= 40 && knoppen >= 2, "columns of klipkaas with clusters: "
                + klipkaas + ", " + knoppen);
        // Geen zwevend kristal: elk kristal zit op z'n zuil.
        for (int x = 0; x < KAMER_BREED; x++)
            for (int z = 0; z < KAMER_BREED; z++)
                for (int y = 7; y <= 39; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!helper.getBlockState(pos).is(E2BiomesFeature.KRISTALKAAS_KRISTAL.get())) continue;
                    helper.assertTrue(helper.getBlockState(pos).canSurvive(helper.getLevel(),
                            helper.absolutePos(pos)), "every cluster sits on its column: " + pos);
                }

        // Geen van deze features lukt midden in de lucht.
        for (DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> feature : List.of(
                E2BiomesFeature.KAASGAT, E2BiomesFeature.KRUIMELROTS_KEI,
                E2BiomesFeature.DUIN, E2BiomesFeature.SCHIMMELREUS,
                E2BiomesFeature.KRISTALSPITS, E2BiomesFeature.KNABBELKOOR,
                E2BiomesFeature.SAUSMEERTJE, E2BiomesFeature.OASE))
            helper.assertTrue(!plaats(helper, feature.get(), new BlockPos(16, 28, 16), 9),
                    "nothing in thin air: " + feature.getId());
        helper.succeed();
    }

    /** Wat in de lucht hangt: een zwevend kruimeleilandje en een wolk. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void einde2BiomesInDeLucht(GameTestHelper helper) {
        helper.assertTrue(plaats(helper, E2BiomesFeature.KRUIMELEILANDJE.get(), new BlockPos(16, 24, 16), 1),
                "a crumb islet in the air");
        // Kruimelrots onder een kap van kaaskorst — en niets op de grond eronder.
        int rots = tel(helper, E2BiomesFeature.KRUIMELROTS.get(), 12, 26);
        int korst = tel(helper, GuheindeFeature.KAASKORST.get(), 12, 26);
        helper.assertTrue(rots >= 6 && korst >= 6, "kruimelrots under a cap of kaaskorst: "
                + rots + ", " + korst);
        // No kruimelrots in y 7 to 9 shows the islet does not reach down to the ground.
        helper.assertTrue(tel(helper, E2BiomesFeature.KRUIMELROTS.get(), 7, 9) == 0, "it floats");
        // Waar grond in de weg zit, mislukt het.
        helper.assertTrue(!plaats(helper, E2BiomesFeature.KRUIMELEILANDJE.get(), new BlockPos(16, 9, 16), 2),
                "no islet where there is ground in the way");

        // Een wolk van kruimelwolk.
        helper.assertTrue(plaats(helper, E2BiomesFeature.WOLK.get(), new BlockPos(16, 32, 16), 3),
                "a cloud");
        // The cloud is placed at y 32, so y 27 to 37 spans five blocks on either side.
        helper.assertTrue(tel(helper, E2BiomesFeature.KRUIMELWOLK.get(), 27, 37) >= 40, "of kruimelwolk");
        helper.succeed();
    }

    /** Tel (stammen, jonge bloemen, volgroeide bloemen) van de knabbelkoor in de kamer. */
    private static int[] telKoor(GameTestHelper helper) {
        int plant = 0, jong = 0, klaar = 0;
        for (int x = 0; x < KAMER_BREED; x++)
            for (int z = 0; z < KAMER_BREED; z++)
                for (int y = 7; y <= 39; y++) {
                    BlockState s = helper.getBlockState(new BlockPos(x, y, z));
                    if (s.is(E2BiomesFeature.KNABBELKOORPLANT.get())) {
                        plant++;
                    } else if (s.is(E2BiomesFeature.KNABBELKOORBLOEM.get())) {
                        // AGE below 5 counts as young. 5 and up is grown, the same boundary the
                        // growth loop uses.
                        if (s.getValue(Knabbelkoor.Bloem.AGE) < 5) jong++;
                        else klaar++;
                    }
                }
        // The order is stems, young flowers, grown flowers, and the tests index this array that
        // way.
        return new int[]{plant, jong, klaar};
    }

    /**
     * De knabbelkoor groeit: een bloem op de grond van de eilanden groeit uit tot een plant
     * met stammen en volgroeide bloemen; botmeel laat een jonge bloem ineens uitgroeien;
     * elk deel houdt zich ergens aan vast; en zonder voet valt de plant uit elkaar.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 400)
    public static void einde2BiomesKnabbelkoorGroeit(GameTestHelper helper) {
        ServerLevel wereld = helper.getLevel();
        Knabbelkoor.Bloem bloem = E2BiomesFeature.KNABBELKOORBLOEM.get();
        // De groei hoort op de grond van de eilanden, niet op gewone steen.
        helper.assertTrue(GuheindeFeature.KAASKORST.get().defaultBlockState().is(Knabbelkoor.GROND)
                        && E2BiomesFeature.KOORKORST.get().defaultBlockState().is(Knabbelkoor.GROND)
                        && !Blocks.STONE.defaultBlockState().is(Knabbelkoor.GROND),
                "the knabbelkoor's ground: the islands, not plain stone");
        helper.setBlock(MIDDEN, bloem.defaultBlockState());
        helper.assertTrue(bloem.defaultBlockState().canSurvive(wereld, helper.absolutePos(MIDDEN)),
                "a flower stands on the ground of the islands");

        // Laat het groeien met de echte groeistap en een vaste seed, tot er geen jonge
        // bloemen meer zijn.
        RandomSource willekeur = RandomSource.create(21_400_151);
        // There are at most 400 sweeps, stopping once no young flower is left. If growth never
        // ends, the check below fails on the young count.
        for (int ronde = 0; ronde < 400 && telKoor(helper)[1] > 0; ronde++)
            for (int x = 0; x < KAMER_BREED; x++)
                for (int z = 0; z < KAMER_BREED; z++)
                    for (int y = 7; y <= 39; y++) {
                        // World coordinates, because groeiStap works on the level directly.
                        BlockPos pos = helper.absolutePos(new BlockPos(x, y, z));
                        BlockState s = wereld.getBlockState(pos);
                        // Flowers made earlier in a sweep can grow later in that same sweep when
                        // the scan reaches them.
                        if (!s.is(bloem) || s.getValue(Knabbelkoor.Bloem.AGE) >= 5) continue;
                        // One RandomSource for all steps makes the whole growth repeat exactly.
                        bloem.groeiStap(s, wereld, pos, willekeur);
                    }
        int[] stapel = telKoor(helper);
        helper.assertTrue(stapel[0] >= 2 && stapel[1] == 0 && stapel[2] >= 1,
                "it grew and then it was done: " + stapel[0] + " stems, " + stapel[1]
                        + " young and " + stapel[2] + " grown flowers");
        // De voet is een stam die aan de grond vastzit en omhoog loopt.
        BlockState voet = helper.getBlockState(MIDDEN);
        helper.assertTrue(voet.is(E2BiomesFeature.KNABBELKOORPLANT.get())
                && voet.getValue(PipeBlock.DOWN) && voet.getValue(PipeBlock.UP),
                "the foot is a stem that joins the ground and goes up");

        // De feature laat in één keer een hele plant groeien.
        helper.assertTrue(plaats(helper, E2BiomesFeature.KNABBELKOOR.get(), new BlockPos(6, 7, 6), 4),
                "the feature grows a whole plant");
        // Botmeel op een jonge bloem laat hem uitgroeien tot een plant.
        BlockPos jong = new BlockPos(26, 7, 26);
        helper.setBlock(jong, bloem.defaultBlockState());
        helper.assertTrue(bloem.isValidBonemealTarget(wereld, helper.absolutePos(jong),
                helper.getBlockState(jong)), "bone meal works on a young flower");
        bloem.performBonemeal(wereld, RandomSource.create(5), helper.absolutePos(jong),
                helper.getBlockState(jong));
        helper.assertTrue(helper.getBlockState(jong).is(E2BiomesFeature.KNABBELKOORPLANT.get()),
                "and it shoots up into a plant");
        int[] n = telKoor(helper);
        // The feature plant and the bone-meal plant must add at least 8 stems and 2 grown flowers
        // to the first plant's counts.
        helper.assertTrue(n[0] >= stapel[0] + 8 && n[1] == 0 && n[2] >= stapel[2] + 2,
                "three plants now: " + n[0] + " stems, " + n[2] + " flowers");

        // Geen enkel deel zonder houvast.
        for (int x = 0; x < KAMER_BREED; x++)
            for (int z = 0; z < KAMER_BREED; z++)
                for (int y = 7; y <= 39; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState s = helper.getBlockState(pos);
                    if (!s.is(E2BiomesFeature.KNABBELKOORPLANT.get()) && !s.is(bloem)) continue;
                    helper.assertTrue(s.canSurvive(wereld, helper.absolutePos(pos)),
                            "every part holds on to something: " + pos);
                }
        // De noot van een bloem is vast per positie en speelbaar.
        float toon = Knabbelkoor.Bloem.toon(helper.absolutePos(MIDDEN));
        // Two calls for the same position must give the same pitch, within 0.5 to 2.0.
        helper.assertTrue(toon >= 0.5F && toon <= 2.0F && toon == Knabbelkoor.Bloem.toon(helper.absolutePos(MIDDEN)),
                "a flower's note is a playable pitch: " + toon);

        // Breek de voeten van de drie planten weg: de rest valt vanzelf.
        for (BlockPos p : new BlockPos[]{MIDDEN, new BlockPos(6, 7, 6), jong})
            wereld.destroyBlock(helper.absolutePos(p), false);
        // Waits until the stems and grown flowers are gone, or the 400-tick timeout runs out.
        // Young flowers are not checked.
        helper.succeedWhen(() -> {
            int[] rest = telKoor(helper);
            helper.assertTrue(rest[0] == 0 && rest[2] == 0,
                    "the plants fall apart without their feet: " + rest[0] + " stems left");
        });
    }

    /** Een mock-speler in survival. */
    private static net.minecraft.server.level.ServerPlayer speler(GameTestHelper helper) {
        net.minecraft.server.level.ServerPlayer speler = GuhMockPlayer.of(helper);
        // Survival, so the eating and falling below follow survival rules.
        speler.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        return speler;
    }

    /** Haal de mock-speler weer uit de wereld. */
    private static void weg(GameTestHelper helper, net.minecraft.server.level.ServerPlayer speler) {
        helper.getLevel().removePlayerImmediately(speler, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
    }

    /**
     * De knabbelkoorvrucht flitst: na het eten verspringt de eter een kort stukje en landt
     * zacht op iets — voor spelers en voor dieren.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void einde2BiomesVruchtFlitst(GameTestHelper helper) {
        net.minecraft.server.level.ServerPlayer speler = speler(helper);
        BlockPos start = helper.absolutePos(MIDDEN);
        ItemStack vrucht = new ItemStack(E2BiomesFeature.KNABBELKOORVRUCHT.get(), 3);
        helper.assertTrue(vrucht.has(net.minecraft.core.component.DataComponents.FOOD)
                && vrucht.has(net.minecraft.core.component.DataComponents.CONSUMABLE), "it is food");
        for (int i = 0; i < 3; i++) {
            // Every eat starts from the centre of the same block, so dx and dz measure one hop.
            speler.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5);
            // Fall distance starts at 5, so the later check for 0 shows the landing reset it.
            speler.fallDistance = 5.0;
            // Eten via finishUsingItem, zoals na het opeten door een speler.
            vrucht = vrucht.getItem().finishUsingItem(vrucht, helper.getLevel(), speler);
            double dx = speler.getX() - (start.getX() + 0.5), dy = speler.getY() - start.getY(),
                    dz = speler.getZ() - (start.getZ() + 0.5);
            helper.assertTrue(dx != 0 || dz != 0 || dy != 0, "the fruit moved its eater");
            // Measured from the block centre, so 5.5 allows five whole blocks plus the half.
            helper.assertTrue(Math.abs(dx) <= 5.5 && Math.abs(dz) <= 5.5,
                    "a short hop: " + dx + ", " + dz);
            // Geland op iets, zonder valafstand.
            helper.assertTrue(!helper.getLevel().getBlockState(speler.blockPosition().below()).isAir()
                    && speler.fallDistance == 0, "landed on something, softly");
        }
        // finishUsingItem returns the stack left over. After three eats of a stack of three it
        // must be empty.
        helper.assertTrue(vrucht.isEmpty(), "three fruits eaten");

        // Het flitsen werkt ook voor een varken.
        net.minecraft.world.entity.animal.pig.Pig big =
                helper.spawn(
                        net.minecraft.world.entity.EntityType.PIG, MIDDEN);
        BlockPos van = big.blockPosition();
        // Niet elke poging vindt een plek; tot vier keer proberen.
        boolean weg = false;
        // Up to four tries, because a single try may find no spot.
        for (int i = 0; i < 4 && !weg; i++)
            weg = KnabbelkoorvruchtItem.flits(helper.getLevel(), big);
        helper.assertTrue(weg && !big.blockPosition().equals(van), "the flash works for any eater");
        big.discard();
        // The mock player is taken out of the level before the test ends.
        weg(helper, speler);
        helper.succeed();
    }

    /**
     * De kruimelwolk draagt alleen wie bij Wolken geregistreerd is: die staat erop en zakt
     * er alleen door als hij omlaag wil; de rest zakt langzaam door de wolk en valt zacht.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 300)
    public static void einde2BiomesWolkDraagt(GameTestHelper helper) {
        ServerLevel wereld = helper.getLevel();
        BlockState wolk = E2BiomesFeature.KRUIMELWOLK.get().defaultBlockState();
        helper.assertTrue(wolk.is(Einde2Ids.WOLK)
                        && E2BiomesFeature.DICHTE_KRUIMELWOLK.get().defaultBlockState().is(Einde2Ids.WOLK),
                "both clouds are in the cloud tag");
        // Registreer voor deze test: wie de testtag heeft, wordt gedragen.
        Wolken.looptErop(e -> e.entityTags().contains("einde2_biomes_test_drager"));
        // Een vlak stuk wolk van twee lagen dik.
        for (int x = 8; x <= 24; x++)
            for (int z = 8; z <= 24; z++)
                for (int laag = 11; laag <= 12; laag++)
                    helper.setBlock(new BlockPos(x, laag, z), wolk);
        // Een gewoon varken en een getagde drager, naast elkaar op de wolk.
        net.minecraft.world.entity.animal.pig.Pig gewoon =
                helper.spawn(net.minecraft.world.entity.EntityType.PIG, new BlockPos(12, 13, 16));
        net.minecraft.world.entity.animal.pig.Pig drager =
                helper.spawn(net.minecraft.world.entity.EntityType.PIG, new BlockPos(20, 13, 16));
        // Only this tag sets the carrier apart from the plain pig, matching the predicate
        // registered above.
        drager.addTag("einde2_biomes_test_drager");
        // En een valler, veel hoger, die door de wolk heen valt.
        net.minecraft.world.entity.animal.pig.Pig valler =
                helper.spawn(net.minecraft.world.entity.EntityType.PIG, new BlockPos(16, 38, 12));

        helper.assertTrue(!Wolken.draagt(gewoon) && Wolken.draagt(drager),
                "Wolken.draagt names who registered");
        // De regel op zichzelf: een wolk houdt alleen wie hij draagt tegen, en van bóven.
        helper.assertTrue(!E2BiomesBlokken.Kruimelwolk.houdtTegen(gewoon, true, false),
                "a cloud holds nobody else up");
        helper.assertTrue(E2BiomesBlokken.Kruimelwolk.houdtTegen(drager, true, false)
                        && !E2BiomesBlokken.Kruimelwolk.houdtTegen(drager, false, false)
                        && !E2BiomesBlokken.Kruimelwolk.houdtTegen(drager, true, true),
                "whoever it carries stands on top, and drops through by going down");
        // En de botsvorm van het blok volgt de regel.
        BlockPos top = helper.absolutePos(new BlockPos(20, 12, 16));
        // The carried pig gets a full block, anyone else gets nothing, and so does a context
        // without an entity.
        helper.assertTrue(wolk.getCollisionShape(wereld, top, net.minecraft.world.phys.shapes.CollisionContext.of(drager))
                        == net.minecraft.world.phys.shapes.Shapes.block()
                        && wolk.getCollisionShape(wereld, top, net.minecraft.world.phys.shapes.CollisionContext.of(gewoon)).isEmpty()
                        && wolk.getCollisionShape(wereld, top, net.minecraft.world.phys.shapes.CollisionContext.empty()).isEmpty(),
                "the block's shape follows the rule");

        // Na 8 ticks zakt het gewone varken langzaam door de wolk.
        double deck = helper.absolutePos(new BlockPos(0, 13, 0)).getY();
        // The floor is at y 7. The deck above is y 13, the top of cloud layers 11 and 12.
        double vloer = helper.absolutePos(new BlockPos(0, 7, 0)).getY();
        // After 8 ticks the plain pig must be 0.2 to 2.5 blocks below the deck. It must also fall
        // no faster than 0.16 per tick.
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(gewoon.getY() < deck - 0.2 && gewoon.getY() > deck - 2.5
                            && gewoon.getDeltaMovement().y >= -0.16,
                    "it sinks slowly through the cloud: y " + (gewoon.getY() - deck)
                            + ", speed " + gewoon.getDeltaMovement().y);
        });
        // Uiteindelijk: de niet gedragen varkens op de vloer, de drager op de wolk.
        helper.succeedWhen(() -> {
            helper.assertTrue(gewoon.onGround() && Math.abs(gewoon.getY() - vloer) < 0.1,
                    "the pig sank through the cloud to the floor");
            // Ook de valler ligt op de vloer, en de wolk heeft zijn val gebroken.
            helper.assertTrue(valler.onGround() && Math.abs(valler.getY() - vloer) < 0.1,
                    "the falling pig fell through the cloud to the floor");
            helper.assertTrue(drager.getY() >= deck - 0.01 && drager.onGround(),
                    "the carried pig stands on the cloud");
            // The faller drops from y 38 to the floor at 7, 31 blocks. Ordinary fall damage of
            // about 28 would kill a pig, so losing at most 2 health shows the cloud slowed it.
            helper.assertTrue(valler.isAlive()
                            && valler.getHealth() >= valler.getMaxHealth() - 2.0F
                            && gewoon.getHealth() >= gewoon.getMaxHealth() - 2.0F,
                    "the cloud broke the fall: " + valler.getHealth() + " of " + valler.getMaxHealth());
        });
    }

    /**
     * De keten van de nieuwe blokken: de drops van kristalkaas en knabbelkoor, het juiste
     * gereedschap voor het erts, de recepten, de items van de blokken en de grond-tag.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 100)
    public static void einde2BiomesKetting(GameTestHelper helper) {
        ServerLevel wereld = helper.getLevel();
        // pos only gives the drops a place. No block is set there.
        BlockPos pos = helper.absolutePos(new BlockPos(1, 2, 1));
        ItemStack pikhouweel = new ItemStack(Items.IRON_PICKAXE);
        // Erts en kristal geven kristalkaas, maar zuinig.
        for (var blok : List.of(E2BiomesFeature.KRISTALKAAS_ERTS, E2BiomesFeature.KRISTALKAAS_KRISTAL)) {
            // Iron pickaxe as the tool, with no block entity and no breaker.
            List<ItemStack> drops = Block.getDrops(blok.get().defaultBlockState(),
                    wereld, pos, null, null, pikhouweel);
            helper.assertTrue(drops.size() == 1 && drops.get(0).is(E2BiomesFeature.KRISTALKAAS.get())
                            && drops.get(0).getCount() <= 2,
                    blok.getId() + " drops kristalkaas, modestly: " + drops);
        }
        // Een stam geeft af en toe een vrucht; tot veertig keer proberen.
        boolean vrucht = false;
        // Stems drop fruit only by chance, so up to 40 tries, without a tool.
        for (int i = 0; i < 40 && !vrucht; i++)
            vrucht = Block.getDrops(E2BiomesFeature.KNABBELKOORPLANT.get().defaultBlockState(), wereld, pos, null)
                    .stream().anyMatch(s -> s.is(E2BiomesFeature.KNABBELKOORVRUCHT.get()));
        helper.assertTrue(vrucht, "a stem gives a fruit now and then");
        helper.assertTrue(E2BiomesFeature.KRISTALKAAS_ERTS.get().defaultBlockState().requiresCorrectToolForDrops(),
                "the ore wants a real pickaxe");

        // De recepten bestaan.
        RecipeManager recepten = wereld.getServer().getRecipeManager();
        for (String naam : new String[]{"gepofte_knabbelkoorvrucht", "knabbelkoorblok", "knabbelkoorpilaar",
                "knabbelkoorblok_trap", "knabbelkoorblok_plaat", "lichtstaafje", "kristalkaas_van_brokjes",
                "kristalkaas_brokje", "kristalkaas_blok", "dichte_kruimelwolk", "kruimelzandlaag",
                "kruimelrots_stenen", "schimmelkaas_stenen", "klipkaas_stenen",
                "klipkaas_stenen_muur_van_klipkaas_steenzagen",
                "kruimelrots_stenen_trap_van_kruimelrots_stenen_steenzagen"}) {
            // Each recipe is looked up by its id under the mod's namespace.
            helper.assertTrue(recepten.byKey(ResourceKey.create(Registries.RECIPE, Guhs.id(naam))).isPresent(),
                    "recipe " + naam);
        }
        // Elk blok uit BLOCK_ITEMS heeft een item.
        for (var blok : E2BiomesFeature.BLOCK_ITEMS)
            helper.assertTrue(blok.get().asItem() != Items.AIR, blok.getId() + " has an item");
        // De nieuwe grondblokken horen bij de grond van de eilanden.
        for (var blok : List.of(E2BiomesFeature.GEBARSTEN_KORST, E2BiomesFeature.KRUIMELZAND,
                E2BiomesFeature.SCHIMMELKAAS, E2BiomesFeature.KLIPKAAS,
                E2BiomesFeature.KOORKORST, E2BiomesFeature.KRUIMELROTS))
            helper.assertTrue(blok.get().defaultBlockState().is(Einde2Ids.EILANDGROND),
                    blok.getId() + " is ground of the islands");
        helper.succeed();
    }
}
