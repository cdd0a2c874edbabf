/*
 * Game tests for the larger caves. They check the cave data from Kerkers, check every spawn spot
 * and lever against the blocks that GrotHerbouw.tegelBlokken gives per tile, and build a small
 * large cave in the test area to drive a full GrotKerker run. Further tests cover leaving and
 * party joining through DungeonRij, and a real rebuild with backup and restore on a small box of
 * the live world. Several tests change shared static state (Kerkers.TEST, GrotKerker.TEST_KLAAR,
 * DungeonRij, party membership, player extra data), so each undoes it in a finally block, which
 * runs even when an assertion throws.
 */
package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** De gewijzigde grotten: Kristalgrot + herbouw. */
public class VadsrijkDungeonGroterGameTests {

    /**
     * Base batch name; the later tests add a suffix to it, so each of them runs in a batch of its
     * own.
     */
    private static final String BATCH = "vadsrijk_dungeon_groter";

    // --- de gewijzigde grotten ---

    @GuhTest(template = "empty", batch = BATCH)
    public static void data(GameTestHelper helper) {
        // Every registered cave is checked; zone decides the expected layout, with zone 2 and up
        // being the large kind.
        for (KerkerData.Kerker k : Kerkers.alle()) {
            if (k.zone() >= 2) {
                // Exactly five rooms are required, matching the four pack rooms plus the elite's
                // den that the run test relies on.
                helper.assertTrue(k.groot() && k.kamers().size() == 5,
                        k.id() + ": 4 pack rooms + the elite's den (" + k.kamers().size() + ")");
                // A sluis needs at least three columns and a non-null sign position.
                helper.assertTrue(k.sluis().size() >= 3 && k.sluisBord() != null,
                        k.id() + ": a sluis");
                helper.assertTrue(k.hendels().size() >= 2,
                        k.id() + ": levers in the sluis room");
                // The +0.5 / +0.1 offsets test the middle of the block just above its bottom, the
                // same point used for every spawn spot below, so chest and spots are judged alike.
                helper.assertTrue(k.kist() != null && k.bevat(k.kist().getX() + 0.5,
                                k.kist().getY() + 0.1, k.kist().getZ() + 0.5),
                        k.id() + ": the chest halfway in the cave");
                // Each sluis column is an int[] whose first three entries are read as x, y, z;
                // none of them may count as behind the gate.
                for (int[] c : k.sluis()) {
                    helper.assertFalse(k.achter(c[0] + 0.5, c[1] + 0.5, c[2] + 0.5),
                            k.id() + ": the sluis is in front of the gate");
                }
            } else {
                // Caves below zone 2 must keep the small layout: not large, two rooms, no sluis.
                helper.assertTrue(!k.groot() && k.kamers().size() == 2 && k.sluis().isEmpty(),
                        "the Zwamgrot stays as it was");
            }
            helper.assertTrue(Kerkers.ruimte(k) != null,
                    k.id() + ": its per-column space is loaded");
            // A new list is built so the boss room can be appended and checked with the same loop
            // without touching the cave's own room list.
            List<KerkerData.Kamer> alle = new ArrayList<>(k.kamers());
            alle.add(k.baas());
            for (KerkerData.Kamer a : alle) {
                // Each room, the boss room included, needs at least eight spawn spots.
                helper.assertTrue(a.aantalPlekken() >= 8,
                        k.id() + " " + a.id() + ": spawn spots (" + a.aantalPlekken() + ")");
                for (int i = 0; i < a.aantalPlekken(); i++) {
                    BlockPos p = a.plek(i);
                    helper.assertTrue(k.bevat(p.getX() + 0.5, p.getY() + 0.1, p.getZ() + 0.5),
                            k.id() + " " + a.id() + ": spot " + p.toShortString() + " in the cave");
                    // The gate splits the cave: only the boss room's spots may lie behind it, all
                    // pack-room spots must lie in front of it.
                    boolean achter = k.achter(p.getX() + 0.5, p.getY() + 0.1, p.getZ() + 0.5);
                    if (a == k.baas()) {
                        helper.assertTrue(achter,
                                k.id() + ": the boss room's spot " + p.toShortString() + " is behind the gate");
                    } else {
                        helper.assertFalse(achter,
                                k.id() + " " + a.id() + ": spot " + p.toShortString() + " is in front of the gate");
                    }
                }
                // The room's own centre must also be inside the cave space, not only its spots.
                helper.assertTrue(k.bevat(a.x() + 0.5, a.y() + 0.1, a.z() + 0.5),
                        k.id() + " " + a.id() + ": its centre is in the cave's space");
            }
        }
        // Fixed world coordinates of the real Kristalgrot; 894.5, 114.1, -1110.5 is a point in its
        // first room. If kr is null the assertion throws here, so the next line never dereferences
        // it.
        KerkerData.Kerker kr = Kerkers.van("kristalgrot");
        helper.assertTrue(kr != null && kr.bevat(894.5, 114.1, -1110.5),
                "De Kristalgrot: its first room counts");
        // The point 860.5, 100.0, -1030.5 lies inside the cave's min/max box (the first three
        // conditions prove that) yet bevat must reject it, showing that bevat tests more than the
        // bounding box.
        helper.assertTrue(kr.minX() <= 860 && kr.maxZ() >= -1030 && kr.minY() <= 100
                        && !kr.bevat(860.5, 100.0, -1030.5),
                "De Kristalgrot: a spot inside its box but in the rock far from every room does not");
        helper.succeed();
    }

