package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.storage.Nbt;

/**
 * Na het herladen van een arena-baas spawnt de arena geen tweede baas, en na
 * een kill wacht ze op de respawn-timer — ook als er nog een verslagen kopie
 * met het arena-id rondhangt.
 */
public class VadsrijkArenaDubbelGameTests {

    private static final String B = "vadsrijk_arena_dubbel";
    private static final String ARENA = "test:arena_dubbel";

    @GuhTest(template = "empty", batch = B)
    public static void geenTweedeBaasNaHerladen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(2, 1, 2));
        Arena a = new Arena(ARENA, c, 6, c, 1200,
                c.above(4), "vadsrijk.kern.baas.klodderreus");
        Arenas.registreer(a, VadsrijkArenaDubbelGameTests::maak);
        // Set the arena state as in the later reset.
        Arenas.testStaat(ARENA, -1);
        long[] nu = {sl.getGameTime() + 1000};
        // Each step moves the arena's clock on by 5 ticks.
        Runnable tik = () -> { Arenas.tickEen(sl, ARENA, nu[0]); nu[0] += 5; };
        try {
            tik.run();
            List<Klodderreus> l = bazen(sl, c, false);
            helper.assertTrue(l.size() == 1, "the arena spawned its boss, found " + l.size());

            // de baas wordt uitgeladen en als kopie met dezelfde uuid weer
            // geladen, nog zonder arena.
            var eerste = l.get(0);
            // Save, unload and load again with the same tag, so the copy keeps the uuid.
            CompoundTag tag = Nbt.saveWithoutId(eerste);
            eerste.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            var terug = KernRegistry.KLODDERREUS.get()
                    .create(sl, EntitySpawnReason.LOAD);
            Nbt.load(terug, tag);
            // The loaded copy gets no AI again, like a freshly made boss.
            terug.setNoAi(true);
            helper.assertTrue(terug.getUUID().equals(eerste.getUUID()) && terug.arena() == null,
                    "a reloaded copy: same uuid, no arena yet");
            sl.addFreshEntity(terug);
            // Two steps give the arena a chance to adopt the reloaded boss.
            tik.run();
            tik.run();
            helper.assertTrue(bazen(sl, c, false).size() == 1, "after the reload still one boss");
            helper.assertTrue(terug.arena() == a, "the arena gives the reloaded boss its arena again");

            // sneuvelen; de volgende baas moet op de respawn-timer wachten
            terug.verslagen(null);
            for (int i = 0; i < 5; i++) tik.run();
            helper.assertTrue(bazen(sl, c, false).isEmpty(),
                    "no second boss right after the kill, found " + bazen(sl, c, false).size());
            helper.assertTrue(Arenas.respawnOp(ARENA) > nu[0],
                    "the respawn timer runs: " + Arenas.respawnOp(ARENA) + " vs " + nu[0]);

            // een al verslagen kopie met het arena-id naast een teruggezette
            // arena: geen nieuwe baas, wel een lopende respawn-timer.
            Arenas.testStaat(ARENA, -1);
            // Also clear defeated bosses so only the copy below remains.
            for (var k : bazen(sl, c, true)) k.discard();
            var stil = maak(sl);
            stil.snapTo(c.getX() + .5, c.getY(), c.getZ() + .5);
            sl.addFreshEntity(stil);
            stil.verslagen(null);
            // Set the arena id only after the defeat, so the copy is both defeated and tied to
            // this arena.
            stil.arenaId = ARENA;
            tik.run();
            tik.run();
            helper.assertTrue(bazen(sl, c, false).isEmpty(),
                    "a cheered-up copy of the arena is still there: no fresh boss yet");
            helper.assertTrue(Arenas.respawnOp(ARENA) > nu[0],
                    "and its respawn timer started: " + Arenas.respawnOp(ARENA));
        } finally {
            for (var k : bazen(sl, c, true)) k.discard();
            Arenas.afmelden(ARENA);
        }
        helper.succeed();
    }

    private static Klodderreus maak(ServerLevel sl) {
        var k = KernRegistry.KLODDERREUS.get()
                .create(sl, EntitySpawnReason.SPAWNER);
        // create can return null; the caller then gets null.
        if (k != null) {
            k.stelIn(3, Element.WATER, false, Set.of());
            k.setNoAi(true); // oefenpop
        }
        return k;
    }

    private static List<Klodderreus> bazen(
            ServerLevel sl, BlockPos c, boolean ookGeplofd) {
        // Searches 16 blocks around the centre.
        return sl.getEntitiesOfClass(
                Klodderreus.class,
                new AABB(c).inflate(16), k -> !k.isRemoved()
                        // geplofde bazen alleen op verzoek; verder alles zonder
                        // arena-id of met het arena-id van deze test.
                        && (ookGeplofd || !k.geplofd())
                        && (k.arenaId.isEmpty() || ARENA.equals(k.arenaId)));
    }
}
