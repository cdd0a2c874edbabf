/*
 * Game tests in the vadsrijk_grotten batch that check the cave feature from two sides. The data
 * test walks every cave in GrotData.ALLE and checks that its POIs, biome, area, puzzle, Ambacht
 * groups, spawners, cave run and sound bed all agree across modules. The player test drives a mock
 * player through the zwamgrot by firing the area-entry and defeat hooks directly, then checks the
 * treasure lock and the completion count. It clears the player's "grotten" and solved-puzzle data
 * before and after, so leftovers from other runs cannot pass or fail it.
 */
package nl.qualero.guhs.feature.vadsrijk.grotten;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.biomen.VadsrijkBiomen;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.Kerkers;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.puzzels.PuzzelDef;
import nl.qualero.guhs.feature.vadsrijk.puzzels.Puzzels;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkGrottenGameTests {
    /**
     * Both tests share this batch name.
     */
    private static final String BATCH = "vadsrijk_grotten";

    /** De grot-data: vijf grotten in vijf zones, elk met een compleet POI-stel binnen hun gebied. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void data(GameTestHelper helper) {
        helper.assertTrue(GrotData.ALLE.size() == 5, "five caves");
        // Collects each cave's zone for the coverage check after the loop.
        Set<Integer> zones = new HashSet<>();
        // Called before any Gebieden.op lookup below; its return value is discarded.
        Grotten.gebieden();
        for (GrotData.Grot g : GrotData.ALLE) {
            zones.add(g.zone());
            // Each key must exist on the cave and under the global id built as "grot_" + id + "_"
            // + key, e.g. grot_zwamgrot_hal.
            for (String k : List.of("ingang", "binnen", "hal", "puzzel", "elite", "schat", "amb_1", "amb_2")) {
                helper.assertTrue(g.plek(k) != null, g.id() + ": POI " + k);
                helper.assertTrue(Grotten.plek("grot_" + g.id() + "_" + k) != null, g.id() + ": POI id grot_" + g.id() + "_" + k);
            }
            // De binnen-POI's vallen in de grotdoos, het grot-biome en het grot-gebied.
            for (String k : List.of("binnen", "hal", "elite", "schat")) {
                BlockPos b = g.plek(k);
                // The +0.5 offsets test the centre of the block, not its corner.
                helper.assertTrue(g.bevat(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5), g.id() + ": " + k + " inside the cave box");
                helper.assertTrue(VadsrijkBiomen.id(b.getX(), b.getY(), b.getZ()).equals(g.biome()),
                        g.id() + ": the biome at " + k);
                Gebieden.Gebied a = Gebieden.op(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5);
                helper.assertTrue(a != null && a.id().equals(Grotten.gebiedId(g)),
                        g.id() + ": the area at " + k + " = " + (a == null ? null : a.id()));
            }
            // 40 blokken boven de hal hoort niet meer bij het grot-gebied.
            BlockPos boven = g.plek("hal").above(40);
            // Only the cave's own area is rejected here: null or any other area passes.
            Gebieden.Gebied a = Gebieden.op(boven.getX() + 0.5, boven.getY(), boven.getZ() + 0.5);
            helper.assertTrue(a == null || !a.id().equals(Grotten.gebiedId(g)), g.id() + ": 40 blocks up is not the cave any more");
            PuzzelDef d = Puzzels.def(Grotten.puzzelId(g));
            helper.assertTrue(d != null, g.id() + ": its puzzle " + Grotten.puzzelId(g));
            // The puzzle anchor must resolve to exactly the cave's "puzzel" POI.
            helper.assertTrue(d.anker().punt() != null && d.anker().punt().equals(g.plek("puzzel")),
                    g.id() + ": the puzzle anchor resolves");
            // Twee Ambacht-groepen per grot, elk met een anker.
            int groepen = 0;
            for (AmbachtPlekken.Groep gr : AmbachtPlekken.GROEPEN) {
                // The trailing underscore in the prefix keeps one cave from claiming groups of
                // another cave whose id starts with the same letters.
                if (gr.poi().startsWith("grot_" + g.id() + "_")) {
                    groepen++;
                    helper.assertTrue(gr.anker() != null, gr.id() + ": anchor");
                }
            }
            helper.assertTrue(groepen == 2, g.id() + ": two Ambacht groups, got " + groepen);
            // The elite spawner id uses the same "grot:<id>#elite" form that the player test puts
            // on the mob.
            helper.assertTrue(Spawners.van("grot:" + g.id() + "#elite") == null, g.id() + ": no free elite spawner (the run spawns it)");
            helper.assertTrue(Kerkers.van(g.id()) != null, g.id() + ": a cave run");
            // Geluid: in de hal klinkt het grot- of wortel-bed.
            BlockPos h = g.plek("hal");
            GeluidPlan.Streek s = GeluidPlan.streekOp(h.getX() + 0.5, h.getY() + 0.5, h.getZ() + 0.5);
            helper.assertTrue(s != null && (s.bed().equals("grot") || s.bed().equals("wortel")), g.id() + ": the cave sound bed");
        }
        // With five caves, equality with {1..5} means exactly one cave per zone.
        helper.assertTrue(zones.equals(Set.of(1, 2, 3, 4, 5)), "one cave in every zone " + zones);
        helper.succeed();
    }

    /**
     * De speler-kant: ontdekt op entree, de schat alleen NA de puzzel, de eliteslag markeert, de
     * voortgangsbalk telt vier van de vijf dingen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void spelerKant(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        GrotData.Grot g = Grotten.grot("zwamgrot");
        // Starts from a clean slate, since earlier tests may have left cave flags or solved
        // puzzles on the mock player.
        Spelers.data(p).extra.remove("grotten");
        Spelers.data(p).extra("puzzels").remove("opgelost");

        // 1) ontdekt bij de GEBIED_BETREDEN-entree.
        Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, Grotten.gebiedId(g)));
        helper.assertTrue(Grotten.heeft(p, g, "ontdekt"), "discovered on entering the area");
        // 2) de schat gaat NIET open vóór de puzzel…
        helper.assertFalse(Grotten.schat(p, g, false), "locked without the puzzle");
        helper.assertFalse(Grotten.heeft(p, g, "schat"), "nothing given while locked");
        // …en wel erna.
        CompoundTag opgelostTag = new CompoundTag();
        // A puzzle counts as solved through a boolean keyed by its puzzle id inside the "opgelost"
        // compound.
        opgelostTag.putBoolean(Grotten.puzzelId(g), true);
        Spelers.data(p).extra("puzzels").put("opgelost", opgelostTag);
        helper.assertTrue(Grotten.schat(p, g, false), "open after the puzzle");
        // A second open returns false, so the treasure is handed out once.
        helper.assertFalse(Grotten.schat(p, g, false), "only once");
        // 3) de eliteslag markeert (synthetisch verslagen).
        VadsrijkMob m = (VadsrijkMob) ((EntityType<?>) WezensRegistry.ZWAMWACHTER.get()).create(helper.getLevel(), EntitySpawnReason.SPAWNER);
        helper.assertTrue(m != null, "elite mob");
        m.spawner = "grot:zwamgrot#elite";                  // de elite-spawner van de zwamgrot
        m.snapTo(p.getX(), p.getY(), p.getZ(), 0, 0);
        // Sends a defeat event for the mob, with the player as the only entry in its set.
        Haken.VERSLAGEN.forEach(h -> h.accept(new Haken.Verslagen(m, Set.of(p))));
        helper.assertTrue(Grotten.heeft(p, g, "elite"), "elite marked");
        // 4) de categorie heeft 5 dingen, waarvan er nu 4 tellen (de grotbaas nog niet).
        Voltooiing.Categorie c = Grotten.categorie(1);
        helper.assertTrue(c.dingen().size() == 5, "5 entries for the zone-1 cave (U-GROTKERKER: + grotbaas verslagen)");
        // Five entries, of which four are done at this point.
        helper.assertTrue(Voltooiing.tel(p, c).klaar() == 4, "4 counted (the boss not yet), got " + Voltooiing.tel(p, c).klaar());

        // Removes the same state again so later tests start clean.
        Spelers.data(p).extra.remove("grotten");
        Spelers.data(p).extra("puzzels").remove("opgelost");
        helper.succeed();
    }
}
