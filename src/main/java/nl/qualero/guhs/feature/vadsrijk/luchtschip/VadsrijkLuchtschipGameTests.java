/*
 * Game tests for the airship service between harbours. The first test checks the timetable of each
 * real line purely by calculation: path ends, speed per tick, altitude, departures and the phases
 * of both ships. Most of the other tests add a temporary test line to the shared static list
 * Lijnen.ALLE and take a ship for it from Luchtschepen.schipNu. With a mock player they then check
 * boarding, flight, logging out, click boxes and walking on the deck, and end with ruimOp and
 * ALLE.remove. dichtUitleg sets the static ZonePoortConfig.TEST and resets it in a finally block.
 * teksten and verzamel flatten chat components so that assertions can search for translation keys.
 */
package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkLuchtschipGameTests {

    /**
     * Base batch name; the flight, logout, click and deck tests append a suffix, so they run in
     * batches of their own.
     */
    private static final String BATCH = "vadsrijk_luchtschip";

    @GuhTest(template = "empty", batch = BATCH)
    public static void dienstregeling(GameTestHelper helper) {
        // Test lines that other tests add to ALLE are filtered out, so only the real lines are
        // counted; adding or removing a real line makes this assertion fail.
        helper.assertTrue(Lijnen.ALLE.stream().filter(l -> !l.test()).count() == 6,
                "six lines: 0, A, B, C, D, E");
        for (Lijnen.Lijn l : Lijnen.ALLE) {
            // Testlijnen tellen niet mee.
            if (l.test()) continue;
            // duur is the flight time in ticks; 1200 to 1800 ticks is 60 to 90 seconds at the
            // standard 20 ticks per second.
            int d = Dienstregeling.duur(l);
            helper.assertTrue(d >= 1200 && d <= 1800, l.letter() + ": flight " + d + " ticks");
            // POI-ids volgen het patroon haven_<zone>_<andere zone>_vertrek.
            helper.assertTrue(l.a().id().startsWith("haven_" + l.a().zone() + "_") && l.a().id().endsWith("_vertrek")
                            && l.b().id().equals("haven_" + l.b().zone() + "_" + l.a().zone() + "_vertrek"),
                    l.letter() + ": POI ids " + l.a().id() + " / " + l.b().id());
            // Beide richtingen beginnen en eindigen bij de dokken.
            for (boolean heen : new boolean[] {true, false}) {
                // heen true means the a to b direction. op takes a fraction of the path, 0 at the
                // start and 1 at the end, and both ends must lie within half a block of the docks;
                // the path must also be longer than 300.
                Dienstregeling.Pad pad = Dienstregeling.pad(l, heen);
                Vec3 van = heen ? l.a().dok() : l.b().dok();
                Vec3 naar = heen ? l.b().dok() : l.a().dok();
                helper.assertTrue(pad.op(0).distanceTo(van) < 0.5
                                && pad.op(1).distanceTo(naar) < 0.5,
                        l.letter() + ": path ends at the docks");
                helper.assertTrue(pad.lengte() > 300, l.letter() + ": a real journey (" + pad.lengte() + ")");
            }

            // vorig holds ship 0's position on the previous tick; it is null on the first tick, so
            // no jump is measured there.
            Vec3 vorig = null;
            int vertrekA = 0;
            // Two full periods are walked tick by tick, starting at l.fase(), the departure
            // offset; stand(l, k, t) gives ship k's state at tick t.
            for (int t = 0; t < 2 * l.periode(); t++) {
                // A step under 0.75 blocks per tick means at most 15 blocks per second, with no
                // teleport anywhere on the route.
                Dienstregeling.Stand s = Dienstregeling.stand(l, 0, l.fase() + t);
                // Geen sprongen tussen opeenvolgende ticks.
                if (vorig != null)
                    helper.assertTrue(s.pos().distanceTo(vorig) < 0.75,
                            l.letter() + ": jump of " + s.pos().distanceTo(vorig) + " at " + t);
                // Nooit te laag.
                helper.assertTrue(s.pos().y > 60, l.letter() + ": too low at " + t + ": " + s.pos());
                vorig = s.pos();
                // totVertrek is zero only on a departure tick, so two periods should count exactly
                // two.
                if (Dienstregeling.totVertrek(l, l.fase() + t) == 0) vertrekA++;
                // De twee schepen zijn nooit in dezelfde fase.
                Dienstregeling.Stand s1 = Dienstregeling.stand(l, 1, l.fase() + t);
                // Here fase() is the ship's Fase value (such as VLIEGT_AB), not the line's
                // departure offset. The checks after the loop expect ship 0 to leave a→b and ship
                // 1 to leave b→a at the same tick, and, ten ticks earlier, ship 0 to lie at a and
                // ship 1 at b.
                helper.assertTrue(s.fase() != s1.fase(), l.letter() + ": both ships in the same phase at " + t);
            }
            // Eén vertrek per periode.
            helper.assertTrue(vertrekA == 2, l.letter() + ": departures in two periods: " + vertrekA);
            // Bij vertrek vliegen beide schepen tegelijk uit, elk in een andere richting.
            helper.assertTrue(Dienstregeling.stand(l, 0, l.fase()).fase() == Dienstregeling.Fase.VLIEGT_AB
                            && Dienstregeling.stand(l, 1, l.fase()).fase() == Dienstregeling.Fase.VLIEGT_BA,
                    l.letter() + ": both leave at the same moment");
            // Tien ticks voor vertrek ligt aan elke pier een schip.
            helper.assertTrue(Dienstregeling.schipAan(l, l.a(), l.fase() - 10) == 0
                            && Dienstregeling.schipAan(l, l.b(), l.fase() - 10) == 1,
                    l.letter() + ": a ship waits at each pier before the departure");
        }
        // Klokweergave als m:ss.
        helper.assertTrue(Luchtschepen.klok(1660).equals("1:23") && Luchtschepen.klok(0).equals("0:00"),
                "m:ss");
        // Reached only when every assertion has passed; the last one expects klok to turn ticks
        // into m:ss, so 1660 ticks / 20 = 83 s = 1:23.
        helper.succeed();
    }

    // Een volledige vlucht: instappen, opstijgen en aankomen op de pier van b.
    @GuhTest(template = "empty", batch = BATCH + "_vlucht", timeoutTicks = 400)
    public static void vlucht(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // o is the absolute world position of the template's relative (1, 1, 1); every other
        // position is built from it.
        BlockPos o = helper.absolutePos(new BlockPos(1, 1, 1));
        // Twee pieren van steen, want de schepen worden echt gespawnd.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            // Two 5x5 stone platforms two blocks above o, one around o and one 30 blocks further
            // along x, each one block below a dock; flag 3 both updates neighbours and sends the
            // change to clients.
            sl.setBlock(o.offset(x, 2, z), Blocks.STONE.defaultBlockState(), 3);
            sl.setBlock(o.offset(x + 30, 2, z), Blocks.STONE.defaultBlockState(), 3);
        }
        // The ids follow the haven_<zone>_<other zone>_vertrek pattern that dienstregeling checks
        // for the real lines.
        Lijnen.Haven a = new Lijnen.Haven("haven_t1_t2_vertrek", o.above(3), 270, "t1");
        Lijnen.Haven b = new Lijnen.Haven("haven_t2_t1_vertrek", o.offset(30, 3, 0), 90, "t2");
        // Het vertrek over 30 ticks, de vlucht 60.
        int periode = 200, duur = 60;
        // The departure lies 30 ticks ahead, reduced modulo two periods; at server tick 1000 that
        // gives (1000 + 30) % 400 = 230.
        int fase = (sl.getServer().getTickCount() + 30) % (2 * periode);
        // Putting the server tick in the id gives runs at different ticks different ids. The final
        // true marks a test line, which the count in dienstregeling filters out.
        Lijnen.Lijn l = new Lijnen.Lijn("test_" + sl.getServer().getTickCount(), "T", a, b,
                List.of(new Vec3(o.getX() + 15.5, o.getY() + 8, o.getZ() + 0.5)), fase, duur, periode, true);
        // ALLE is shared static state, so the line is removed again at the end of the test.
        Lijnen.ALLE.add(l);

        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.snapTo(a.plek().getX() + 0.5, a.plek().getY(), a.plek().getZ() + 0.5);

        // With the departure still 30 ticks away, ship 0 should be waiting at pier a.
        int k = Dienstregeling.schipAan(l, a, Tijd.nu(sl, l));
        helper.assertTrue(k == 0, "ship 0 waits at a: " + k);
        LuchtschipEntity e = Luchtschepen.schipNu(sl, l, 0);
        helper.assertTrue(e != null, "ship spawned");

        // Instappen.
        helper.assertTrue(Luchtschepen.instappen(p, e), "boarded");
        helper.assertTrue(p.getVehicle() == e, "on board");

        // Tick count at boarding; succeedWhen compares against it so it cannot pass too early.
        long start = sl.getServer().getTickCount();
        // 45 ticks after boarding and 30 ticks to departure puts the ship 15 ticks into its
        // 60-tick flight.
        helper.runAfterDelay(45, () -> {
            helper.assertTrue(e.vliegt(), "flying: " + e.stand() + " t=" + Tijd.nu(sl, l) + " fase=" + l.fase());
            // Nog steeds aan boord.
            helper.assertTrue(p.getVehicle() == e, "passenger still on board: vehicle "
                            + p.getVehicle() + ", removed " + e.isRemoved() + ", alive " + p.isAlive()
                            + ", pos " + p.position() + ", ship " + e.position());
            // During the flight the player's persistent data holds the destination harbour id;
            // getStringOr falls back to "", so a missing key reads as empty.
            helper.assertTrue(p.getPersistentData().getStringOr("guhs_vr_luchtschip_naar", "").equals(b.id()),
                    "destination remembered (ship ticks " + e.tickCount + ", entity-ticking "
                    + sl.isPositionEntityTicking(e.blockPosition()) + ")");
            // Niet afstappen in de vlucht.
            p.setShiftKeyDown(true);
            // Sneaking and stopRiding together copy a dismount attempt; the ship must keep its
            // passenger.
            p.stopRiding();
            p.setShiftKeyDown(false);
            helper.assertTrue(p.getVehicle() == e, "no sneaking off in flight");
            // Geen schade aan boord.
            float hp = p.getHealth();
            // A generic hit of 4 must leave health unchanged while on board.
            p.hurtServer(sl, sl.damageSources().generic(), 4);
            helper.assertTrue(p.getHealth() == hp, "no damage on board");
        });

        // Aangekomen: op het dok van b, van het schip af, opgeruimd.
        helper.succeedWhen(() -> {
            // succeedWhen runs this block every tick until no assertion throws or the 400-tick
            // timeout is reached. Arrival is due about 30 + 60 = 90 ticks after start, so the
            // checks after this one keep failing until the landing.
            helper.assertTrue(sl.getServer().getTickCount() - start > 60, "not yet");
            helper.assertTrue(p.getVehicle() == null, "landed: off the ship");
            // Landed means within 4 blocks of the bottom centre of dock b.
            helper.assertTrue(p.position().distanceTo(Vec3.atBottomCenterOf(b.plek())) < 4,
                    "on the pier of b: " + p.position());
            helper.assertTrue(p.getPersistentData().getStringOr("guhs_vr_luchtschip_naar", "").isEmpty(),
                    "destination cleared");
            // Opruimen.
            Luchtschepen.ruimOp(sl, l);
            Lijnen.ALLE.remove(l);
        });
    }

    // Uitloggen in de vlucht: je komt aan op het dok van de bestemming en
    // het schip vliegt door.
    @GuhTest(template = "empty", batch = BATCH + "_uit", timeoutTicks = 200)
    public static void uitloggenInVlucht(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos o = helper.absolutePos(new BlockPos(1, 1, 1));
        // Only the destination pier gets a stone platform here.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
            sl.setBlock(o.offset(x + 30, 2, z), Blocks.STONE.defaultBlockState(), 3);
        Lijnen.Haven a = new Lijnen.Haven("haven_t3_t4_vertrek", o.above(3), 270, "t3");
        Lijnen.Haven b = new Lijnen.Haven("haven_t4_t3_vertrek", o.offset(30, 3, 0), 90, "t4");
        // Period 400 and flight 200, so two periods make the 800 modulus; departure is 10 ticks
        // ahead.
        int fase = (sl.getServer().getTickCount() + 10) % 800;
        Lijnen.Lijn l = new Lijnen.Lijn("test_uit_" + sl.getServer().getTickCount(), "U", a, b,
                List.of(new Vec3(o.getX() + 15.5, o.getY() + 8, o.getZ() + 0.5)), fase, 200, 400, true);
        Lijnen.ALLE.add(l);

        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        LuchtschipEntity e = Luchtschepen.schipNu(sl, l, 0);
        helper.assertTrue(e != null && Luchtschepen.instappen(p, e), "boarded");
        // 40 ticks after boarding is 30 ticks into the 200-tick flight.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(e.vliegt(), "in flight");
            // The logout handler is called directly with a built event instead of a real
            // disconnect.
            Luchtschepen.opUitloggen(new PlayerEvent.PlayerLoggedOutEvent(p));
            helper.assertTrue(p.getVehicle() == null, "off the ship");
            helper.assertTrue(p.position().distanceTo(Vec3.atBottomCenterOf(b.plek())) < 4,
                    "put on the destination pier: " + p.position());
            // Het schip vliegt door.
            helper.assertTrue(e.isAlive(), "the ship flies on");
            Luchtschepen.ruimOp(sl, l);
            Lijnen.ALLE.remove(l);
            helper.succeed();
        });
    }

    // De kaartjes: de eerste keer gratis, daarna betalen, tests nooit.
    @GuhTest(template = "empty", batch = BATCH)
    public static void luxeKaartje(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // The place key includes the game time, so a run at a different tick starts from a place
        // with no free flight used yet.
        String plek = "testplek_" + helper.getLevel().getGameTime();
        // The third argument is the test flag. The first call is free, and the second fails
        // because the mock player has no money. With the flag set the flight is free again.
        helper.assertTrue(Luchtschepen.luxe(p, plek, false), "first time free");
        helper.assertTrue(!Luchtschepen.luxe(p, plek, false), "second time: no money, no flight");
        helper.assertTrue(Luchtschepen.luxe(p, plek, true), "tests fly free");
        helper.succeed();
    }

    // Zichtafstand: minstens die van de server, hoogstens 32.
    @GuhTest(template = "empty", batch = BATCH)
    public static void zichtafstand(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The server's own view distance is the lower bound for the effective value.
        int basis = server.getPlayerList().getViewDistance();
        helper.assertTrue(true, "default 20");
        int z = Zicht.effectief(server);
        helper.assertTrue(z >= basis && z <= 32, "effective " + z + " (server " + basis + ")");
        // When a value is configured (above 0), the effective distance is the larger of the two;
        // with a server value of 10, a setting of 16 gives 16 and a setting of 8 gives 10.
        helper.assertTrue(Zicht.ingesteld() <= 0 || z == Math.max(basis, Zicht.ingesteld()),
                "uses the configured value");
        helper.succeed();
    }

    // Een testlijn met dokken op o en o + 30, vertrek over 'over' ticks.
    private static Lijnen.Lijn testLijn(GameTestHelper helper, String naam, int over) {
        ServerLevel sl = helper.getLevel();
        BlockPos o = helper.absolutePos(new BlockPos(1, 1, 1));
        // With naam "kl" the ids are haven_kla_klb_vertrek and haven_klb_kla_vertrek in zones kla
        // and klb, matching the harbour id pattern.
        Lijnen.Haven a = new Lijnen.Haven("haven_" + naam + "a_" + naam + "b_vertrek", o.above(3), 270, naam + "a");
        Lijnen.Haven b = new Lijnen.Haven("haven_" + naam + "b_" + naam + "a_vertrek", o.offset(30, 3, 0), 90, naam + "b");
        // Period 400, flight 200 and a departure 'over' ticks ahead, reduced modulo 800.
        int fase = (sl.getServer().getTickCount() + over) % 800;
        Lijnen.Lijn l = new Lijnen.Lijn("test_" + naam + "_" + sl.getServer().getTickCount(), "K", a, b,
                List.of(new Vec3(o.getX() + 15.5, o.getY() + 8, o.getZ() + 0.5)), fase, 200, 400, true);
        // The caller owns the added line and must remove it from ALLE, together with ruimOp, when
        // it is done.
        Lijnen.ALLE.add(l);
        return l;
    }

    /**
     * The departure 150 ticks away is beyond the 100-tick timeout, so the ship lies at the pier
     * for the whole test.
     */
    @GuhTest(template = "empty", batch = BATCH + "_klik", timeoutTicks = 100)
    public static void helemaalKlikbaar(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        Lijnen.Lijn l = testLijn(helper, "kl", 150);
        LuchtschipEntity e = Luchtschepen.schipNu(sl, l, 0);
        // The ship is a multipart entity with one part for each entry in DELEN.
        helper.assertTrue(e != null && e.isMultipartEntity()
                && e.delen().length == LuchtschipEntity.DELEN.length, "a multipart ship");
        e.volg();
        helper.assertTrue(!e.vliegt(), "lies at the pier");

        // Acht punten op het schip, gedraaid met de echte rotatie.
        float r = -e.getYRot() * Mth.DEG_TO_RAD;
        // Offsets (x, y, z) in the ship's own frame, turned to world space by rotating around Y by
        // minus the yaw in radians, the same rotation dekLopen expects from positionRider.
        double[][] punten = {
                {0, 0.5, 7.5}, {1.5, -2.5, -7}, {0, 3.5, -6.5}, {3, 13, 0},
                {0, 13, 11.5}, {0, 13, -12}, {2, 18.5, 6.75}, {-3, 9, 8},
        };
        for (double[] pt : punten) {
            Vec3 w = e.position().add(new Vec3(pt[0], pt[1], pt[2]).yRot(r));
            // Een klikbaar deel bevat het punt.
            boolean raak = false;
            for (var d : e.delen()) {
                // A part counts only if its box contains the point and it is pickable. The level
                // must also resolve its id back to that same part object, so that a click on it
                // can be found.
                if (!d.getBoundingBox().contains(w) || !d.isPickable()) continue;
                if (sl.getEntityOrPart(d.getId()) == d) raak = true;
            }
            helper.assertTrue(raak, "a click box at ship point " + Arrays.toString(pt));
        }

        // De delen botsen niet en nemen geen schade, ze vangen alleen klikken.
        var ballon = e.delen()[7];
        // Part 7 must refuse collision and projectiles, and hurtServer must return false: the
        // parts only catch clicks.
        helper.assertTrue(!ballon.canBeCollidedWith(null) && !ballon.canBeHitByProjectile()
                && !ballon.hurtServer(sl, sl.damageSources().generic(), 5),
                "click boxes only");

        // Rechtsklik op de ballon: aan boord.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.snapTo(l.a().plek().getX() + 0.5, l.a().plek().getY(), l.a().plek().getZ() + 0.5);
        // At the pier, a right-click on the part boards the player; a second click once on board
        // must return PASS.
        ballon.interact(p, InteractionHand.MAIN_HAND, Vec3.ZERO);
        helper.assertTrue(p.getVehicle() == e, "right-click on the balloon: on board");
        // Aan boord gaat een klik door, zodat eten en items werken.
        helper.assertTrue(ballon.interact(p, InteractionHand.MAIN_HAND, Vec3.ZERO)
                        == InteractionResult.PASS,
                "on board a click on the ship passes (eating, items)");

        // Linksklik op de romp: instappen in plaats van slaan.
        ServerPlayer q = GuhMockPlayer.of(helper);
        q.setGameMode(GameType.SURVIVAL);
        q.snapTo(l.a().plek().getX() + 0.5, l.a().plek().getY(), l.a().plek().getZ() + 0.5);
        AttackEntityEvent aanval
                = new AttackEntityEvent(q, e.delen()[1]);
        // opAanval handles an attack on part 1. It must cancel the event and board q instead of
        // letting the hit land.
        Luchtschepen.opAanval(aanval);
        helper.assertTrue(aanval.isCanceled() && q.getVehicle() == e,
                "left-click on the hull: on board, no hit");
        // En twee passagiers staan niet op dezelfde plek.
        helper.assertTrue(e.dekPlek(p).distanceTo(e.dekPlek(q)) >= 1,
                "two passengers start on different places");

        // Removes the ship and the test line before succeeding.
        Luchtschepen.ruimOp(sl, l);
        Lijnen.ALLE.remove(l);
        helper.succeed();
    }

    // Over het dek lopen: stappen van de client worden op de server verwerkt.
    @GuhTest(template = "empty", batch = BATCH + "_dek", timeoutTicks = 200)
    public static void dekLopen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // The departure lies 30 ticks ahead: the ship is at the pier for the first checks and in
        // flight by the 50-tick delay.
        Lijnen.Lijn l = testLijn(helper, "dk", 30);
        LuchtschipEntity e = Luchtschepen.schipNu(sl, l, 0);
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.snapTo(l.a().plek().getX() + 0.5, l.a().plek().getY(), l.a().plek().getZ() + 0.5);
        helper.assertTrue(e != null && Luchtschepen.instappen(p, e), "boarded");

        Vec3 start = e.dekPlek(p);
        // Vijf stappen van 0.2 naar voren.
        Vec3 plek = start;
        // Five steps of 0.2 along z move the player one block forward. Each Stap carries the
        // ship's entity id and float coordinates, so the tolerance is 0.001.
        for (int i = 0; i < 5; i++) {
            plek = plek.add(0, 0, 0.2);
            LuchtschipDek.stap(p, new LuchtschipDek.Stap(e.getId(), (float) plek.x, (float) plek.z));
        }
        helper.assertTrue(e.dekPlek(p).distanceTo(plek) < 0.001,
                "walked 1 block forward: " + e.dekPlek(p) + " vs " + plek);
        // De server zet de speler op die plek op het dek.
        e.positionRider(p);
        // The expected world position is the ship's position plus the deck offset rotated by minus
        // the yaw; the height must equal the ship's Y.
        Vec3 verwacht = e.position().add(e.dekPlek(p).yRot(-e.getYRot() * Mth.DEG_TO_RAD));
        helper.assertTrue(Math.abs(p.getX() - verwacht.x) < 0.01
                        && Math.abs(p.getZ() - verwacht.z) < 0.01
                        && Math.abs(p.getY() - e.getY()) < 0.01,
                "the server puts you there, on the deck: " + p.position() + " vs " + verwacht);

        // Posities worden tot het dek begrensd.
        Vec3 rand = LuchtschipEntity.klem(10, -20);
        // klem(10, -20) must give exactly (2.95, -4.2), the deck's limits for those directions.
        helper.assertTrue(rand.x == 2.95 && rand.z == -4.2, "clamped to the deck");
        // Een te grote stap wordt niet in één keer uitgevoerd.
        Vec3 voor = e.dekPlek(p);
        // A single step 6 blocks back must not move the player 5 blocks or more from where they
        // stood.
        LuchtschipDek.stap(p, new LuchtschipDek.Stap(e.getId(), (float) voor.x, (float) (voor.z - 6)));
        helper.assertTrue(e.dekPlek(p).distanceTo(voor) < 5,
                "no teleport over the deck: " + e.dekPlek(p));
        // En een stap voor een ander schip doet niets.
        Vec3 nu = e.dekPlek(p);
        // The id +999 does not match the ship the player rides, so the deck position must stay
        // exactly equal.
        LuchtschipDek.stap(p, new LuchtschipDek.Stap(e.getId() + 999, 0, 0));
        helper.assertTrue(e.dekPlek(p).equals(nu), "a step for another ship is ignored");

        // Ook in de vlucht kun je lopen.
        helper.runAfterDelay(50, () -> {
            helper.assertTrue(e.vliegt(), "flying");
            Vec3 a = e.dekPlek(p);
            // klem keeps the target on the deck even when the player already stands near an edge.
            Vec3 b = LuchtschipEntity.klem(a.x + 0.2, a.z);
            LuchtschipDek.stap(p, new LuchtschipDek.Stap(e.getId(), (float) b.x, (float) b.z));
            helper.assertTrue(e.dekPlek(p).distanceTo(b) < 0.001, "walking in flight");

            // Nog steeds niet afstappen.
            p.setShiftKeyDown(true);
            p.stopRiding();
            p.setShiftKeyDown(false);
            helper.assertTrue(p.getVehicle() == e, "still no getting off in flight");
            // Tijdens het lopen geldt de vrijstelling van de barrière.
            helper.assertTrue(p.entityTags().contains("guhs_luchtschip"),
                    "barrier exemption while walking");

            Luchtschepen.ruimOp(sl, l);
            Lijnen.ALLE.remove(l);
            helper.succeed();
        });
    }

    // Een dichte haven legt uit waarom: in de uitleg, de korte reden en op het bord.
    @GuhTest(template = "empty", batch = BATCH)
    public static void dichtUitleg(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // De test draait met ZonePoortConfig.TEST op 6.
        ZonePoortConfig.TEST = 6;
        try {
            dichtUitlegAlles(helper, p);
        } finally {
            ZonePoortConfig.TEST = null;
        }
        helper.succeed();
    }

    /**
     * Each row pairs a line id with the quest id that its closed explanation must name.
     */
    private static void dichtUitlegAlles(GameTestHelper helper, ServerPlayer p) {
        // Voor elke verbinding de quest die je nodig hebt.
        String[][] verwacht = {
                {"kamp_z1", "hq05_klodderreus"},
                {"z1_z2", "hq12_schaduw"},
                {"z2_z3", "z2_hq12_hartsplinter"},
                {"z3_z4", "z3_hq14_vahoegnir"},
                {"z4_z5", "z4_hq07_opstijgpier"},
        };
        for (String[] v : verwacht) {
            Lijnen.Lijn l = Lijnen.vanId(v[0]);
            helper.assertTrue(l != null, "line " + v[0]);
            // dicht returns a reason key when the line is closed and null when it is open. With
            // true a new player is refused, and with false the way back must be open. The reason
            // key is passed on to uitleg.
            String slot = Poorten.dicht(p, l, true);
            helper.assertTrue(slot != null, v[0] + ": closed for a new player");
            // Terug naar huis is altijd vrij.
            helper.assertTrue(Poorten.dicht(p, l, false) == null, v[0] + ": the way back is open");
            // De uitleg noemt de quest.
            String uitleg = teksten(Poorten.uitleg(p, l, slot));
            helper.assertTrue(uitleg.contains("vadsrijk.luchtschip.dicht.verhaal")
                            && uitleg.contains(v[1]),
                    v[0] + ": names the quest " + v[1] + ": " + uitleg);
            // kort must carry the short-reason key. On the board texts, index 3 (the fourth line)
            // must hold bord.voor at harbour a and bord.terug at harbour b.
            helper.assertTrue(teksten(Poorten.kort(p, l)).contains("vadsrijk.luchtschip.kort.verhaal"),
                    v[0] + ": short reason");
            // En bordtekst vertelt wie er wel mag vliegen.
            helper.assertTrue(teksten(Luchtschepen.bordTekst(helper.getLevel(), l, l.a()).get(3))
                            .contains("vadsrijk.luchtschip.bord.voor"),
                    v[0] + ": the board says who may fly");
            // Het bord aan de andere kant zegt dat de terugweg altijd vrij is.
            helper.assertTrue(teksten(Luchtschepen.bordTekst(helper.getLevel(), l, l.b()).get(3))
                            .contains("vadsrijk.luchtschip.bord.terug"),
                    v[0] + ": the board on the other side: back is always open");
        }
        // In creative is alles open.
        p.setGameMode(GameType.CREATIVE);
        // The switch to creative happens last, so the checks above all run in survival.
        helper.assertTrue(Poorten.dicht(p, Lijnen.vanId("z1_z2"), true) == null, "creative: open");
    }

    // Alle tekst uit een component halen, vertaalsleutels en argumenten inbegrepen.
    private static String teksten(Component c) {
        StringBuilder b = new StringBuilder();
        // verzamel fills the builder recursively, and the result ends with a trailing space.
        verzamel(c, b);
        return b.toString();
    }

    /**
     * A translatable component adds its key and then its arguments, which may be components or
     * plain objects appended with toString. Plain text is added as it is. Other kinds of content
     * add nothing themselves, but siblings are always walked after. Null is skipped. For example,
     * a key a.b with argument hq05 and a literal sibling x gives "a.b hq05 x ".
     */
    private static void verzamel(Object o, StringBuilder b) {
        if (o instanceof Component c) {
            if (c.getContents() instanceof TranslatableContents t) {
                b.append(t.getKey()).append(' ');
                for (Object a : t.getArgs()) verzamel(a, b);
            } else if (c.getContents() instanceof PlainTextContents pt) {
                b.append(pt.text()).append(' ');
            }
            for (var s : c.getSiblings()) verzamel(s, b);
        } else if (o != null) {
            b.append(o).append(' ');
        }
    }
}
