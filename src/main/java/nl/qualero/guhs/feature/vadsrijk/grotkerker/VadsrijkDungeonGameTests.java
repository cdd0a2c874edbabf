package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonBord;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonNet;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** In-game tests van de dungeons (de rij, de deur, het bord). */
public class VadsrijkDungeonGameTests {

    /**
     * Every test that calls opzet adds its own suffix, so no two tests that share the static TEST
     * maps and flags are in one batch.
     */
    private static final String BATCH = "vadsrijk_dungeon";

    /** Een test-deur in de zuidmuur van de testkerker; opzet zet hem in DungeonDeur.TEST. */

    static DungeonDeurData.Deur testDeur(GameTestHelper helper, KerkerData.Kerker k) {
        ServerLevel sl = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // een plat podium om voor de deur te staan + lucht vóór de deur
        for (int x = -1; x <= 13; x++) for (int z = 14; z <= 19; z++) {
            sl.setBlock(o.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int y = 0; y < 5; y++)
                sl.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        int X = o.getX(), Y = o.getY(), Z = o.getZ();
        // de deur zelf, op z = kamerz+15, kamerx 5..7 kamery 0..2; de middelste cel is deel 1
        List<int[]> cellen = new ArrayList<>();
        for (int x = 5; x <= 7; x++) for (int y = 0; y <= 2; y++)
            cellen.add(new int[]{X + x, Y + y, Z + 15, x == 6 && y == 1 ? 1 : 0});
        // The door plane is at Z+15. The stand spot is three blocks out at Z+18 on the floor,
        // facing yaw 180, and the inside spot is three blocks in at Z+12, facing yaw 0.
        return new DungeonDeurData.Deur(k.id(), true, "zwam", false, List.copyOf(cellen),
            new BlockPos(X + 6, Y, Z + 18), 180f, new BlockPos(X + 6, Y, Z + 12), 0f);
    }

    /** Een versimpelde opzet: de test-deur op de testkerker i.p.v. de deuren uit de data. */

    static KerkerData.Kerker opzet(GameTestHelper helper) {
        // The queue is wiped before the test flags are set, so nothing queued earlier carries
        // over.
        DungeonRij.wisAlles();
        DungeonRij.TEST = true;
        DungeonRij.TEST_LEVEL = helper.getLevel();
        GrotKerker.TEST_KLAAR = true;
        KerkerData.Kerker k = VadsrijkGrotKerkerGameTests.testKerker(helper);
        Kerkers.TEST.put(k.id(), k);
        Dungeons.TEST.put(k.id(), new GrotDungeon(k.id()));
        DungeonDeur.TEST.put(k.id(), List.of(testDeur(helper, k)));
        // Resets the run only after the kerker, dungeon and door are registered in the TEST maps.
        GrotKerker.reset(helper.getLevel(), k, GrotKerker.run(k.id()), null);
        return k;
    }

    /**
     * Mirrors opzet in reverse: the run is reset while the TEST maps still hold the kerker, and
     * only then are the maps and flags cleared. Every test calls this from a finally block, so a
     * failed assert still leaves no static TEST state for the next test.
     */
    static void opruimen(GameTestHelper helper, KerkerData.Kerker k, ServerPlayer... spelers) {
        GrotKerker.reset(helper.getLevel(), k, GrotKerker.run(k.id()), null);
        DungeonRij.wisAlles();
        DungeonRij.TEST = false;
        DungeonRij.TEST_LEVEL = null;
        GrotKerker.TEST_KLAAR = false;
        Kerkers.TEST.remove(k.id());
        Dungeons.TEST.remove(k.id());
        DungeonDeur.TEST.remove(k.id());
        for (ServerPlayer p : spelers) Spelers.data(p).extra.remove("grotkerker");
    }

    /** Een nep-speler op de stand-plek voor de deur, in survival. */

    static ServerPlayer speler(GameTestHelper helper, DungeonDeurData.Deur d) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // Clears any grotkerker data left from an earlier test so this player starts fresh.
        Spelers.data(p).extra.remove("grotkerker");
        // The +0.5 centres the player on the block, so blockPosition() equals voor() exactly in
        // the position checks.
        p.teleportTo(d.voor().getX() + 0.5, d.voor().getY(), d.voor().getZ() + 0.5);
        return p;
    }

