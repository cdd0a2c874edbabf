/*
 * Behaviour tests for the activity planner and for whole activities in a world. Pure tests call
 * BezigheidGoal.kies 4000 times with a fixed seed and check the spread of the results. World tests
 * first set the static SafariDier.ALTIJD_ACTIEF flag, and some also fill Kijkplekken with spots.
 * They then spawn an animal, often force an activity and poll with succeedWhen. The flag and
 * Kijkplekken are static, shared state, cleared in the same poll that passes. Every world test
 * runs in its own batch.
 */
package nl.qualero.guhs.feature.safari;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.gedrag.Kijkplekken;
import nl.qualero.guhs.gametest.GuhTest;

/** Gedrags-toetsen: activiteitenbrein, favorieten, glijbaan-cyclus en
 *  activiteitswissels. */
public class SafariGedragGameTests {
    private static final String BATCH = "safari_gedrag";
    private static final String VLOER = "px_test_16";

    // --- De planner kiest een gevarieerde, overwegend actieve mix ---
    @GuhTest(template = "empty", batch = BATCH)
    public static void planner(GameTestHelper h) {
        // One pass with favourites and one without, each with a fresh generator seeded 42 so the
        // counts repeat from run to run.
        for (boolean fav : new boolean[]{true, false}) {
            RandomSource r = RandomSource.create(42L);
            Map<BezigheidGoal.Soort, Integer> tel = new EnumMap<>(BezigheidGoal.Soort.class);
            int actief = 0, n = 4000;
            for (int i = 0; i < n; i++) {
                BezigheidGoal.Soort s = BezigheidGoal.kies(r, fav, true, false);
                tel.merge(s, 1, Integer::sum);
                // Every kind for which rustig is false counts as active.
                if (!BezigheidGoal.rustig(s)) actief++;
            }
            double deel = actief / (double) n;
            // De toets kijkt naar een bruikbare spreiding, niet naar een exact percentage.
            h.assertTrue(tel.size() >= (fav ? 7 : 6), "many kinds of activity: " + tel);
            // The share is active picks over 4000, e.g. 2600 active gives 0.65, which passes; 3300
            // gives 0.825, which fails.
            h.assertTrue(deel >= 0.50 && deel <= 0.80,
                    "active share " + String.format("%.2f", deel) + " (favourites " + fav + ")");
        }
        h.succeed();
    }

    // --- Het brein kiest een bezigheid; ALTIJD_ACTIEF gaat uit zodra dat lukt ---
    @GuhTest(template = VLOER, batch = BATCH + "_bezig", timeoutTicks = 200)
    public static void wordtBezig(GameTestHelper h) {
        // The flag is set before the spawn so it is already set on the lion's first tick.
        SafariDier.ALTIJD_ACTIEF = true;
        SafariDier d = h.spawn(SafariFeature.DIER.get(), new BlockPos(4, 1, 8));
        d.zet("leeuw", "vrouw", h.absolutePos(new BlockPos(4, 1, 8)), 4, -1, -1, 0);
        h.succeedWhen(() -> {
            boolean bezig = d.bezigheid() != null;
            // The flag is cleared as soon as the lion is busy, so it does not stay set after the
            // test passes.
            if (bezig) SafariDier.ALTIJD_ACTIEF = false;
            h.assertTrue(bezig, "the lion is busy with something");
        });
    }

    // --- Favorieten: het dier zoekt zijn favoriete plek op ---
    @GuhTest(template = VLOER, batch = BATCH + "_favoriet", timeoutTicks = 400)
    public static void bezoektFavoriet(GameTestHelper h) {
        SafariDier.ALTIJD_ACTIEF = true;
        // The home is at x 2 and the favourite spot at x 11, about nine blocks apart, so a visit
        // means real travel away from home.
        BlockPos thuis = new BlockPos(2, 1, 8), fav = h.absolutePos(new BlockPos(11, 1, 8));
        // A single viewpoint two blocks above and six south of the spot, facing north, whose one
        // favourite "drinkplek" lists only leeuw.
        Kijkplekken.zet(List.of(new Kijkplekken.Kijkplek("test", "",
                Vec3.atCenterOf(fav.offset(0, 2, 6)), new Vec3(0, 0, -1), null,
                List.of(new Kijkplekken.Favoriet("drinkplek", fav, Set.of("leeuw"), 1)))), Map.of());
        SafariDier d = h.spawn(SafariFeature.DIER.get(), thuis);
        d.zet("leeuw", "vrouw", h.absolutePos(thuis), 2, -1, -1, 0);
        // Forcing FAVORIET skips waiting for the random planner to pick it.
        d.bezigheid.forceer(BezigheidGoal.Soort.FAVORIET);
        h.succeedWhen(() -> {
            double afstand = Math.hypot(d.getX() - (fav.getX() + 0.5), d.getZ() - (fav.getZ() + 0.5));
            // The lion must be within 3 blocks horizontally of the spot's centre and still doing
            // FAVORIET.
            boolean daar = afstand <= 3.0
                    && d.bezigheid() == BezigheidGoal.Soort.FAVORIET;
            if (daar) { SafariDier.ALTIJD_ACTIEF = false; Kijkplekken.vergeet(); }
            h.assertTrue(daar, "the lion visits its favourite spot ("
                    + String.format("%.1f", afstand) + " blocks away, "
                    + d.bezigheid() + ", bezoek " + d.bezoek() + ", fav " + fav + ", pos "
                    + d.blockPosition() + ", slaapt " + d.slaapt() + ")");
        });
    }

