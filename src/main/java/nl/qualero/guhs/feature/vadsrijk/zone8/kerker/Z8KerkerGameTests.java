/*
 * Game tests for the zone-8 dungeon: its door register and the walkable layout of the built
 * dungeon, per-player access through the gate and the boss doors, and the three boss fights. The
 * small helpers at the top set the stage: speler makes a mock player with full vads, vloer lays a
 * cleared brick floor, midden gives the spawn point on that floor, and zet spawns a boss that only
 * regards the players passed in. The layout tests rely on staan and loop, a walkability check and
 * a breadth-first walk over real blocks. Per-player state such as the quest log, the gezien flags
 * and Kroonruine.VERSLAGEN is shared across tests, so each test clears the entries it checks
 * before it relies on them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.kerker;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.StadsLeven;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Deuren;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8Baas;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas.Deurwachters;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas.Kruimelwacht;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas.LegeHarnas;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Holds only static test methods and helpers; no instance state is kept between tests.
 */
@SuppressWarnings("unused")
public class Z8KerkerGameTests {

    private static final String ZONE_KEY = "z8_kerker";

    /**
     * Builds a mock player in the given game mode at an exact position, with vads set to the
     * maximum so damage and survival checks start from a full bar.
     */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(creatief ? GameType.CREATIVE : GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        // Without this the mock player would keep whatever vads value it starts with.
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /** Een grote vloer van baksteen, en de lucht erboven. */
    private static void vloer(GameTestHelper helper, int r) {
        ServerLevel sl = helper.getLevel();
        // Every offset is taken from this corner, so the floor sits at relative height 1 and is
        // centred on relative x 1, z 1.
        BlockPos m = helper.absolutePos(new BlockPos(1, 1, 1));
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            sl.setBlock(m.offset(x, 0, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            for (int y = 1; y < 6; y++) {
                // Only blocks that are not already air are replaced, which avoids needless block
                // updates on an empty template.
                if (!sl.getBlockState(m.offset(x, y, z)).isAir()) {
                    sl.setBlock(m.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /** Waar ze gebouwd worden: op de vloer. */
    private static Vec3 midden(GameTestHelper helper) {
        // One block above the floor's centre, at the bottom centre of that block, so whatever is
        // placed here stands on the bricks.
        return Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
    }

    /**
     * Creates the boss as if by command, places it at c facing yaw and pitch 0, and sets its level
     * through stelIn. Its home is set to c and testFilter to membership in the given players, so a
     * boss made with no players regards nobody. List.of rejects a null player.
     */
    private static <T extends Z8Baas> T zet(ServerLevel sl, EntityType<T> type, Vec3 c, int lv, ServerPlayer... wie) {
        T b = type.create(sl, EntitySpawnReason.COMMAND);
        b.snapTo(c.x, c.y, c.z, 0, 0);
        b.stelIn(lv, null, false, Set.of());
        b.zetThuis(c);
        List<ServerPlayer> l = List.of(wie);
        b.testFilter = l::contains;
        sl.addFreshEntity(b);
        return b;
    }

    /** Kun je hier staan: de voeten niet in een hoog blok (een trap mag), het hoofd vrij, en
        iets om op te staan. */
    private static boolean staan(ServerLevel sl, BlockPos p) {
        // The feet block may be empty, a low block up to 0.51 high such as a bottom slab, or any
        // stair. Anything taller blocks standing.
        BlockState s = sl.getBlockState(p);
        VoxelShape v = s.getCollisionShape(sl, p);
        if (!v.isEmpty() && v.max(Direction.Axis.Y) > 0.51 && !(s.getBlock() instanceof StairBlock)) {
            return false;
        }
        // The head block must have no collision shape at all.
        if (!sl.getBlockState(p.above()).getCollisionShape(sl, p.above()).isEmpty()) {
            return false;
        }
        // Something has to carry the player: either the feet block itself has a shape, as a slab
        // or stair does, or the block below does. For example, air above stone gives true, and air
        // above air gives false.
        return !v.isEmpty() || !sl.getBlockState(p.below()).getCollisionShape(sl, p.below()).isEmpty();
    }

    /**
     * BFS over de echte bouw: alle plekken die je lopend haalt vanaf {@code van}, een blok op of
     * twee af per stap.
     */
    private static Set<BlockPos> loop(ServerLevel sl, BlockPos van) {
        // uit is both the visited set and the result. A spot is added before it is queued, so no
        // spot is queued twice.
        Set<BlockPos> uit = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>(List.of(van));
        uit.add(van);
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) for (int dy = 1; dy >= -2; dy--) {
                BlockPos n = p.relative(d).above(dy);
                // Any neighbour that meets all three of these bounds at once is skipped, so it
                // never enters the result.
                if (n.getZ() >= -306 && n.getY() >= 58 && n.getX() > 5326) continue; // dit hoekje telt niet mee
                if (uit.contains(n) || !staan(sl, n)) continue;
                uit.add(n);
                q.add(n);
            }
        }
        return uit;
    }

    // ---- bouw en deuren ----------------------------------------------------------------------

    @GuhTest(template = "empty", batch = "z8_kerker_deuren", timeoutTicks = 200)
    public static void deurenregister(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // bouw must report success and gebouwd must then confirm the placed build.
        helper.assertTrue(KroonBouw.bouw(sl, true) && KroonBouw.gebouwd(sl),
                "the template is there and placed");

        Language t = Language.getInstance();
        for (Kroonruine.Deur d : Kroonruine.DEUREN) {
            // Hij staat precies een keer in het register van Z8Deuren, en er staat bij wat hem opent.
            List<Z8Deuren.Deur> rij = Z8Deuren.ALLE.stream().filter(x -> x.id().equals(d.id())).toList();
            helper.assertTrue(rij.size() == 1
                            && rij.get(0).van().equals(d.van()) && rij.get(0).tot().equals(d.tot())
                            && !rij.get(0).opent().isBlank(),
                    d.id() + ": one row");
            // En er is een regel die zegt waarom hij dicht is.
            helper.assertTrue(t.has("vadsrijk.z8kerker.deur.dicht." + d.id().substring("z8_kerker_".length())),
                    d.id() + ": the line why not");
            // En zijn baas heeft een echte arena.
            helper.assertTrue(d.arena() == null || Arenas.van(d.arena()) != null,
                    d.id() + ": its boss arena exists");
            // Voor en achter zitten aan andere kanten van hetzelfde gat.
            helper.assertTrue(d.vooraan(Vec3.atBottomCenterOf(d.voor()))
                            && !d.vooraan(Vec3.atBottomCenterOf(d.achter())),
                    d.id() + ": front and back");
            // Er zit een deur. Niet per ongeluk een gat in de wand.
            for (BlockPos p : BlockPos.betweenClosed(d.van(), d.tot())) {
                helper.assertTrue(!sl.getBlockState(p).isAir(),
                        d.id() + " is shut in the build: " + p.toShortString());
            }
            // En je kunt aan elke kant staan.
            helper.assertTrue(staan(sl, d.voor()) && staan(sl, d.achter()),
                    d.id() + ": room to stand on both sides");
        }

        // Alles dicht: de ruimtes bereiken elkaar niet.
        BlockPos tafel = new BlockPos(5330, 30, -290);
        // The four spaces in order. The checks below treat DEUREN.get(i) as the door from space i
        // to space i+1, so they need at least three doors in that order.
        BlockPos[] plek = {Z8KerkerPlekken.POORT_VOOR, Z8KerkerPlekken.WAKKER_A,
                Z8KerkerPlekken.WAKKER_B, Z8KerkerPlekken.WAKKER_HAL};
        for (int i = 0; i < 4; i++) {
            Set<BlockPos> l = loop(sl, plek[i]);
            // Vanuit elke ruimte bereik je geen van de andere drie.
            for (int j = 0; j < 4; j++) {
                // A space must reach itself, which holds because loop always includes its start,
                // and none of the other three.
                helper.assertTrue(l.contains(plek[j]) == (i == j),
                        "all shut: from " + plek[i].toShortString() + " to " + plek[j].toShortString());
            }
            // Maar de deuren van deze ruimte zijn wel bereikbaar.
            if (i > 0) helper.assertTrue(l.contains(Kroonruine.DEUREN.get(i - 1).achter()),
                    "space " + i + ": its door back is in reach");
            // Space 0 has no door behind it and space 3 has no next door, hence the i > 0 and i <
            // 3 guards.
            if (i < 3) helper.assertTrue(l.contains(Kroonruine.DEUREN.get(i).voor()),
                    "space " + i + ": its door on is in reach");
        }

        // Eén voor één open: de ruimte erachter wel, de volgende niet. En weer dicht.
        for (int i = 0; i < 3; i++) {
            Kroonruine.Deur d = Kroonruine.DEUREN.get(i);
            // zet returns whether the change took place, and open reads the door's current state
            // back.
            helper.assertTrue(Kroonruine.zet(sl, d, true) && Kroonruine.open(d, sl), d.id() + " opens");
            Set<BlockPos> l = loop(sl, plek[i]);
            // Space i must reach i+1 but not i+2. For i = 2 there is no i+2 among four spaces; the
            // i == 2 test short-circuits before that index is read.
            helper.assertTrue(l.contains(plek[i + 1]) && (i == 2 || !l.contains(plek[i + 2])),
                    d.id() + " opens the space behind it and no more");
            helper.assertTrue(Kroonruine.zet(sl, d, false) && !Kroonruine.open(d, sl), d.id() + " shuts again");
            // Walking again after the shut proves the blocks are really back in place.
            helper.assertTrue(!loop(sl, plek[i]).contains(plek[i + 1]), d.id() + " is shut");
        }
        // Alles open: de tafel en de lift zijn bereikbaar.
        for (Kroonruine.Deur d : Kroonruine.DEUREN) Kroonruine.zet(sl, d, true);
        Set<BlockPos> alles = loop(sl, Z8KerkerPlekken.POORT_VOOR);
        helper.assertTrue(alles.contains(tafel) && alles.contains(Z8KerkerPlekken.LIFT)
                        && alles.contains(Z8KerkerPlekken.WAKKER_B),
                "all open: the table and the lift");
        // En het blijft binnen zijn vak.
        for (BlockPos p : alles) helper.assertTrue(p.getX() >= 5270 && p.getX() <= 5390
                        && p.getZ() >= -360 && p.getZ() <= -240 && p.getY() >= 20 && p.getY() <= 64,
                "leaks out at " + p.toShortString());
        // A lower bound on the reached spots, so a nearly empty build cannot pass.
        helper.assertTrue(alles.size() > 1500, "a real dungeon: " + alles.size());

        // Een speler in de deuropening: de deur wacht met dichtgaan.
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(new BlockPos(5285, 49, -299)), false);
        helper.assertTrue(!Kroonruine.zet(sl, Kroonruine.NA_U, false) && Kroonruine.open(Kroonruine.NA_U, sl),
                "somebody stands in it: it waits");
        // Moved out of the doorway so the shut loop below can succeed.
        p.snapTo(5285.5, 49, -305); // uit de deuropening
        // Leaves every door shut at the end of the test.
        for (Kroonruine.Deur d : Kroonruine.DEUREN) helper.assertTrue(Kroonruine.zet(sl, d, false), d.id() + " shut");

        // Binnen en buiten de kerker.
        helper.assertTrue(Z8KerkerPlekken.in(Z8KerkerPlekken.WAKKER_A.getX(), Z8KerkerPlekken.WAKKER_A.getY(), Z8KerkerPlekken.WAKKER_A.getZ())
                && Z8KerkerPlekken.in(Z8KerkerPlekken.POORT_ACHTER.getX() + .5, 60, Z8KerkerPlekken.POORT_ACHTER.getZ() + .5)
                && Z8KerkerPlekken.in(Z8KerkerPlekken.LIFT.getX(), Z8KerkerPlekken.LIFT.getY(), Z8KerkerPlekken.LIFT.getZ())
                && !Z8KerkerPlekken.in(Z8KerkerPlekken.POORT_VOOR.getX() + .5, 60, Z8KerkerPlekken.POORT_VOOR.getZ() + .5)
                && !Z8KerkerPlekken.in(5331.5, 60, -302.5)
                && !Z8KerkerPlekken.in(Z8KerkerPlekken.BOVEN.getX(), Z8KerkerPlekken.BOVEN.getY(), Z8KerkerPlekken.BOVEN.getZ()),
                "inside / outside");

        // Elke stoel is een echte trap.
        for (int i = 0; i < Z8KerkerPlekken.STOELEN.size(); i++) {
            BlockPos s = BlockPos.containing(Z8KerkerPlekken.stoel(i));
            helper.assertTrue(sl.getBlockState(s).getBlock() instanceof StairBlock,
                    "chair " + i + " at " + s.toShortString());
        }
        // De spawners van de kerker.
        long spawners = Spawners.alle().stream().filter(s -> s.id().startsWith("z8kerker:")).count();
        helper.assertTrue(spawners >= 4, "the little armours");
        // geenLeven is asked about the bottom centre of HAL.
        helper.assertTrue(StadsLeven.geenLeven(Vec3.atBottomCenterOf(Z8KerkerPlekken.HAL)), "no town life down there");
        helper.succeed();
    }

    // ---- de poort ----------------------------------------------------------------------------

    @GuhTest(template = "empty", batch = "z8_kerker_door", timeoutTicks = 80)
    public static void toegang(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // getChunk loads both gate chunks before anyone is moved there.
        sl.getChunk(Z8KerkerPlekken.POORT_VOOR);
        sl.getChunk(Z8KerkerPlekken.POORT_ACHTER);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(Z8KerkerPlekken.POORT_VOOR), false);
        ServerPlayer q = speler(helper, Vec3.atBottomCenterOf(Z8KerkerPlekken.POORT_VOOR), false);
        // Quest logs and both gezien flags are cleared so nothing from an earlier run makes the
        // gate open.
        Questlog.wisAlles(p);
        Questlog.wisAlles(q);
        Spelers.data(p).gezien.remove("z8kerker:open");
        Spelers.data(p).gezien.remove("z8kerker:klaar");
        Spelers.data(q).gezien.remove("z8kerker:open");
        Spelers.data(q).gezien.remove("z8kerker:klaar");

        // The z8_kerker action must be registered, and p must not have access yet.
        helper.assertTrue(QuestMotor.ACTIES.containsKey("z8_kerker") && !Z8KerkerToegang.open(p),
                "closed before hq05");
        // Zonder hq05 blijft de poort dicht, behalve voor een beheerder.
        helper.assertTrue(!Kroonruine.doorDeur(sl, p, Kroonruine.POORT) || Z8KerkerToegang.beheerder(p),
                "the gate stays shut");

        // hq05 zet z8_kerker:open, per speler.
        p.snapTo(Z8KerkerPlekken.POORT_VOOR.getX() + .5, 60, Z8KerkerPlekken.POORT_VOOR.getZ() + .5);
        // The "open" action is run for p only, so q staying closed shows the access is per player.
        QuestMotor.ACTIES.get("z8_kerker").accept(p, "open");
        helper.assertTrue(Z8KerkerToegang.open(p) && !Z8KerkerToegang.open(q), "z8_kerker:open, per player (and kept: it is in his data)");

        // En hij gaat ook echt: van buiten naar binnen, en daarna weer terug.
        helper.assertTrue(Kroonruine.doorDeur(sl, p, Kroonruine.POORT) && Z8KerkerPlekken.in(p.getX(), p.getY(), p.getZ()),
                "through the gate: " + p.position());
        helper.assertTrue(Kroonruine.doorDeur(sl, p, Kroonruine.POORT) && !Z8KerkerPlekken.in(p.getX(), p.getY(), p.getZ()),
                "and back: " + p.position());
        // Ook als de poort weer dicht is, kom je altijd naar buiten.
        QuestMotor.ACTIES.get("z8_kerker").accept(p, "dicht");
        p.snapTo(Z8KerkerPlekken.POORT_ACHTER.getX() + .5, 60, Z8KerkerPlekken.POORT_ACHTER.getZ() + .5);
        helper.assertTrue(Kroonruine.doorDeur(sl, p, Kroonruine.POORT), "nobody is ever locked in");

        // Met zone8_klaar blijft de poort open.
        Questlog.zetVlag(q, "zone8_klaar", true);
        helper.assertTrue(Z8KerkerToegang.open(q) && Z8KerkerToegang.geweest(q),
                "after hq05 it stays open");
        Questlog.zetVlag(q, "zone8_klaar", false);

        // De deur achter een baas gaat open per speler en per baas.
        Kroonruine.VERSLAGEN.remove(p.getUUID());
        Kroonruine.VERSLAGEN.remove(q.getUUID());
        Kroonruine.verslagen(sl, "z8kerker:deurwachters", List.of(p));
        // Defeating the deurwachters lets p through NA_U, not q, and not KRUIMELS, whose boss p
        // has not beaten.
        helper.assertTrue(Kroonruine.magDoor(p, Kroonruine.NA_U) && !Kroonruine.magDoor(q, Kroonruine.NA_U)
                        && !Kroonruine.magDoor(p, Kroonruine.KRUIMELS),
                "per player, per boss");

        // Wie mag, gaat erdoor; van de andere kant kom je altijd terug.
        p.snapTo(5285.5, 49, -301.5);
        helper.assertTrue(Kroonruine.doorDeur(sl, p, Kroonruine.NA_U) && p.getZ() > -299,
                "a click takes him through: " + p.position());
        q.snapTo(5285.5, 49, -296.5);
        // q has no permission but starts on the far side and must still be moved back across.
        helper.assertTrue(Kroonruine.doorDeur(sl, q, Kroonruine.NA_U) && q.getZ() < -299,
                "from the far side always back: " + q.position());

        // Clears the quest logs again so other tests do not inherit this state.
        Questlog.wisAlles(p);
        Questlog.wisAlles(q);
        helper.succeed();
    }

    // ---- deurwachters ------------------------------------------------------------------------

    @GuhTest(template = "empty", batch = "z8_kerker_deurwachters", timeoutTicks = 200)
    public static void deurwachters(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 14);
        Vec3 c = midden(helper);
        ServerPlayer p = speler(helper, c.add(0, 0, -6), true);
        Deurwachters d = zet(sl, Z8KerkerRegistry.DEURWACHTERS.get(), c, 79, p);
        // Hoe minder spelers, hoe langer het venster.
        helper.assertTrue(Deurwachters.venster(1) > Deurwachters.venster(2)
                && Deurwachters.venster(2) > Deurwachters.venster(4), "solo has the longest time");
        // After ten ticks each move is called once directly, so the counters checked at tick 150
        // are at least 1 even if the AI never chose that move.
        helper.runAfterDelay(10, () -> {
            d.hak(sl, true);
            d.buig(sl);
            d.dans(sl, p);

            // Op de helft gaan ze naar de deur, en dan zijn ze onaantastbaar.
            d.krijgSchade(d.maxVads() * 0.51, p);
            helper.assertTrue(d.fase() == 2 && d.aanDeDeur()
                            && d.doelen(Z8KerkerRegistry.DUWPLEK.get()).size() == 2,
                    "at half: before the door, two backs to push");
            // While at the door a 5000 hit must leave vads exactly unchanged.
            double voor = d.vads();
            d.krijgSchade(5000, p);
            helper.assertTrue(d.vads() == voor, "untouchable");

            // Er zijn twee verschillende duwplekken nodig.
            List<Z3Doel> l = d.doelen(Z8KerkerRegistry.DUWPLEK.get());
            // Using the first target twice must not end the door phase; using the second distinct
            // one must. That also sets samen to 1 and removes both targets.
            d.doelGebruikt(l.get(0), p);
            d.doelGebruikt(l.get(0), p);
            helper.assertTrue(d.aanDeDeur(), "the same one twice is not enough");
            d.doelGebruikt(l.get(1), p);
            helper.assertTrue(!d.aanDeDeur() && d.samen == 1
                            && d.doelen(Z8KerkerRegistry.DUWPLEK.get()).isEmpty(),
                    "both: together through the door");
            // Removing p's entry here means the check at tick 150 can only pass if the final
            // defeat records it.
            Kroonruine.VERSLAGEN.remove(p.getUUID()); // dit was een schijngevecht
        });
        helper.runAfterDelay(150, () -> {
            helper.assertTrue(d.hakken >= 1 && d.buigingen >= 1 && d.dansen >= 1, "moves");
            // A hit of the full maximum must leave the boss geplofd and add z8kerker:deurwachters
            // under p's UUID.
            d.krijgSchade(d.maxVads(), p);
            helper.assertTrue(d.geplofd(), "cheered up (a big hit passes the 20 % too)");
            helper.assertTrue(Kroonruine.VERSLAGEN.containsKey(p.getUUID())
                            && Kroonruine.VERSLAGEN.get(p.getUUID()).containsKey("z8kerker:deurwachters"),
                    "the door knows him");
            d.discard();
            helper.succeed();
        });
    }

    /**
     * Bij de deur blijven ze niet eeuwig staan: ze geven het zelf op.
     */
    @GuhTest(template = "empty", batch = "z8_kerker_deurwachters_vast", timeoutTicks = 800)
    public static void deurwachtersNooitVast(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 14);
        Vec3 c = midden(helper);
        ServerPlayer p = speler(helper, c.add(0, 0, -6), true);
        Deurwachters d = zet(sl, Z8KerkerRegistry.DEURWACHTERS.get(), c, 79, p);
        d.zetThuis(c.add(0, 0, -8)); // thuis een stuk verderop
        d.samenDoor(sl);
        helper.runAfterDelay(660, () -> {
            helper.assertTrue(!d.aanDeDeur(), "they gave up by themselves");
            d.discard();
            helper.succeed();
        });
    }

    // ---- de kruimelwacht ---------------------------------------------------------------------

    @GuhTest(template = "empty", batch = "z8_kerker_kruimels", timeoutTicks = 200)
    public static void kruimelwacht(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 14);
        Vec3 c = midden(helper);
        ServerPlayer p = speler(helper, c.add(0, 0, 4), true);
        Kruimelwacht k = zet(sl, Z8KerkerRegistry.KRUIMELS.get(), c, 79, p);
        // hopenVoor gives 3 heaps for one player and 5 for five.
        helper.assertTrue(Kruimelwacht.hopenVoor(1) == 3 && Kruimelwacht.hopenVoor(5) == 5, "heaps by group size");
        helper.runAfterDelay(10, () -> {
            k.veeg(sl, p);
            k.wolk(sl);
            k.mors(sl, p);

            // Fase 2: drie hopen solo, en achter de hopen raak je hem nauwelijks.
            k.krijgSchade(k.maxVads() * 0.41, p);
            helper.assertTrue(k.fase() == 2 && k.hopen() == 3, "three heaps solo: " + k.hopen());
            double voor = k.vads();
            k.krijgSchade(1000, p);
            // With heaps up, a 1000 hit must take off 350 within 5, so roughly 35 % of the damage
            // gets through.
            helper.assertTrue(Math.abs(voor - k.vads() - 350) < 5, "hardly touched behind the heaps: " + (voor - k.vads()));

            // Drie klikken vegen één hoop weg.
            List<Z3Doel> l = k.doelen(Z8KerkerRegistry.KRUIMELHOOP.get());
            // Three uses of the first heap must clear it; the other two are destroyed with a 1e9
            // hit each. All three count in hopenWeg.
            for (int i = 0; i < 3; i++) k.doelGebruikt(l.get(0), p);
            helper.assertTrue(k.hopen() == 2, "three clicks sweep one away");
            l.get(1).krijgSchade(1e9, p);
            l.get(2).krijgSchade(1e9, p);
            helper.assertTrue(k.hopen() == 0 && k.hopenWeg == 3, "the others hit apart");
            voor = k.vads();
            k.krijgSchade(1000, p);
            // With no heaps left, a 1000 hit must take off more than 1400.
            helper.assertTrue(voor - k.vads() > 1400, "upset: +50 %: " + (voor - k.vads()));
        });
        helper.runAfterDelay(120, () -> {
            helper.assertTrue(k.vegen >= 1 && k.wolken >= 1 && k.morsen >= 1, "moves");
            // Three times the maximum makes sure the boss goes down. Then no live VadsrijkMob from
            // the "z8kerker:kruimels#hulp" spawner may remain within 24 blocks of its box.
            k.krijgSchade(k.maxVads() * 3, p);
            helper.assertTrue(k.geplofd(), "cheered up");
            helper.assertTrue(sl.getEntitiesOfClass(VadsrijkMob.class, k.getBoundingBox().inflate(24),
                            m -> "z8kerker:kruimels#hulp".equals(m.spawner) && !m.isRemoved()).isEmpty(),
                    "his helpers are gone");
            k.discard();
            helper.succeed();
        });
    }