    /** Elke spawn-plek van elke grot + elke hendel staat in zijn echte tegel. */
    @GuhTest(template = "empty", batch = BATCH + "_tegels", timeoutTicks = 600)
    public static void spawnPlekkenInTegels(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Cache of tile blocks keyed by 64x64 tile, so each tile is read once even though hundreds
        // of spots share it.
        Map<Long, Map<Long, BlockState>> tegels = new HashMap<>();
        int n = 0;
        for (KerkerData.Kerker k : Kerkers.alle()) {
            List<BlockPos> plekken = new ArrayList<>();
            for (KerkerData.Kamer a : k.kamers()) {
                for (int i = 0; i < a.aantalPlekken(); i++) plekken.add(a.plek(i));
            }
            for (int i = 0; i < k.baas().aantalPlekken(); i++) plekken.add(k.baas().plek(i));
            if (k.kist() != null) plekken.add(k.kist());
            for (BlockPos p : plekken) {
                // Key packs tile x into the high 32 bits and tile z into the low 32 bits; the mask
                // stops a negative z from filling the high half. Example: x 894 gives tile 13 and
                // z -1110 gives tile -18 (arithmetic shift rounds down), so the key is (13 << 32)
                // | 0xFFFFFFEE.
                Map<Long, BlockState> t = tegels.computeIfAbsent(
                        (((long) (p.getX() >> 6)) << 32) | ((p.getZ() >> 6) & 0xffffffffL),
                        key -> GrotHerbouw.tegelBlokken(sl, p.getX() >> 6, p.getZ() >> 6, new int[1]));
                // Positions missing from the tile map are treated as air, so a spot outside the
                // tile's blocks fails the floor check.
                BlockState onder = t.getOrDefault(p.below().asLong(), Blocks.AIR.defaultBlockState());
                BlockState voet = t.getOrDefault(p.asLong(), Blocks.AIR.defaultBlockState());
                BlockState hoofd = t.getOrDefault(p.above().asLong(), Blocks.AIR.defaultBlockState());
                // The block below must be solid ground: not air and holding no fluid.
                helper.assertTrue(!onder.isAir() && onder.getFluidState().isEmpty(),
                        k.id() + ": spot " + p.toShortString() + " has a floor in the tiles (" + onder + ")");
                // Feet and head blocks must have no collision shape and the feet block no fluid,
                // so a mob fits standing there.
                helper.assertTrue(voet.getCollisionShape(sl, p).isEmpty()
                                && voet.getFluidState().isEmpty()
                                && hoofd.getCollisionShape(sl, p).isEmpty(),
                        k.id() + ": spot " + p.toShortString() + " is free cave space in the tiles ("
                                + voet + " / " + hoofd + ")");
                // Counts spawn spots and chests checked, for the sanity bound at the end.
                n++;
            }
            // Levers are looked up through the same tile cache and must be a LeverBlock in the
            // tile data.
            for (BlockPos h : k.hendels()) {
                Map<Long, BlockState> t = tegels.computeIfAbsent(
                        (((long) (h.getX() >> 6)) << 32) | ((h.getZ() >> 6) & 0xffffffffL),
                        key -> GrotHerbouw.tegelBlokken(sl, h.getX() >> 6, h.getZ() >> 6, new int[1]));
                helper.assertTrue(t.getOrDefault(h.asLong(), Blocks.AIR.defaultBlockState())
                                .getBlock() instanceof LeverBlock,
                        k.id() + ": a lever at " + h.toShortString());
            }
        }
        // The lower bound makes the test fail if the loops ended up checking almost nothing.
        helper.assertTrue(n > 600, "checked every spawn spot: " + n);
        helper.succeed();
    }

