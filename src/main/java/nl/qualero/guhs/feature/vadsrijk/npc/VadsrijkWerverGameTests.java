/*
 * Two game tests in the vadsrijk_werver batch, each run with a mock player on an empty template.
 * The first places a sleeping portal block and checks that the werver NPC gates it: the portal
 * stays closed and asleep until the player has finished reading Wimpel's dialogue, while a
 * self-built portal passes at once. It also checks where Wimpel stands next to a portal. The
 * second checks that the three mount return quests open up without owning a mount, are tracked
 * only while pinned, and grant mounts when completed. Both reset the player state they touch at
 * the start and again at the end.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.wereld.PortaalBlok;
import nl.qualero.guhs.feature.vadsrijk.wereld.Portalen;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldRegistry;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests: het slapende portaal, Wimpels plek en de rijdier-quests zonder rijdier. */
public class VadsrijkWerverGameTests {

    /**
     * Both tests share this batch name.
     */
    private static final String BATCH = "vadsrijk_werver";

    @GuhTest(template = "empty", batch = BATCH)
    public static void portaalWachtOpWerver(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        // Clear the talked, woken and been-inside flags so the test starts as a player who has not
        // met Wimpel.
        d.gezien.remove("vr_npc_werver_gesproken");
        d.gezien.remove("vr_w_portaal_ontwaakt");
        d.gezien.remove("vr_w_binnen_geweest");

        // een slapend portaal neerzetten
        BlockPos pos = helper.absolutePos(new BlockPos(1, 2, 1));
        // The raw Property casts let setValue and getValue take WAKKER whatever its declared
        // generic type.
        BlockState slaapt = WereldRegistry.PORTAAL.get().defaultBlockState()
                .setValue(PortaalBlok.AXIS, Direction.Axis.X)
                .setValue((Property) PortaalBlok.WAKKER, false);
        // Flag 2 sends the change to clients without neighbour updates.
        helper.getLevel().setBlock(pos, slaapt, 2);

        helper.assertFalse(Werver.magDoor(p, helper.getLevel(), pos, false),
                "sleeping portal, no talk yet: closed");
        // Touching the portal before talking must neither wake the block nor set the woken flag
        // for this player.
        Portalen.aanraking(p, pos, slaapt);
        helper.assertFalse((Boolean) helper.getLevel().getBlockState(pos).getValue((Property) PortaalBlok.WAKKER),
                "the portal still sleeps");
        helper.assertFalse(d.gezien.contains("vr_w_portaal_ontwaakt"),
                "not woken by this player");
        // The last argument true marks the portal as self-built, which opens it even while it
        // sleeps and before any talk.
        helper.assertTrue(Werver.magDoor(p, helper.getLevel(), pos, true),
                "a self-built portal is always open");

        // Wimpel neerzetten; het gesprek telt pas na het lezen
        RijkGuh w = Werver.zet(helper.getLevel(),
                new Werver.Plek(helper.absolutePos(new BlockPos(3, 2, 3)), 0f, pos));
        helper.assertTrue(w != null && "werver".equals(w.npcId()),
                "Wimpel spawns outside the Vadsrijk");
        // Clicking only opens the dialogue; gesproken stays false until afronden finishes the
        // read.
        QuestMotor.klik(p, w);
        helper.assertFalse(Werver.gesproken(p), "only after reading");
        QuestMotor.afronden(p);
        helper.assertTrue(Werver.gesproken(p), "talked to Wimpel");

        helper.assertTrue(Werver.magDoor(p, helper.getLevel(), pos, false),
                "now the sleeping portal may wake");

        // de plek van Wimpel bij een portaal
        Werver.Plek pl = Werver.plek(new BlockPos(0, 64, 0), Direction.Axis.X,
                new BlockPos(0, 64, 20));
        helper.assertTrue(pl.stand().equals(new BlockPos(3, 64, 4))
                        && Math.abs(pl.yaw()) < 0.01, "spot in front (south): " + pl);

        // Remove the spawned NPC and the talked flag so later tests start without them.
        w.discard();
        d.gezien.remove("vr_npc_werver_gesproken");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void rijdierQuestsZonderRijdier(GameTestHelper helper) {
        // zonder rijdier staan de terug-quests toch open
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        Rijdieren.reset(p);
        Spelers.zetLevel(p, 25);

        Quest hert = Quests.van("rijdier_knuffelhert");
        Quest wolf = Quests.van("z2_rijdier_guhwolf");
        Quest schaap = Quests.van("rijdier_hoedhupper");
        helper.assertTrue(hert != null && wolf != null && schaap != null,
                "the three return quests exist");

        // alle voorwaarden behalve het rijdier zelf voltooien
        for (Quest q : new Quest[] {hert, wolf, schaap}) {
            // The "@rijdier" entry in na() is the own-a-mount condition and is skipped. Every
            // other prerequisite is accepted and then completed.
            for (String na : q.na()) {
                if (!na.equals("@rijdier")) {
                    Questlog.neemAan(p, Quests.van(na));
                    Questlog.voltooi(p, Quests.van(na));
                }
            }
        }
        // Reset again so the checks below run with no mount, whatever completing the prerequisites
        // granted.
        Rijdieren.reset(p);

        helper.assertTrue(!Rijdieren.heeftEen(p)
                        && Questlog.beschikbaar(p, hert) && Questlog.beschikbaar(p, wolf)
                        && Questlog.beschikbaar(p, schaap),
                "no mount needed: all three return quests are there");
        helper.assertTrue(RijdierQuests.teaser(p, schaap.gever()) == null
                        && RijdierQuests.teaser(p, hert.gever()) == null,
                "no teaser");
        // Merely available quests must not appear in the tracker lines.
        helper.assertTrue(NpcVolg.bouw(p).regels().stream().noneMatch(r ->
                        r.quest().equals(hert.id()) || r.quest().equals(wolf.id())
                                || r.quest().equals(schaap.id())),
                "available mount quests are not tracked by themselves");

        // aangenomen: pas gevolgd na vastzetten
        Questlog.neemAan(p, hert);
        helper.assertTrue(NpcVolg.bouw(p).regels().stream()
                        .noneMatch(r -> r.quest().equals(hert.id())),
                "accepted: still not tracked until pinned");
        // The choice with index 0 and the quest id toggles the pin. This first call pins, so the
        // line gains a beam target, and the identical call below unpins.
        NpcVolg.keuze(p, new NpcPayloads.VolgKeuze(0, hert.id()));
        helper.assertTrue(NpcVolg.bouw(p).regels().stream()
                        .anyMatch(r -> r.quest().equals(hert.id()) && r.doel().isPresent()),
                "pinned: tracked with a beam target");

        // een tweede keuze zet hem weer los
        NpcVolg.keuze(p, new NpcPayloads.VolgKeuze(0, hert.id()));
        helper.assertTrue(NpcVolg.bouw(p).regels().stream()
                        .noneMatch(r -> r.quest().equals(hert.id())),
                "unpinned: gone from the tracker");

        // afronden geeft de rijdieren
        QuestMotor.doeActie(p, hert.actieKlaar(), null);
        QuestMotor.doeActie(p, wolf.actieKlaar(), null);
        helper.assertTrue(Rijdieren.heeft(p, RijdierSoort.KNUFFELHERT)
                        && Rijdieren.heeft(p, RijdierSoort.GUHWOLF),
                "Knuffelhert + Guhwolf given");

        // Clear mounts and the quest log so no other test inherits this state.
        Rijdieren.reset(p);
        Questlog.wisAlles(p);
        helper.succeed();
    }
}