    // ---- de lege harnas ----------------------------------------------------------------------

    @GuhTest(template = "empty", batch = "z8_kerker_harnas", timeoutTicks = 400)
    public static void legeHarnas(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 18);
        Vec3 c = midden(helper);
        ServerPlayer p = speler(helper, c.add(0, 0, -9), true);
        LegeHarnas h = zet(sl, Z8KerkerRegistry.HARNAS.get(), c, 80, p);
        Spelers.data(p).gezien.remove("z8kerker:klaar");

        // Slapend doet hij niets en gaat hij nergens heen.
        helper.runAfterDelay(130, () -> {
            // After 130 ticks the asleep boss must still be waiting, allow no intro for p, have
            // used no attacks, and be within 0.5 of its spawn point.
            helper.assertTrue(!h.wakker() && h.wacht() && !h.magIntro(p), "it waits: coming to sit is safe");
            helper.assertTrue(h.messen + h.handen + h.laarzen + h.helmen + h.knabbels + h.aanvallenGedaan == 0
                    && h.position().distanceTo(c) < 0.5, "asleep it does nothing and goes nowhere: " + h.position());
            double voor = h.vads();
            // Before maakWakker damage is ignored entirely.
            h.krijgSchade(5000, p);
            helper.assertTrue(h.vads() == voor, "no hits before it is tapped");
            h.maakWakker(p);
            helper.assertTrue(h.wakker() && !h.wacht(), "awake");

            // Bij 66 % uiteen: één stoel, en onaantastbaar.
            h.krijgSchade(h.maxVads() * 0.35, p);
            helper.assertTrue(h.fase() == 2 && h.uiteen() && h.stoelenNu().size() == 1,
                    "66 %: in pieces, one chair for one player");
            voor = h.vads();
            h.krijgSchade(5000, p);
            helper.assertTrue(h.vads() == voor, "untouchable in pieces");
            helper.assertTrue(!h.iedereenZit(), "not sitting yet");

            // De bel: zit niet iedereen, dan is het mis; zit iedereen, dan komt hij samen.
            h.bel(sl);
            helper.assertTrue(h.mis == 1 && h.uiteen(), "missed: again");
            Vec3 s = h.stoel(h.stoelenNu().get(0));
            p.snapTo(s.x, s.y, s.z);
            helper.assertTrue(h.iedereenZit(), "on the chair");
            // With p on the chair the bell must rejoin it, set samen to 1 and remove the KUSSEN
            // targets.
            h.bel(sl);
            helper.assertTrue(!h.uiteen() && h.samen == 1 && h.doelen(Z8KerkerRegistry.KUSSEN.get()).isEmpty(),
                    "klik, klak, klok");
            // p leaves the chair, so the two bells after the new break-up both miss. With the
            // earlier miss that makes mis 3, and the boss must rejoin on its own.
            p.snapTo(c.x, c.y, c.z - 9);
            // Na drie missen in deze fase komt hij vanzelf weer samen.
            h.uitElkaar(sl);
            h.bel(sl);
            h.bel(sl);
            helper.assertTrue(!h.uiteen(), "after three misses in this phase it finds itself: " + h.mis);
            // stoelenVoor gives one chair per player, capped at the number of STOELEN.
            helper.assertTrue(LegeHarnas.stoelenVoor(3) == 3
                    && LegeHarnas.stoelenVoor(20) == Z8KerkerPlekken.STOELEN.size(), "a chair for everybody");

            // Elke aanval een keer.
            h.mes(sl, p);
            h.handschoenen(sl, List.of(p));
            h.laarzen(sl, p);
            h.helm(sl, p);
            h.knabbel(sl, p);
        });
        helper.runAfterDelay(280, () -> {
            helper.assertTrue(h.messen >= 1 && h.handen >= 1 && h.laarzen >= 1 && h.helmen >= 1 && h.knabbels >= 1,
                    "moves: " + h.messen + "/" + h.handen + "/" + h.laarzen + "/" + h.helmen + "/" + h.knabbels);
            // The hit is the current vads minus 32 % of the maximum, aimed to leave 32 % and so
            // fall below the 33 % mark.
            h.krijgSchade(h.vads() - h.maxVads() * 0.32, p); // tot onder 33 %
            helper.assertTrue(h.fase() == 3 && h.uiteen(), "33 %: again: " + h.fase());
            Vec3 s = h.stoel(h.stoelenNu().get(0));
            p.snapTo(s.x, s.y, s.z);
            // p sits before the bell so the pieces rejoin, and the final full hit must then leave
            // the boss geplofd and make geweest true for p.
            h.bel(sl);
            h.krijgSchade(h.maxVads(), p);
            helper.assertTrue(h.geplofd() && !h.uiteen() && Z8KerkerToegang.geweest(p),
                    "cheered up: the lift knows him");
            h.discard();
            helper.succeed();
        });
    }

    /** Twee spelers, twee stoelen. */
    @GuhTest(template = "empty", batch = "z8_kerker_harnas_samen", timeoutTicks = 60)
    public static void harnasMetTwee(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 18);
        Vec3 c = midden(helper);
        ServerPlayer p = speler(helper, c.add(0, 0, -9), false);
        ServerPlayer q = speler(helper, c.add(1, 0, -9), false);
        LegeHarnas h = zet(sl, Z8KerkerRegistry.HARNAS.get(), c, 80, p, q);
        helper.runAfterDelay(5, () -> {
            h.maakWakker(p);
            h.uitElkaar(sl);
            helper.assertTrue(h.strijders().size() == 2 && h.stoelenNu().size() == 2,
                    "two chairs for two: " + h.strijders().size() + "/" + h.stoelenNu().size());
            // Twee op één stoel telt niet; ieder op zijn eigen stoel wel.
            Vec3 a = h.stoel(h.stoelenNu().get(0));
            Vec3 b = h.stoel(h.stoelenNu().get(1));
            p.snapTo(a.x, a.y, a.z);
            q.snapTo(a.x, a.y, a.z);
            helper.assertTrue(!h.iedereenZit(), "both on one chair: no");
            q.snapTo(b.x, b.y, b.z);
            helper.assertTrue(h.iedereenZit(), "each his own: yes");
            h.discard();
            helper.succeed();
        });
    }
}
