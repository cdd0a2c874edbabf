package nl.qualero.guhs.feature.vadsrijk.kern.baas;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.storage.Nbt;

/**
 * Het arena-bord: precies één bord boven de bordplek — ook bij een speltijd
 * die niet in de pas loopt, na uitladen, bij een verouderde of verloren
 * verwijzing — en met een baas erbij zegt het dat de baas wakker is.
 */
public class VadsrijkArenaBordGameTests {

    private static final String B = "vadsrijk_arena_bord";
    private static final String ARENA = "test:arena_bord";

    @GuhTest(template = "empty", batch = B)
    public static void bordStaatOokUitDePas(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos bord = c.offset(3, 0, 0);
        Arena a = new Arena(ARENA, c, 6, c, 1200,
                bord, "vadsrijk.kern.baas.klodderreus");
        Arenas.registreer(a, whatever -> null); // de test spawnt de baas zelf
        Klodderreus k = null;
        try {
            // Een speltijd die niet op een veelvoud van 20 valt: elke stap valt
            // anders, en toch mag er maar één bord ontstaan.
            long[] nu = {(sl.getGameTime() / 20L) * 20L + 1003L};
            // Four steps of 5 ticks make one second of 20 ticks.
            Runnable seconde = () -> { for (int i = 0; i < 4; i++) { Arenas.tickEen(sl, ARENA, nu[0]); nu[0] += 5; } };
            seconde.run();
            List<Display.TextDisplay> l = borden(sl, bord);
            helper.assertTrue(l.size() == 1, "one board over the arena's board spot (out-of-step game time), found " + l.size());
            Display.TextDisplay eerste = l.get(0);
            helper.assertTrue(tekst(eerste).contains("vadsrijk.kern.arena.terug"),
                    "the board counts down: " + tekst(eerste));
            // The board is placed 1.6 blocks above the board spot.
            helper.assertTrue(Math.abs(eerste.getY() - (bord.getY() + 1.6)) < 0.01,
                    "the board hangs 1.6 over the spot");

            // Uitladen: het bord valt weg — de volgende stap plaatst een nieuw.
            eerste.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            seconde.run();
            l = borden(sl, bord);
            helper.assertTrue(l.size() == 1 && l.get(0) != eerste,
                    "after an unload: a new board, found " + l.size());

            // Een verwijzing naar een bord dat nooit in de wereld kwam: de stap
            // vindt het echte bord en houdt dat vast.
            Display.TextDisplay nooit = EntityType.TEXT_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
            // This display was never added to the level, so the arena must not trust it.
            Arenas.zetBord(ARENA, nooit);
            seconde.run();
            l = borden(sl, bord);
            Display.TextDisplay nu1 = Arenas.bordVan(ARENA);
            helper.assertTrue(l.size() == 1,
                    "a stale reference: still exactly one board in the level, found " + l.size());
            // getEntity proves that the held board is the one in the level.
            helper.assertTrue(nu1 != nooit && nu1 != null && sl.getEntity(nu1.getUUID()) == nu1,
                    "the arena holds the board in the level");

            // Geen verwijzing: het bestaande bord wordt teruggevonden, niet
            // opnieuw geplaatst.
            Arenas.zetBord(ARENA, null);
            seconde.run();
            l = borden(sl, bord);
            helper.assertTrue(l.size() == 1 && l.get(0) == nu1,
                    "a lost reference: the board is found again, found " + l.size());

            // Met een baas in de arena zegt het bord dat hij wakker is.
            k = KernRegistry.KLODDERREUS.get().create(sl, EntitySpawnReason.SPAWNER);
            k.stelIn(3, Element.WATER, false, Set.of());
            // No AI, so the boss stays at the arena centre during the test.
            k.setNoAi(true);
            k.zetArena(a);
            // Block centre of the arena.
            k.snapTo(c.getX() + .5, c.getY(), c.getZ() + .5);
            sl.addFreshEntity(k);
            seconde.run();
            l = borden(sl, bord);
            helper.assertTrue(l.size() == 1 && tekst(l.get(0)).contains("vadsrijk.kern.arena.wakker"),
                    "with a boss the board says it is awake");
        } finally {
            // Remove the boss, the boards and the registration so later tests in the batch start
            // empty.
            if (k != null) k.discard();
            for (Display.TextDisplay d : borden(sl, bord)) d.discard();
            Arenas.afmelden(ARENA);
        }
        helper.succeed();
    }

    private static List<Display.TextDisplay> borden(ServerLevel sl, BlockPos bord) {
        // Boards are found by their tag within 4 blocks of the spot; removed entities are skipped.
        return sl.getEntitiesOfClass(Display.TextDisplay.class, new AABB(bord).inflate(4),
                d -> !d.isRemoved() && d.entityTags().contains("guhs_vr_getal"));
    }

    private static String tekst(Display.TextDisplay d) {
        // The text is read from saved NBT and contains the translation key; the result is empty if
        // there is no text.
        Tag t = Nbt.saveWithoutId(d).get("text");
        return t == null ? "" : t.toString();
    }
}