    /**
     * The current server tick. tickRij is given explicit times built from it.
     */
    static long nu(GameTestHelper helper) { return helper.getLevel().getServer().getTickCount(); }

    // --- de deuren ---

    /** Elke dungeon heeft een hoofddeur die écht een deur is; de stand-plek ligt buiten de
     *  dungeon en dichtbij de deur. */

    @GuhTest(template = "empty", batch = BATCH)
    public static void data(GameTestHelper helper) {
        // This test reads the real door data and every kerker, not the opzet test setup.
        helper.assertTrue(!DungeonDeurData.ALLE.isEmpty(), "door data");
        for (KerkerData.Kerker k : Kerkers.alle()) {
            DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
            helper.assertTrue(d != null, k.id() + ": a main door");
            helper.assertFalse(Dungeons.van(k.id()).bevat(
                d.voor().getX() + 0.5, d.voor().getY() + 0.5, d.voor().getZ() + 0.5),
                k.id() + ": the stand spot is OUTSIDE the dungeon");
            // The inside spot must either lie in the dungeon or lie outside the kerker box.
            helper.assertTrue(Dungeons.van(k.id()).bevat(
                d.binnen().getX() + 0.5, d.binnen().getY() + 0.5, d.binnen().getZ() + 0.5)
                || !k.bevat(d.binnen().getX() + 0.5, d.binnen().getY() + 0.5, d.binnen().getZ() + 0.5),
                k.id() + ": the inside spot is not cut off");
            helper.assertTrue(d.cellen().size() >= 6, k.id() + ": a real door ("
                + d.cellen().size() + " blocks)");
            // de stand-plek staat dichtbij de deur
            BlockPos m = DungeonDeur.midden(d);
            // Squared distance, so the limit is 144, which is 12 blocks.
            helper.assertTrue(m.distSqr(d.voor()) <= 12.0 * 12.0,
                k.id() + ": the stand spot is in front of the door");
            // de binnen-plek: in de kerker, of vlak bij de deur op het pad (ervoor of erin)
            helper.assertTrue(k.bevat(d.binnen().getX() + 0.5, d.binnen().getY() + 0.5, d.binnen().getZ() + 0.5)
                || d.binnen().distSqr(m) <= 24.0 * 24.0,
                k.id() + ": the inside spot is in the cave or on the way");
            // er is een boss voor het raam
            helper.assertTrue(GrotBazen.def(k.id()) != null, k.id() + ": a boss for the window");
        }
        helper.succeed();
    }

    // --- de rij ---

    /** 4 in de rij (3 neppen): de ready check, dan in met alleen jouw groep (de neppen blijven
     *  buiten), en de run start voor je groep. */

