/*
 * Game tests for the soapbox race, in two groups. The first group runs the ride arithmetic of
 * `ZeepkistRijden` directly, on the real track from `Zeepkistbaan.nu()` and on small straight
 * tracks. The second group runs whole races in a server level with a mock player, steering through
 * `Spelinvoer.test` each tick and checking in `succeedWhen`. The world tests share two pieces of
 * static state: `Zeepkistbaan.TEST`, which `testbaan` fills and each test sets back to null, and
 * the per-server `Geesten` store, where a player's ghost is forgotten before and after use.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.RuiterEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Baan;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Spelinvoer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** De zeepkist-race: baan, bots, rijsommen, de rit zelf, knoppen, lift en geest. */
public class ZeepkistGameTests {
    /**
     * Each world test adds its own suffix to this batch name, so those tests get batches apart
     * from the arithmetic tests and from each other.
     */
    private static final String BATCH = "z8_zeepkist";
    /** Niets ingedrukt. */
    private static final LijnEntity.Invoer NIKS = LijnEntity.Invoer.NIKS;
    /**
     * Passed to `stap` where `rijsommen` passes a slippery spot, so it means no slippery spot at
     * all.
     */
    private static final double[] GEEN = new double[0];

    // ═══ De baan en de bots ═════════════════════════════════════════════════════════════════════

