/*
 * Game tests for Dubbel's one-per-key rule. The first test works in one go: it places keyed guhs
 * through a fresh join and a disk-style join, checks the arena-derived key of an unmarked boss,
 * and builds a same-key pair that the scan and cleanup must reduce to one. The second drives a
 * tick-by-tick state machine held in a Rit. It force-loads the arena chunks, checks that exactly
 * one boss is present, then releases the chunks and waits for them to unload, repeating for RONDES
 * rounds. Along the way it checks that a disk copy is refused and that an unsaved guh does not
 * come back.
 */
package nl.qualero.guhs.feature.vadsrijk.dubbel;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.ArenaData;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De gametests voor {@link Dubbel}: de binnenkomst-regel per sleutel, en een arena die
 * een paar keer ontladen en herladen wordt en steeds precies een baas moet hebben.
 */
public class DubbelGameTests {

    private static final String BATCH = "vadsrijk_dubbel";
    /**
     * This arena id is shared by the factory, both boss lookups and the bazen filter, and it is
     * reset and unregistered at the end.
     */
    private static final String ARENA = "dubbel:test";
    /**
     * The finish check fires at ronde 3, so the boss count is checked on four loads (rondes 0 to
     * 3) with three unloads between them. The timeout also scales with it: 1200 * 3 + 400 = 4000
     * ticks.
     */
    private static final int RONDES = 3;

    /**
     * Mutable state for the tick callback, which cannot reassign locals. ronde counts finished
     * unloads and fase is the step (0 load, 1 check, 2 wait for unload, 9 done). wacht counts
     * ticks within the step, and venster counts own-keeper polls that found the chunk loaded but
     * its entities not yet ticking.
     */
    private static final class Rit {
        int ronde, fase, wacht, venster;
        RijkGuh geest;
        boolean schijfkopieGeprobeerd;
    }

