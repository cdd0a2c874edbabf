/*
 * Server game tests for the mage class: each test makes a mock player a "vadsmagier", aims
 * Vadsmagier hits at spawned mobs and asserts on crit counts, cooldowns or Vads loss. Crit rates
 * are set through a temporary player-specific source in Spelers.EXTRA_STATS and measured by
 * counting Schade.Uitkomst.kritiek() over N hits. Other tests check that Blink.tijdsprong halves a
 * pending cooldown and that Weerkaatsen caps a reflect or mirror at 15 % of max Vads and rolls
 * once per skill and tick. EXTRA_STATS, Weerkaatsen.TEST_ALTIJD and the player's SpelerData are
 * shared, so the tests that change them restore them in finally blocks.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.magier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.feature.vadsrijk.wezens.Weerkaatsen;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Klodders;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Burcht;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** De kritiekkans van de magier, Tijdsprong en de aftopping van weerkaatsingen en spiegelingen. */
public class VadsrijkMagierKritiekGameTests {
    private static final String BATCH = "vadsrijk_magierkritiek";
    /**
     * Hits per sample: at 30 % about 90 crits are expected, and the band 0.18–0.42 used below
     * accepts 55 to 125.
     */
    private static final int N = 300;

    /** Zet de Kritiek van de Speler op doel via een extra stat-bron; geeft die bron terug om weer te verwijderen. */
    private static Function<ServerPlayer, Stats> kritiek(ServerPlayer p, double doel) {
        // The base is read before the new source is added, so the source contributes only the
        // difference. For example, base 5 and doel 30 give +25, which the check in
        // vuurbalKritiekIsKans confirms lands on the target.
        double basis = Spelers.stats(p).get(Stat.KRITIEK);
        // Only player p gets the delta; any other player gets an empty Stats.
        Function<ServerPlayer, Stats> f = x -> x == p
                ? Stats.van(Stat.KRITIEK, Double.valueOf(doel - basis)) : new Stats();
        // The caller owns the returned function and must remove it, or the Kritiek stays shifted
        // for later tests.
        Spelers.EXTRA_STATS.add(f);
        return f;
    }

    private static ProefKlodder klodder(GameTestHelper helper) {
        // Spawned at relative position (2, 1, 2); the raw EntityType cast lets helper.spawn return
        // the dummy type.
        ProefKlodder m = (ProefKlodder) helper.spawn((EntityType) KernRegistry.PROEFKLODDER.get(), 2, 1, 2);
        m.stelIn(70, Element.GEEN, false, Set.of());
        return m;
    }

