/*
 * GameTests that lay out a flat plot, point the town-life system at a made-up town and check four
 * things: scene caps per level, refusal of stray or duplicate entities, the playground animation,
 * and the mapping between towns, areas and playgrounds. Each world test calls bouwStad, then
 * forceer(true), then wacht, which polls until the plot is ready and then runs the body. The body
 * calls begin before anything else and einde in a finally block. The overrides on StadsLeven,
 * Steden, Speeltuin, Plekken and Babbels are static and shared, so a skipped einde would leak test
 * mode into later tests. stedenEnSpeeltuinen builds nothing and only checks the loaded town and
 * playground data.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor het stadsleven, gespeeld op een plat, zelfgebouwd stukje terrein
 * met bankjes, een vijver en een lantaarn. De stad is {@link #TEST}, losstaand van
 * de werkelijke gebieden, en {@link Steden#testDoos} begrenst haar.
 */
public class StadslevenGameTests {
    /**
     * One shared instance: begin installs it as Steden.testStad, and the tests pass it to tel,
     * maak and Kijker, so every scene in these tests is planned for this object.
     */
    private static final Steden.Stad TEST = new Steden.Stad("test", 1, Set.of(), false);

    static Steden.Stad testStad() {
        return TEST;
    }

    /** Hoe vaak {@link #wacht} hooguit opnieuw kijkt (telkens 5 ticks later). */
    static final int WACHT_MAX = 300;