    // --- Met publiek in zicht kiest een dier vaker eigen gedrag ---
    @GuhTest(template = "empty", batch = BATCH)
    public static void meerGedragInZicht(GameTestHelper h) {
        int[] ged = new int[2];
        for (int z = 0; z < 2; z++) {
            // Both runs use the same seed 7 and differ only in the last argument, false in the
            // first run and true in the second.
            RandomSource r = RandomSource.create(7L);
            for (int i = 0; i < 4000; i++)
                if (BezigheidGoal
                        .kies(r, true, true, false, z == 1)
                        == BezigheidGoal.Soort.GEDRAG)
                    ged[z]++;
        }
        // The second count must exceed 1.2 times the first, e.g. 600 against 500 fails and 601
        // passes.
        h.assertTrue(ged[1] > ged[0] * 1.2,
                "more own behaviour in view: " + ged[1] + " vs " + ged[0]);
        h.succeed();
    }

    // --- Een dier wisselt van activiteit ---
    @GuhTest(template = VLOER, batch = BATCH + "_wissel", timeoutTicks = 1600)
    public static void wisseltActiviteit(GameTestHelper h) {
        SafariDier.ALTIJD_ACTIEF = true;
        SafariDier d = h.spawn(SafariFeature.DIER.get(), new BlockPos(8, 1, 8));
        d.zet("zebra", "vrouw", h.absolutePos(new BlockPos(8, 1, 8)), 5, -1, -1, 0);
        Set<BezigheidGoal.Soort> gezien = new HashSet<>();
        // Single-element arrays let the polling lambda keep counts between ticks.
        int[] wissels = {0};
        BezigheidGoal.Soort[] vorige = {null};
        h.succeedWhen(() -> {
            BezigheidGoal.Soort nu = d.bezigheid();
            // A tick with no activity sets the previous kind to null, so going X, then nothing,
            // then X again counts as a change.
            if (nu != null && nu != vorige[0]) { gezien.add(nu); wissels[0]++; }
            vorige[0] = nu;
            // At least 3 distinct kinds and 4 changes are needed; the first non-null activity
            // already counts as one change.
            boolean genoeg = gezien.size() >= 3 && wissels[0] >= 4;
            if (genoeg) SafariDier.ALTIJD_ACTIEF = false;
            h.assertTrue(genoeg, "the zebra changes activity: " + gezien + ", " + wissels[0] + " changes");
        });
    }

    // --- End-to-end: de pinguïn klimt naar boven en glijdt zelf terug ---
    @GuhTest(template = VLOER, batch = BATCH + "_glijbaan", timeoutTicks = 800)
    public static void pinguinGlijbaan(GameTestHelper h) {
        SafariDier.ALTIJD_ACTIEF = true;
        BlockPos onder = h.absolutePos(new BlockPos(3, 1, 3)),
                midden = h.absolutePos(new BlockPos(3, 1, 8)),
                boven = h.absolutePos(new BlockPos(9, 1, 11));
        // The "glijbaan" list runs from onder through midden to boven, the highest point.
        Kijkplekken.zet(List.of(), Map.of("glijbaan", List.of(onder, midden, boven)));
        SafariDier d = h.spawn(SafariFeature.DIER.get(), new BlockPos(5, 1, 5));
        d.zet("pinguin", "vrouw", h.absolutePos(new BlockPos(5, 1, 5)), 4, -1, -1, 0);
        d.bezigheid.forceerGedrag("glijbaan");
        boolean[] bovenGeweest = {false};
        h.succeedWhen(() -> {
            // 6.25 is 2.5 squared, so the penguin must come within 2.5 blocks of boven, counting
            // height.
            if (d.distanceToSqr(boven.getX() + 0.5, boven.getY(), boven.getZ() + 0.5) < 6.25)
                bovenGeweest[0] = true;
            // Reaching the top is remembered, so the slide may start on a later tick than the top
            // visit.
            boolean glijdt = bovenGeweest[0] && "buikglij".equals(d.actie());
            if (glijdt) { SafariDier.ALTIJD_ACTIEF = false; Kijkplekken.vergeet(); }
            h.assertTrue(glijdt, "the penguin climbs to the top and slides (top reached "
                    + bovenGeweest[0] + ", actie '" + d.actie() + "', "
                    + d.bezigheid() + ", pos " + d.blockPosition() + ")");
        });
    }

