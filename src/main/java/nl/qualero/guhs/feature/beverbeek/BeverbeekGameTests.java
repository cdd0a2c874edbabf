/*
 * GameTests for the Beverbeek, each ending in helper.succeed once every assertion holds. The share
 * test rebuilds the Guhmension biome source from its dimension JSON, samples it on a 500 by 500
 * grid for three seeds, and measures patches by flood fill. Other tests call Beek.diepte and
 * Beek.breed directly, spawn the ranger with its beaver and pet it, load the rangerpost template,
 * and spawn a wild beaver family. The rest roll BeverGuhs.kies over 120 fresh guhs and read the
 * biome's spawn settings. Measured values are logged so they remain visible when the assertions
 * pass.
 */
package nl.qualero.guhs.feature.beverbeek;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.WildeDieren;

import org.slf4j.Logger;

/** GameTests van de Beverbeek. */
public class BeverbeekGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String EMPTY = "empty";
    /** Monsterafstand in blokken. */
    private static final int STAP = 32;
    /** Aantal monsters per zijde van de kaart. */
    private static final int N = 500;

    /**
     * Het biome beslaat ongeveer 1% van het oppervlak van de Guhmension, grotendeels in vlekken
     * van een hectare of meer; gemeten over drie seeds.
     */
    @GuhTest(template = "empty", batch = "beverbeek_aandeel", timeoutTicks = 2400)
    public static void beverbeekAandeel(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        RegistryAccess.Frozen registries = server.registryAccess();

        JsonObject bron;
        // Reads the dimension definition through the server's resource manager; orElseThrow fails
        // the test if the file is absent.
        try (BufferedReader lezer = server.getResourceManager()
                .getResource(Guhs.id("dimension/guhmension.json")).orElseThrow().openAsReader()) {
            // Keeps only the generator.biome_source object, which is the part the biome source
            // codec expects.
            bron = JsonParser.parseReader(lezer).getAsJsonObject()
                    .getAsJsonObject("generator").getAsJsonObject("biome_source");
        } catch (IOException e) {
            // The IOException is wrapped unchecked so it fails the test and keeps the cause.
            throw new IllegalStateException(e);
        }
        // RegistryOps lets the codec resolve biome and parameter references against the live,
        // frozen registries.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        NoiseGeneratorSettings settings = registries.lookupOrThrow(Registries.NOISE_SETTINGS)
                .getValue(Guhs.id("guhmension"));
        // The cast assumes a multi_noise source; any other source type throws ClassCastException
        // here.
        MultiNoiseBiomeSource multi = (MultiNoiseBiomeSource) BiomeSource.CODEC.parse(ops, bron).getOrThrow();

        long totaal = 0;
        long in = 0;
        List<Integer> vlekken = new ArrayList<>();
        // Fixed seeds keep the measurement reproducible across runs.
        for (long seed : new long[] {1L, 20281201L, -778899L}) {
            // A RandomState built from the guhmension noise settings and the seed gives the same
            // climate sampler the dimension would use for that seed.
            Climate.Sampler sampler = RandomState.create(
                    settings, registries.lookupOrThrow(Registries.NOISE), seed).sampler();
            boolean[][] kaart = new boolean[N][N];
            for (int i = 0; i < N; i++) {
                for (int j = 0; j < N; j++) {
                    // The x and z block coordinates run from -250*32 = -8000 to -8000 + 499*32 =
                    // 7968, so the grid covers about 16000 by 16000 blocks around the origin.
                    // Block 100 becomes quart 25 because QuartPos.fromBlock divides by 4.
                    kaart[i][j] = multi.getNoiseBiome(sampler.sample(
                            QuartPos.fromBlock(-N / 2 * STAP + i * STAP),
                            QuartPos.fromBlock(100),
                            QuartPos.fromBlock(-N / 2 * STAP + j * STAP))).is(BeverbeekFeature.BIOME);
                    // After three seeds the total is 3 * 500 * 500 = 750000 samples.
                    totaal++;
                    in += kaart[i][j] ? 1 : 0;
                }
            }
            // vlekken clears the map while measuring it; that is harmless because each seed gets a
            // new array.
            vlekken.addAll(vlekken(kaart));
        }
        // Sorting ascending puts the biggest patch last, which the summary reads.
        vlekken.sort(null);
        // hectare per monstercel van 32 bij 32 blokken
        double grondDekking = 0.1024;
        double echteBos = 0;
        for (int grootte : vlekken) {
            // A patch counts only from 10 cells (10 * 0.1024 = 1.024 ha); 9 cells give 0.92 ha and
            // are left out. Cells are summed, not patches.
            echteBos += grootte * grondDekking >= 1.0 ? grootte : 0.0;
        }
        double aandeel = (double) in / totaal;
        // Guards against division by zero when no sample hits the biome.
        double aandeelBos = in == 0 ? 0 : echteBos / in;
        String samenvatting = String.format(Locale.ROOT,
                "%.2f%% in %d patches (biggest %.1f ha, %.0f%% in patches of 1 ha or more)",
                100 * aandeel, vlekken.size(),
                vlekken.isEmpty() ? 0.0 : vlekken.get(vlekken.size() - 1) * grondDekking,
                100 * aandeelBos);
        LOGGER.info("Beverbeek share of the Guhmension surface ({} samples): {}",
                totaal, samenvatting);
        // The accepted share is 0.5% to 1.6% of all samples.
        helper.assertTrue(aandeel >= 0.005 && aandeel <= 0.016,
                "the Beverbeek is about 1% of the Guhmension: " + samenvatting);
        // At least 80% of the biome's cells must lie in patches of one hectare or more.
        helper.assertTrue(aandeelBos >= 0.8,
                "most of it lies in real forests of a hectare or more: " + samenvatting);
        helper.succeed();
    }

    /** De grootte van elke samenhangende vlek {@code true} in deze kaart; wist de kaart daarbij. */
    private static List<Integer> vlekken(boolean[][] ingevuld) {
        // Breadth-first flood fill with 4-connectivity; sizes are listed in the order their first
        // cell is met, row by row.
        List<Integer> vlekken = new ArrayList<>();
        ArrayDeque<int[]> te_doen = new ArrayDeque<>();
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                if (!ingevuld[i][j]) {
                    continue;
                }
                int grootte = 0;
                // Cells are cleared when queued, not when polled, so no cell enters the queue
                // twice or is counted twice.
                ingevuld[i][j] = false;
                te_doen.add(new int[] {i, j});
                while (!te_doen.isEmpty()) {
                    int[] cel = te_doen.poll();
                    grootte++;
                    // Only the four orthogonal neighbours count, so cells that touch only
                    // diagonally form separate patches.
                    for (int[] row : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        int x = cel[0] + row[0];
                        int z = cel[1] + row[1];
                        if (x >= 0 && z >= 0 && x < N && z < N && ingevuld[x][z]) {
                            ingevuld[x][z] = false;
                            te_doen.add(new int[] {x, z});
                        }
                    }
                }
                vlekken.add(grootte);
            }
        }
        return vlekken;
    }

    /**
     * De beken beslaan een redelijk deel van de bodem, als lijnen en niet als losse plasjes, met
     * een diepere middenstreep.
     */
    @GuhTest(template = EMPTY)
    public static void beverbeekBeken(GameTestHelper helper) {
        // A fixed seed makes the brook layout, and therefore the test, deterministic.
        long seed = 12345;
        int n = 0;
        int diep = 0;
        int eenzaam = 0;
        // A 512 by 512 area gives 262144 sampled columns.
        int W = 512;
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < W; z++) {
                // A depth of 0 means no brook there; 2 is counted as the deeper middle.
                int db = Beek.diepte(seed, x, z);
                if (db == 0) {
                    continue;
                }
                n++;
                diep += db == 2 ? 1 : 0;
                // A brook cell is lonely when none of its four neighbours is brook; at the edges
                // the neighbours fall outside 0..W-1 but are still sampled.
                if (Beek.diepte(seed, x + 1, z) == 0 && Beek.diepte(seed, x - 1, z) == 0
                        && Beek.diepte(seed, x, z + 1) == 0 && Beek.diepte(seed, x, z - 1) == 0) {
                    eenzaam++;
                }
            }
        }
        double aandeel = (double) n / (W * W);
        String samenvatting = String.format(Locale.ROOT, "%.1f%% brook, %d deep, %d lonely",
                100 * aandeel, diep, eenzaam);
        LOGGER.info("Beverbeek brooks: {}", samenvatting);
        // With 262144 columns, the limits are about 6554 to 31457 brook cells.
        helper.assertTrue(aandeel > 0.025 && aandeel < 0.12,
                "brooks, not a lake and not nothing: " + samenvatting);
        // Integer division: with 6000 brook cells, more than 1000 must be deep.
        helper.assertTrue(diep > n / 6, "with a deeper middle: " + samenvatting);
        // Fewer than 2% of the brook cells may be lonely.
        helper.assertTrue(eenzaam < n / 50, "they are lines, not dots: " + samenvatting);
        helper.succeed();
    }

    /**
     * De bever bij de post: er komt er precies één, met de aaibever-tag, en aaien maakt hem blij.
     */
    @GuhTest(template = EMPTY, timeoutTicks = 100)
    public static void beverbeekRangerEnAaibever(GameTestHelper helper) {
        // The role comes from NpcRollen.zet in BeverbeekFeature.register, so this fails if
        // register did not run.
        helper.assertTrue(Features.role(GuhNpcEntity.Kind.BEVERBEEK_RANGER)
                != null, "the ranger has a role");

        GuhNpcEntity ranger = ModEntities.GUH_NPC.get().create(
                helper.getLevel(), EntitySpawnReason.STRUCTURE);
        ranger.setKind(GuhNpcEntity.Kind.BEVERBEEK_RANGER);
        BlockPos pos = helper.absolutePos(new BlockPos(2, 1, 2));
        // The ranger is centred on the block at relative (2, 1, 2).
        ranger.snapTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0, 0);
        helper.getLevel().addFreshEntity(ranger);

        // twee keer roepen geeft dezelfde bever
        SafariDier bever = BeverbeekRanger.zorgVoorBever(helper.getLevel(), pos);
        // The second call must find the existing beaver instead of making another one; identity,
        // not equality, is checked.
        SafariDier opnieuw = BeverbeekRanger.zorgVoorBever(helper.getLevel(), pos);
        helper.assertTrue(bever != null && bever == opnieuw, "one beaver, made once");
        helper.assertTrue("bever".equals(bever.soort()) && Aaibever.is(bever),
                "a safari beaver with the aaibever tag");
        // A box inflated by 20 blocks must hold exactly one tagged beaver, so the second call
        // spawned nothing extra.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(SafariDier.class,
                new AABB(pos).inflate(20), Aaibever::is).size() == 1,
                "only one");

        // aaien
        ServerPlayer speler = GuhMockPlayer.of(helper);
        // The mock player stands one block east of the beaver, within reach for the interaction.
        speler.snapTo(bever.getX() + 1, bever.getY(), bever.getZ());
        // The main-hand interaction is the path the Aaibever listeners react to.
        speler.interactOn(bever, InteractionHand.MAIN_HAND, bever.position());
        helper.assertTrue("blij".equals(bever.actie()), "petting makes it happy: "
                + bever.actie());
        // Petting must not leash or kill the beaver.
        helper.assertTrue(!bever.isLeashed() && bever.isAlive(), "and nothing else happens");
        helper.succeed();
    }

    /** Het rangerpost-sjabloon laadt en bevat de ranger. */
    @GuhTest(template = EMPTY)
    public static void beverbeekRangerpost(GameTestHelper helper) {
        // orElse(null) turns a missing template into a failed assertion instead of an exception.
        StructureTemplate sjabloon = helper.getLevel().getStructureManager()
                .get(Guhs.id("beverbeek_rangerpost")).orElse(null);
        helper.assertTrue(sjabloon != null, "the template loads");
        CompoundTag opgeslagen = sjabloon.save(new CompoundTag());
        // The saved template's entities list is turned into a string so a substring search can
        // find the ranger's kind.
        String npcs = opgeslagen.getListOrEmpty("entities").toString();
        helper.assertTrue(npcs.contains("beverbeek_ranger"), "with the ranger in it");
        helper.succeed();
    }

    /** De beken zijn tussen twee en vijf blokken breed. */
    @GuhTest(template = EMPTY)
    public static void beverbeekBekenBreedte(GameTestHelper helper) {
        double min = 99;
        double max = 0;
        // A stride of 7 over 0..2044 gives 293 values per axis, so 85849 samples.
        for (int x = 0; x < 2048; x += 7) {
            for (int z = 0; z < 2048; z += 7) {
                // Beek.breed is doubled before it is compared with a width of 2 to 5 blocks.
                double breed = Beek.breed(12345, x, z) * 2;
                min = Math.min(min, breed);
                max = Math.max(max, breed);
            }
        }
        // The minimum must lie in [2, 2.8) and the maximum in (4.4, 5.3], so both ends of the
        // range are actually reached.
        helper.assertTrue(min >= 2 && min < 2.8 && max > 4.4 && max <= 5.3,
                "brooks 2-5 wide: " + min + " .. " + max);
        helper.succeed();
    }

    /**
     * De wilde bevers: een paar met 0-2 jongen, wild en niet persistent, nooit opgeslagen, wel
     * aaibaar maar niet de bever van de post.
     */
    @GuhTest(template = EMPTY, timeoutTicks = 60)
    public static void beverbeekWildeBevers(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(2, 1, 2));
        // gezin returns how many beavers it spawned; the test compares that with what it finds
        // nearby.
        int paar = WildeBevers.gezin(helper.getLevel(), pos, helper.getLevel().getRandom());
        List<SafariDier> bevers = WildeBevers.in(helper.getLevel(),
                new AABB(pos).inflate(6));

        // 2 to 4 means the pair plus 0 to 2 young, and every spawned beaver must lie within 6
        // blocks.
        helper.assertTrue(paar >= 2 && paar <= 4 && bevers.size() == paar,
                "a pair with 0-2 little ones: " + paar + " / " + bevers.size());
        for (SafariDier bever : bevers) {
            helper.assertTrue("bever".equals(bever.soort()) && bever.isWild()
                    && !bever.isPersistenceRequired(), "a wild bever, not kept: " + bever);
            helper.assertTrue(WildeDieren.isKomEnGa(bever) && !bever.shouldBeSaved(),
                    "never written to disk");
            helper.assertTrue(Aaibever.aaibaar(bever) && !Aaibever.is(bever),
                    "pettable, but not Spaander");
            // Each beaver is removed after its checks.
            bever.discard();
        }
        helper.succeed();
    }

    /**
     * De Beverguh: een deel van de guhs wordt Beverguh of krijgt een knaagdiermuts, eenmaal per
     * guh; een tamme guh blijft zichzelf, en er is een bonuspagina in de Guhdex.
     */
    @GuhTest(template = EMPTY, timeoutTicks = 60)
    public static void beverbeekGuhs(GameTestHelper helper) {
        int bever = 0;
        int muts = 0;
        // 120 fresh guhs give kies enough rolls to check the Beverguh and hood rates.
        for (int i = 0; i < 120; i++) {
            GuhEntity guh = ModEntities.GUH.get().create(
                    helper.getLevel(), EntitySpawnReason.NATURAL);
            String wat = BeverGuhs.kies(guh);
            // A roll counts only when the returned kind and the entity's new state agree.
            bever += "beverguh".equals(wat) && guh.getVariant() == GuhVariant.BEVERGUH ? 1 : 0;
            muts += "knaagdier".equals(wat) && guh.getClothes(GuhClothes.Slot.HEAD)
                    == GuhClothes.KNAAGDIER_MUTS ? 1 : 0;
            // A second call on the same guh must return the empty string.
            helper.assertTrue(BeverGuhs.kies(guh).isEmpty(), "once per guh");
        }
        // Beverguhs must number 16 to 59 of 120 (about 13% to 49%), and hoods more than 10.
        helper.assertTrue(bever > 15 && bever < 60 && muts > 10,
                "Beverguhs " + bever + ", hoods " + muts + " of 120");

        // een tamme guh blijft zichzelf
        GuhEntity tam = ModEntities.GUH.get().create(
                helper.getLevel(), EntitySpawnReason.NATURAL);
        // A tame guh must be refused by kies and keep the NORMAL variant.
        tam.setTame(true, false);
        helper.assertTrue(BeverGuhs.kies(tam).isEmpty()
                && tam.getVariant() == GuhVariant.NORMAL, "a tame guh stays itself");

        // een bonuspagina in de Guhdex, en een bron voor de outfit
        helper.assertTrue(GuhDex.ENTRIES.contains(GuhVariant.BEVERGUH)
                && GuhDex.EXTRA.contains(GuhVariant.BEVERGUH), "a (bonus) Guhdex page");
        helper.assertTrue(KledingBronnen.bron(GuhClothes.KNAAGDIER_MUTS) != null
                && KledingBronnen.bron(GuhClothes.KNAAGDIER_STAART) != null,
                "the outfit has a source");

        // Class.getResource with an absolute path checks that each texture is on the classpath.
        for (String pad : List.of(
                "/assets/guhs/textures/entity/guh_beverguh.png",
                "/assets/guhs/textures/entity/guh_slaap/guh_beverguh.png",
                "/assets/guhs/textures/entity/guh_clothes/knaagdier_muts.png",
                "/assets/guhs/textures/entity/guh_clothes/knaagdier_staart.png",
                "/assets/guhs/textures/item/knaagdier_muts.png",
                "/assets/guhs/textures/item/knaagdier_staart.png")) {
            helper.assertTrue(BeverbeekGameTests.class.getResource(pad) != null, "missing " + pad);
        }
        helper.succeed();
    }

    /**
     * Het biome spawnt weinig Guhs: een lage creature-kans en hooguit twee guhs per groep.
     */
    @GuhTest(template = EMPTY)
    public static void beverbeekMinderGuhs(GameTestHelper helper) {
        Biome biome = helper.getLevel().registryAccess().lookupOrThrow(Registries.BIOME)
                .getValue(BeverbeekFeature.BIOME);
        // getValue returns null when the biome is not in the registry, which this assertion
        // reports.
        helper.assertTrue(biome != null, "the biome");
        var spawns = biome.getMobSettings();
        helper.assertTrue(spawns.getCreatureProbability() <= 0.07F,
                "creature chance " + spawns.getCreatureProbability());
        // Only guh spawn entries are limited; other creature entries may have any group size.
        for (var kans : spawns.getMobs(MobCategory.CREATURE).unwrap()) {
            if (kans.value().type() == ModEntities.GUH.get()) {
                helper.assertTrue(kans.value().maxCount() <= 2,
                        "1-2 guhs at a time: " + kans.value());
            }
        }
        helper.succeed();
    }
}
