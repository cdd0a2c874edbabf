/*
 * Checks that nep-spelers fill a dungeon queue for one real player. NepVulling.tick is driven with
 * explicit tick times: nothing fills before VUL_TICKS has passed, and exactly three nep-spelers
 * join at that mark. The player then accepts the ready check, and a tickRij twenty ticks after the
 * check's start sends the group inside. The test then checks the companions' owner, distance and
 * roles, and that w-grot's clean-up leaves them alive. Static state (NepConfig.TEST and the
 * NepSpelers and NepVulling registries) is set before the delayed body and restored in its finally
 * block.
 */
package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.party.DungeonRijBrug;
import nl.qualero.guhs.feature.vadsrijk.party.Wachtrijen;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepConfig;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepRol;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepVulling;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkDungeonNepGameTests {
    @GuhTest(template = "empty", batch = "vadsrijk_dungeon_nep", timeoutTicks = 200)
    public static void nepVultRijEnStart(GameTestHelper helper) {
        // k supplies the id used for every queue, check and instance lookup below, and the box
        // that bevat tests the player's position against.
        var k = VadsrijkDungeonGameTests.opzet(helper);
        DungeonDeurData.Deur d = DungeonDeur.hoofd(k.id());
        ServerPlayer p = VadsrijkDungeonGameTests.speler(helper, d);
        // TEST stays on for the whole test and is set back to null in finally. The two wisAlles
        // calls drop nep-spelers and fill state left by earlier tests, so the counts of 3 below
        // are exact.
        NepConfig.TEST = true;
        NepSpelers.wisAlles();
        NepVulling.wisAlles();
        NepSpelers.zetStand(p.getUUID(), true);
        DungeonRij.zetGeenNpcVulling(p, false);

        // The checks run 3 ticks later, inside try/finally, so the static flags and the
        // nep-spelers are cleared even when an assertion throws.
        helper.runAfterDelay(3L, () -> {
            try {
                helper.assertTrue(Wachtrijen.DUNGEON instanceof DungeonRijBrug,
                        "the party side is coupled to w-grot's queue");
                MinecraftServer s = helper.getLevel().getServer();
                helper.assertTrue(DungeonRij.inRij(p, k.id()), "into the queue");
                // The tick calls take explicit times, so the fill timer is measured from this base
                // and not from the server clock. At t0 + VUL_TICKS - 20 the result is still 0, and
                // at t0 + VUL_TICKS it is 3, which puts the boundary exactly at VUL_TICKS.
                long t0 = 1_000_000L;
                // de wachttijd is nog niet om
                helper.assertTrue(NepVulling.tick(s, t0, false) == 0, "no fill right away");
                helper.assertTrue(NepVulling.tick(s, t0 + NepVulling.VUL_TICKS - 20L, false) == 0,
                        "no fill before the timeout");
                helper.assertTrue(DungeonRij.rijGrootte(k.id()) == 1, "still 1 in the queue");
                // na de timeout: de nep-spelers vullen de rij
                int erbij = NepVulling.tick(s, t0 + NepVulling.VUL_TICKS, false);
                helper.assertTrue(erbij == 3, "3 nep-spelers fill the queue after the timeout: " + erbij);
                DungeonRij.Check c = DungeonRij.CHECKS.get(k.id());
                helper.assertTrue(c != null && c.leden.size() == 4,
                        "a ready check for 1 player + 3 nep-spelers");
                // de echte speler accepteert; de start 20 ticks erna
                DungeonRij.antwoord(p, true);
                // The start time comes from the check itself, so the tick lands 20 ticks after the
                // check's own start whatever t0 was.
                DungeonRij.tickRij(s, c.start + 20L);
                DungeonRij.Instantie i = DungeonRij.instantie(k.id());
                helper.assertTrue(i != null && i.leden.contains(p.getUUID()),
                        "the group went in; the dungeon is the player's group");
                helper.assertTrue(DungeonRij.CHECKS.isEmpty() && DungeonRij.rijGrootte(k.id()) == 0,
                        "check done, queue empty");
                helper.assertTrue(k.bevat(p.getX(), p.getY(), p.getZ()), "the player is in the dungeon");
                // de nep-spelers kwamen mee, dicht bij de speler
                List<NepSpeler> binnen = NepSpelers.alle().stream().filter(n -> k.id().equals(n.dungeon)).toList();
                helper.assertTrue(binnen.size() == 3, "3 nep-spelers came along: " + binnen.size());
                Set<NepRol> rollen = EnumSet.noneOf(NepRol.class);
                for (NepSpeler n : binnen) {
                    rollen.add(n.rol());
                    helper.assertTrue(p.getUUID().equals(n.eigenaar), "companion of the player");
                    helper.assertTrue(n.distanceTo(p) < 4, "next to the player");
                }
                // de rol van de eigen klasse van de speler telt mee
                for (NepRol r : NepRol.values()) {
                    if (r.klasse.equals(Spelers.data(p).klasse)) {
                        rollen.add(r);
                    }
                }
                helper.assertTrue(rollen.contains(NepRol.TANK) && rollen.contains(NepRol.HELER),
                        "the missing roles first: " + rollen);
                // de opruiming van w-grot laat de nep-spelers van deze dungeon staan
                DungeonRij.uitzetten(helper.getLevel(), Dungeons.van(k.id()));
                helper.assertTrue(NepSpelers.alle().stream().filter(n -> k.id().equals(n.dungeon) && n.isAlive())
                        .count() == 3, "w-grot's clean-up leaves the nep-spelers alone");
                helper.succeed();
            } finally {
                // Nep state is cleared before the shared clean-up of the dungeon and player.
                NepSpelers.wisAlles();
                NepVulling.wisAlles();
                NepConfig.TEST = null;
                VadsrijkDungeonGameTests.opruimen(helper, k, p);
            }
        });
    }
}