    private static List<ZeepkistRijden.Bot> bots() {
        // Five bot profiles. `botsKomenAan` drives each one alone, and picks out "badkuip" and
        // "elf" by id to compare their times.
        return List.of(
                new ZeepkistRijden.Bot("badkuip", 0.85, 3, 0.0, false, 0.5),
                new ZeepkistRijden.Bot("zwaan", 0.65, 2, -0.6, false, 0.3),
                new ZeepkistRijden.Bot("beer", 0.40, 1, 0.0, false, 0.2),
                new ZeepkistRijden.Bot("das", 0.55, 2, 1.4, false, 0.0),
                new ZeepkistRijden.Bot("elf", 0.30, 0, 1.2, true, 0.0));
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void baan(GameTestHelper helper) {
        // The real track, shared by the arithmetic tests below.
        Zeepkistbaan z = Zeepkistbaan.nu();
        Baan b = z.baan;
        // The length may be off from 505 by less than 6 blocks either way.
        helper.assertTrue(Math.abs(b.lengte - 505.0) < 6.0, "505 long: " + b.lengte);
        helper.assertTrue(z.breedte == 7.0 && z.half() > 2.4
                        && z.start > 3.0 && z.finish > b.lengte - 30.0 && z.finish < b.lengte - 5.0,
                "width, start, finish " + z.start + " " + z.finish);
        helper.assertTrue(z.poorten.size() == 5 && z.schuimbad != null, "five gates and a foam bath");

        // Nooit omhoog, hoogstens elf procent omlaag, en geen bocht krapper dan straal 9.
        double hoogste = 0, steilst = 0, krap = 0;
        // Samples every half block. `helling` is the slope (negative means downhill) and `bocht`
        // the curvature, so the curve radius is its inverse: a worst curvature of 0.1 gives radius
        // 10, which passes.
        for (double s = 0; s < b.lengte; s += 0.5) {
            hoogste = Math.max(hoogste, b.helling(s));
            steilst = Math.min(steilst, b.helling(s));
            krap = Math.max(krap, Math.abs(b.bocht(s)));
        }
        // A tolerance of 0.005 allows rounding on flat parts; the downhill bound is the value in
        // the condition.
        helper.assertTrue(hoogste < 0.005 && steilst > -0.14,
                "never up, at most 11 % down: " + hoogste + " / " + steilst);
        helper.assertTrue(1.0 / krap > 9.0, "bends of radius 9 and more: " + 1.0 / krap);

        // Poorten keurig verdeeld, breed genoeg, en alle dingen liggen op de baan.
        double vorig = z.start;
        // Each gate must lie more than 30 blocks past the previous one (the first past the start),
        // end at least 20 before the finish, and keep a 0.3 margin inside the half width.
        for (Zeepkistbaan.Poort p : z.poorten) {
            helper.assertTrue(p.s() > vorig + 30.0 && p.s() < z.finish - 20.0
                    && Math.abs(p.lat()) + 0.3 < z.half(), "gates in order, wide enough");
            vorig = p.s();
        }
        int bel = 0, modder = 0, kip = 0;
        // Items may sit right on the edge, but only from 20 blocks after the start up to the
        // finish.
        for (Zeepkistbaan.Ding d : z.dingen) {
            helper.assertTrue(Math.abs(d.lat()) <= z.half() && d.s() > z.start + 20.0
                    && d.s() < z.finish, "an item on the track");
            bel += d.soort() == Zeepkistbaan.Soort.BEL ? 1 : 0;
            modder += d.soort() == Zeepkistbaan.Soort.MODDER ? 1 : 0;
            kip += d.soort() == Zeepkistbaan.Soort.KIP ? 1 : 0;
        }
        helper.assertTrue(bel >= 15 && modder >= 5 && kip >= 2,
                "bubbles, mud, chickens: " + bel + " " + modder + " " + kip);

        // De gesyncte naam vindt dezelfde baan terug.
        Baan terug = Baan.lees(b.tag());
        helper.assertTrue(terug == b, "the synced name finds the same rail");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void botsKomenAan(GameTestHelper helper) {
        Zeepkistbaan z = Zeepkistbaan.nu();
        StringBuilder tijden = new StringBuilder();
        double goed = 0, traag = 0;
        for (ZeepkistRijden.Bot b : bots()) {
            double som = 0;
            for (int i = 0; i < 6; i++) {
                // Seeds 100 to 105 give six different runs per bot, each capped at 3000 ticks; the
                // test treats a non-positive result as not arriving.
                int t = ZeepkistRijden.rijUit(z, b, 100 + i, 3000);
                helper.assertTrue(t > 0, b.id() + " arrives");
                // Tussen 48 en 85 seconden, ook voor Nummer Elf.
                helper.assertTrue(t >= 960 && t <= 1700, b.id() + ": 48-85 s, is " + t / 20.0);
                som += t;
            }
            // The average is rounded to whole ticks and then divided by 20 for the log in seconds.
            tijden.append(b.id()).append(' ').append(Math.round(som / 6) / 20.0).append("  ");
            if (b.id().equals("badkuip")) goed = som / 6;
            if (b.id().equals("elf")) traag = som / 6;
        }
        LogUtils.getLogger().info("z8 zeepkist bots: {}", tijden);
        // A 60-tick margin, which is 3 seconds, between the bathtub's and Nummer Elf's average
        // times.
        helper.assertTrue(goed + 60 < traag, "the bathtub beats Nummer Elf by 3 s: " + tijden);

        // En de speler zelf, zonder een enkele toets: ook hij komt aan, maar traag.
        LijnEntity.Stand st = new LijnEntity.Stand();
        // A player state with no input, starting at the start line with a small push. The loop
        // counts ticks until the finish, or until 3000.
        st.s = z.start;
        st.v = 0.10;
        int t = 0;
        while (st.s < z.finish && t++ < 3000) ZeepkistRijden.stap(z, st, NIKS, GEEN, -1, -1);
        // More than 1100 ticks means slower than 55 s.
        helper.assertTrue(st.s >= z.finish && t > 1100, "even without keys, but slowly: " + t / 20.0);
        LogUtils.getLogger().info("z8 zeepkist no keys: {} s; stars {} {} {}", t / 20.0,
                Zeepkist.STERREN[0] / 20, Zeepkist.STERREN[1] / 20, Zeepkist.STERREN[2] / 20);
        helper.succeed();
    }

    /** Een rechte proefbaan met vaste helling, zonder dingen. */
    private static Zeepkistbaan los(double dy, double lengte, double... poort) {
        // Builds 21 points spaced lengte/20 apart along z, with the height changing by dy per
        // block. For example, dy -0.09 with length 30 gives a point every 1.5 blocks, ending at y
        // 97.3.
        List<Vec3> l = new java.util.ArrayList<>();
        for (int i = 0; i <= 20; i++)
            l.add(new Vec3(0, 100 + dy * lengte * i / 20.0, lengte * i / 20.0));
        return new Zeepkistbaan(new Baan(l), 7.0, 2.0, lengte - 6.0, poort, null);
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void rijsommen(GameTestHelper helper) {
        // Bergaf gaat sneller dan vlak, en de rem remt.
        Zeepkistbaan af = los(-0.09, 30), vlak = los(0.00, 30);

        LijnEntity.Stand a = new LijnEntity.Stand(), b = new LijnEntity.Stand(), c = new LijnEntity.Stand();
        // All three start at the same speed, so only the slope and the brake make them differ. An
        // `Invoer` with -1 as its first part is the brake.
        a.v = b.v = c.v = 0.20;
        for (int i = 0; i < 20; i++) {
            ZeepkistRijden.stap(af, a, NIKS, GEEN, -1, -1);
            ZeepkistRijden.stap(vlak, b, NIKS, GEEN, -1, -1);
            ZeepkistRijden.stap(af, c, new LijnEntity.Invoer(-1, 0, false), GEEN, -1, -1);
        }
        // The brake must slow the kart but not stop it: the speed stays at 0.05 or more.
        helper.assertTrue(a.v > b.v && c.v < b.v && c.v >= 0.05,
                "downhill faster, the brake brakes: " + a.v + " " + b.v + " " + c.v);

        // Helemaal rechts: tegen het stro en niet erdoor.
        LijnEntity.Stand d = new LijnEntity.Stand();
        d.v = 0.35;
        boolean bonk = false;
        for (int i = 0; i < 40; i++) {
            // Full right steering for 40 ticks. The lateral position may touch the half width but
            // never pass it; bit 0b001 marks the bump.
            ZeepkistRijden.stap(af, d, new LijnEntity.Invoer(0, 1, false), GEEN, -1, -1);
            bonk |= (d.gebeurd & 0b001) != 0;
            helper.assertTrue(Math.abs(d.lat) <= af.half() + 1e-9, "never through the straw");
        }
        // Ending more than 1.5 right of the middle shows the steering did take effect.
        helper.assertTrue(bonk && d.lat > 1.5, "to the right, and bump");

        // Door de modder gaat traag, eroverheen springen niet.
        Zeepkistbaan echt = Zeepkistbaan.nu();
        Zeepkistbaan.Ding m = echt.dingen.stream()
                .filter(x -> x.soort() == Zeepkistbaan.Soort.MODDER).findFirst().orElseThrow();
        LijnEntity.Stand door = new LijnEntity.Stand(), over = new LijnEntity.Stand();
        for (LijnEntity.Stand s : new LijnEntity.Stand[]{door, over}) {
            // Both karts start 2.6 blocks before the first mud patch, at the same lateral position
            // and speed, so only the jump differs.
            s.s = m.s() - 2.6;
            s.lat = m.lat();
            s.v = 0.42;
        }
        boolean nat = false, droog = true, land = false;
        for (int i = 0; i < 14; i++) {
            ZeepkistRijden.stap(echt, door, NIKS, GEEN, -1, -1);
            // Over de modder heen: in de eerste tick springen.
            ZeepkistRijden.stap(echt, over, new LijnEntity.Invoer(0, 0, i == 0), GEEN, -1, -1);
            nat |= (door.gebeurd & 0b010) != 0;
            droog &= (over.gebeurd & 0b010) == 0;
            land |= (over.gebeurd & 0b100000) != 0;
        }
        helper.assertTrue(nat && droog && land && over.v > door.v,
                "through the mud slow, over it not: " + door.v + " / " + over.v);

        // Een bel geeft één duw; een kip raakt, maar na de toeter niet meer.
        Zeepkistbaan.Ding bel = echt.dingen.stream()
                .filter(x -> x.soort() == Zeepkistbaan.Soort.BEL).findFirst().orElseThrow();
        helper.assertTrue(raak(echt, bel, -1) == 1, "one bubble, one push");
        Zeepkistbaan.Ding kip = echt.dingen.stream()
                .filter(x -> x.soort() == Zeepkistbaan.Soort.KIP).findFirst().orElseThrow();
        // A horn-cleared stretch reaching one block past the chicken prevents the hit.
        helper.assertTrue(raak(echt, kip, -1) == 1
                        && raak(echt, kip, kip.s() + 1) == 0,
                "a chicken, and after the horn none");

        // Een gladde plek laat alleen anderen tollen, niet wie hem legde.
        // Naast elkaar hoort alleen een zachte duw uit elkaar.
        for (int ik : new int[]{5, 9}) {
            LijnEntity.Stand s = new LijnEntity.Stand();
            s.s = 8;
            s.v = 0.30;
            boolean tol = false;
            for (int i = 0; i < 12; i++) {
                // The kart starts at s 8 and reaches the spot at s 10, lateral 0, within the 12
                // ticks.
                ZeepkistRijden.stap(vlak, s, NIKS, new double[]{10, 0, 9}, ik, -1);
                tol |= (s.gebeurd & 0b1000000) != 0;
            }
            helper.assertTrue(tol == (ik == 5), "slippery for others only: " + ik);
        }
        // The push takes its sign from the second argument minus the fourth. It is zero when the
        // first and third differ by 4, and at most 0.05 for a 0.1 offset at the same position.
        helper.assertTrue(ZeepkistRijden.duw(10, 0.40, 10.5, 0) > 0
                        && ZeepkistRijden.duw(10, -0.40, 10.5, 0) < 0
                        && ZeepkistRijden.duw(10, 0, 14, 0) == 0
                        && Math.abs(ZeepkistRijden.duw(10, 0.10, 10, 0)) <= 0.05,
                "side by side: a soft push apart");
        helper.succeed();
    }

    /**
     * Places a kart 1.6 blocks before the item, on its lateral position at speed 0.4. It steps
     * five ticks and counts the ticks whose event bit is set: 4 for a bubble, 8 for a chicken.
     * `vrij` is passed on as the cleared point, and -1 means none.
     */
    private static int raak(Zeepkistbaan z, Zeepkistbaan.Ding d, double vrij) {
        LijnEntity.Stand s = new LijnEntity.Stand();
        s.s = d.s() - 1.6;
        s.lat = d.lat();
        s.v = 0.40;
        int n = 0;
        int bit = d.soort() == Zeepkistbaan.Soort.BEL ? 4 : 8;
        for (int i = 0; i < 5; i++) {
            ZeepkistRijden.stap(z, s, NIKS, GEEN, -1, vrij);
            n += (s.gebeurd & bit) != 0 ? 1 : 0;
        }
        return n;
    }

    // ═══ De rit zelf in de echte wereld ════════════════════════════════════════════════════════

    private static ServerPlayer speler(GameTestHelper helper) {
        // Survival mode, so the player is not in a creative or spectator state during the race.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /** Een korte, licht dalende proefbaan op een vaste plek in de template, met een schuimbad
        voorbij het eind. */
    private static void testbaan(GameTestHelper helper, double... poort) {
        // Anchors the track at a fixed template block. It has 21 points, 2 blocks apart forward
        // and 0.16 lower each, ending 40 forward and 3.2 down. The foam bath sits 4 blocks past
        // the last point. The result goes into the shared static, which callers must clear.
        Vec3 v = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 8, 1)));
        List<Vec3> l = new java.util.ArrayList<>();
        for (int i = 0; i <= 20; i++)
            l.add(v.add(0, -0.16 * i, 2 * i));
        Zeepkistbaan.TEST = new Zeepkistbaan(new Baan(l), 7, 5, 34, poort, v.add(0, -3, 44));
    }

    private static int over(ServerLevel sl) {
        // Counts karts and riders within 60 blocks of a point on the test track, plus every
        // `Baandingen` item in the level. Zero means the race left nothing behind.
        Vec3 m = Zeepkistbaan.TEST.baan.midden(20);
        AABB b = new AABB(m, m).inflate(60);
        return sl.getEntitiesOfClass(KistEntity.class, b).size()
                + sl.getEntitiesOfClass(RuiterEntity.class, b).size()
                + Baandingen.aantal(sl);
    }

    @GuhTest(template = "empty", batch = BATCH + "_race", timeoutTicks = 700)
    public static void race(GameTestHelper helper) {
        testbaan(helper, 20);
        ServerPlayer p = speler(helper);
        // Forgets any ghost from an earlier run, so `eigen` later can only return this ride.
        Geesten.get(helper.getLevel().getServer()).vergeet(p.getUUID()); // geen oude geest
        List<String> meld = new java.util.ArrayList<>();
        // Collects only the "z8spel" messages for this player; the hook is removed in the final
        // check.
        NpcApi.MeldHaak haak = (q, soort, waarde) -> {
            if (q == p && soort.equals("z8spel")) meld.add(waarde);
        };
        NpcApi.MELD.add(haak);

        SpelSoort o = Zeepkist.SOORT;
        // Registers a changed copy of the game kind and sets `snel` only around `start`. Both are
        // then restored at once, so other tests see the original registration.
        Z8SpelKern.registreer(new SpelSoort(o.id(), o.maak(), o.max(), o.midden(),
                o.straal(), o.veilig(), o.grenzen(), true, 1, 1, 0));
        Z8SpelKern.snel = true;
        helper.assertTrue(Zeepkist.start(p, ZeepkistPotje.Modus.BOTS), "starts");
        Z8SpelKern.snel = false;
        Z8SpelKern.registreer(o);
        ZeepkistPotje w = (ZeepkistPotje) Z8SpelKern.potje(p);
        Deelnemer d = w.deelnemer(p);
        helper.assertTrue(p.getVehicle() == w.kist(d) && w.bots().size() == 3,
                "in a soapbox, three bots next to him");
        helper.assertTrue(w.bots().stream().anyMatch(b -> b.soort.id().equals("badkuip"))
                && w.bots().stream().anyMatch(b -> b.soort.id().equals("das")),
                "the bathtub and the tidy Das");

        // Uitstappen met shift lukt niet.
        p.setShiftKeyDown(true);
        // Tries to get off while holding shift; the race must keep him seated.
        p.stopRiding();
        helper.assertTrue(p.getVehicle() != null, "no sneaking off");
        p.setShiftKeyDown(false);

        double[] gezien = new double[3];
        // Runs each tick while this race and kart exist. During the countdown it presses forward
        // exactly on ticks where `tikken()+1` is in `DUWEN`. Steering aims at the first gate's
        // lateral position until it is passed, then at the middle, with a 0.3 dead band against
        // wobbling.
        helper.onEachTick(() -> {
            if (Z8SpelKern.potje(p) != w || w.kist(d) == null) return;
            KistEntity k = w.kist(d);
            boolean duw = false;
            if (w.fase() == Potje.Fase.AFTELLEN)
                for (int t : ZeepkistPotje.DUWEN) duw |= w.tikken() + 1 == t;
            // Eerst naar de eerste poort sturen, daarna naar het midden.
            double naar = w.poort(d) == 0 ? Zeepkistbaan.TEST.poorten.get(0).lat() : 0.0;
            boolean rechts = naar - k.st.lat > 0.3;
            boolean links = naar - k.st.lat < -0.3;
            Spelinvoer.test(p, new Input(duw, false, links, rechts, false, false, false));
            // Keeps the best values seen: pushes counted, distance along the track, and how far
            // the player got from his kart.
            gezien[0] = Math.max(gezien[0], w.duwen(d));
            gezien[1] = Math.max(gezien[1], k.st.s);
            gezien[2] = Math.max(gezien[2], p.position().distanceTo(k.position()));
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(w.fase() == Potje.Fase.KLAAR && !Z8SpelKern.bezig(p), "over");
            // All three countdown presses must count as good pushes.
            helper.assertTrue(gezien[0] == 3.0, "three good pushes: " + gezien[0]);
            helper.assertTrue(gezien[1] > 30 && gezien[2] < 3.0, "he rode along: "
                    + gezien[1] + ", " + gezien[2]);
            // The score is in ticks: the ghost check below compares it with `ticks()`.
            helper.assertTrue(d.score > 40 && d.score < 400, "a time: " + d.score);
            helper.assertTrue(meld.contains("zeepkist:gespeeld"), "played: " + meld);
            // De rit is zijn geest geworden.
            Geesten.Geest g = Geesten.get(helper.getLevel().getServer()).eigen(p.getUUID());
            // Position along the track at the ghost's last tick must be past 28, and at tick 0
            // near the start.
            helper.assertTrue(g != null && g.ticks() == d.score && g.s(d.score) > 28
                            && g.s(0) < 6,
                    "a ghost of this ride: " + (g == null ? "none" : g.s(d.score)));
            // En hij overleeft een herstart.
            helper.assertTrue(Geesten.laad(Geesten.get(helper.getLevel().getServer()).bewaar())
                    .eigen(p.getUUID()).ticks() == d.score, "the ghost survives a restart");
            helper.assertTrue(p.getVehicle() == null && over(helper.getLevel()) == 0,
                    "nothing left: " + over(helper.getLevel()));
            // Cleanup runs after all checks have passed.
            NpcApi.MELD.remove(haak);
            Geesten.get(helper.getLevel().getServer()).vergeet(p.getUUID());
            Zeepkistbaan.TEST = null;
        });
    }

    @GuhTest(template = "empty", batch = BATCH + "_poort", timeoutTicks = 400)
    public static void gemistePoort(GameTestHelper helper) {
        testbaan(helper, 12);
        ServerPlayer p = speler(helper);
        // Creates the race directly instead of through `Zeepkist.start`; `meteen` is called before
        // the kart is read.
        ZeepkistPotje w = (ZeepkistPotje) Z8SpelKern.nieuw(Zeepkist.SOORT, helper.getLevel(),
                List.of(p), false);
        w.meteen();
        Deelnemer d = w.deelnemer(p);
        KistEntity k = w.kist(d);
        double poort = Zeepkistbaan.TEST.poorten.get(0).lat();
        // Puts the kart back 2.6 blocks to the side opposite the gate, so the first approach
        // misses it.
        k.zetTerug(9, poort > 0 ? -2.6 : 2.6, 0.3); // ver naast de poort
        int[] fase = new int[2];
        helper.onEachTick(() -> {
            if (Z8SpelKern.potje(p) != w || w.kist(d) == null || w.poort(d) != 0) return;
            // Eerst weg van de poort sturen, na het terugzetten erop af.
            boolean fout = fase[0] == 0;
            double naar = fout ? (poort > 0 ? -2.6 : 2.6) : poort;
            Spelinvoer.test(p, new Input(false, false, naar - k.st.lat < -0.2,
                    naar - k.st.lat > 0.2, false, false, false));
            if (fout && k.fase() == 0) {
                fase[0] = 1;
                fase[1] = k.gen();
                // A reset puts the kart near the start (below 6) and stops it.
                helper.assertTrue(k.st.s < 6 && k.st.v == 0, "put back: " + k.st.s);
                // Een melding van de vorige generatie telt niet meer.
                helper.assertTrue(!k.meld(p, k.gen() - 1, 14, 0, 0.4, 0) && k.st.s < 6,
                        "the old spot is gone");
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(fase[0] == 1, "the gate was missed first");
            helper.assertTrue(w.poort(d) == 1 || d.klaar || w.fase() == Potje.Fase.KLAAR,
                    "then taken");
            // Nog niet klaar: een veel te snelle melding wordt teruggezet, daarna stoppen.
            if (w.fase() != Potje.Fase.KLAAR) {
                // Reports a jump of 200 blocks at speed 9. The kart must flag the correction and
                // stay below 40, and then the race is stopped.
                k.meld(p, k.gen(), k.st.s + 200, 0, 9, 0);
                helper.assertTrue(k.gecorrigeerd && k.st.s < 40, "far too fast is held back");
                Z8SpelKern.stop(p, Stopreden.ZELF);
            }
            Zeepkistbaan.TEST = null;
        });
    }

    @GuhTest(template = "empty", batch = BATCH + "_stop")
    public static void knoppenEnStoppen(GameTestHelper helper) {
        testbaan(helper, 20);
        try {
            // Every stop reason except `KLAAR`, each with a new player and race.
            for (Stopreden r : Stopreden.values()) {
                if (r == Stopreden.KLAAR) continue;
                ServerPlayer p = speler(helper);
                ZeepkistPotje w = (ZeepkistPotje) Z8SpelKern.nieuw(Zeepkist.SOORT, helper.getLevel(),
                        List.of(p), false);
                w.meteen();
                Deelnemer d = w.deelnemer(p);
                KistEntity k = w.kist(d);
                helper.assertTrue(p.getVehicle() == k, "riding before " + r);
                // De toeter maakt de weg vrij; zonder bel geen gladde plek.
                w.knop(p, 0);
                // Button 0 sets the clear point at least 14 blocks ahead (15 minus a 1-block
                // tolerance) and marks the racer as having given input.
                helper.assertTrue(k.vrij >= k.st.s + 15.0 - 1.0
                        && d.invoer, "the horn clears the way");
                w.knop(p, 1);
                helper.assertTrue(k.glad().length == 0, "no bubble, no slippery spot");
                // With a bubble, button 1 uses it up and leaves a spot of three values whose last
                // one is this kart's id, the owner value that `rijsommen` relies on.
                k.zetBel(true);
                w.knop(p, 1);
                helper.assertTrue(!k.bel() && k.glad().length == 3
                                && (int) k.glad()[2] == k.getId(),
                        "the bubble lies behind him");
                // Elke stop laat de speler vrij.
                Z8SpelKern.stop(p, r);
                helper.assertTrue(p.getVehicle() == null && !Z8SpelKern.bezig(p), "free after " + r);
                // En nadien is alles weg: geen kist, geen ruiter, geen baandingen.
                w.stapVoorTest();
                helper.assertTrue(w.dingen() == 0 && over(helper.getLevel()) == 0,
                        "nothing left after " + r);
                // Removes the player so the next stop reason starts clean.
                p.discard();
            }
            // Zonder geesten geen weekrecord.
            CompoundTag leeg = new Geesten().bewaar();
            helper.assertTrue(Geesten.laad(leeg).week() == null,
                    "no ghosts, no week record");
        } finally {
            Zeepkistbaan.TEST = null;
        }
        helper.succeed();
    }

    // ═══ Mandjeslift en geest ══════════════════════════════════════════════════════════════════

    @GuhTest(template = "empty", batch = BATCH + "_lift", timeoutTicks = 200)
    public static void mandjeslift(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // The exit point is 8 blocks above the start and 2 forward.
        Vec3 o = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2))), uit = o.add(0, 8, 2);
        Mandjeslift.Mandje m = Mandjeslift.stap(p, o, uit);
        helper.assertTrue(m != null && p.getVehicle() == m, "in the basket");

