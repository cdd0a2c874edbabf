package nl.qualero.guhs.feature.vadsrijk.ruiters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de ruiters: de routes zelf, en de beheerder ([Ruiters]) die precies één paar
 * wezens per ruiter bijhoudt — bij opbouw, herladen, verbergen, terugkomen en een krap budget.
 */
public class VadsrijkRuitersGameTests {
    private static final String BATCH = "vadsrijk_ruiters";

    /** De routes zelf: aanwezig, binnen hun zone, ononderbroken, niet té steil, en vol. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void routesKloppen(GameTestHelper helper) {
        List<RuiterRoute> alle = RuiterRoutes.alle();
        for (String id : new String[]{"z3_rijpad", "z3_wenteltrap", "z3_honingtak", "z3_tak_westtak",
                "z3_tak_molenhoek", "z3_tak_lianenbrug", "z3_pluimstal", "z3_oefenbaan", "z3_wortelweg",
                "z3_stalweg", "z3_schimmelpad", "z1_koerier", "z1_hoofdweg"}) {
            helper.assertTrue(RuiterRoutes.van(id) != null, "route present: " + id);
        }

        int z1 = 0, z3 = 0;
        for (RuiterRoute r : alle) {
            List<Vec3> p = r.punten();
            // Stal routes skip the piece checks because their points are separate stable places,
            // not a path to ride along.
            for (int i = 1; i < p.size() && r.modus != RuiterRoute.Modus.STAL; i++) {
                Vec3 a = p.get(i - 1), b = p.get(i);
                double hor = Math.hypot(b.x - a.x, b.z - a.z);
                // No piece may be longer than 18.5 blocks measured horizontally.
                helper.assertTrue(hor <= 18.5, r.id + ": piece " + i + " too long (" + hor + ")");
                // The rise allowed grows with the horizontal length: a 10-block piece may rise or
                // drop at most 1 + 6 = 7 blocks.
                helper.assertTrue(Math.abs(b.y - a.y) <= 1.0 + 0.6 * hor, r.id + ": piece " + i + " too steep");
            }
            for (Vec3 v : p) {
                // Any zone other than 3 is held to the zone 1 bounds.
                if (r.zone == 3) {
                    helper.assertTrue(v.x >= 1024 && v.x <= 1727 && v.z >= -1024 && v.z <= -129,
                            r.id + " outside zone 3: " + v);
                } else {
                    helper.assertTrue(v.x >= -400 && v.x <= 400 && v.z >= -400 && v.z <= 1200,
                            r.id + " outside zone 1: " + v);
                }
            }
            // Every route outside zone 3 counts toward z1, the same way the bounds check treats
            // it.
            if (r.zone == 1) z1 += r.ruiters; else z3 += r.ruiters;

            // geen sprongen: per tick verplaatst een ruiter zich hooguit de baansnelheid (+ wat
            // speling); alleen een rondje mag op de overgang van einde naar begin iets verder gaan
            if (r.modus != RuiterRoute.Modus.STAL) {
                for (int k = 0; k < r.ruiters; k++) {
                    Vec3 vorig = null;
                    // Running five ticks past one period makes sure the end-to-start transition is
                    // crossed at least once.
                    for (long t = 0; t < r.periode() + 5; t++) {
                        Vec3 nu = r.stand(t, k).pos();
                        if (vorig != null) {
                            // A step may exceed the route speed by 5% plus 0.01. At 0.10 per tick
                            // that allows 0.115.
                            helper.assertTrue(nu.distanceTo(vorig) <= r.snelheid * 1.05 + 0.01
                                    || closedLoopWrap(r, vorig, nu),
                                    r.id + "#" + k + " jumps at t " + t + ": " + vorig + " -> " + nu);
                        }
                        vorig = nu;
                    }
                }
                // geen dubbelingen: opeenvolgende ruiters staan op minstens één meetmoment uiteen
                for (int k = 1; k < r.ruiters; k++) {
                    boolean uiteen = false;
                    // A pair only has to be more than 8 blocks apart at one of these four ticks,
                    // not at all of them.
                    for (long t : new long[]{1000L, 2600L, 4100L, 7300L}) {
                        uiteen |= r.stand(t, k).pos().distanceTo(r.stand(t, k - 1).pos()) > 8;
                    }
                    helper.assertTrue(uiteen, r.id + ": riders " + k + " and " + (k - 1) + " bunch up");
                }
            }
        }
        // These are minimum totals across all routes, not exact counts.
        helper.assertTrue(z1 >= 2 && z3 >= 15, "riders per zone: z1 " + z1 + ", z3 " + z3);

        // het rijpad en de wenteltrap klimmen allebei van laag naar Kruin 1
        double laag = 999, hoog = -999;
        for (Vec3 v : RuiterRoutes.van("z3_rijpad").punten()) { laag = Math.min(laag, v.y); hoog = Math.max(hoog, v.y); }
        helper.assertTrue(laag < 90 && hoog > 225, "the riding spiral climbs from the ground to kruin 1: " + laag + " .. " + hoog);
        laag = 999; hoog = -999;
        for (Vec3 v : RuiterRoutes.van("z3_wenteltrap").punten()) { laag = Math.min(laag, v.y); hoog = Math.max(hoog, v.y); }
        helper.assertTrue(laag < 85 && hoog > 225, "the inner stair goes from the Schorsstad to kruin 1: " + laag + " .. " + hoog);
        helper.succeed();
    }

    /** Een sluitende lus mag de oversprong van het einde naar het begin wél springen. */
    private static boolean closedLoopWrap(RuiterRoute r, Vec3 a, Vec3 b) {
        // Only RONDJE routes may wrap. The wrap step may be up to 1.5 × speed + 0.5, so 0.65 at a
        // speed of 0.10.
        return r.modus == RuiterRoute.Modus.RONDJE
                && a.distanceTo(b) < 1.5 * r.snelheid + 0.5;
    }