    @GuhTest(template = "empty", batch = BATCH + "_rij", timeoutTicks = 200)
    public static void rijVultEnStart(GameTestHelper helper) {
        KerkerData.Kerker k = opzet(helper);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        ServerPlayer p = speler(helper, d);
        // The checks run three ticks after setup, inside try/finally so cleanup happens even when
        // an assert fails.
        helper.runAfterDelay(3, () -> {
            try {
                // de rij: 3 neppen erbij, nog net niet vol
                List<UUID> nep = DungeonRij.voegNepToe(k.id(), 3, "ja");
                helper.assertTrue(DungeonRij.inRij(p, k.id()), "into the queue");
                DungeonRij.Check c = DungeonRij.CHECKS.get(k.id());
                helper.assertTrue(c != null && c.leden.size() == 4 && c.uitRij,
                    "4 in the queue: a ready check for all 4");
                helper.assertTrue(DungeonNet.LAATSTE.get(p.getUUID()) != null
                    && DungeonNet.LAATSTE.get(p.getUUID()).meta().getStringOr("soort", "").equals("klaar"),
                    "the ready check window was sent");
                // jij zegt ja; je wacht nog omdat de neppen te laat zijn
                DungeonRij.antwoord(p, true);
                helper.assertTrue(DungeonRij.instantie(k.id()) == null, "not in before the others said yes");
                // Twenty ticks past the check's start is used as a time by which the made-up
                // members' yes has come in. Only the real player ends up in the instance.
                DungeonRij.tickRij(helper.getLevel().getServer(), c.start + 20);
                DungeonRij.Instantie i = DungeonRij.instantie(k.id());
                helper.assertTrue(i != null && i.leden.size() == 1 && i.leden.contains(p.getUUID()),
                    "in: the cave is your group's (made-up ones stay out)");
                // After entry the check is gone and the queue is empty.
                helper.assertTrue(DungeonRij.CHECKS.isEmpty() && DungeonRij.rijGrootte(k.id()) == 0,
                    "check done, queue empty");
                for (UUID id : nep) helper.assertFalse(DungeonRij.NEP.containsKey(id),
                    "made-up member gone");
                // net binnen de deur
                helper.assertTrue(p.blockPosition().equals(d.binnen()),
                    "teleported to just inside the door: "
                        + p.blockPosition() + " vs " + d.binnen());
                helper.assertTrue(k.bevat(p.getX(), p.getY(), p.getZ()), "in the cave box");
                // de kerker werd wakker voor jou; de grot start
                GrotKerker.Run r = GrotKerker.run(k.id());
                GrotKerker.tick(helper.getLevel(), k, r);
                helper.assertTrue(r.staat == GrotKerker.Staat.BEZIG && r.spelers == 1,
                    "the run started for the group of 1: " + r.staat + " " + r.spelers);
                helper.assertFalse(DungeonRij.magStarten(k.id()), "once per group");
                helper.succeed();
            } finally { opruimen(helper, k, p); }
        });
    }

    /** Een 'nee' laat niemand in: jij blijft in de rij, de weigeraars eruit. Ook zelf uit de rij,
     *  uitloggen, een time-out (dan start niemand), vroeg starten, en geen rij terwijl je in een
     *  dungeon zit. */