    // --- End-to-end: de bever draagt zijn tak naar de dam ---
    @GuhTest(template = VLOER, batch = BATCH + "_bever", timeoutTicks = 800)
    public static void beverDraagtNaarDam(GameTestHelper h) {
        SafariDier.ALTIJD_ACTIEF = true;
        BlockPos dam = h.absolutePos(new BlockPos(12, 1, 12));
        Kijkplekken.zet(List.of(), Map.of("beverdam", List.of(dam)));
        SafariDier d = h.spawn(SafariFeature.DIER.get(), new BlockPos(3, 1, 3));
        d.zet("bever", "vrouw", h.absolutePos(new BlockPos(3, 1, 3)), 4, -1, -1, 0);
        // Forcing "draag" starts the carrying behaviour without waiting for the planner.
        d.bezigheid.forceerGedrag("draag");
        boolean[] droeg = {false};
        h.succeedWhen(() -> {
            // The or-assign keeps "carried" true after the action ends.
            droeg[0] |= "draag".equals(d.actie());
            double afstand = Math.sqrt(d.distanceToSqr(
                    dam.getX() + 0.5, dam.getY(), dam.getZ() + 0.5));
            // The distance is measured in 3D and must be under 3.
            boolean daar = droeg[0] && afstand < 3.0;
            if (daar) { SafariDier.ALTIJD_ACTIEF = false; Kijkplekken.vergeet(); }
            h.assertTrue(daar, "the beaver carries its branch to the dam (carried "
                    + droeg[0] + ", " + String.format("%.1f", afstand)
                    + " blocks, actie '" + d.actie() + "', " + d.bezigheid() + ")");
        });
    }

    // --- Show en schaal: giraffe plukt, otter tikt, leeuw brult, giraffe en olifant 1,5× ---
    @GuhTest(template = "empty", batch = BATCH)
    public static void showsEnSchaal(GameTestHelper h) {
        ParkData d = ParkData.get();
        h.assertTrue(d.soort("giraffe").acties().contains("anim:pluk"),
                "giraffe plucks: " + d.soort("giraffe").acties());
        h.assertTrue(d.soort("otter").acties().contains("anim:schelp"),
                "otter taps its shell: " + d.soort("otter").acties());
        h.assertTrue(d.soort("leeuw").acties().contains("anim:brul"),
                "lion roars: " + d.soort("leeuw").acties());
        // 1.5 and 1.0 are exact as floats, so the equality checks are reliable.
        h.assertTrue(d.soort("giraffe").schaal() == 1.5f && d.soort("olifant").schaal() == 1.5f
                && d.soort("zebra").schaal() == 1.0f, "giraffe and olifant 1.5x");
        // Elke show-animatie hoort bij minstens één soort.
        for (String a : BezigheidGoal.SHOW.keySet()) {
            // Every key in SHOW must appear, with "anim:" in front, among some species' actions.
            boolean ergens = d.soorten.values().stream().anyMatch(s -> s.acties().contains("anim:" + a));
            h.assertTrue(ergens, "some species shows " + a);
        }
        h.succeed();
    }

    // --- Elke soort heeft slaap- en rustanimaties en kan rusten ---
    @GuhTest(template = "empty", batch = BATCH)
    public static void elkeSoortSlaapt(GameTestHelper h) {
        // Every species in the park data must pass this, not just a sample.
        for (ParkData.Soort s : ParkData.get().soorten.values()) {
            h.assertTrue(s.animaties().contains("slaap") && s.animaties().contains("rust"),
                    s.naam() + " has slaap + rust: " + s.animaties());
            h.assertTrue(s.acties().contains("rust"), s.naam() + " can rest");
        }
        h.succeed();
    }
}