    /** De kern: de beheerder maakt paren, ruimt op, en houdt er precies één per ruiter. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void geenDubbelen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos o = helper.absolutePos(new BlockPos(1, 1, 1));
        // een korte rechte heen-en-weer-route
        List<Vec3> pts = new ArrayList<>();
        for (int i = 0; i < 6; i++) pts.add(new Vec3(o.getX() + 0.5 + i, o.getY(), o.getZ() + 0.5));
        // Two riders on this route plus two stable places make the four pairs expected below.
        RuiterRoute test = new RuiterRoute("test_ruiters", 3, RuiterRoute.Modus.HEENWEER, 2, 0.10, pts);
        // een stal met twee plekken
        RuiterRoute stal = new RuiterRoute("test_stal", 3, RuiterRoute.Modus.STAL, 2, 0.0,
                List.of(new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 3.5),
                        new Vec3(o.getX() + 4.5, o.getY(), o.getZ() + 3.5)));
        Ruiters.Beheer b = new Ruiters.Beheer(() -> List.of(test, stal));
        // The manager is registered globally here and must be removed again in the finally block,
        // or it would stay active after this test.
        Ruiters.BEHEERDERS.add(b);
        // A box of 16 blocks around the origin holds the 6-block route and the stable, so every
        // count below sees all the creatures.
        AABB doos = new AABB(o).inflate(16);
        List<Vec3> kijker = List.of(Vec3.atCenterOf(o)); // één kijker in de buurt

        try {
            // ── opbouw: elke ruiter krijgt een Pluimguh met een guh of verzorger
            for (int i = 0; i < 5; i++) b.tick(sl, kijker);
            helper.assertTrue(b.aantal() == 4, "4 pairs shown: " + b.aantal());
            helper.assertTrue(tel(sl, doos, RuiterPluim.class) == 4 && tel(sl, doos, RuiterGuh.class) == 4,
                    "4 Pluimguhs + 4 guhs: " + tel(sl, doos, RuiterPluim.class) + " / " + tel(sl, doos, RuiterGuh.class));
            // de ruiter zit op zijn Pluimguh; de verzorger in de stal staat er los naast
            Ruiters.Paar p0 = b.paar("test_ruiters#0");
            helper.assertTrue(p0 != null && p0.guh != null && p0.guh.getVehicle() == p0.pluim,
                    "the rider sits on its Pluimguh");
            Ruiters.Paar g = b.paar("test_stal#1");
            helper.assertTrue(g != null && g.verzorger != null && g.guh == null && g.verzorger.getVehicle() == null,
                    "a groomer next to a Pluimguh");

            // ── een vreemde entity van de ruiterklasse die niet van de beheerder komt, wordt geweigerd
            RuiterPluim vreemd = RuiterRegistry.PLUIM.get().create(sl, EntitySpawnReason.EVENT);
            vreemd.snapTo(o.getX() + 2, o.getY(), o.getZ() + 2, 0, 0);
            // addFreshEntity returns false when the spawn is refused, and the count must stay at
            // 4.
            helper.assertTrue(!sl.addFreshEntity(vreemd) && tel(sl, doos, RuiterPluim.class) == 4,
                    "a foreign rider entity is refused");

            // ── na een herlading: de beheerder vergeet zijn paren en maakt nieuwe op dezelfde
            // sleutels; de veeg ruimt de oude wezens op (4 paren × pluim+guh = 8 wezens)
            Set<String> sleutels = Set.copyOf(b.paren.keySet());
            List<Ruiters.Paar> oud = new ArrayList<>(b.paren.values());
            b.paren.clear();
            b.tick(sl, kijker);
            // veeg returns how many entities it removed. Four old pairs times two entities gives
            // 8.
            int weg = Ruiters.veeg(sl);
            helper.assertTrue(weg == 8, "the sweep removes the 4 old pairs (8 entities): " + weg);

            // The new pairs must reuse exactly the old keys, with no extra pairs and none missing.
            helper.assertTrue(b.paren.keySet().equals(sleutels)
                    && tel(sl, doos, RuiterPluim.class) == 4 && tel(sl, doos, RuiterGuh.class) == 4,
                    "still exactly one per rider after a reload: " + tel(sl, doos, RuiterPluim.class));
            for (Ruiters.Paar p : oud) helper.assertTrue(p.pluim.isRemoved(), "old pair gone");

            // ── hierna blijft het stabiel: verder rijden maakt niets kapot
            for (int i = 0; i < 40; i++) b.tick(sl, kijker);
            helper.assertTrue(tel(sl, doos, RuiterPluim.class) == 4 && tel(sl, doos, RuiterGuh.class) == 4,
                    "still 4 after riding");

            // ── verdwijnen (niemand kijkt): alles weg
            b.tick(sl, List.of());
            helper.assertTrue(b.aantal() == 0 && tel(sl, doos, RuiterPluim.class) == 0
                    && tel(sl, doos, RuiterGuh.class) == 0, "hidden: all gone");

            // ── terugkomen: weer precies 4 + 4
            b.tick(sl, kijker); b.tick(sl, kijker);
            helper.assertTrue(tel(sl, doos, RuiterPluim.class) == 4 && tel(sl, doos, RuiterGuh.class) == 4,
                    "shown again: 4 + 4");

            // ── budget 1 → precies één ruiter
            b.allesWeg();
            b.budget = 1;
            b.tick(sl, kijker);
            helper.assertTrue(tel(sl, doos, RuiterPluim.class) == 1, "budget 1 = one rider");
        } finally {
            // This cleanup runs even when an assertion fails, so no creatures or manager leak into
            // other tests.
            b.allesWeg();
            Ruiters.BEHEERDERS.remove(b);
        }
        helper.succeed();
    }

    private static int tel(ServerLevel sl, AABB doos, Class<? extends Entity> c) {
        // Entities already marked as removed are not counted.
        return sl.getEntitiesOfClass(c, doos, e -> !e.isRemoved()).size();
    }
}
