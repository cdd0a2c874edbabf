/*
 * Checks the ride motion model in RitSchema by tracing truck, gondola and boat positions tick by
 * tick, and checks how truck seats are shared out. Other tests build a safari gate in a test
 * structure and check that it opens, shuts on its own or around a passing truck, and blocks some
 * entities but not others. The last two check the daily moment schedule and the loaded ride data.
 * The schedule and seat tests are calculations on an empty template and succeed straight away. The
 * gate tests share the poort helper, which places the gate at POORT and returns its block entity;
 * some of them then wait on later ticks through runAfterDelay or succeedWhen.
 */
package nl.qualero.guhs.feature.safari.rit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.feature.safari.momenten.MomentSchema;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/** Gametests voor de ritten: het rijschema, de truckstoelen, de safaripoorten, het momentenschema
 *  en de ritdata. */
public class RitGameTests {

    /**
     * Every test here runs in this batch except poortTruck, which uses its own batch name built
     * from it.
     */
    private static final String BATCH = "safari";

    @GuhTest(template = "empty", batch = BATCH)
    public static void truckHaltes(GameTestHelper helper) {
        double lengte = 1000;
        // Drie haltes op verschillende afstanden.
        List<Double> haltes = List.of(0d, 250d, 600d);

        // With these numbers the loop is round(1000 / 0.22) = 4545 ticks of driving plus 3 × 160
        // ticks of waiting, so 5025 ticks.
        long ronde = RitSchema.truckRonde(lengte, haltes.size());
        helper.assertTrue(ronde == Math.round(lengte / RitSchema.TRUCK_SNELHEID)
                        + 3L * RitSchema.HALTE_WACHT,
                "one loop = driving + 3 stops");

        // Op tijd 0 staat de truck bij de eerste halte, met de volle wachttijd nog te gaan.
        RitSchema.Stand s0 = RitSchema.truck(0, 0, 1, lengte, haltes);
        // At t = 0 the phase is 0, and the first stop lies at distance 0 with zero driving time,
        // so lus returns that stop at once with ceil(160 - 0) = 160 ticks left.
        helper.assertTrue(s0.staatStil() && s0.halte() == 0 && s0.wachtNog() == RitSchema.HALTE_WACHT,
                "time 0: standing at the first stop");

        // Na de wachttijd rijdt de truck; even na aankomst staat hij stil bij de tweede halte.
        RitSchema.Stand s1 = RitSchema.truck(RitSchema.HALTE_WACHT + 10, 0, 1, lengte, haltes);
        // At t = 170 the phase is past the 160-tick wait, so the truck has driven for 10 ticks
        // towards the second stop: 10 × 0.22 = 2.2 blocks.
        helper.assertTrue(!s1.staatStil() && Math.abs(s1.afstand() - 10 * RitSchema.TRUCK_SNELHEID) < 1e-6,
                "then it drives on");

        // Arrival at 250 comes after 160 + 250 / 0.22 ≈ 1296.4 ticks, so t = 1301 falls inside the
        // 160-tick wait, and lus returns distance 250, stop 1 and ceil(1456.4 - 1301) = 156 ticks
        // left.
        long aanTweede = RitSchema.HALTE_WACHT + Math.round(250 / RitSchema.TRUCK_SNELHEID) + 5;
        RitSchema.Stand s2 = RitSchema.truck(aanTweede, 0, 1, lengte, haltes);
        helper.assertTrue(s2.staatStil() && s2.halte() == 1 && Math.abs(s2.afstand() - 250) < 1e-6,
                "it stands at the second stop");

        // Binnen een ronde loopt de afstand nooit terug, en elke halte komt één keer aan de beurt.
        double vorige = -1;
        // A stop is counted on each change from driving to standing; because stil starts false,
        // the wait at distance 0 at t = 0 counts as the first one.
        int stops = 0;
        boolean stil = false;
        // The loop ends before t reaches ronde, where the phase wraps back to 0 and the distance
        // drops, so the wrap is never compared.
        for (long t = 0; t < ronde; t++) {
            RitSchema.Stand s = RitSchema.truck(t, 0, 1, lengte, haltes);
            helper.assertTrue(s.afstand() >= vorige - 1e-9,
                "never backwards within a loop (t=" + t + ")");
            vorige = s.afstand();
            if (s.staatStil() && !stil) stops++;
            stil = s.staatStil();
        }
        helper.assertTrue(stops == haltes.size(), "every stop once per loop (" + stops + ")");

        // Het aantal trucks volgt uit de ronde en het interval; twee die precies een halve ronde
        // uit elkaar staan tonen dezelfde afstand.
        int n = RitSchema.trucks(lengte, haltes.size());
        // For a 5025-tick loop this is round(5025 / 1200) = round(4.19) = 4 trucks; the check
        // below uses its own n = 2.
        helper.assertTrue(n == Math.max(1, Math.round(ronde / (double) RitSchema.TRUCK_ELKE)),
            "about one truck a minute");
        // With n = 2, truck 1 is shifted by floor(5025 / 2) = 2512 ticks, the same as ronde / 2 in
        // long division, so both calls reach phase 9512 mod 5025 = 4487 and give the same
        // distance.
        helper.assertTrue(Math.abs(
                RitSchema.truck(7000, 1, 2, lengte, haltes).afstand()
                - RitSchema.truck(7000 + ronde / 2, 0, 2, lengte, haltes).afstand()) < 1e-6,
            "truck 1 = truck 0 half a loop later");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void gondels(GameTestHelper helper) {
        double lengte = 400;
        List<Double> stations = List.of(100d, 300d);

        // For these numbers the loop is round(400 / 0.18) = 2222 ticks of driving plus 2 × 100
        // ticks of waiting, so 2422 ticks.
        long ronde = RitSchema.ronde(lengte, stations.size(),
            RitSchema.GONDEL_SNELHEID, RitSchema.GONDEL_WACHT);
        int stil = 0;
        boolean was = false;
        double vorige = -1;
        for (long t = 0; t < ronde; t++) {
            RitSchema.Stand s = RitSchema.gondel(t, 0, lengte, stations);
            helper.assertTrue(s.afstand() >= vorige - 1e-9,
                "never backwards within a loop (t=" + t + ")");
            vorige = s.afstand();
            // The first station is reached after 555.6 ticks, so the gondola stands for ticks 556
            // to 655, exactly 100 ticks; the second station gives ticks 1767 to 1866.
            if (s.staatStil()) {
                helper.assertTrue(Math.abs(s.afstand() - stations.get(s.halte())) < 1e-9,
                    "it stands in a station");
                stil++;
            }
            // On the first standing tick the wait left is ceil(655.6 - 556) = 100 at the first
            // station and ceil(1866.7 - 1767) = 100 at the second.
            if (s.staatStil() && !was) {
                helper.assertTrue(s.wachtNog() == RitSchema.GONDEL_WACHT,
                    "a full stop in the station");
            }
            was = s.staatStil();
        }
        helper.assertTrue(stil == stations.size() * RitSchema.GONDEL_WACHT,
            "about 5 s in each of the two stations (" + stil + ")");

        // Zes gondels op de kabel: gondel 1 staat waar gondel 0 een zesde ronde later staat.
        long t0 = 777;
        // ronde / GONDELS is 2422 / 6 = 403, and gondola 1 is shifted by floor(2422 / 6) = 403 as
        // well, so at t0 = 777 both calls land on phase 1180.
        helper.assertTrue(Math.abs(
                RitSchema.gondel(t0, 1, lengte, stations).afstand()
                - RitSchema.gondel(t0 + ronde / RitSchema.GONDELS, 0, lengte, stations).afstand()) < 0.5,
            "gondola 1 = gondola 0 a sixth of a loop later");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void truckStoelen(GameTestHelper helper) {
        // Zeven plaatsen: de gids en drie rijen van twee. Voor elk aantal spelers en bezoekers
        // heeft iedereen een eigen stoel, en bij hoogstens vier spelers blijven er twee vrij.
        helper.assertTrue(TruckEntity.ZIT.length == 7, "the guide + three rows of two");
        // basis runs over 2 to 4 and spelers over 0 to 6, and bezoekers gives the visitor count
        // for each pair, so every combination is checked.
        for (int basis = 2; basis <= 4; basis++) {
            for (int spelers = 0; spelers <= 6; spelers++) {
                int bezoekers = TruckEntity.bezoekers(basis, spelers);
                List<Integer> hun = TruckEntity.bezoekerStoelen(spelers, bezoekers);
                // Set.add returns false for a seat already in the set, so any seat handed out
                // twice, to a player or to a visitor, fails the assertion.
                java.util.Set<Integer> bezet = new java.util.HashSet<>();
                for (int i = 0; i < spelers; i++) {
                    int st = TruckEntity.spelerStoel(i);
                    // Only seats 1 to 6 pass this check; seat 0 of the seven in ZIT is never
                    // accepted for a player or a visitor.
                    helper.assertTrue(st >= 1 && st <= 6 && bezet.add(st), "player "
                        + i + " has a seat of their own");
                }
                for (int st : hun) {
                    helper.assertTrue(st >= 1 && st <= 6 && bezet.add(st), "a visitor never sits in a player seat");
                }
                helper.assertTrue(hun.size() == bezoekers, "every visitor has a seat");
                // With at most four players, no more than four of the six seats may be taken.
                if (spelers <= 4) {
                    helper.assertTrue(6 - bezet.size() >= 2, "two seats stay free for players"
                        + " (" + basis + " visitors, " + spelers + " players)");
                }
            }
        }
        helper.assertTrue(TruckEntity.spelerStoel(0) == 1, "the first player sits in front, behind the guide");
        helper.succeed();
    }

    private static final BlockPos POORT = new BlockPos(6, 1, 8);

    /**
     * Places the gate with its corner at POORT along the X axis and returns the block entity
     * stored at that corner, so each gate test begins with a shut gate.
     */
    private static SafariPoortBlockEntity poort(GameTestHelper helper) {
        BlockPos hoek = helper.absolutePos(POORT);
        SafariPoortBlock.zet(helper.getLevel(), hoek, Direction.Axis.X);
        // Only the part at offsets 3 and 5 from the corner is checked, and it is taken as a sign
        // that the whole gate was placed.
        helper.assertTrue(helper.getLevel().getBlockState(
                SafariPoortBlock.deel(hoek, Direction.Axis.X, 3, 5)).is(SafariRitten.POORT.get()),
            "all 4 x 6 parts are there");
        SafariPoortBlockEntity be = (SafariPoortBlockEntity) helper.getLevel().getBlockEntity(hoek);
        helper.assertTrue(be != null && !be.open(), "a shut gate with its block entity in the corner");
        return be;
    }

    @GuhTest(template = "px_test_16", batch = BATCH, timeoutTicks = 300)
    public static void poortSluitVanzelf(GameTestHelper helper) {
        SafariPoortBlockEntity be = poort(helper);
        be.openMetDeHand();
        helper.assertTrue(be.open(), "a click opens it");
        // Na ongeveer tien seconden gaat de poort vanzelf dicht.
        helper.runAfterDelay(180, () -> {
            // The gate must still be open after 180 ticks; succeedWhen then repeats its check each
            // tick until the gate shuts, which must happen before the 300-tick timeout.
            helper.assertTrue(be.open(), "still open after 180 ticks");
            helper.succeedWhen(() -> helper.assertTrue(!be.open(), "shut again after about 10 s"));
        });
    }

    @GuhTest(template = "px_test_16", batch = BATCH + "_poorttruck", timeoutTicks = 200)
    public static void poortTruck(GameTestHelper helper) {
        SafariPoortBlockEntity be = poort(helper);
        Vec3 m = be.midden();
        TruckEntity truck = SafariRitten.TRUCK.get().create(helper.getLevel(), EntitySpawnReason.EVENT);
        helper.assertTrue(truck != null, "a truck");
        truck.zetVast();
        // Yaw 0 faces positive z, so a truck 15 blocks on the negative z side of the gate's middle
        // faces towards it, while yaw 180 from the same spot faces away.
        truck.snapTo(m.x, m.y, m.z - 15, 0, 0);
        helper.getLevel().addFreshEntity(truck);
        // De truck wil door als hij op de poort afrijdt, niet als hij ervan wegrijdt.
        helper.assertTrue(SafariPoortBlockEntity.truckWilDoor(truck.position(), 0, m), "it wants through");
        helper.assertFalse(SafariPoortBlockEntity.truckWilDoor(truck.position(), 180, m), "not when it drives away");
        AtomicBoolean doorgereden = new AtomicBoolean();
        // succeedWhen reruns this block each tick until it finishes without a failed assertion, so
        // each assertion acts as a wait: first for the gate to open, then for it to shut.
        helper.succeedWhen(() -> {
            // Eerst moet de poort open zijn; dan staat de truck erachter en moet hij weer dicht.
            if (!doorgereden.get()) {
                helper.assertTrue(be.open(), "open before the truck gets there");
                // The flag is set only after the open check has passed, so later runs go straight
                // to the shut check; the truck is moved 12 blocks past the middle so it stands
                // behind the gate.
                doorgereden.set(true);
                truck.snapTo(m.x, m.y, m.z + 12, 0, 0);
            }
            helper.assertTrue(!be.open(), "shut behind the truck");
            // The truck is removed only in the run that passes, after the gate has been seen shut.
            truck.discard();
        });
    }

    @GuhTest(template = "px_test_16", batch = BATCH, timeoutTicks = 40)
    public static void poortDierTegen(GameTestHelper helper) {
        SafariPoortBlockEntity be = poort(helper);
        be.openMetDeHand();
        ServerLevel level = helper.getLevel();
        // Picks the gate part at offsets 1 and 1 from the corner, along the gate's own axis, and
        // reads its state after the hand opening.
        BlockPos p = SafariPoortBlock.deel(be.getBlockPos(), be.as(), 1, 1);
        BlockState st = level.getBlockState(p);
        helper.assertTrue(st.getValue(SafariPoortBlock.OPEN), "the part is open");
        // Een open poort houdt dieren en struisvogels tegen; guhs en spelers lopen erdoor.
        Entity dier = SafariFeature.DIER.get().create(level, EntitySpawnReason.EVENT);
        Entity struis = SafariRitten.STRUISVOGEL.get().create(level, EntitySpawnReason.EVENT);
        Entity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.EVENT);
        Player speler = helper.makeMockPlayer(GameType.SURVIVAL);
        // The same open block state gives a different collision shape depending on which entity
        // the context is built from: a non-empty shape blocks the entity, an empty one lets it
        // through.
        helper.assertFalse(st.getCollisionShape(level, p, CollisionContext.of(dier)).isEmpty(),
            "an animal bumps into it");
        helper.assertFalse(st.getCollisionShape(level, p, CollisionContext.of(struis)).isEmpty(),
            "an ostrich too");
        helper.assertTrue(st.getCollisionShape(level, p, CollisionContext.of(guh)).isEmpty(),
            "a guh walks through");
        helper.assertTrue(st.getCollisionShape(level, p, CollisionContext.of(speler)).isEmpty(),
            "a player walks through");
        // Zonder entiteit blijft het een muur.
        helper.assertFalse(st.getCollisionShape(level, p, CollisionContext.empty()).isEmpty(),
            "anything else: a wall");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void momentenSchema(GameTestHelper helper) {
        List<MomentSchema.Moment> dag0 = MomentSchema.dag(0);
        List<MomentSchema.Moment> dag1 = MomentSchema.dag(1);

        // Negen voedertijden per dag.
        long voeder = dag0.stream().filter(m -> m.soort() == MomentSchema.Soort.VOEDERTIJD).count();
        helper.assertTrue(voeder == 9, "nine feeding times (" + voeder + ")");
        // Dag 0 heeft een nachtsafari, dag 1 niet.
        helper.assertTrue(dag0.stream().anyMatch(m -> m.soort() == MomentSchema.Soort.NACHTSAFARI),
            "day 0 has a night safari");
        helper.assertTrue(dag1.stream().noneMatch(m -> m.soort() == MomentSchema.Soort.NACHTSAFARI),
            "day 1 not");
        // Geen praatje in de entree, en voedertijden vallen overdag. Het praatje verschuift elke dag
        // naar een andere zone.
        for (MomentSchema.Moment m : dag0) {
            if (m.soort() == MomentSchema.Soort.PRAATJE) {
                helper.assertTrue(!m.zone().equals("entree"), "no talk in the village");
            }
            if (m.soort() == MomentSchema.Soort.VOEDERTIJD) {
                // Times are in day ticks, and each feeding time must start at tick 1200 or later
                // and end before tick 13000.
                helper.assertTrue(m.van() >= 1200 && m.tot() < 13000,
                    "feeding by daylight with a notice before (" + m.zone() + ")");
            }
        }
        // praatjeZone takes the day first; with the same second argument, day 0 and day 1 must
        // give different zones.
        helper.assertFalse(MomentSchema.praatjeZone(0, 0).equals(MomentSchema.praatjeZone(1, 0)),
            "the talk moves to another zone the next day");
        // De momenten staan op volgorde van begintijd.
        for (int i = 1; i < dag0.size(); i++) {
            helper.assertTrue(dag0.get(i - 1).van() <= dag0.get(i).van(), "in time order");
        }
        // There is a night safari on day 0 at tick 15000 but not at tick 12000, and none on day 1
        // at the same tick 15000.
        helper.assertTrue(MomentSchema.nachtsafari(0, 15000)
                && !MomentSchema.nachtsafari(0, 12000)
                && !MomentSchema.nachtsafari(1, 15000), "night safari hours");
        // A day starts at 06:00 at tick 0 and runs 1000 ticks per hour, so tick 1000 reads 07:00.
        helper.assertTrue("07:00".equals(MomentSchema.klok(1000)), "1000 ticks = 07:00 (" + MomentSchema.klok(1000) + ")");
        // Wie er jarig is hangt niet af van de volgorde van de lijst.
        String a = MomentSchema.jarig(100, List.of("zebra", "leeuw", "olifant"));
        // The same day, 100, with the same three names in a different order must pick the same
        // name.
        helper.assertTrue(a.equals(MomentSchema.jarig(100, List.of("olifant", "zebra", "leeuw"))),
            "the birthday does not depend on the list order");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void ritData(GameTestHelper helper) {
        RitData.vergeet();
        RitData d = RitData.get();
        helper.assertTrue(d.route != null && d.route.lengte() > 500, "a truck route");
        helper.assertTrue(d.haltes.size() == 9, "a stop per zone (" + d.haltes.size() + ")");
        // The assertion passes when any stop has zone entree, whether or not it is the first stop.
        helper.assertTrue("entree".equals(d.haltes.get(0).zone())
                || d.haltes.stream().anyMatch(h -> h.zone().equals("entree")), "the village has a stop");
        helper.assertTrue(d.kano != null && d.kanoStart != null && d.kano.lengte() > 100, "a canoe route");
        helper.assertTrue(d.kabel != null && d.kabel.lengte() > 200 && d.stations.size() == 2,
            "a kabelbaan loop with two stations");
        // Eén glasbodemboot-lijn, die bij de hoofdsteiger begint en langs meerdere steigers gaat.
        helper.assertTrue(d.boten.size() == 1, "one glass-bottom boat line (" + d.boten.size() + ")");
        RitData.Bootroute lijn = d.boten.get(0);
        // Names are counted after distinct, so a jetty that appears more than once counts once; at
        // least five names are needed.
        helper.assertTrue(lijn.haltes().stream().map(RitData.Halte::naam).distinct().count() >= 5,
            "the boat line has the hoofdsteiger and 4 jetties (" + lijn.haltes() + ")");
        // The first stop lies at distance 0, so in lus a boat at phase 0 stands there at once,
        // just as the truck does at its first stop.
        helper.assertTrue(lijn.haltes().get(0).afstand() < 1e-6
                && "hoofdsteiger".equals(lijn.haltes().get(0).naam()),
            "the boat line starts at the hoofdsteiger");
        // De lijn is lang genoeg voor meerdere boten.
        helper.assertTrue(RitSchema.boten(lijn.pad().lengte(), lijn.haltes().size()) >= 2,
            "several boats run the line");
        // Boot 1 komt in één ronde bij elke halte stil te staan.
        int n = RitSchema.boten(lijn.pad().lengte(), lijn.haltes().size());
        // Since boten must be at least 2, round(ronde / 2400) must be 2 or more, which means the
        // boat loop must last at least 3600 ticks.
        long ronde = RitSchema.ronde(lijn.pad().lengte(), lijn.haltes().size(),
            RitSchema.BOOT_LIJN_SNELHEID, RitSchema.BOOT_LIJN_WACHT);
        java.util.Set<Integer> gezien = new java.util.HashSet<>();
        // Sampling every 20 ticks cannot miss a stop, because each wait lasts BOOT_LIJN_WACHT =
        // 200 ticks, ten samples long; boat 1 runs floor(ronde / n) ticks ahead of boat 0.
        for (long t = 0; t < ronde; t += 20) {
            RitSchema.Stand st = RitSchema.bootLijn(t, 1, n, lijn.pad().lengte(), lijn.halteAfstanden());
            if (st.staatStil()) gezien.add(st.halte());
        }
        // lus only returns stop indexes from 0 to one less than the stop count, so the sizes match
        // only when every stop was seen with the boat standing.
        helper.assertTrue(gezien.size() == lijn.haltes().size(),
            "the boat stops at every jetty (" + gezien.size() + "/" + lijn.haltes().size() + ")");
        helper.assertTrue(d.poorten.size() >= 5, "safaripoorten on the route (" + d.poorten.size() + ")");
        helper.assertTrue(d.race != null && d.raceWacht != null && d.raceBord != null, "a race track");
        helper.assertTrue(d.schemabord != null, "a schemabord");
        // round(truckRonde / 1200) is 3 or more once the truck loop reaches 3000 ticks, so the
        // route plus its stop waits must last at least that long.
        helper.assertTrue(RitSchema.trucks(d.route.lengte(), d.haltes.size()) >= 3,
            "several trucks run");
        helper.succeed();
    }
}
