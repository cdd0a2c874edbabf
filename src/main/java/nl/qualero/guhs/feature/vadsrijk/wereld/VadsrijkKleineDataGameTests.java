/*
 * Game tests that check a few fixed data points: map spots for the ice cave and the Schuilnest
 * room, and the text and completion action of one quest. Each test reads positions or translations
 * through static lookups, asserts on them with the helper, and calls succeed at the end. A failed
 * assertion throws, so the test stops before succeed. They build nothing in the world, so they run
 * on the empty template.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;

import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensPlekken;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Kleine controles op plekken en teksten in de data.
 */
public class VadsrijkKleineDataGameTests {
    /**
     * Batch name passed to the annotation of each of the three tests in this class.
     */
    private static final String BATCH = "vadsrijk_kleinedata";

    /**
     * De ingang van de ijsgrot ligt op de koepel, naast het dakgat, en niet
     * bij de tunnelmond ernaast.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void ijsgrotIngangIsHetDakgat(GameTestHelper helper) {
        BlockPos grot = Z2WereldPlekken.plek("geheim_ijsgrot");
        BlockPos ingang = Z2WereldPlekken.plek("geheim_ijsgrot_ingang");
        // The null check comes first because the asserts below dereference both positions. A
        // missing spot fails here with a readable message instead of a NullPointerException.
        helper.assertTrue(grot != null && ingang != null,
                "both IJsgrot spots are on the zone-2 map");
        // Checks each horizontal axis on its own, so the entrance must lie in a square of radius 3
        // around the cave spot. For example, 2 east and 3 north passes, but 4 west fails.
        helper.assertTrue(Math.abs(ingang.getX() - grot.getX()) <= 3
                        && Math.abs(ingang.getZ() - grot.getZ()) <= 3,
                "the entrance is on the dome (next to the roof hole), not the tunnel mouth west of it: "
                        + ingang.toShortString());
        // Height is checked separately. With the cave spot at y 60, the entrance needs y 68 or
        // higher.
        helper.assertTrue(ingang.getY() >= grot.getY() + 8,
                "the entrance stands on top of the dome: " + ingang.toShortString());
        helper.succeed();
    }

    /**
     * Alle Schuilnest-plekken (de leider incluis) liggen binnen de kamerdoos
     * en staan op de kamervloer; de gevechtsplekken gebruiken de kaartplekken.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void schuilnestOpDeVloer(GameTestHelper helper) {
        // The two corners span the room box, and every spot in the loop is compared with both of
        // them inclusively.
        BlockPos min = Z5WereldPlekken.plek("z5w_schuilnest_min");
        BlockPos max = Z5WereldPlekken.plek("z5w_schuilnest_max");
        helper.assertTrue(min != null && max != null, "the Schuilnest room box is on the zone-5 map");
        for (String id : List.of("z5w_schuilnest", "z5w_schuilnest_aankomst",
                "z5w_schuilnest_uitluik", "z5w_leider_meestervermommer")) {
            BlockPos b = Z5WereldPlekken.plek(id);
            // Null check before the bounds test, so a spot that is missing from the map fails with
            // its own id.
            helper.assertTrue(b != null, id + " is on the zone-5 map (no fallback number)");
            helper.assertTrue(b.getX() >= min.getX() && b.getX() <= max.getX()
                            && b.getZ() >= min.getZ() && b.getZ() <= max.getZ(),
                    id + " lies inside the room: " + b.toShortString());
            // On the floor means exactly the min corner's Y, not anywhere between min and max Y.
            helper.assertTrue(b.getY() == min.getY(),
                    id + " stands on the room's floor (y " + min.getY() + "): " + b.toShortString());
        }
        // Pins the floor height itself, so moving the whole room fails here even if every spot
        // moves with it.
        helper.assertTrue(186 == min.getY(), "NEST_Y is the room's stand height: 186");
        // Compares the constants in Z5WezensPlekken with the map lookups by equals, so both
        // sources must give the same coordinates.
        helper.assertTrue(Z5WezensPlekken.SCHUILNEST.equals(Z5WereldPlekken.plek("z5w_schuilnest"))
                        && Z5WezensPlekken.NEST_AANKOMST.equals(Z5WereldPlekken.plek("z5w_schuilnest_aankomst")),
                "the combat slice uses the map spots");
        helper.succeed();
    }

    /**
     * Het oude quest-id rijdier_hoedhupper is de Wolkenschaapje-quest; de
     * titel en de sterrenveld-aanwijzing noemen de oude naam niet meer.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void wolkenschaapjeQuestMetOudeId(GameTestHelper helper) {
        // Looks the quest up by its old id. Its completion action must be exactly this string.
        Quest q = Quests.van("rijdier_hoedhupper");
        helper.assertTrue(q != null && q.actieKlaar().equals("rijdier:wolkenschaapje"),
                "the old id is the Wolkenschaapje return quest");
        Language t = Language.getInstance();
        // A missing key returns the default, and the isEmpty check below rejects it, so a missing
        // title cannot pass the contains checks.
        String titel = t.getOrDefault("vadsrijk.npc.q.rijdier_hoedhupper.titel", "");
        // Lowercasing catches the old names in any casing, in both the Dutch and English form.
        helper.assertTrue(!titel.isEmpty() && !titel.toLowerCase().contains("hoedhupper")
                        && !titel.toLowerCase().contains("hat hopper"),
                "its title names the sheep: " + titel);
        String hint = t.getOrDefault("vadsrijk.puzzels.p.z1_sterrenveld.aanwijzing", "").toLowerCase();
        helper.assertTrue(!hint.isEmpty() && !hint.contains("hoedhupper") && !hint.contains("hat hopper"),
                "no Hoedhupper in the star field clue: " + hint);
        helper.succeed();
    }
}