    /** Bouwt een vlak terrein van 28 bij 28 blokken en geeft de hoek ervan terug. */
    static BlockPos bouwStad(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Shifting the helper's origin by -12 on x and z puts the test structure's origin at
        // (12,0,12) inside the plot, which spans o to o+27 on both axes; the centre point
        // (14,1,14) used by the observer is therefore near the structure's origin.
        BlockPos o = helper.absolutePos(new BlockPos(0, 0, 0)).offset(-12, 0, -12);
        // aarde, gras erop, lucht erboven
        for (int x = 0; x < 28; x++) {
            for (int z = 0; z < 28; z++) {
                // Flag 2 sends the change to clients without neighbour block updates, so the plot
                // is laid block by block without triggering reactions from half-built
                // surroundings.
                sl.setBlock(o.offset(x, -1, z), Blocks.DIRT.defaultBlockState(), 2);
                sl.setBlock(o.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                // Clears y 1 to 7 above the grass so nothing already standing on this spot stays
                // inside the test box.
                for (int y = 1; y < 8; y++) sl.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        // een vijver
        for (int x = 18; x < 25; x++) {
            // A 7 by 7 pond (x 18..24, z 2..8) replaces the grass at ground level.
            for (int z = 2; z < 9; z++) sl.setBlock(o.offset(x, 0, z), Blocks.WATER.defaultBlockState(), 2);
        }
        // een rij roze bankjes, naar het noorden gericht
        Block roze = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("guhs", "guh_bankje_roze"));
        for (int x = 3; x <= 5; x++) {
            BlockState b = roze.defaultBlockState();
            if (b.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                b = b.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
            }
            // Three benches at x 3..5, z 4, standing on the grass; the budget test expects a
            // terrace scene (benches or a street chat) to appear.
            sl.setBlock(o.offset(x, 1, 4), b, 2);
        }
        // een lantaarn
        sl.setBlock(o.offset(10, 1, 3), Blocks.LANTERN.defaultBlockState(), 2);

        // een plankenvloer op y=4, gedragen door twee hekpalen
        for (int x = 14; x <= 16; x++) {
            for (int z = 12; z <= 14; z++) {
                // The 3 by 3 floor covers x 14..16, z 12..14, so the observer point (14,1,14)
                // stands underneath it.
                sl.setBlock(o.offset(x, 4, z), Blocks.OAK_PLANKS.defaultBlockState(), 2);
            }
        }
        for (int y = 1; y <= 3; y++) {
            // Fence posts sit only at the two opposite corners (14,12) and (16,14), leaving the
            // space under the floor open.
            sl.setBlock(o.offset(14, y, 12), Blocks.OAK_FENCE.defaultBlockState(), 2);
            sl.setBlock(o.offset(16, y, 14), Blocks.OAK_FENCE.defaultBlockState(), 2);
        }
        // o is the corner at grass height; every other helper here takes positions as offsets from
        // it.
        return o;
    }

    /** Zet de teststand klaar: alles weg, testmodus aan, dag en droog, de teststad en haar doos. */
    static void begin(GameTestHelper helper, BlockPos o) {
        // All scenes are cleared first, so nothing planned before test mode was switched on
        // carries over.
        StadsLeven.allesWeg();
        StadsLeven.testModus = true;
        // The night and rain overrides are set to false here and reset to null by einde.
        StadsLeven.testNacht = false;
        StadsLeven.testRegen = false;
        StadsLeven.devNiveau = null;
        Steden.testStad = TEST;
        // The box matches the plot on x and z (o to o+28) and runs from two blocks below the grass
        // to ten above, which takes in the dirt layer and the cleared air.
        Steden.testDoos = new AABB(o.getX(), o.getY() - 2, o.getZ(),
                o.getX() + 28, o.getY() + 10, o.getZ() + 28);
        // de speeltuin van de teststad ligt binnen het gebouwde terrein
        Speeltuin.zet("test", o.offset(1, 0, 15));
        Plekken.wis();
        Plekken.budget = 100;
        // Places are cleared and then explored from the centre of the plot with a budget of 100.
        Plekken.verken(helper.getLevel(), Vec3.atCenterOf(o.offset(14, 1, 14)), 3);
    }

    /** Wacht tot de hoeken van het terrein klaar zijn (hooguit {@link #WACHT_MAX} keer) en draait dan de test. */
    static void wacht(GameTestHelper helper, BlockPos o, int keer, Runnable body) {
        boolean klaar = true;
        // Probes a 3 by 3 grid at x and z values -1, 14 and 29, clamped by Math.max to 0, 14 and
        // 29; 29 lies one block past the plot, inside the chunks that forceer keeps loaded. Both
        // loops stop at the first probe that is not ready.
        for (int x = -1; x <= 29 && klaar; x += 15) {
            for (int z = -1; z <= 29 && klaar; z += 15) {
                klaar = Dubbel.klaar(helper.getLevel(),
                        o.offset(Math.max(0, x), 0, Math.max(0, z)));
            }
        }
        // Retries every 5 ticks; at WACHT_MAX = 300 that is at most 1500 ticks, below the
        // 2000-tick timeout of the world tests.
        if (!klaar && keer < WACHT_MAX) {
            helper.runAfterDelay(5, () -> wacht(helper, o, keer + 1, body));
            return;
        }
        // After the last try the body still runs, so a plot that never became ready shows up as
        // failed assertions plus this warning, not as a timeout.
        if (!klaar) {
            LogUtils.getLogger().warn(
                    "StadslevenGameTests: test town still not entity-ticking after {} ticks", keer * 5);
        }
        body.run();
    }

    /** Houdt de chunks rond het terrein geladen, of geeft ze weer vrij. */
    static void forceer(GameTestHelper helper, BlockPos o, boolean aan) {
        // An arithmetic shift by 4 floors to chunk coordinates, negatives included, and the range
        // adds one chunk on each side. For o.x = -20: -20>>4 = -2, minus 1 gives -3; (-20+28)>>4 =
        // 0, plus 1 gives 1; chunks -3 to 1 are forced.
        for (int cx = (o.getX() >> 4) - 1; cx <= ((o.getX() + 28) >> 4) + 1; cx++)
            for (int cz = (o.getZ() >> 4) - 1; cz <= ((o.getZ() + 28) >> 4) + 1; cz++)
                helper.getLevel().setChunkForced(cx, cz, aan);
    }

    /**
     * Undoes begin and forceer: chunks are released, the test playground is forgotten, scenes are
     * removed, and each override goes back to null or false. Callers run it in finally so a failed
     * assertion still restores the shared state.
     */
    static void einde(GameTestHelper helper, BlockPos o) {
        forceer(helper, o, false);
        Speeltuin.vergeet("test");
        StadsLeven.allesWeg();
        StadsLeven.testModus = false;
        StadsLeven.testNacht = null;
        StadsLeven.testRegen = null;
        Babbels.testHoort = null;
        Steden.testStad = null;
        Steden.testDoos = null;
        Plekken.wis();
    }

    /**
     * A single observer at the plot's centre, in the test town, at the given level.
     */
    private static List<StadsLeven.Kijker> kijker(BlockPos o, StadsLeven.Niveau n) {
        return List.of(new StadsLeven.Kijker(
                Vec3.atBottomCenterOf(o.offset(14, 1, 14)), TEST, n));
    }

    /** Het aantal stadsleven-entities in de doos. */
    static int tel(ServerLevel sl, AABB doos) {
        // Counts every entity in the box that StadsLeven.isLeven accepts, whether or not a scene
        // owns it; the tests compare this with the members held in GROEPEN.
        return sl.getEntitiesOfClass(Entity.class, doos, StadsLeven::isLeven).size();
    }

    /** Plant en tikt het stadsleven een aantal rondes, met één kijker midden op het terrein. */
    private static void draai(ServerLevel sl, BlockPos o, StadsLeven.Niveau n, int passes) {
        // Each pass plans once, with the centre as the only observer and the only position, then
        // ticks the scenes 10 times; 40 passes give 400 scene ticks. These are direct calls, not
        // world ticks.
        for (int i = 0; i < passes; i++) {
            StadsLeven.plan(sl, kijker(o, n),
                    List.of(Vec3.atBottomCenterOf(o.offset(14, 1, 14))));
            for (int t = 0; t < 10; t++) StadsLeven.tickGroepen(sl);
        }
    }

    // --- BUDGET ---

    @GuhTest(template = "empty", batch = "vadsrijk_stadsleven_budget", timeoutTicks = 2000)
    public static void budget(GameTestHelper helper) {
        final ServerLevel sl = helper.getLevel();
        final BlockPos o = bouwStad(helper);
        // A one-block box at o grown by 80 on every side, 161 blocks across, so entities that
        // wander off the plot are still counted.
        final AABB doos = new AABB(o).inflate(80.0);
        forceer(helper, o, true);
        wacht(helper, o, 0, () -> {
            begin(helper, o);
            try {
                // VOL
                draai(sl, o, StadsLeven.Niveau.VOL, 40);
                // Each kind's count for the test town must stay within its cap for the VOL level.
                Map<Groep.Soort, Integer> tel = StadsLeven.tel(TEST);
                for (Groep.Soort s : Groep.Soort.values()) {
                    helper.assertTrue(tel.getOrDefault(s, 0) <= s.max(StadsLeven.Niveau.VOL),
                            s + " over its cap: " + tel.get(s));
                }
                helper.assertTrue(tel.getOrDefault(Groep.Soort.DIERTJE, 0) >= 4,
                        "critters scurry about: " + tel);
                // These totals only appear in the failure message of the playground check below.
                int guhsDiag = 0, entsDiag = 0;
                for (Groep g : StadsLeven.GROEPEN.values()) {
                    guhsDiag += g.guhs();
                    entsDiag += g.leden.size();
                }
                helper.assertTrue(tel.getOrDefault(Groep.Soort.SPEELTUIN, 0) == 1,
                        "exactly one playground: " + tel + " (guhs " + guhsDiag + ", ents " + entsDiag
                        + ", spelers " + sl.players().size() + ")");
                helper.assertTrue(tel.getOrDefault(Groep.Soort.KAR, 0) <= 1
                                && tel.getOrDefault(Groep.Soort.MUZIKANT, 0) <= 1,
                        "unique cart/musician");
                helper.assertTrue(tel.getOrDefault(Groep.Soort.TERRAS, 0) >= 1,
                        "a terrace on the benches or a street chat: " + tel);
                // The sums over all scenes must stay within 140 entities and 48 guhs.
                int ents = 0, guhs = 0;
                for (Groep g : StadsLeven.GROEPEN.values()) {
                    ents += g.leden.size();
                    guhs += g.guhs();
                }
                helper.assertTrue(ents <= 140 && guhs <= 48,
                        "dimension caps: " + ents + " / " + guhs);
                // Equality proves there are no entities in the world outside a scene and no scene
                // members missing from the world.
                helper.assertTrue(tel(sl, doos) == ents,
                        "every town-life entity belongs to a scene: " + tel(sl, doos) + " vs " + ents);
                // diertjes zijn blobs of muizen; er moet minstens één muis zijn
                int blobs = 0;
                int muizen = 0;
                for (Groep g : StadsLeven.GROEPEN.values()) {
                    // A Diertje with blob set counts as a blob and anything else as a mouse; the
                    // blob count only feeds the message.
                    if (g instanceof Beestjes.Diertje d) {
                        if (d.blob) {
                            blobs++;
                            continue;
                        }
                        muizen++;
                    }
                }
                helper.assertTrue(muizen >= 1,
                        "pieppiepmuisjes in town: " + muizen + " mice, " + blobs + " blobs");

                // ZACHT
                StadsLeven.allesWeg();
                draai(sl, o, StadsLeven.Niveau.ZACHT, 40);
                tel = StadsLeven.tel(TEST);
                    for (Groep.Soort s : Groep.Soort.values()) {
                        helper.assertTrue(tel.getOrDefault(s, 0) <= s.max(StadsLeven.Niveau.ZACHT),
                                "ZACHT: " + s + " over its cap: " + tel.get(s));
                    }

                // UIT
                StadsLeven.allesWeg();
                draai(sl, o, StadsLeven.Niveau.UIT, 10);
                // At UIT, ten passes must leave no scenes and no entities at all.
                helper.assertTrue(StadsLeven.GROEPEN.isEmpty() && tel(sl, doos) == 0,
                        "UIT: no town life at all");

                // weer VOL
                draai(sl, o, StadsLeven.Niveau.VOL, 10);
                helper.assertTrue(!StadsLeven.GROEPEN.isEmpty(), "back again");

                // niemand in de buurt: alles moet weg
                StadsLeven.plan(sl, List.of(), List.of(Vec3.atCenterOf(o).add(500, 0, 500)));
                StadsLeven.tickGroepen(sl);
                helper.assertTrue(StadsLeven.GROEPEN.isEmpty() && tel(sl, doos) == 0,
                        "nobody near: everything gone, nothing left behind");
            } finally {
                // einde runs before succeed, so the shared state is reset whether the checks pass
                // or throw.
                einde(helper, o);
            }
            helper.succeed();
        });
    }

    // --- GEEN DUBBELEN ---

    @GuhTest(template = "empty", batch = "vadsrijk_stadsleven_dubbel", timeoutTicks = 2000)
    public static void geenDubbelen(GameTestHelper helper) {
        final ServerLevel sl = helper.getLevel();
        final BlockPos o = bouwStad(helper);
        final AABB doos = new AABB(o).inflate(80.0);
        forceer(helper, o, true);
        wacht(helper, o, 0, () -> {
            begin(helper, o);
            try {
                // entities die buiten een scène om worden toegevoegd, worden geweigerd
                LevenProp vreemd = (LevenProp) ((EntityType<?>) StadslevenRegistry.PROP.get())
                        .create(sl, EntitySpawnReason.EVENT);
                vreemd.snapTo(o.getX() + 3, o.getY() + 1, o.getZ() + 3, 0.0F, 0.0F);
                helper.assertTrue(!sl.addFreshEntity(vreemd),
                        "a foreign town-life entity is refused");
                LevenGuh vreemdeGuh = (LevenGuh) ((EntityType<?>) StadslevenRegistry.GUH.get())
                        .create(sl, EntitySpawnReason.EVENT);
                vreemdeGuh.snapTo(o.getX() + 3, o.getY() + 1, o.getZ() + 3, 0.0F, 0.0F);
                helper.assertTrue(!sl.addFreshEntity(vreemdeGuh),
                        "a foreign town guh is refused");
                // Passes if the entity itself declines saving or its type cannot be serialized.
                helper.assertTrue(!vreemd.shouldBeSaved() || !vreemd.getType().canSerialize(),
                        "never saved (noSave type)");

                draai(sl, o, StadsLeven.Niveau.VOL, 20);
                int ents = tel(sl, doos);
                helper.assertTrue(ents > 0, "town life came");

                // One playground already exists after 20 VOL passes, so creating another at the
                // centre must return null.
                Groep tweede = Speeltuin.maak(sl, TEST,
                        Vec3.atCenterOf(o.offset(14, 1, 14)), sl.getRandom(),
                        StadsLeven.Niveau.VOL);
                helper.assertTrue(tweede == null, "a second playground scene is refused");

                // alle scènes vergeten: de veeg moet elke wees opruimen
                List<Groep> oud = new ArrayList<>(StadsLeven.GROEPEN.values());
                StadsLeven.GROEPEN.clear();
                int weg = StadsLeven.veeg(sl);
                helper.assertTrue(weg == ents && tel(sl, doos) == 0,
                        "the sweep removes every orphan: " + weg + " of " + ents);
                for (Groep g : oud) for (Entity e : g.leden) {
                    helper.assertTrue(e.isRemoved(), "old entity gone");
                }

                // na het opnieuw opbouwen: precies de entities van de scènes
                draai(sl, o, StadsLeven.Niveau.VOL, 20);
                int n = 0;
                for (Groep g : StadsLeven.GROEPEN.values()) {
                    n += g.leden.size();
                }
                helper.assertTrue(tel(sl, doos) == n,
                        "after the reload: exactly the scenes' entities, no doubles: " + tel(sl, doos) + " vs " + n);
            } finally {
                einde(helper, o);
            }
            helper.succeed();
        });
    }

    // --- SPEELTUIN ---

    @GuhTest(template = "empty", batch = "vadsrijk_stadsleven_speeltuin", timeoutTicks = 2000)
    public static void speeltuin(GameTestHelper helper) {
        final ServerLevel sl = helper.getLevel();
        final BlockPos o = bouwStad(helper);
        forceer(helper, o, true);
        wacht(helper, o, 0, () -> {
            begin(helper, o);
            try {
                Speeltuin s = Speeltuin.maak(sl, TEST,
                        Vec3.atCenterOf(o.offset(14, 1, 14)), sl.getRandom(),
                        StadsLeven.Niveau.VOL);
                // The corner registered for "test" by begin, reported in the message together with
                // its readiness and any existing scene.
                BlockPos hk = Speeltuin.van("test");
                helper.assertTrue(s != null, "the playground scene starts"
                        + " (corner " + hk
                        + ", klaar " + (hk != null && Dubbel.klaar(sl, hk))
                        + ", al " + StadsLeven.heeft("speeltuin:test")
                        + ", scenes " + StadsLeven.GROEPEN.keySet() + ")");
                // Registered under its key so tickGroepen drives its animation.
                StadsLeven.GROEPEN.put(s.sleutel, s);

                // VOL expects 9 children and a grown-up; ZACHT further down expects 5.
                helper.assertTrue(s.kinderenAantal() == 9 && s.ouder != null,
                        "VOL: 9 children + a grown-up: " + s.kinderenAantal());

                BlockPos h = s.hoek;
                double minA = 99, maxA = -99;
                double maxGlij = -99, minGlij = 99;
                double molenR = 0;
                boolean tegengesteld = true;

                // 160 scene ticks, recording the extremes of each ride.
                for (int t = 0; t < 160; t++) {
                    StadsLeven.tickGroepen(sl);
                    // wip: de twee uiteinden bewegen tegengesteld rond het midden
                    double a = s.wipA.getY(), b = s.wipB.getY(), mid = h.getY() + 2 + 0.12;
                    if (Math.abs(a - mid) > 0.05) {
                        tegengesteld &= Math.signum(a - mid) == -Math.signum(b - mid);
                    }
                    // schommel: uitslag langs z
                    double z = s.schommelKind[0].getZ() - (h.getZ() + 7.5);
                    minA = Math.min(minA, z);
                    maxA = Math.max(maxA, z);
                    // glijbaan: hoogte van het eerste kind
                    LevenGuh g = s.glijers.get(0);
                    // The first slider's height above the corner must rise above 2.9 and drop
                    // below 1.1.
                    maxGlij = Math.max(maxGlij, g.getY() - h.getY());
                    minGlij = Math.min(minGlij, g.getY() - h.getY());
                    // draaimolen: afwijking van de straal
                    double dx = s.molenA.getX() - (h.getX() + 3.5);
                    double dz = s.molenA.getZ() - (h.getZ() + 6.5);
                    molenR = Math.max(molenR, Math.abs(Math.sqrt(dx * dx + dz * dz) - 0.95));
                }
                helper.assertTrue(tegengesteld, "the seesaw ends go opposite ways");
                helper.assertTrue(minA < -0.8 && maxA > 0.8,
                        "the swing swings: " + minA + " .. " + maxA);
                helper.assertTrue(molenR < 0.05,
                        "the merry-go-round keeps its children on the ring: " + molenR);
                helper.assertTrue(maxGlij > 2.9 && minGlij < 1.1,
                        "a child climbs up (F+3) and comes down: " + minGlij + " .. " + maxGlij);

                // 's nachts en zonder toehoorder gaan de kinderen weg, de toestellen blijven
                StadsLeven.testNacht = true;
                Babbels.testHoort = false;
                StadsLeven.tickGroepen(sl);
                Babbels.testHoort = null;
                helper.assertTrue(s.kinderenAantal() == 0 && !s.wip.isRemoved(),
                        "at night the playground sleeps (children " + s.kinderenAantal()
                        + ", wip weg " + s.wip.isRemoved()
                        + ", hoort " + Babbels.iemandHoort(sl, s.m)
                        + ", spelers " + sl.players().size() + " " + sl.players().stream()
                                .map(p -> p.getClass().getSimpleName() + "@"
                                        + (int) p.distanceToSqr(s.m))
                                .toList()
                        + ", in groepen " + StadsLeven.GROEPEN.containsKey(s.sleutel) + ")");
                StadsLeven.testNacht = false;

                // ZACHT
                StadsLeven.allesWeg();
                Speeltuin z = Speeltuin.maak(sl, TEST,
                        Vec3.atCenterOf(o.offset(14, 1, 14)), sl.getRandom(),
                        StadsLeven.Niveau.ZACHT);
                helper.assertTrue(z != null && z.kinderenAantal() == 5,
                        "ZACHT: 5 children: " + (z == null ? -1 : z.kinderenAantal()));
                if (z != null) z.weg();
            } finally {
                einde(helper, o);
            }
            helper.succeed();
        });
    }

    // --- WELKE SPEELTUIN VOOR WIE ---

    @GuhTest(template = "empty", batch = "vadsrijk_stadsleven_steden")
    public static void stedenEnSpeeltuinen(GameTestHelper helper) {
        // Every area listed by a town must map back to that same town through vanGebied.
        for (Steden.Stad s : Steden.ALLE.values()) {
            for (String g : s.gebieden()) {
                helper.assertTrue(Steden.vanGebied(g) == s,
                        "area " + g + " -> " + s.id());
            }
        }

        Map<String, BlockPos> tuinen = Speeltuin.alle();
        // Six named towns must each have a playground in the loaded data.
        for (String id : new String[]{"knuffelkamp", "zwamzoet", "kandijkom", "honingtak", "lampionhaven", "hoogvads"}) {
            helper.assertTrue(tuinen.containsKey(id), "a playground in " + id + " (speeltuinen.txt)");
        }
        // elke speeltuin hoort bij een bekende stad en ligt in haar gebied (de ring niet meegeteld)
        for (Map.Entry<String, BlockPos> e : tuinen.entrySet()) {
            Steden.Stad s = Steden.van(e.getKey());
            helper.assertTrue(s != null, "playground of a known town: " + e.getKey());
            BlockPos h = e.getValue();
            // The probe point is the corner plus (6.5, 1, 5). When it lies in no area, or in
            // "ring", the placement is not checked; otherwise that area must belong to the town,
            // or Steden.op must resolve the point to the town.
            Vec3 m = new Vec3(h.getX() + 6.5, h.getY() + 1, h.getZ() + 5);
            Gebieden.Gebied g = Gebieden.op(m.x, m.y, m.z);
            if (g != null && !g.id().equals("ring")) {
                helper.assertTrue(s.gebieden().contains(g.id()) || Steden.op(m) == s,
                        "playground " + e.getKey() + " lies in its town (area " + g.id() + ")");
            }
        }
        helper.succeed();
    }
}