    @GuhTest(template = "empty", batch = BATCH + "_weiger", timeoutTicks = 200)
    public static void weigerEnVerlaten(GameTestHelper helper) {
        KerkerData.Kerker k = opzet(helper);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        ServerPlayer p = speler(helper, d);
        helper.runAfterDelay(3, () -> {
            try {
                MinecraftServer s = helper.getLevel().getServer();
                // Fakes that answer no. Only the decliners leave the queue, and the real player
                // stays in it.
                DungeonRij.voegNepToe(k.id(), 3, "nee");
                DungeonRij.inRij(p, k.id());
                DungeonRij.Check c = DungeonRij.CHECKS.get(k.id());
                helper.assertTrue(c != null, "a check");
                DungeonRij.antwoord(p, true);
                DungeonRij.tickRij(s, c.start + 20);
                // een 'nee': geen start, niemand erin, en jij blijft staan (de neppen weg)
                helper.assertTrue(DungeonRij.CHECKS.isEmpty() && DungeonRij.instantie(k.id()) == null,
                    "a 'no': nobody goes in");
                helper.assertTrue(k.id().equals(DungeonRij.rijVan(p.getUUID()))
                    && DungeonRij.rijGrootte(k.id()) == 1,
                    "you stay queued, the decliners left: " + DungeonRij.rijGrootte(k.id()));
                // zelf uit de rij
                DungeonRij.uitRij(p);
                helper.assertTrue(DungeonRij.rijVan(p.getUUID()) == null, "out of the queue");
                // uitloggen laat de rij niet achter
                DungeonRij.inRij(p, k.id());
                // A null second argument stands for a logout here.
                DungeonRij.uitRijWeg(p.getUUID(), null);
                helper.assertTrue(DungeonRij.rijVan(p.getUUID()) == null, "logout: out of the queue");
                // een 'time-out' (niet op antwoorden) start ook geen instantie
                DungeonRij.voegNepToe(k.id(), 3, "niets");
                DungeonRij.inRij(p, k.id());
                c = DungeonRij.CHECKS.get(k.id());
                helper.assertTrue(c != null, "a check (time-out case)");
                DungeonRij.antwoord(p, true); // jij bent klaar, de neppen zwijgen
                // One tick past the check's deadline, with the fakes never answering, counts as a
                // time-out.
                DungeonRij.tickRij(s, c.tot + 1);
                helper.assertTrue(DungeonRij.CHECKS.isEmpty() && DungeonRij.instantie(k.id()) == null
                    && DungeonRij.rijGrootte(k.id()) == 1,
                    "time-out: no start, silent ones out: " + DungeonRij.rijGrootte(k.id()));
                // nu starten met wie er in de rij staat
                DungeonRij.voegNepToe(k.id(), 1, "ja");
                DungeonRij.nuStarten(p);
                c = DungeonRij.CHECKS.get(k.id());
                helper.assertTrue(c != null && c.leden.size() == 2,
                    "start early: a check for the 2 in the queue");
                DungeonRij.antwoord(p, true);
                DungeonRij.tickRij(s, c.start + 20);
                helper.assertTrue(DungeonRij.lid(p, k.id()), "started with 2 of 4 (you in)");
                // in een dungeon kun je niet in de rij
                helper.assertFalse(DungeonRij.inRij(p, k.id()), "no queue while inside a dungeon");
                helper.succeed();
            } finally { opruimen(helper, k, p); }
        });
    }

    // --- de uitgang ---

    /** Verlaten zet je op de stand-plek voor de deur en de uitgang blijft stil bij verder tikken;
     *  een klik op de deur opent het raam (na een korte genade) zonder je te verplaatsen; een
     *  wachttijd of een andere dungeon houdt een start tegen. */

