/*
 * Game test for a cave dungeon run. It builds a small two-room dungeon in an empty template,
 * starts a solo run for one mock player and checks three things from that player's side: glow
 * marks appear only once three creatures remain, the tracker line points at the nearest of them,
 * and creatures moved outside the bounds are leashed back onto a free spawn spot of their own
 * room. kerker lays out the floor and rooms, and plekken and plekkenVan build and collect each
 * room's 3x3 spawn spots. The test registers the dungeon in Kerkers.TEST and undoes all shared
 * state in its finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * The last-3 glow, the guide arrow and the leash. The test checks the result seen from the player:
 * exactly 3 glowing, one arrow to the nearest one, and strays put back on a spawn spot of their room.
 */
public class VadsrijkDungeonGloedGameTests {
    private static final String BATCH = "vadsrijk_dungeon_gloed";

    /**
     * Clears a 15x15 area (relative x and z from -1 to 13) to a stone floor at y -1 with five
     * layers of air above it, so every spawn spot starts out standable. It then describes the
     * dungeon in absolute coordinates whose outer x and z bounds match that cleared area.
     */
    static KerkerData.Kerker kerker(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        for (int x = -1; x <= 13; x++) {
            for (int z = -1; z <= 13; z++) {
                // Flag 2 sends the change to clients without neighbour updates.
                sl.setBlock(o.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 0; y < 5; y++) sl.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        int X = o.getX();
        int Y = o.getY();
        int Z = o.getZ();
        // Room 1 is centred at relative (3, 3) and room 2 at (9, 3), so their 3x3 spot grids lie
        // inside the cleared floor and do not overlap.
        return new KerkerData.Kerker("zwamgrot", 1, X - 1, Y - 2, Z - 1, X + 13, Y + 8, Z + 13,
                11, 13, 13, 14, List.of(
                new KerkerData.Kamer("kamer_1", X + 3, Y, Z + 3, 2, plekken(X + 3, Y, Z + 3)),
                new KerkerData.Kamer("kamer_2", X + 9, Y, Z + 3, 2, plekken(X + 9, Y, Z + 3))),
                new KerkerData.Kamer("baaskamer", X + 6, Y, Z + 10, 3),
                List.of(new int[]{X + 5, Y, Z + 7, Y + 4}, new int[]{X + 6, Y, Z + 7, Y + 4},
                        new int[]{X + 7, Y, Z + 7, Y + 4}),
                new BlockPos(X + 6, Y, Z + 7),
                List.of(new int[]{X + 6, Y, Z + 10, 3}));
    }

    /**
     * Returns 9 spots as flat x, y, z triples, 27 ints in all, covering the 3x3 square around the
     * centre at the same y. For a centre of (3, 0, 3), the first triple is (2, 0, 2) and the last
     * is (4, 0, 4).
     */
    static int[] plekken(int x, int y, int z) {
        int[] p = new int[27];
        int i = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            p[i++] = x + dx;
            p[i++] = y;
            p[i++] = z + dz;
        }
        return p;
    }

    /**
     * Collects a room's spots into a set so that leash results can be checked by block position,
     * whatever order the room stores them in.
     */
    static Set<BlockPos> plekkenVan(KerkerData.Kamer k) {
        Set<BlockPos> s = new HashSet<>();
        for (int i = 0; i < k.aantalPlekken(); i++) s.add(k.plek(i));
        return s;
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void laatsteGloedEnTerug(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        KerkerData.Kerker k = kerker(helper);
        Kerkers.TEST.put(k.id(), k);
        GrotKerker.Run r = GrotKerker.run(k.id());
        GrotKerker.reset(sl, k, r, null);
        ServerPlayer p = GuhMockPlayer.of(helper);
        ServerPlayer vreemd = GuhMockPlayer.of(helper);
        // Drops any leftover grotkerker entry from the player's data so the run starts from a
        // clean member state.
        Spelers.data(p).extra.remove("grotkerker");
        p.teleportTo(k.kamers().get(0).x() + 0.5, k.kamers().get(0).y(), k.kamers().get(0).z() + 0.5);
        p.setGameMode(GameType.SURVIVAL);
        // The second player stands 40 blocks past the max corner, well outside the dungeon bounds,
        // to check that a non-member gets no tracker line.
        vreemd.teleportTo(k.maxX() + 40.5, k.minY() + 2, k.maxZ() + 40.5);
        GrotKerker.TEST_KLAAR = true;
        DungeonRij.wisAlles();
        // The checks wait five ticks after setup, and the finally block restores the registry,
        // flags and player data whether an assertion throws or not.
        helper.runAfterDelay(5, () -> {
            try {
                DungeonRij.devToegang(p, k.id());
                GrotKerker.tick(sl, k, r);
                helper.assertTrue(r.staat == GrotKerker.Staat.BEZIG && r.plan.size() == 8,
                        "the run started solo: 3 + 4 + the elite, got " + r.plan.size());
                // kill down to 4: no glow yet
                List<String> slots = new ArrayList<>(r.plan.keySet());
                // Kills every k1_ creature plus k2_0. Going by the assertion's 3 + 4 + elite plan,
                // this leaves k2_1, k2_2, k2_3 and the elite, which is 4.
                for (String s : slots) {
                    if (!s.startsWith("k1_") && !s.equals("k2_0")) continue;
                    ((VadsrijkMob) sl.getEntity(r.levend.get(s))).verslagen(p);
                }
                GrotKerker.tick(sl, k, r);
                helper.assertTrue(GrotKerker.over(r) == 4 && r.gloeit.isEmpty(),
                        "4 left: no glow yet (" + GrotKerker.over(r) + ")");
                helper.assertTrue(GrotKerker.volgRegel(p) == null, "4 left: no tracker line");
                // kill one more: the last 3 glow, and the arrow points at the nearest one
                ((VadsrijkMob) sl.getEntity(r.levend.get("k2_1"))).verslagen(p);
                GrotKerker.tick(sl, k, r);
                List<VadsrijkMob> rest = GrotKerker.resterend(sl, r);
                helper.assertTrue(GrotKerker.over(r) == 3 && rest.size() == 3, "3 left: " + GrotKerker.over(r));
                Set<UUID> ids = new HashSet<>();
                rest.forEach(mob -> ids.add(mob.getUUID()));
                helper.assertTrue(r.gloeit.equals(ids), "the last 3 glow for the member");
                // The glow is kept per member in r.gloeit, so the entity-wide glowing flag must
                // stay off.
                for (VadsrijkMob m : rest) {
                    helper.assertFalse(m.isCurrentlyGlowing(), "not for everyone: the creature itself has no glow flag");
                }
                NpcPayloads.VolgRegel regel = GrotKerker.volgRegel(p);
                // The nearest creature is found by squared distance to the member, the same
                // measure the arrow is expected to use.
                VadsrijkMob dichtst = rest.stream()
                        .min((first, second) -> Double.compare(first.distanceToSqr(p), second.distanceToSqr(p)))
                        .orElseThrow();
                helper.assertTrue(regel != null && regel.doel().isPresent()
                        && regel.doel().get().equals(dichtst.blockPosition()), "the arrow points at the nearest");
                ComponentContents contents = regel.wat().getContents();
                // The line text must be the translatable key with a single argument equal to the
                // remaining count, 3.
                helper.assertTrue(contents instanceof TranslatableContents tc
                        && tc.getKey().equals("vadsrijk.grotkerker.volg.over")
                        && tc.getArgs().length == 1 && Integer.valueOf(3).equals(tc.getArgs()[0]),
                        "\"Nog 3 over\"");
                helper.assertTrue(GrotKerker.volgRegel(vreemd) == null, "a non-member gets no line");

                // creatures that strayed outside: the leash puts them back on a spawn spot and they seek the member
                KerkerData.Kamer kamer2 = k.kamers().get(1);
                Set<BlockPos> eigen = plekkenVan(kamer2);
                VadsrijkMob a = (VadsrijkMob) sl.getEntity(r.levend.get("k2_2"));
                VadsrijkMob b = (VadsrijkMob) sl.getEntity(r.levend.get("k2_3"));
                Set<BlockPos> gezien = new HashSet<>();
                // Ten rounds, because the spot choice can differ between calls. Targets are
                // cleared first, so the target check proves that leiband itself aims the creatures
                // at the member.
                for (int ronde = 0; ronde < 10; ronde++) {
                    // Both creatures are moved 20 blocks past the max corner, outside k's bounds,
                    // so the leash has to act.
                    a.teleportTo(k.maxX() + 20.5, a.getY(), k.maxZ() + 20.5);
                    b.teleportTo(k.maxX() + 22.5, b.getY(), k.maxZ() + 20.5);
                    a.setTarget(null);
                    b.setTarget(null);
                    GrotKerker.leiband(sl, k, r);
                    for (Entity m : List.of(a, b)) {
                        helper.assertTrue(k.bevat(m.getX(), m.getY(), m.getZ())
                                        && eigen.contains(m.blockPosition()),
                                "put back on a spawn spot of its own room: " + m.blockPosition().toShortString());
                    }
                    helper.assertFalse(a.blockPosition().equals(b.blockPosition()),
                            "never both on the same spot: " + a.blockPosition().toShortString());
                    helper.assertTrue(a.getTarget() == p && b.getTarget() == p, "they go after the member right away");
                    gezien.add(a.blockPosition());
                    gezien.add(b.blockPosition());
                }
                // With nine spots and ten rounds, at least three distinct positions show that the
                // spot is not fixed.
                helper.assertTrue(gezien.size() >= 3,
                        "spread over the room's spots, not one fixed point: " + gezien.size() + " spots");
                // only two standable spots left and b stands on one: a must land on the other
                List<BlockPos> lijst = new ArrayList<>(eigen);
                // vrij1 is whichever spot the set yields first. vrij2 is the spot farthest from
                // it, and since any other spot has a positive distance, the two always differ.
                final BlockPos vrij1 = lijst.get(0);
                BlockPos vrij2 = lijst.stream()
                        .max((x, y) -> Double.compare(x.distSqr(vrij1), y.distSqr(vrij1)))
                        .orElseThrow();
                // Placing stone on the spot block makes it unstandable, so only vrij1 and vrij2
                // remain.
                for (BlockPos s : lijst) {
                    if (!s.equals(vrij1) && !s.equals(vrij2)) {
                        sl.setBlock(s, Blocks.STONE.defaultBlockState(), 2);
                    }
                }
                b.teleportTo(vrij1.getX() + 0.5, vrij1.getY(), vrij1.getZ() + 0.5);
                // The elite is moved to room 1's centre, so it cannot stand on room 2's two
                // remaining spots and skew the expected result.
                Entity elite = sl.getEntity(r.levend.get("elite"));
                elite.teleportTo(k.kamers().get(0).x() + 0.5, k.kamers().get(0).y(), k.kamers().get(0).z() + 0.5);
                for (int ronde = 0; ronde < 5; ronde++) {
                    a.teleportTo(k.maxX() + 20.5, a.getY(), k.maxZ() + 20.5);
                    GrotKerker.leiband(sl, k, r);
                    // With b occupying vrij1, vrij2 is the only valid landing spot, so every one
                    // of the five rounds must pick it.
                    helper.assertTrue(a.blockPosition().equals(vrij2),
                            "the only free standable spot (b stands on the other): a "
                                    + a.blockPosition().toShortString() + " vrij1 " + vrij1.toShortString()
                                    + " vrij2 " + vrij2.toShortString() + " b " + b.blockPosition().toShortString()
                                    + " round " + ronde);
                }
                helper.succeed();
            } finally {
                GrotKerker.reset(sl, k, r, null);
                GrotKerker.TEST_KLAAR = false;
                DungeonRij.wisAlles();
                Kerkers.TEST.remove(k.id());
                Spelers.data(p).extra.remove("grotkerker");
            }
        });
    }
}
