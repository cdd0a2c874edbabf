/*
 * Game tests for the Zingende Weide. The first test loads the dimension's multi-noise biome source
 * from its JSON and samples it on a 400 by 400 grid for three seeds. It measures the biome's
 * share, its patch sizes via flood fill, and quantiles of the region noise, then logs them and
 * checks the share and patch ranges. The other tests check the blub draw per meadow part and that
 * the parts follow each other, build small bubbelsap pools to test its effect and movement on a
 * pig, and test the pillar and tree shapes drawn by WeideTeken.
 */
package nl.qualero.guhs.feature.zingendeweide;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bio.Bio;
import nl.qualero.guhs.feature.bleekwoud.BleekwoudFeature;
import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Spelbijproeven voor de Zingende Weide: aandeel/klontering, blub voorraad, bubbelsap, en de vormen. */
public class ZingendeWeideGameTests {
    private static final Logger LOGGER = LoggerFactory.getLogger("guhs");
    /**
     * STAP is the grid spacing in blocks and N the samples per side, so each seed covers 400 × 32
     * = 12800 blocks square, centred near the origin.
     */
    private static final int STAP = 32, N = 400;

    @GuhTest(template = "empty", batch = "zingendeweide_aandeel", timeoutTicks = 2400)
    public static void weideAandeel(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        var toegang = server.registryAccess();
        JsonObject bron;
        // Reads the dimension JSON from the server's resources and keeps only
        // generator.biome_source; orElseThrow fails the test if the resource is absent.
        try (BufferedReader lezer = server.getResourceManager()
                .getResource(Guhs.id("dimension/guhmension.json")).orElseThrow().openAsReader()) {
            bron = JsonParser.parseReader(lezer).getAsJsonObject()
                    .getAsJsonObject("generator").getAsJsonObject("biome_source");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // RegistryOps lets biome and noise references in the JSON resolve against the server's
        // registries; the cast below requires the source to decode as a MultiNoiseBiomeSource.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, toegang);
        MultiNoiseBiomeSource multi = (MultiNoiseBiomeSource) BiomeSource.CODEC.parse(ops, bron).getOrThrow();
        var instellingen = toegang.lookupOrThrow(Registries.NOISE_SETTINGS)
                .getValue(Guhs.id("guhmension"));

        // These counters add up over all three seeds, so totaal ends at 3 × 400 × 400 = 480000.
        long totaal = 0, in = 0, bleek = 0, wolk = 0;
        List<Integer> plekken = new ArrayList<>();
        // Holds the region noise value of every sample of every seed, written in order through n,
        // so that it can be sorted for quantiles.
        float[] waarden = new float[N * N * 3];
        int n = 0;
        for (long seed : new long[]{1, 20281201L, -778899L}) {
            // A fresh RandomState per seed makes the climate sampler and the named noise match
            // what that seed would generate.
            var random = RandomState.create(instellingen, toegang.lookupOrThrow(Registries.NOISE), seed);
            var sampler = random.sampler();
            var ruis = random.getOrCreateNoise(ResourceKey.create(Registries.NOISE, Guhs.id("zingende_weide")));

            boolean[][] is = new boolean[N][N];
            for (int i = 0; i < N; i++) {
                for (int j = 0; j < N; j++) {
                    // For example, i = 0 gives x = -6400, i = 200 gives 0 and i = 399 gives 6368.
                    int x = -((N / 2) * STAP) + i * STAP;
                    int z = -((N / 2) * STAP) + j * STAP;
                    // Samples at block height 100; QuartPos turns block coordinates into the
                    // quarter-resolution coordinates the sampler and getNoiseBiome work in.
                    Holder<Biome> biome = multi.getNoiseBiome(sampler.sample(
                            QuartPos.fromBlock(x), QuartPos.fromBlock(100), QuartPos.fromBlock(z)));
                    is[i][j] = biome.is(ZingendeWeideFeature.ZINGENDE_WEIDE);
                    bleek += biome.is(BleekwoudFeature.BLEEKWOUD) ? 1 : 0;
                    wolk += biome.is(Bio.WOLKENWEIDE) ? 1 : 0;
                    totaal++;
                    in += is[i][j] ? 1 : 0;
                    waarden[n++] = (float) ruis.getValue(x, 0, z);
                }
            }
            // Breadth-first flood fill with four neighbours that counts the connected grid cells
            // of each Zingende Weide patch for the current seed; patches are cut off at the grid
            // edge.
            ArrayDeque<int[]> rij = new ArrayDeque<>();
            for (int i = 0; i < N; i++) {
                for (int j = 0; j < N; j++) {
                    if (!is[i][j]) continue;
                    int grootte = 0;
                    // Cells are cleared when queued, not when polled, so a cell reached from two
                    // neighbours is counted once and the outer loop never starts a new patch from
                    // it.
                    is[i][j] = false;
                    rij.add(new int[]{i, j});
                    while (!rij.isEmpty()) {
                        int[] c = rij.poll();
                        grootte++;
                        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                            int ni = c[0] + d[0], nj = c[1] + d[1];
                            if (ni < 0 || nj < 0 || ni >= N || nj >= N || !is[ni][nj]) continue;
                            is[ni][nj] = false;
                            rij.add(new int[]{ni, nj});
                        }
                    }
                    // grootte is a size in grid cells; plekken collects patches from all seeds
                    // together.
                    plekken.add(grootte);
                }
            }
        }
        // After sorting, index length × (1 − deel) gives the value exceeded by the top share; with
        // 480000 values and deel 0.01 that is index 475200.
        Arrays.sort(waarden);
        StringBuilder q = new StringBuilder();
        for (double deel : new double[]{0.01, 0.02, 0.03, 0.05}) {
            q.append(String.format(Locale.ROOT, " top %.0f%% > %.3f;", 100 * deel,
                    waarden[(int) (waarden.length * (1 - deel))]));
        }
        // A null comparator sorts in natural order, so the middle element below is the median and
        // the last is the biggest.
        plekken.sort(null);
        // One grid cell is 32 × 32 / 10000 = 0.1024 ha, so a patch reaches 4 ha at 40 cells (39
        // cells give 3.99 ha); groot sums the cells of such patches.
        double ha = STAP * (double) STAP / 10_000;
        double groot = 0;
        for (int g : plekken) groot += g * ha >= 4 ? g : 0;

        // aandeel must fall between 0.7% and 2.5% of all samples.
        double aandeel = (double) in / totaal;
        LOGGER.info("Zingende Weide share of the Guhmension surface ({} samples): {}% in {} patches (median {} ha, "
                        + "biggest {} ha, {}% in patches of 4 ha or more); the Bleekwoud has {}%, the Wolkenweide {}%; "
                        + "region noise:{}",
                totaal, String.format("%.2f", 100 * aandeel), plekken.size(),
                plekken.isEmpty() ? 0 : plekken.get(plekken.size() / 2) * ha,
                plekken.isEmpty() ? 0 : plekken.get(plekken.size() - 1) * ha,
                in == 0 ? 0 : Math.round(100 * groot / in),
                String.format("%.2f", 100 * bleek / (double) totaal),
                String.format("%.2f", 100 * wolk / (double) totaal), q);

        // Zeldzaam - gelijk aan de Wolkenweide - en grotendeels in echte plekken.
        helper.assertTrue(aandeel >= 0.007 && aandeel <= 0.025,
                "De Zingende Weide is about as rare as the Wolkenweide (~1.3%): "
                        + String.format("%.2f%%", 100 * aandeel));
        // At least 60% of the Zingende Weide samples must lie in patches of 4 ha or more.
        helper.assertTrue(in > 0 && groot / in >= 0.6,
                "most of it lies in real patches (4 ha or more): " + Math.round(100 * groot / in) + "%");
        helper.assertTrue(bleek > 0, "the Bleekwoud is still there");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "zingendeweide")
    public static void weideBlubSoorten(GameTestHelper helper) {
        // The fixed seed makes the 2000 draws repeatable; blue must land between 850 and 1150 and
        // zwam above 850, with no other kind drawn.
        RandomSource r = RandomSource.create(42);
        int blauw = 0, zwam = 0, anders = 0;
        for (int i = 0; i < 2000; i++) {
            var soort = BlubTrekking.trek(r, WeideDeel.WOLKJESBOS.blub).soort();
            if (soort == BlubTrekking.Soort.BLAUW) blauw++;
            else if (soort == BlubTrekking.Soort.ZWAM) zwam++;
            else anders++;
        }
        helper.assertTrue(anders == 0 && blauw > 850 && blauw < 1150 && zwam > 850,
                "in the Wolkjesbos: blue or zwam, about half each: " + blauw + "/" + zwam);
        // ZANGWEIDE has no blub kind of its own, and each of the other four parts checked maps to
        // exactly one kind.
        helper.assertTrue(WeideDeel.ZANGWEIDE.blub == null
                && WeideDeel.SCHILDJESZAND.blub == BlubTrekking.Soort.SCHILD
                && WeideDeel.ZINGKLOOFJES.blub == BlubTrekking.Soort.RAVIJN
                && WeideDeel.WIEGWEIDE.blub == BlubTrekking.Soort.WEIDE, "each part its kind");
        // The parts must tile one range without gaps: the first starts at -10 and each van must
        // equal the previous tot exactly, in declaration order.
        double vorige = -10;
        for (WeideDeel d : WeideDeel.values()) {
            helper.assertTrue(d.van == vorige, "the parts follow each other: " + d);
            vorige = d.tot;
        }
        // The empty test template lies outside the meadow, so blubSoort must return null there.
        helper.assertTrue(WeideDeel.blubSoort(helper.getLevel(), helper.absolutePos(new BlockPos(1, 2, 1))) == null,
                "outside the meadow: the usual draw");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "zingendeweide", timeoutTicks = 200)
    public static void weideBubbelsap(GameTestHelper helper) {
        // Lays a 5 × 5 glass floor with a glass ring on top around a 3 × 3 pool of bubbelsap,
        // where the pig spawns in the middle.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.GLASS);
                helper.setBlock(new BlockPos(x, 2, z),
                        x == 0 || z == 0 || x == 4 || z == 4 ? Blocks.GLASS.defaultBlockState()
                                : ZingendeWeideFeature.BUBBELSAP_BLOK.get().defaultBlockState());
            }
        }
        var varken = helper.spawn(EntityType.PIG, new BlockPos(2, 2, 2));
        // With no air left, any drowning would hurt the pig; succeedWhen retries both checks each
        // tick until they pass or 200 ticks run out.
        varken.setAirSupply(0);
        helper.succeedWhen(() -> {
            helper.assertTrue(varken.hasEffect(ZingendeWeideFeature.BUBBELIG), "a pig in bubbelsap is bubbly");
            helper.assertTrue(varken.isAlive() && varken.getHealth() >= varken.getMaxHealth() - 0.01F,
                    "and never hurt (no drowning)");
        });
    }

    @GuhTest(template = "empty", batch = "zingendeweide", timeoutTicks = 100)
    public static void weideBubbelsapBeweegt(GameTestHelper helper) {
        // A 9 × 5 basin two blocks deep, leaving a 7 × 3 pool of bubbelsap long enough along X for
        // the walk below.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.GLASS);
                for (int y = 2; y < 4; y++) {
                    helper.setBlock(new BlockPos(x, y, z),
                            x == 0 || z == 0 || x == 8 || z == 4 ? Blocks.GLASS.defaultBlockState()
                                    : ZingendeWeideFeature.BUBBELSAP_BLOK.get().defaultBlockState());
                }
            }
        }
        var varken = helper.spawn(EntityType.PIG, new BlockPos(2, 2, 2));
        // Without AI, only the travel calls below move the pig.
        varken.setNoAi(true);
        double x0 = varken.getX(), y0 = varken.getY();
        for (int i = 0; i < 20; i++) {
            // Yaw -90 faces the positive X axis, so forward input along z in travel moves the pig
            // towards larger X; 20 steps must carry it more than 0.3 blocks.
            varken.setYRot(-90);
            varken.travel(new Vec3(0, 0, 1));
        }
        helper.assertTrue(varken.getX() - x0 > 0.3,
                "walking in bubbelsap moves you (moved " + (varken.getX() - x0) + ")");
        // An upward speed of 0.3 followed by one travel step must leave the pig above where it
        // started before the walk.
        varken.setDeltaMovement(0, 0.3, 0);
        varken.travel(Vec3.ZERO);
        helper.assertTrue(varken.getY() > y0, "and you can go up in it");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "zingendeweide", timeoutTicks = 100)
    public static void weideVormen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos o = helper.absolutePos(new BlockPos(1, 2, 1));
        // WeideTeken draws through the Zet that WeideCommando returns for this level, with a fixed
        // seed so the shapes repeat.
        WeideTeken.Zet zet = WeideCommando.zet(level);
        RandomSource r = RandomSource.create(7);
        // The pillar starts two blocks in on X and Z; four blocks up its column must hold plain or
        // striped salmon clay.
        WeideTeken.pilaar(zet, r, o.getX() + 2, o.getY(), o.getZ() + 2, 8, 1.5, 0.0, 0.0, 1, true, false);
        helper.assertTrue(level.getBlockState(o.offset(2, 4, 2)).is(ZingendeWeideFeature.ZALMKLEI.get())
                        || level.getBlockState(o.offset(2, 4, 2)).is(ZingendeWeideFeature.ZALMKLEI_STREEP_A.get())
                        || level.getBlockState(o.offset(2, 4, 2)).is(ZingendeWeideFeature.ZALMKLEI_STREEP_B.get()),
                "the pillar is striped clay");
        // The little tree stands at offset 8 on X; the block one above its base must be trunk.
        WeideTeken.boompje(zet, r, o.getX() + 8, o.getY(), o.getZ() + 2);
        helper.assertTrue(level.getBlockState(o.offset(8, 1, 2)).is(ZingendeWeideFeature.STAM.get()),
                "the little tree has a trunk");
        helper.succeed();
    }
}