    /**
     * De binnenkomst-regel los: een kopie van schijf wordt geweigerd, een verse binnenkomst
     * vervangt de oude, en de scan vindt en ruimt een dubbel paar op.
     */
    @GuhTest(template = "empty", batch = "vadsrijk_dubbel_sleutel", timeoutTicks = 60)
    public static void eenPerSleutel(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));

        // De eerste met deze sleutel wordt eigenaar.
        String k = "test:dubbel_" + c.asLong();
        // merk only adds the tag here: the guh is not in the level yet, so its index entry is
        // expected to come from the join.
        RijkGuh a = guh(sl, c, k);
        helper.assertTrue(sl.addFreshEntity(a), "the first one is placed");
        helper.assertTrue(Dubbel.zoek(sl, k) == a, "it is the one of its key");

        // Een kopie van schijf wordt geweigerd...
        RijkGuh oud = guh(sl, c, k);
        // This goes through the chunk-loading route, so the join reports the copy as loaded from
        // disk. Because a live owner exists, the copy must stay out of the level and a must be
        // untouched.
        sl.addLegacyChunkEntities(Stream.of(oud));
        helper.assertTrue(sl.getEntity(oud.getUUID()) == null && !a.isRemoved(),
                "a disk copy of a live key is refused");

        // ...maar een verse binnenkomst vervangt de oude.
        RijkGuh nieuw = guh(sl, c.east(), k);
        // Same key but a fresh join, so the old owner a is discarded and the newcomer takes the
        // index slot.
        helper.assertTrue(sl.addFreshEntity(nieuw), "the fresh one is placed");
        helper.assertTrue(a.isRemoved() && Dubbel.zoek(sl, k) == nieuw,
                "the fresh one replaced the old one");

        // Een baas zonder merk krijgt zijn sleutel uit de arena-id.
        Arena ar = new Arena("dubbel:sleutel", c, 4, c, 1, c,
                "vadsrijk.kern.baas.klodderreus");
        // sleutel only derives an arena key when Arenas.van finds the arena. The arena is
        // therefore registered with a factory that builds nothing, and finally unregisters it even
        // when the assertion fails.
        Arenas.registreer(ar, x -> null);
        try {
            // The boss is never added to the level; only the key derived from it is checked.
            Klodderreus b = KernRegistry.KLODDERREUS.get().create(
                    sl, EntitySpawnReason.COMMAND);
            b.zetArena(ar);
            helper.assertTrue("arena:dubbel:sleutel".equals(Dubbel.sleutel(b)),
                    "legacy key from the arena id: " + Dubbel.sleutel(b));
        } finally {
            Arenas.afmelden(ar.id());
        }

        // Een dubbel paar maken dat de binnenkomst-regel omzeilt.
        RijkGuh x1 = guh(sl, c.west(), "test:scan_" + c.asLong());
        RijkGuh x2 = guh(sl, c.west(), "test:scan_" + c.asLong());
        sl.addFreshEntity(x1);
        // x2 komt zonder merk binnen en krijgt het daarna terug.
        x2.addTag("tijdelijk");
        // x1 has already joined as owner. x2 joins with its key tag stripped, so the join check is
        // expected to skip it, and only afterwards gets the same tag back.
        x2.entityTags().removeIf(t -> t.startsWith(Dubbel.PREFIX));
        sl.addFreshEntity(x2);
        x2.addTag(Dubbel.PREFIX + "test:scan_" + c.asLong());
        // Both now carry the strict key, so scan should report a single group of two.
        helper.assertTrue(Dubbel.scan(sl).stream().anyMatch(g -> g.wat().equals("test:scan_" + c.asLong()) && g.kopieen().size() == 2), "the scan finds the pair");

        // Only strict groups are cleaned: every member after the head is discarded, and the head
        // is x1 when it is still the indexed owner.
        Dubbel.opruimen(sl, false);
        // The != holds only when exactly one of the two was removed.
        helper.assertTrue(x1.isRemoved() != x2.isRemoved(), "opruimen leaves exactly one");
        // Removes what the test left alive, namely the replacement and the survivor of the pair.
        nieuw.discard();
        (x1.isRemoved() ? x2 : x1).discard();
        helper.succeed();
    }

    /**
     * Builds a keyed guh centred on the block, with no gravity and no AI so that it stays where it
     * was placed.
     */
    private static RijkGuh guh(ServerLevel sl, BlockPos c, String sleutel) {
        RijkGuh g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.COMMAND);
        g.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0f, 0f);
        g.setNoGravity(true);
        g.setNoAi(true);
        return Dubbel.merk(g, sleutel);
    }

    /**
     * Laadt en ontlaadt de arena-chunk een paar rondes lang en controleert na elk laden dat er
     * precies een baas is, dat een oude schijfkopie geweigerd wordt en dat een onbewaarde guh
     * niet als geest terugkomt.
     *
     * <p>Zonder Rijk-wereld draait de test in de testwereld en zet hij de baas zelf neer.</p>
     */
    @GuhTest(template = "empty", batch = "vadsrijk_dubbel_arena", timeoutTicks = 1200 * RONDES + 400)
    public static void arenaHerladenEenBaas(GameTestHelper helper) {
        // Vadsrijk.level may give null; the test then runs in its own level and places the boss
        // itself (eigen).
        ServerLevel rijk = Vadsrijk.level(helper.getLevel().getServer());
        boolean eigen = rijk == null;
        ServerLevel vr = eigen ? helper.getLevel() : rijk;
        // Fixed arena centre; cp is its chunk, and forceer acts on the 3x3 chunks around it.
        BlockPos c = new BlockPos(24008, 200, 24008);
        ChunkPos cp = ChunkPos.containing(c);

        Arena a = new Arena(ARENA, c, 6, c, 1, c.above(4),
                "vadsrijk.kern.baas.klodderreus");
        // Arena factory: a boss frozen in place with no AI and no gravity, or null if create gives
        // null.
        Arenas.registreer(a, sl -> {
            Klodderreus k = KernRegistry.KLODDERREUS.get().create(
                    sl, EntitySpawnReason.SPAWNER);
            if (k != null) {
                k.stelIn(3, Element.WATER, false, Set.of());
                // De baas blijft stil op zijn plek.
                k.setNoAi(true);
                k.setNoGravity(true);
            }
            return k;
        });
        ArenaData.get(vr.getServer()).zet(ARENA, -1);

        Rit r = new Rit();

        // wacht is bumped before the switch, so a step that resets it to 0 sees 1 on its next
        // tick.
        helper.onEachTick(() -> {
            r.wacht++;
            // Zonder Rijk-wereld zet de test zelf de baas neer zodra de chunk klaar is.
            if (eigen && r.wacht % 5 == 0 && vr.isLoaded(c)) {
                if (!Dubbel.klaar(vr, c)) {
                    r.venster++;
                } else if (Dubbel.zoek(vr, Arenas.sleutel(ARENA)) == null
                        && bazen(vr, c).isEmpty()) {
                    Klodderreus k = KernRegistry.KLODDERREUS.get().create(
                            vr, EntitySpawnReason.SPAWNER);
                    k.stelIn(3, Element.WATER, false, Set.of());
                    k.setNoAi(true);
                    k.setNoGravity(true);
                    k.zetArena(a);
                    // merk only tags here; the boss is added afterwards and its join puts it in
                    // the index.
                    Dubbel.merk(k, Arenas.sleutel(ARENA));
                    k.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0f, 0f);
                    vr.addFreshEntity(k);
                }
            }
            switch (r.fase) {
                case 0 -> { // chunks laden
                    forceer(vr, cp, true);
                    r.fase = 1;
                    r.wacht = 0;
                }
                case 1 -> {
                    // Phase 0 left wacht at 0, so the floor is laid once per round on the first
                    // check tick. It is a 9x9 stone layer one below the centre, set with client
                    // updates only.
                    if (r.wacht == 1) {
                        // Een stenen vloer onder de arena.
                        for (int x = -4; x <= 4; x++)
                            for (int z = -4; z <= 4; z++)
                                vr.setBlock(c.offset(x, -1, z),
                                        Blocks.STONE
                                                .defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                    // In own mode the boss is found through Dubbel's index; otherwise it is found
                    // through the arena.
                    Entity baas = eigen ? Dubbel.zoek(vr, Arenas.sleutel(ARENA))
                            : Arenas.baas(vr, ARENA);
                    if (baas == null) {
                        // A round fails if there is still no boss 400 ticks after loading.
                        if (r.wacht > 400) throw helper.assertionException(
                                Component.literal("round " + r.ronde + ": no boss after 400 ticks"));
                        return;
                    }
                    // Counting starts no earlier than tick 30 of the step, even if the boss
                    // appeared sooner.
                    if (r.wacht < 30) return; // even laten bezinken
                    List<VadsrijkBaas> l = bazen(vr, c);
                    helper.assertTrue(l.size() == 1, "round " + r.ronde
                            + ": exactly one boss after loading (" + l.size() + ")");
                    // Round 0 places a guh without a key. Every later check requires it to be
                    // removed and absent from the level after the reload, which leaves it to
                    // Dubbel's ghost cleanup.
                    if (r.ronde == 0) {
                        // Een onbewaarde guh die na het herladen niet terug mag komen.
                        r.geest = NpcRegistry.GUH.get().create(vr, EntitySpawnReason.COMMAND);
                        r.geest.snapTo(c.getX() + 3.5, c.getY(), c.getZ() + 3.5, 0f, 0f);
                        r.geest.setNoGravity(true);
                        r.geest.setNoAi(true);
                        vr.addFreshEntity(r.geest);
                    } else if (r.geest != null) {
                        helper.assertTrue(r.geest.isRemoved()
                                        && vr.getEntity(r.geest.getUUID()) == null,
                                "the unsaved guh did not come back as a ghost");
                    }
                    // Een keer een oude schijfkopie van de baas aanbieden.
                    if (!r.schijfkopieGeprobeerd) {
                        // This runs once: a boss with the arena set but no tag, so its key comes
                        // from the arena id and equals the live boss's key. Offered through the
                        // disk route, it must be refused and the count must stay at 1.
                        r.schijfkopieGeprobeerd = true;
                        Klodderreus kopie = KernRegistry.KLODDERREUS.get().create(
                                vr, EntitySpawnReason.SPAWNER);
                        kopie.zetArena(a);
                        kopie.setNoAi(true);
                        kopie.setNoGravity(true);
                        kopie.snapTo(c.getX() + 1.5, c.getY(), c.getZ() + 0.5, 0f, 0f);
                        vr.addLegacyChunkEntities(Stream.of(kopie));
                        helper.assertTrue(vr.getEntity(kopie.getUUID()) == null,
                                "the old disk copy is refused");
                        helper.assertTrue(bazen(vr, c).size() == 1,
                                "still one boss after the disk copy");
                    }
                    // This is reached on the check after the RONDES-th reload. Teardown runs here,
                    // and fase 9 then leaves the switch idle for the remaining ticks.
                    if (r.ronde >= RONDES) {
                        LogUtils.getLogger()
                                .info("[dubbel] arena reload test: {} rounds, load window seen {} time(s), own keeper {}",
                                        RONDES, r.venster, eigen);
                        // Opruimen.
                        Arenas.reset(vr.getServer(), ARENA);
                        bazen(vr, c).forEach(Entity::discard);
                        Arenas.afmelden(ARENA);
                        forceer(vr, cp, false);
                        helper.succeed();
                        r.fase = 9;
                        return;
                    }
                    // Releases the chunks and moves on to waiting for them to unload.
                    forceer(vr, cp, false);
                    r.fase = 2;
                    r.wacht = 0;
                }
                case 2 -> { // wachten tot de chunk ontladen is
                    // Both the chunk and its entities must be unloaded before a round counts; fase
                    // 0 then force-loads them again.
                    if (!vr.isLoaded(c) && !vr.areEntitiesLoaded(cp.pack())) {
                        r.ronde++;
                        r.fase = 0;
                        r.wacht = 0;
                    } else if (r.wacht > 900) {
                        throw helper.assertionException(Component.literal(
                                "round " + r.ronde + ": the arena chunk did not unload"));
                    }
                }
                default -> {}
            }
        });
    }

    /**
     * Live bosses of this arena within 48 blocks horizontally and 64 vertically of the centre.
     */
    private static List<VadsrijkBaas> bazen(ServerLevel vr, BlockPos c) {
        return vr.getEntitiesOfClass(VadsrijkBaas.class,
                new AABB(c).inflate(48, 64, 48),
                x -> ARENA.equals(x.arenaId) && !x.isRemoved());
    }

    /**
     * Forces or releases the 3x3 chunks centred on cp.
     */
    private static void forceer(ServerLevel vr, ChunkPos cp, boolean aan) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                vr.setChunkForced(cp.x() + dx, cp.z() + dz, aan);
            }
        }
    }
}