    /** Werpt N treffers (Vuurbal of Meteoorguh) op proefklodders en telt de kritieken. */
    private static int crits(GameTestHelper helper, ServerPlayer p, boolean meteoor) {
        ProefKlodder m = klodder(helper);
        int k = 0;
        for (int i = 0; i < N; i++) {
            // A dummy that has exploded, been removed or dropped below 50 Vads is replaced, so no
            // hit goes to a dead target.
            if (m.geplofd() || m.isRemoved() || m.vads() < 50) {
                m.discard();
                m = klodder(helper);
            }
            // Both skills get the same third argument 1.0, so only the skill differs between the
            // two samples.
            Schade.Uitkomst u = meteoor ? Vadsmagier.meteoorTreffer(p, m, 1.0)
                    : Vadsmagier.vuurbalTreffer(p, m, 1.0, Element.ROZE);
            k += u.kritiek() ? 1 : 0;
        }
        // The last dummy is discarded so repeated calls do not leave mobs behind.
        m.discard();
        return k;
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void vuurbalKritiekIsKans(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        String oud = d.klasse;
        d.klasse = "vadsmagier";
        Function<ServerPlayer, Stats> f = kritiek(p, 0);
        try {
            // Confirms that the extra source brought the total to 0 (within 1e-6) before any rolls
            // are counted.
            helper.assertTrue(Math.abs(Spelers.stats(p).get(Stat.KRITIEK)) < 1e-6,
                    "Kritiek is 0 for the test: " + Spelers.stats(p).get(Stat.KRITIEK));

            int v0 = crits(helper, p, false);
            int m0 = crits(helper, p, true);
            helper.assertTrue(v0 == 0, "Kritiek 0: a Vuurbal never crits (" + v0 + "/" + N + ")");
            helper.assertTrue(m0 == 0, "Kritiek 0: a Meteoorguh never crits (" + m0 + "/" + N + ")");

            // Kritiekkans 30 % -> ~90/300 kritiek; breed band tegen RNG-ruis.
            Spelers.EXTRA_STATS.remove(f);
            // The old source is removed first, so this call reads the true base and the two deltas
            // do not stack. Reassigning f lets the finally block remove the current source.
            f = kritiek(p, 30);
            int v30 = crits(helper, p, false);
            int m30 = crits(helper, p, true);
            double fv = v30 / (double) N;
            double fm = m30 / (double) N;
            helper.assertTrue(fv > 0.18 && fv < 0.42,
                    "Kritiek 30 %: the Vuurbal crits at about that rate: " + v30 + "/" + N);
            helper.assertTrue(fm > 0.18 && fm < 0.42,
                    "Kritiek 30 %: the Meteoorguh crits at about that rate: " + m30 + "/" + N);
        } finally {
            // Runs even if an assertion fails, so the stat source and class never leak into other
            // tests.
            Spelers.EXTRA_STATS.remove(f);
            d.klasse = oud;
        }
        // succeed is called only after the cleanup has run.
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void tijdsprongHalveert(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        long nu = p.level().getGameTime();

        // At 20 ticks per second, 160 ticks is the 8 s noted here; halving leaves 80.
        d.klaarOp.put("roze_vuurbal", nu + 160L); // 8 s te wachten
        Vadsmagier.Blink.tijdsprong(p, d);
        long na = d.klaarOp.get("roze_vuurbal");
        helper.assertTrue(na == nu + 80, "8 s left -> 4 s left: " + (na - nu) + " ticks");

        // A ready time in the past counts as already off cooldown, so tijdsprong must keep nu - 5
        // unchanged.
        d.klaarOp.put("roze_vuurbal", nu - 5L); // al klaar
        Vadsmagier.Blink.tijdsprong(p, d);
        helper.assertTrue(d.klaarOp.get("roze_vuurbal") == nu - 5, "a ready Vuurbal is left alone");
        // The key is removed so the cooldown does not carry over to other tests using this player.
        d.klaarOp.remove("roze_vuurbal");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void kristalSpiegelNietDodelijk(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        SpelerData d = Spelers.data(p);
        String oud = d.klasse;
        d.klasse = "vadsmagier";
        Spelers.zetLevel(p, 20);
        List<LivingEntity> klodders = new ArrayList<>();
        try {
            // Five Kristalklodders at x = 1 + i % 3 and z = 1 + i / 3: (1,1), (2,1), (3,1), (1,2)
            // and (2,2).
            for (int i = 0; i < 5; i++) {
                Klodders.Kristalklodder k = (Klodders.Kristalklodder) helper.spawn(
                        (EntityType) WezensRegistry.KRISTALKLODDER.get(),
                        1 + i % 3, 1, 1 + i / 3);
                k.stelIn(15, null, false, Set.of());
                klodders.add(k);
            }
            double max = Spelers.maxVads(p);
            // Vads is filled to max so the loss is measured from a known full value.
            d.vads = max;

            Weerkaatsen.TEST_ALTIJD = true;   // elke weerkaatsing slaagt...
            Weerkaatsen.vergeet(p.getUUID()); // ...maar maar een keer per worp
            // een zware terugslag krijgt de 15 %-dop mee
            double cap = Weerkaatsen.terug(p, 1e9);
            helper.assertTrue(Math.abs(cap - max * 0.15) < 1e-6,
                    "one reflect is capped at 15 % of max Vads: " + cap + " / " + max);
            // en er wordt maar eenmaal per worp geworpen
            helper.assertTrue(Weerkaatsen.magRollen(p, "meteoorguh", 7L)
                    && !Weerkaatsen.magRollen(p, "meteoorguh", 7L)
                    && Weerkaatsen.magRollen(p, "meteoorguh", 8L),
                    "one roll per cast (skill + tick)");
            // Procs classed as automatic are refused at every tick, even on first use.
            helper.assertTrue(!Weerkaatsen.magRollen(p, "liedpuls", 9L)
                    && !Weerkaatsen.magRollen(p, "sterrenwever", 9L),
                    "automatic procs never roll");
            // Clears the roll record from the assertions above, so the meteor loop starts without
            // a used roll.
            Weerkaatsen.vergeet(p.getUUID());

            // een zware Meteoorguh op alle klodders: de worp kaatst hooguit eenmaal terug, max. 15 %
            double voor = Spelers.vads(p);
            // Five 5000-damage hits from one cast; the total loss may not exceed one capped
            // reflect of max * 0.15.
            for (LivingEntity k : klodders) {
                Vadsmagier.meteoorTreffer(p, k, 5000);
            }
            double verlies = voor - Spelers.vads(p);
            helper.assertTrue(verlies > 0, "the cast was reflected once (TEST_ALTIJD)");
            helper.assertTrue(verlies <= max * 0.15 + 1e-6,
                    "at most one capped reflect per cast: lost " + verlies + " of " + max);
            // Loss is also checked against survival: at least half of max Vads must remain.
            helper.assertTrue(Spelers.vads(p) >= max * 0.5,
                    "he survives with >= 50 % Vads: " + Spelers.vads(p) + " / " + max);
            helper.succeed();
        } finally {
            // TEST_ALTIJD is a static flag and would force reflects in every later test if left
            // on.
            Weerkaatsen.TEST_ALTIJD = false;
            Weerkaatsen.vergeet(p.getUUID());
            klodders.forEach(Entity::discard);
            d.klasse = oud;
        }
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void spiegelwachtNietDodelijk(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        SpelerData d = Spelers.data(p);
        String oud = d.klasse;
        d.klasse = "vadsmagier";
        Spelers.zetLevel(p, 48);

        // de Spiegelwacht moet naar de magier kijken
        Burcht.Spiegelwacht w = (Burcht.Spiegelwacht) helper.spawn(
                (EntityType) Z2WezensRegistry.SPIEGELWACHT.get(), 3, 1, 3);
        try {
            w.stelIn(33, null, false, Set.of());
            double dx = p.getX() - w.getX();
            double dz = p.getZ() - w.getZ();
            // The yaw comes from atan2(-dx, dz). For example, a mage straight along +z (dx 0, dz >
            // 0) gives yaw 0, so the mob looks at the player as spiegelt requires.
            w.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            helper.assertTrue(w.spiegelt(p), "the Spiegelwacht faces the mage");

            // Same classification as in the roll test: liedpuls counts as automatic, roze_vuurbal
            // does not.
            helper.assertTrue(Weerkaatsen.automatisch("liedpuls")
                    && !Weerkaatsen.automatisch("roze_vuurbal"),
                    "automatic procs are never mirrored");

            // een zware treffer wordt gespiegeld en door de dop afgetopt
            double max = Spelers.maxVads(p);
            helper.assertTrue(Math.abs(Weerkaatsen.gespiegeld(p, 1e9)
                    - max * 0.15) < 1e-6,
                    "one mirror is capped at 15 % of max Vads");
            // Vads is set to max only after max is read at level 48, so the loss is measured from
            // full.
            d.vads = max;
            double voor = Spelers.vads(p);
            // A 50000-damage Vuurbal on the Spiegelwacht must be mirrored once, costing more than
            // 0 and at most 15 % of max.
            Vadsmagier.vuurbalTreffer(p, w, 50000, Element.ROZE);
            double verlies = voor - Spelers.vads(p);
            helper.assertTrue(verlies > 0, "the hit was mirrored");
            helper.assertTrue(verlies <= max * 0.15 + 1e-6,
                    "one mirror costs at most 15 % of max Vads: lost " + verlies + " of " + max);
            helper.succeed();
        } finally {
            w.discard();
            d.klasse = oud;
            // The player level is set back to 1 on exit.
            Spelers.zetLevel(p, 1);
        }
    }
}
