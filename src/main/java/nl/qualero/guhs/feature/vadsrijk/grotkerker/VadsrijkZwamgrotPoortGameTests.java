/*
 * Game test for the zone gate with only zone 1 open: it sets static test overrides, builds a
 * dungeon and player through VadsrijkDungeonGameTests, then runs every check in one delayed task.
 * The order matters: fake players fill the queue, the ready check is answered, the group enters,
 * the instance is torn down, and the cooldown is set and cleared. The static flags and fake-player
 * registries are shared with other tests, so the finally block resets them whether the test passes
 * or fails.
 */
package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepConfig;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepVulling;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkZwamgrotPoortGameTests {

    /**
     * Met poort 1: nep-spelers vullen de rij voor de Zwamgrot (zone 1), de groep gaat naar
     * binnen, tijdens de wachttijd wordt geweigerd en daarna start solo.
     */
    @GuhTest(template = "empty", batch = "vadsrijk_zwamgrot_poort", timeoutTicks = 200)
    public static void zwamgrotMetAlleenZone1(GameTestHelper helper) {
        // The gate and strict-mode overrides are set before setup, so the dungeon and door are
        // created with gate 1 already in force.
        ZonePoortConfig.TEST = 1;
        ZonePoort.TEST_STRENG = true;

        KerkerData.Kerker k = VadsrijkDungeonGameTests.opzet(helper);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        ServerPlayer p = VadsrijkDungeonGameTests.speler(helper, d);
        // Fake-player state is static, so it is enabled and wiped before this player is marked,
        // leaving no entries from earlier tests.
        NepConfig.TEST = true;
        NepSpelers.wisAlles();
        NepVulling.wisAlles();
        NepSpelers.zetStand(p.getUUID(), true);
        DungeonRij.zetGeenNpcVulling(p, false);

        // The checks wait 3 ticks so the player and dungeon set up above have settled in the
        // level.
        helper.runAfterDelay(3, () -> {
            try {
                MinecraftServer s = helper.getLevel().getServer();
                helper.assertTrue(k.zone() == 1 && ZonePoort.dungeonDicht(p, k.id()) == null,
                        "the Zwamgrot (zone 1) is open with gate 1");
                helper.assertTrue(DungeonRij.weiger(p, k.id(), true) == null, "no refusal for the Zwamgrot");
                // In de rij, en de nep-spelers vullen de rest.
                helper.assertTrue(DungeonRij.inRij(p, k.id()), "into the queue");
                // t0 is an arbitrary game time. The first fill tick's result is ignored. The
                // second comes exactly one VUL_TICKS interval later and returns how many fake
                // players were added.
                long t0 = 2_000_000L;
                NepVulling.tick(s, t0, false);
                int erbij = NepVulling.tick(s, t0 + NepVulling.VUL_TICKS, false);
                helper.assertTrue(erbij == 3, "3 nep-spelers fill the Zwamgrot queue: " + erbij);

                // De groep gaat naar binnen, de nep-spelers mee.
                DungeonRij.Check c = DungeonRij.CHECKS.get(k.id());
                // 4 members is the real player plus the 3 fake players added above.
                helper.assertTrue(c != null && c.leden.size() == 4, "ready check for 4");
                DungeonRij.antwoord(p, true);
                // Ticking the queue 20 ticks after the check started moves the accepted group into
                // an instance.
                DungeonRij.tickRij(s, c.start + 20);
                DungeonRij.Instantie i = DungeonRij.instantie(k.id());
                helper.assertTrue(i != null && i.leden.contains(p.getUUID())
                                && k.bevat(p.getX(), p.getY(), p.getZ()), "the group went in");
                List<NepSpeler> binnen = NepSpelers.alle().stream()
                        .filter(n -> k.id().equals(n.dungeon)).toList();
                helper.assertTrue(binnen.size() == 3, "3 nep-spelers came along: " + binnen.size());

                // Daarna: tijdens de wachttijd geen nieuwe start, na de wachttijd werkt solo.
                DungeonRij.uitzetten(helper.getLevel(), Dungeons.van(k.id()));
                DungeonRij.wisAlles();
                // A 60 000 cooldown must make weiger return a reason. Setting it back to 0 must
                // let a solo start succeed.
                DungeonRij.zetWachttijd(p, k.id(), 60_000L);
                helper.assertTrue(DungeonRij.weiger(p, k.id(), true) != null, "cooldown: no new start");
                DungeonRij.zetWachttijd(p, k.id(), 0);
                helper.assertTrue(DungeonRij.solo(p, k.id(), false), "after the cooldown: solo start works with gate 1");
                helper.succeed();
            } finally {
                // Altijd opruimen, ook als een assertie faalt, zodat de toestand niet naar de
                // volgende test lekt.
                NepSpelers.wisAlles();
                NepVulling.wisAlles();
                // Resetting the overrides to null and false puts the zone gate and fake-player
                // config back to their defaults for the next test in the batch.
                NepConfig.TEST = null;
                ZonePoortConfig.TEST = null;
                ZonePoort.TEST_STRENG = false;
                VadsrijkDungeonGameTests.opruimen(helper, k, p);
            }
        });
    }
}