    // --- het nieuwe gedrag ---

    /** Een aangelegd groot hol: 3 hendels die samen de sluis openen. */
    static KerkerData.Kerker grootKerker(GameTestHelper helper) {
        // Builds the cave relative to the test's origin so it lands inside the game-test area.
        ServerLevel sl = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // Clears x -1..33 and z -1..13 around the origin: stone at y -1 and air for y 0..4. Flag 2
        // sends the change to clients without neighbour updates.
        for (int x = -1; x <= 33; x++) {       // 5 kamers x 6 breed, tot 13 diep
            for (int z = -1; z <= 13; z++) {
                sl.setBlock(o.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 0; y < 5; y++) sl.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        int X = o.getX(), Y = o.getY(), Z = o.getZ();
        List<BlockPos> hendels = new ArrayList<>();
        // Three floor-mounted levers at x +8, +9, +10, z +1; flag 3 also updates neighbours so
        // they are placed as normal levers.
        for (int i = 0; i < 3; i++) {
            BlockPos h = new BlockPos(X + 8 + i, Y, Z + 1);
            sl.setBlock(h, Blocks.LEVER.defaultBlockState()
                    .setValue(LeverBlock.FACE, AttachFace.FLOOR)
                    .setValue(LeverBlock.FACING, Direction.NORTH), 3);
            hendels.add(h);
        }
        List<KerkerData.Kamer> kamers = new ArrayList<>();
        // Five rooms along z +4 with centres at x +3, +9, +15, +21, +27 (6 apart), all inside the
        // cleared area.
        for (int i = 0; i < 5; i++) kamers.add(new KerkerData.Kamer("kamer_" + (i + 1), X + 3 + i * 6, Y, Z + 4, 2));
        // Built by position in the record's argument order; the box X-1..X+33, Z-1..Z+13 matches
        // the cleared area, with extra room in y. The three columns at z +8 sit between the room
        // row at z +4 and the boss room at z +11.
        return new KerkerData.Kerker("kristalgrot", 2,
                X - 1, Y - 2, Z - 1, X + 33, Y + 8, Z + 13,
                22, 24, 24, 25,
                List.copyOf(kamers),
                new KerkerData.Kamer("baaskamer", X + 16, Y, Z + 11, 2),
                List.of(new int[]{X + 15, Y, Z + 8, Y + 4}, new int[]{X + 16, Y, Z + 8, Y + 4},
                        new int[]{X + 17, Y, Z + 8, Y + 4}),
                new BlockPos(X + 16, Y, Z + 8),
                List.of(new int[]{X + 16, Y, Z + 11, 2}),
                List.of(new int[]{X + 12, Y, Z + 3, Y + 4}, new int[]{X + 12, Y, Z + 4, Y + 4},
                        new int[]{X + 12, Y, Z + 5, Y + 4}),
                new BlockPos(X + 12, Y, Z + 4),
                List.copyOf(hendels),
                new BlockPos(X + 9, Y, Z + 6));
    }

    /** De wezens van een run terugvinden. */
    static List<VadsrijkMob> wezens(ServerLevel sl, KerkerData.Kerker k) {
        // Delegates to the other cave test class so both find a run's mobs the same way.
        return VadsrijkGrotKerkerGameTests.runWezens(sl, k);
    }

    /** Een volledige run in een groot hol: hendels -> kamers -> baas. */
    @GuhTest(template = "empty", batch = BATCH + "_run", timeoutTicks = 200)
    public static void grootRun(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        KerkerData.Kerker k = grootKerker(helper);
        // Registers the built cave under its id so the id lookups the run uses find it; the
        // finally block removes it again.
        Kerkers.TEST.put(k.id(), k);
        GrotKerker.Run r = GrotKerker.run(k.id());
        // A reset before the start clears any run state left over for this id.
        GrotKerker.reset(sl, k, r, null);
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Drops the player's stored "grotkerker" data so an earlier run cannot change this one's
        // result.
        Spelers.data(p).extra.remove("grotkerker");
        p.teleportTo(k.kamers().get(0).x() + 0.5, k.kamers().get(0).y(),
                k.kamers().get(0).z() + 0.5);
        GrotKerker.TEST_KLAAR = true;
        DungeonRij.wisAlles();
        // The checks run a few ticks later so the mock player is in the level first.
        helper.runAfterDelay(5L, () -> {
            try {
                DungeonRij.devToegang(p, k.id());
                // A single tick after access is granted must move the run into BEZIG.
                GrotKerker.tick(sl, k, r);
                helper.assertTrue(r.staat == GrotKerker.Staat.BEZIG, "the run started: " + r.staat);
                // Solo plan: 3 + 4 + 4 + 4 pack mobs plus the elite gives 16 entries.
                helper.assertTrue(r.plan.size() == 16,
                        "solo: 3 + 4 + 4 + 4 + the elite, got " + r.plan.size());
                // Room index 4 is the fifth room, which must hold the elite and nothing else.
                helper.assertTrue(r.plan.get("elite").kamer() == 4
                                && r.plan.values().stream().filter(pl -> pl.kamer() == 4).count() == 1,
                        "the elite alone in the last room (its den)");
                // The middle sluis column is checked one block above its base y, where a barrier
                // must stand while it is shut.
                helper.assertTrue(r.sluisDicht && sl.getBlockState(new BlockPos(
                                k.sluis().get(1)[0], k.sluis().get(1)[1] + 1, k.sluis().get(1)[2]))
                                .is(Blocks.BARRIER),
                        "the sluis shut at the start");
                // twee van de drie hendels: de sluis blijft dicht
                for (int i = 0; i < 2; i++) {
                    BlockPos h = k.hendels().get(i);
                    // Sets POWERED straight on the lever state with flag 3; the next tick reads
                    // the lever states.
                    sl.setBlock(h, sl.getBlockState(h).setValue(LeverBlock.POWERED, true), 3);
                }
                GrotKerker.tick(sl, k, r);
                // Two powered levers are counted (hendelsGemeld 2) but the sluis stays shut; all
                // three are needed.
                helper.assertTrue(r.sluisDicht && !r.sluisOpen && r.hendelsGemeld == 2,
                        "2 of 3 levers: the sluis stays shut");
                // de laatste hendel: de sluis opent zich
                BlockPos h3 = k.hendels().get(2);
                sl.setBlock(h3, sl.getBlockState(h3).setValue(LeverBlock.POWERED, true), 3);
                GrotKerker.tick(sl, k, r);
                // With the third lever the same barrier spot must now be air.
                helper.assertTrue(r.sluisOpen && !r.sluisDicht
                                && sl.getBlockState(new BlockPos(k.sluis().get(1)[0],
                                k.sluis().get(1)[1] + 1, k.sluis().get(1)[2])).isAir(),
                        "every lever pulled: the sluis opened");
                // de packs van de eerste kamers verslaan
                for (VadsrijkMob m : wezens(sl, k)) {
                    String s = Dubbel.sleutel(m);
                    // Only mobs whose Dubbel key marks them as k1 or k2 packs are beaten here,
                    // clearing the first two rooms.
                    if (s != null && (s.endsWith(":k1_0") || s.contains(":k1_") || s.contains(":k2_"))) {
                        m.verslagen(p);
                    }
                }
                // Coins are read before the tick so the difference is exactly the halfway chest's
                // payout: 700 in zone 2.
                long munten = Spelers.data(p).munten;
                GrotKerker.tick(sl, k, r);
                helper.assertTrue(r.tussenGegeven, "room 2 clear: the chest halfway");
                helper.assertTrue(Spelers.data(p).munten - munten == 700,
                        "the chest halfway for the participant: zone 2 = 700 brons, got "
                                + (Spelers.data(p).munten - munten));
                // Rooms 3 and 4 and the elite are still alive, so the run must stay BEZIG.
                helper.assertTrue(r.staat == GrotKerker.Staat.BEZIG, "rooms 3, 4 and the elite still to go");
                // de rest van de wezens verslaan
                for (VadsrijkMob m : wezens(sl, k)) m.verslagen(p);
                // With every mob beaten one tick must move the run to the boss stage.
                GrotKerker.tick(sl, k, r);
                helper.assertTrue(r.staat == GrotKerker.Staat.BAAS, "everything beaten: the boss: " + r.staat);
                // reset zet sluis en hendels terug
                GrotKerker.reset(sl, k, r, null);
                helper.assertTrue(!r.sluisDicht && !sl.getBlockState(h3).getValue(LeverBlock.POWERED),
                        "a reset: the sluis open, the levers back up");
                helper.succeed();
            } finally {
                // Undoes all shared state even after a failed assertion, so later tests start
                // clean.
                GrotKerker.reset(sl, k, r, null);
                GrotKerker.TEST_KLAAR = false;
                DungeonRij.wisAlles();
                Kerkers.TEST.remove(k.id());
                Spelers.data(p).extra.remove("grotkerker");
            }
        });
    }

    // --- verlaten, partys ---

    /** Het sluiten stuurt je niet weg; een speler verlaten laat de rest verder spelen. */
    @GuhTest(template = "empty", batch = BATCH + "_uit", timeoutTicks = 200)
    public static void verlatenEnPopup(GameTestHelper helper) {
        // Setup and players come from the base dungeon tests; both players start at the main door
        // d.
        KerkerData.Kerker k = VadsrijkDungeonGameTests.opzet(helper);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        ServerPlayer p = VadsrijkDungeonGameTests.speler(helper, d);
        ServerPlayer q = VadsrijkDungeonGameTests.speler(helper, d);
        helper.runAfterDelay(3L, () -> {
            try {
                MinecraftServer s = helper.getLevel().getServer();
                // Both players enter as one group; the run must hold two members and p must be
                // inside the cave.
                DungeonRij.Instantie i = DungeonRij.binnen(k.id(), List.of(p, q));
                helper.assertTrue(i != null && i.leden.size() == 2 && k.bevat(p.getX(), p.getY(), p.getZ()),
                        "two members inside");
                // alles verslagen: het einde in beeld
                DungeonRij.klaar(helper.getLevel(), k.id(), Set.of(p, q));
                // p sluit het venster
                DungeonRij.actie(p, "dicht", k.id());
                // Eight row ticks, each 10 past the last (up to 80 past nu), stand in for time
                // passing after the window was closed.
                for (int t = 1; t <= 8; t++) DungeonRij.tickRij(s, VadsrijkDungeonGameTests.nu(helper) + t * 10L);
                helper.assertTrue(DungeonRij.instantie(k.id()) != null && k.bevat(p.getX(), p.getY(), p.getZ()),
                        "closing the window keeps the run (time to loot)");
                // een ONlid verlaten verandert niets; p verlaten wel: q alleen speelt verder
                ServerPlayer x = VadsrijkDungeonGameTests.speler(helper, d);
                // x never joined, so its leave must leave the member count at two.
                DungeonRij.verlaat(x, k.id());
                helper.assertTrue(DungeonRij.instantie(k.id()).leden.size() == 2,
                        "a non-member's leave changes nothing");
                DungeonRij.verlaat(p, k.id());
                // Leaving puts p at the door's front position and removes it from the members.
                helper.assertTrue(p.blockPosition().equals(d.voor())
                                && !DungeonRij.instantie(k.id()).leden.contains(p.getUUID()),
                        "p is outside and out of the group");
                helper.assertTrue(DungeonRij.instantie(k.id()) != null, "q is still in: the run stays");
                // de laatste verlaat: de dungeon gaat dicht
                DungeonRij.verlaat(q, k.id());
                // The last member leaving removes the instance, and no player stays mapped to a
                // dungeon.
                helper.assertTrue(DungeonRij.instantie(k.id()) == null, "the last member left: the dungeon closed");
                helper.assertTrue(DungeonRij.dungeonVan(p.getUUID()) == null
                        && DungeonRij.dungeonVan(q.getUUID()) == null, "nobody is a member any more");
                helper.succeed();
            } finally {
                VadsrijkDungeonGameTests.opruimen(helper, k, p, q);
            }
        });
    }

    /** Een party-maat kan erbij komen; een vreemde niet. */
    @GuhTest(template = "empty", batch = BATCH + "_party", timeoutTicks = 200)
    public static void partyErbij(GameTestHelper helper) {
        KerkerData.Kerker k = VadsrijkDungeonGameTests.opzet(helper);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        ServerPlayer p = VadsrijkDungeonGameTests.speler(helper, d);
        ServerPlayer q = VadsrijkDungeonGameTests.speler(helper, d);
        helper.runAfterDelay(3L, () -> {
            try {
                // p must get in alone before the party is formed.
                helper.assertTrue(DungeonRij.solo(p, k.id(), false), "p solo in");
                Partijen.nodigUit(p, q);
                Partijen.accepteer(q);
                helper.assertTrue(Partijen.zelfdeParty(p, q), "p and q are a party");
                // q staat binnen: als party-maat wordt hij lid en niet buiten gezet
                q.teleportTo(k.kamers().get(0).x() + 0.5, k.kamers().get(0).y(), k.kamers().get(0).z() + 0.5);
                DungeonRij.uitzetten(helper.getLevel(), Dungeons.van(k.id()));
                helper.assertTrue(DungeonRij.lid(q, k.id())
                                && k.bevat(q.getX(), q.getY(), q.getZ()),
                        "the party mate joined the group and stays inside");
                // een vreemde na p: hij wordt weer buiten gezet
                ServerPlayer x = VadsrijkDungeonGameTests.speler(helper, d);
                x.teleportTo(k.kamers().get(0).x() + 0.5, k.kamers().get(0).y(), k.kamers().get(0).z() + 0.5);
                // x has no party with p, so the same uitzetten call must put it outside.
                DungeonRij.uitzetten(helper.getLevel(), Dungeons.van(k.id()));
                helper.assertFalse(k.bevat(x.getX(), x.getY(), x.getZ()), "a stranger is still put outside");
                helper.succeed();
            } finally {
                // Both leave the party before the dungeon cleanup, so no party remains for other
                // tests.
                Partijen.verlaat(q.getUUID());
                Partijen.verlaat(p.getUUID());
                VadsrijkDungeonGameTests.opruimen(helper, k, p, q);
            }
        });
    }

    // --- herbouw: dry-run, schrijven, backup, herstel ---

    /** Voorbeeld-herbouw: Kristalgrot op zijn locatie, met backup en terug-draaien. */
    @GuhTest(template = "empty", batch = BATCH + "_herbouw", timeoutTicks = 600)
    public static void herbouwKlein(GameTestHelper helper) {
        // Works on the real Kristalgrot location in the live level, not the test area.
        ServerLevel sl = helper.getLevel();
        KerkerData.Kerker k = Kerkers.van("kristalgrot");
        GrotHerbouw.Data d = GrotHerbouw.data("kristalgrot");
        helper.assertTrue(k != null && d != null, "rebuild data for De Kristalgrot");
        helper.assertTrue(GrotHerbouw.data("zwamgrot") == null, "no rebuild for the Zwamgrot");
        // een klein stuk rond kamer 1 volstaat
        BoundingBox b = new BoundingBox(892, 110, -1113, 896, 118, -1109);
        try {
            // plan is the dry run: it counts differences from the tile without writing.
            GrotHerbouw.Uitslag eerst = GrotHerbouw.plan(sl, d, b);
            helper.assertTrue(eerst.veranderd > 0,
                    "the dry run finds differences with the tile: " + eerst.veranderd);
            helper.assertTrue(eerst.bovenAnders == 0, "nothing at/above the surface in the cave's middle");
            // Block just under room 1's checked point, kept to compare after writing and after
            // restoring.
            BlockState voor = sl.getBlockState(new BlockPos(894, 113, -1111));
            // schrijven: met backup, daarna niets meer te doen
            GrotHerbouw.Uitslag echt = GrotHerbouw.echt(sl, k, d, b);
            helper.assertTrue(echt.backup != null && echt.geschreven == echt.veranderd
                            && echt.veranderd > 0,
                    "written with a backup: " + echt.tekst(true));
            // A second dry run finding nothing shows the write brought the box fully to the tile.
            helper.assertTrue(GrotHerbouw.plan(sl, d, b).veranderd == 0,
                    "a second dry run finds nothing left");
            // The floor must be non-air after writing, unless it was already air before.
            helper.assertTrue(!sl.getBlockState(new BlockPos(894, 113, -1111)).isAir()
                            || voor.isAir(),
                    "the floor of room 1 is there");
            // herstel: alles terug
            String f = GrotHerbouw.herstel(sl, "kristalgrot", echt.backup);
            helper.assertTrue(f == null, "the restore worked: " + f);
            // Compared with ==, which holds because Minecraft shares one instance per block state.
            helper.assertTrue(sl.getBlockState(new BlockPos(894, 113, -1111)) == voor,
                    "the restore brought the old block back");
            // After restoring, the dry run must count the same differences as at first.
            helper.assertTrue(GrotHerbouw.plan(sl, d, b).veranderd == eerst.veranderd,
                    "after the restore the dry run counts the same again");
            // een pad buiten de backups mag geen bestand openen
            helper.assertTrue(GrotHerbouw.herstel(sl, "kristalgrot", "../level.dat") != null,
                    "no files outside the backups");
            helper.succeed();
        } catch (IOException e) {
            helper.fail("backup: " + e.getMessage());
        }
    }
}
