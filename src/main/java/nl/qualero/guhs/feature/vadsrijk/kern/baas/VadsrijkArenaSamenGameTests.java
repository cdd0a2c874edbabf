/*
 * Checks that a boss kill in an arena credits the boss quest step to every quest holder inside the
 * arena and not to one outside, and that only a player who was absent at the kill counts as a
 * newcomer. A temporary arena is registered, three mock players accept the quest, and the boss is
 * spawned without AI, tied to the arena and defeated by one of them. The arena is unregistered in
 * the finally block, so a failed assertion does not leave it registered for later tests in the
 * batch.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Wie bij de dood van de baas in de arena staat krijgt de baasstap, ook zonder
 * te slaan. Een nieuwkomer in de arena laat de baas sneller terugkomen.
 */
public class VadsrijkArenaSamenGameTests {

    private static final String ARENA_BATCH = "vadsrijk_arena_samen";
    /**
     * Arena id shared by registration, the Arenas lookups and the unregistering in finally.
     */
    private static final String ARENA = "test:arena_samen";

    @GuhTest(template = "empty", batch = ARENA_BATCH)
    public static void kijkersTellenEnNieuwkomerSnel(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(2, 1, 2));
        Arena a = new Arena(ARENA, c, 6, c, 1200, c.above(4),
                "vadsrijk.kern.baas.klodderreus");
        // Registration comes before spawning, so the boss can be tied to an arena the Arenas
        // lookups already know.
        Arenas.registreer(a, ignored -> null);
        try {
            Quest q = Quests.van("hq05_klodderreus");
            ServerPlayer slaat = GuhMockPlayer.of(helper);
            ServerPlayer kijkt = GuhMockPlayer.of(helper);
            ServerPlayer later = GuhMockPlayer.of(helper);
            // Wiping each questlog first means leftover progress from an earlier run cannot make
            // the assertions pass.
            for (ServerPlayer p : new ServerPlayer[]{slaat, kijkt, later}) {
                Questlog.wisAlles(p);
                Questlog.neemAan(p, q);
            }
            // Twee binnen de arena (straal 6), \u00e9\u00e9n ver erbuiten.
            slaat.snapTo(c.getX() + 2.5, c.getY(), c.getZ() + 0.5);
            // The onlooker stands 2.5 blocks on the other side of the centre and never hits the
            // boss.
            kijkt.snapTo(c.getX() - 2.5, c.getY(), c.getZ() + 0.5);
            later.snapTo(c.getX() + 30.5, c.getY(), c.getZ() + 0.5);

            Klodderreus k = KernRegistry.KLODDERREUS.get().create(sl, EntitySpawnReason.SPAWNER);
            k.stelIn(3, Element.WATER, false, Set.of());
            k.setNoAi(true);
            k.zetArena(a);
            k.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
            sl.addFreshEntity(k);
            // Both zetArena and addFreshEntity happen before this lookup by level and arena id.
            helper.assertTrue(Arenas.baas(sl, ARENA) == k, "the arena knows its boss");
            // Only slaat is passed as the killer; the onlooker's credit has to come from standing
            // in the arena.
            k.verslagen(slaat);

            // Keeps the index of the last goal of type BAAS; with goals [other, BAAS, other] it
            // ends as 1, and without one it stays -1.
            int baas = -1;
            for (int i = 0; i < q.doelen().size(); i++) {
                if (q.doelen().get(i).type() == Quest.Doel.Type.BAAS) baas = i;
            }
            helper.assertTrue(Questlog.doelKlaar(slaat, q, baas), "the hitter got the boss step");
            helper.assertTrue(Questlog.doelKlaar(kijkt, q, baas),
                    "the onlooker inside the arena got it too");
            helper.assertTrue(!Questlog.doelKlaar(later, q, baas), "someone outside did not");

            // Alleen spelers van de kill binnen: geen nieuwkomer, volle respawntijd.
            helper.assertTrue(!Arenas.nieuwkomerBinnen(sl, ARENA),
                    "only players of the kill inside: the full respawn time stays");
            // Moved 3.5 blocks from the centre, so inside; since this player was 30 blocks away at
            // the kill, the test expects it to count as a newcomer.
            later.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 3.5);
            helper.assertTrue(Arenas.nieuwkomerBinnen(sl, ARENA),
                    "a newcomer inside: the boss comes back soon");
            // The boss is removed before the arena is unregistered.
            k.discard();
        } finally {
            Arenas.afmelden(ARENA);
        }
        helper.succeed();
    }
}