    @GuhTest(template = "empty", batch = BATCH + "_uit", timeoutTicks = 200)
    public static void uitgangGeenLus(GameTestHelper helper) {
        KerkerData.Kerker k = opzet(helper);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        ServerPlayer p = speler(helper, d);
        helper.runAfterDelay(3, () -> {
            try {
                MinecraftServer s = helper.getLevel().getServer();
                // erin... en eruit
                helper.assertTrue(DungeonRij.solo(p, k.id(), false), "solo in");
                helper.assertTrue(k.bevat(p.getX(), p.getY(), p.getZ()), "inside");
                GrotKerker.tick(helper.getLevel(), k, GrotKerker.run(k.id())); // de kerker wordt wakker
                DungeonRij.verlaat(p, k.id());
                // teruggezet op de stand-plek vóór de deur, niet binnen
                helper.assertTrue(p.blockPosition().equals(d.voor()),
                    "out: on the stand spot in front of the door: " + p.blockPosition());
                helper.assertFalse(k.bevat(p.getX(), p.getY(), p.getZ()),
                    "the stand spot is outside the cave box");
                helper.assertTrue(DungeonRij.instantie(k.id()) == null, "the group left: the cave closed");
                helper.assertTrue(GrotKerker.staat(k.id()) == GrotKerker.Staat.SLAAPT, "the run reset");
                // en de uitgang blijft stil
                for (int t = 1; t <= 10; t++) {
                    DungeonRij.uitzetten(helper.getLevel(), Dungeons.van(k.id()));
                    DungeonRij.tickRij(s, nu(helper) + t * 10);
                    GrotKerker.tick(helper.getLevel(), k, GrotKerker.run(k.id()));
                }
                helper.assertTrue(p.blockPosition().equals(d.voor())
                    && DungeonRij.dungeonVan(p.getUUID()) == null,
                    "still outside after ticking: " + p.blockPosition());
                helper.assertTrue(GrotKerker.staat(k.id()) == GrotKerker.Staat.SLAAPT,
                    "no run without the group");
                // een klik op de deur opent het raam en verplaatst je niet; vlak na het verlaten
                // wordt de klik genegeerd
                BlockPos cel = new BlockPos(d.cellen().get(0)[0], d.cellen().get(0)[1], d.cellen().get(0)[2]);
                // Cleared first so the null check below reflects only this click and not the
                // window sent earlier.
                DungeonNet.LAATSTE.remove(p.getUUID());
                DungeonRij.klikDeur(helper.getLevel(), cel, p);
                helper.assertTrue(DungeonNet.LAATSTE.get(p.getUUID()) == null,
                    "grace: the click right after coming out is ignored");
                // Emptying NET_UIT ends the grace period without waiting for it to run out.
                DungeonRij.NET_UIT.clear(); // de genade voorbij
                DungeonRij.klikDeur(helper.getLevel(), cel, p);
                helper.assertTrue(DungeonNet.LAATSTE.get(p.getUUID()) != null
                    && DungeonNet.LAATSTE.get(p.getUUID()).meta().getStringOr("soort", "")
                        .equals("deur")
                    && p.blockPosition().equals(d.voor()),
                    "a click opens the window, it does not move you");
                // een wachttijd en al-in-een-andere-dungeon houden een start tegen
                DungeonRij.zetWachttijd(p, k.id(), 60_000);
                helper.assertTrue(DungeonRij.weiger(p, k.id(), true) != null
                    && !DungeonRij.solo(p, k.id(), false), "cooldown: no start");
                DungeonRij.zetWachttijd(p, k.id(), 0);
                helper.assertTrue(DungeonRij.weiger(p, k.id(), true) == null, "cooldown reset: may start");
                // Puts the player in another dungeon, which alone must be enough to refuse a
                // start.
                DungeonRij.devToegang(p, "kristalgrot");
                helper.assertTrue(DungeonRij.weiger(p, k.id(), true) != null,
                    "no start while in another dungeon");
                helper.succeed();
            } finally { opruimen(helper, k, p); }
        });
    }

    // --- de deur ---

    /** De deur: alleen open cellen worden deur, een volledig onbreekbaar blok, de klopper in het
     *  midden; een niet-lid in de grot wordt buiten gezet en kan er niet in terwijl de grot
     *  bezet is. */