        // Zacht optrekken en zacht afremmen: halverwege de tijd halverwege de hoogte.
        helper.assertTrue(Mandjeslift.Mandje.hoogte(0, 45) == 0
                        && Mandjeslift.Mandje.hoogte(999, 45) == 45
                        && Math.abs(Mandjeslift.Mandje.hoogte(90.35714285714285, 45) - 22.5)
                        < 1e-6, "a soft trip");

        double[] hoogste = new double[1];
        // Tracks the basket's highest rise above the start; after removal it adds 0.
        helper.onEachTick(() ->
                hoogste[0] = Math.max(hoogste[0], m.isRemoved() ? 0 : m.getY() - o.y));
        helper.succeedWhen(() -> {
            helper.assertTrue(m.isRemoved() && p.getVehicle() == null, "the basket is gone");
            // The basket must come within 0.1 of the full 8-block rise, and the player must end
            // within 2 blocks of the exit.
            helper.assertTrue(hoogste[0] > 7.9 && p.position().distanceTo(uit) < 2.0,
                    "at the top: " + hoogste[0] + ", " + p.position().distanceTo(uit));
        });
    }

    @GuhTest(template = "empty", batch = BATCH + "_geest")
    public static void geest(GameTestHelper helper) {
        testbaan(helper, 20);
        // Two players: `q` only checks that the ghost is hidden from others.
        ServerPlayer p = speler(helper), q = speler(helper);
        Geesten g = Geesten.get(helper.getLevel().getServer());
        try {
            // Een eigen geest voor p.
            g.zet(p.getUUID(), new Geesten.Geest("ik", 200, "",
                    new int[]{100, 0, 200, 10, 300, 20}));
            helper.assertTrue(Zeepkist.start(p, ZeepkistPotje.Modus.GEEST), "starts");
            ZeepkistPotje w = (ZeepkistPotje) Z8SpelKern.potje(p);
            // Een geest is geen bot, en er wordt niet gewacht op inschrijvingen.
            helper.assertTrue(w.bots().isEmpty() && w.fase() != Potje.Fase.INSCHRIJVEN,
                    "no bots, no waiting");
            Vec3 m = Zeepkistbaan.TEST.baan.midden(5);
            List<KistEntity> l = helper.getLevel().getEntitiesOfClass(KistEntity.class,
                    new AABB(m, m).inflate(40), KistEntity::geest);
            // `broadcastToPlayer` decides visibility: true for `p`, false for `q`.
            helper.assertTrue(l.size() == 1 && l.get(0).broadcastToPlayer(p)
                    && !l.get(0).broadcastToPlayer(q), "one ghost, only for him");
            Z8SpelKern.stop(p, Stopreden.ZELF);
            w.stapVoorTest();
            helper.assertTrue(over(helper.getLevel()) == 0, "gone with the race");
        } finally {
            // Done in `finally`, so a failed assertion still leaves no ghost behind.
            g.vergeet(p.getUUID()); // geen geest laten staan voor latere tests
            Zeepkistbaan.TEST = null;
        }
        helper.succeed();
    }
}