    @GuhTest(template = "empty", batch = BATCH + "_deur", timeoutTicks = 200)
    public static void deurBlokkeert(GameTestHelper helper) {
        KerkerData.Kerker k = opzet(helper);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        ServerPlayer lid = speler(helper, d);
        ServerPlayer ander = speler(helper, d);
        helper.runAfterDelay(3, () -> {
            ServerLevel sl = helper.getLevel();
            try {
                int[] c0 = d.cellen().get(0);
                BlockPos vast = new BlockPos(c0[0], c0[1], c0[2]);
                // een steen in een cel: plaatsen laat die staan en vult alleen de open cellen
                sl.setBlock(vast, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                // With one of the nine cells blocked by stone, n must be 8.
                int n = DungeonDeur.plaats(sl, d); // alleen de lucht wordt deur
                helper.assertTrue(n == d.cellen().size() - 1
                    && sl.getBlockState(vast).is(Blocks.STONE),
                    "only open cells become door: " + n);
                // The stone is removed again so the second call has all nine cells open.
                sl.setBlock(vast, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                helper.assertTrue(DungeonDeur.plaats(sl, d) == d.cellen().size(), "the whole door");
                // een volledig blok dat dicht is
                for (int[] c : d.cellen()) {
                    BlockPos b = new BlockPos(c[0], c[1], c[2]);
                    BlockState s = sl.getBlockState(b);
                    helper.assertTrue(s.is(DungeonDeur.BLOK.get()), "door block at " + b);
                    helper.assertTrue(s.getCollisionShape(sl, b).equals(Shapes.block())
                        && s.blocksMotion(), "a full solid block: you cannot walk through");
                    // A negative destroy speed means the block cannot be broken.
                    helper.assertTrue(s.getDestroySpeed(sl, b) < 0, "unbreakable");
                }
                // de klopper zit op het deel in het midden
                helper.assertTrue(sl.getBlockState(new BlockPos(
                    d.cellen().get(4)[0], d.cellen().get(4)[1], d.cellen().get(4)[2]))
                    .getValue(DungeonDeur.DEEL) == 1, "the knocker in the middle");
                // het lid gaat erin; de ander staat in de eerste kamer van de grot
                helper.assertTrue(DungeonRij.solo(lid, k.id(), false), "the member in");
                // The first room of the cave is inside the kerker box, as the next assert checks.
                ander.teleportTo(k.kamers().get(0).x() + 0.5, k.kamers().get(0).y(), k.kamers().get(0).z() + 0.5);
                helper.assertTrue(k.bevat(ander.getX(), ander.getY(), ander.getZ()), "the other one is in the box");
                // Only non-members inside the box are moved out to the stand spot. The member
                // stays inside.
                DungeonRij.uitzetten(sl, Dungeons.van(k.id()));
                helper.assertTrue(ander.blockPosition().equals(d.voor()),
                    "a non-member is put outside the door: " + ander.blockPosition());
                helper.assertTrue(k.bevat(lid.getX(), lid.getY(), lid.getZ()), "the member stays inside");
                // een buitenstaander opent geen eigen instantie: het lid zit erin
                helper.assertFalse(DungeonRij.solo(ander, k.id(), false),
                    "the door does not open for a non-member while the cave is taken");
                helper.assertFalse(DungeonRij.lid(ander, k.id()), "not a member");
                helper.succeed();
            } finally {
                // de test-deur weer weg
                for (int[] c : d.cellen()) sl.setBlock(new BlockPos(c[0], c[1], c[2]),
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                opruimen(helper, k, lid, ander);
            }
        });
    }

    /** Het naambord boven de deur: twee regels, geen dubbelen, een weggehaald bord komt terug, en
     *  de borden volgen een verschoven deur. Plus dat een zegel geen raam opent, en de deur als
     *  item bestaat. */

    @GuhTest(template = "empty", batch = BATCH + "_bord", timeoutTicks = 200)
    public static void naambord(GameTestHelper helper) {
        KerkerData.Kerker k = opzet(helper);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        ServerPlayer p = speler(helper, d);
        helper.runAfterDelay(3, () -> {
            ServerLevel sl = helper.getLevel();
            try {
                DungeonDeur.plaats(sl, d);
                DungeonBord.zorg(sl, d, 99, false);
                List<Display.TextDisplay> b = DungeonBord.borden(sl, d);
                helper.assertTrue(b.size() == 2, "two board lines: " + b.size()
                    + " (plek " + DungeonBord.plek(sl, d) + ", klaar "
                    + Dubbel.klaar(sl, DungeonDeur.midden(d)) + ")");
                // boven de hoogste cel van de deur, aan de buitenkant
                int top = Integer.MIN_VALUE;
                for (int[] c : d.cellen()) top = Math.max(top, c[1]);
                for (Display.TextDisplay e : b) {
                    helper.assertTrue(e.getY() >= top + 1 && e.getY() < top + 2,
                        "over the door's top: " + e.getY());
                    // Between one block past the door plane (Z+16) and one block past the stand
                    // spot (Z+19), on the outer side.
                    helper.assertTrue(e.getZ() > d.cellen().get(0)[2] + 1 && e.getZ() < d.voor().getZ() + 1,
                        "outside, towards the stand spot: " + e.getZ());
                }
                // regel 1 is de naam van de dungeon
                String tekst = DungeonBord.regels(d).get(0).getString();
                helper.assertTrue(tekst.equals(Dungeons.van(k.id()).naam().getString()), "the name line: " + tekst);
                // nog eens roepen zet geen tweede set borden
                for (int i = 0; i < 3; i++) DungeonBord.zorg(sl, d, 99, false);
                helper.assertTrue(DungeonBord.borden(sl, d).size() == 2, "no doubles");
                // een weggehaald bord komt terug
                b.get(0).discard();
                DungeonBord.zorg(sl, d, 99, false);
                helper.assertTrue(DungeonBord.borden(sl, d).size() == 2, "a killed line comes back");
                // een verschoven deur: de borden volgen
                DungeonDeurData.Deur d2 = DungeonDeur.verschoven(d, -1, 0, 0);
                // The old door blocks are removed before the moved door is placed in the same row.
                for (int[] c : d.cellen()) sl.setBlock(new BlockPos(c[0], c[1], c[2]),
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                DungeonDeur.plaats(sl, d2);
                DungeonBord.zorg(sl, d2, 99, false);
                List<Display.TextDisplay> b2 = DungeonBord.borden(sl, d2);
                helper.assertTrue(b2.size() == 2, "after the move: two lines: " + b2.size());
                double mx = 0;
                for (int[] c : d2.cellen()) mx += c[0] + 0.5;
                mx /= d2.cellen().size();
                for (Display.TextDisplay e : b2) helper.assertTrue(Math.abs(e.getX() - mx) < 0.01,
                    "over the moved door: " + e.getX() + " vs " + mx);
                for (int[] c : d2.cellen()) sl.setBlock(new BlockPos(c[0], c[1], c[2]),
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                // een zegel opent geen raam, de gewone deur wel
                DungeonDeurData.Deur zegel = new DungeonDeurData.Deur(d.dungeon(), false,
                    d.thema(), false, d.cellen(), d.voor(), d.yawVoor(), d.binnen(), d.yawBinnen(), true);
                // Both are registered while the door blocks are put back.
                DungeonDeur.TEST.put(k.id(), List.of(d, zegel));
                DungeonDeur.plaats(sl, d); // de deur staat er weer
                // Removed so the containsKey checks below reflect only these clicks.
                DungeonRij.KIJKERS.remove(p.getUUID());
                int[] c0 = d.cellen().get(0);
                // Only the seal is registered, so the click on the same cells resolves to the seal
                // and not the door.
                DungeonDeur.TEST.put(k.id(), List.of(zegel)); // alleen het zegel in de data
                DungeonRij.klikDeur(sl, new BlockPos(c0[0], c0[1], c0[2]), p);
                helper.assertFalse(DungeonRij.KIJKERS.containsKey(p.getUUID()),
                    "a seal opens no window");
                DungeonDeur.TEST.put(k.id(), List.of(d)); // alleen de normale deur
                DungeonRij.klikDeur(sl, new BlockPos(c0[0], c0[1], c0[2]), p);
                helper.assertTrue(DungeonRij.KIJKERS.containsKey(p.getUUID()),
                    "the door opens the window");
                // het ding in je hand
                Item item = DungeonDeur.ITEM.get().getDefaultInstance().getItem();
                helper.assertTrue(item instanceof BlockItem bi && bi.getBlock() == DungeonDeur.BLOK.get(),
                    "the door has an item");
                helper.succeed();
            } finally {
                // Board entities survive the test, so every tagged text display within 10 blocks
                // of the door's middle is removed. That range also covers the moved door's boards.
                for (Display.TextDisplay e : sl.getEntitiesOfClass(Display.TextDisplay.class,
                        new AABB(DungeonDeur.midden(d)).inflate(10),
                        en -> en.entityTags().contains("guhs_vr_dungeonbord")))
                    e.discard();
                // de test-deur af
                for (int[] c : d.cellen()) sl.setBlock(new BlockPos(c[0], c[1], c[2]),
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                opruimen(helper, k, p);
            }
        });
    }

}
