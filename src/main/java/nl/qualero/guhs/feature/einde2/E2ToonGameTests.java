/*
 * Spawns each display row of Einde2Toon in an empty test structure and checks its count, its state
 * and its cleanup, first one group at a time and then all groups together. einde2Toon force-loads
 * the chunks under the rows. wachtTot then polls once per tick until Bewoners reports the area
 * loaded, after which toon runs the checks. Expected counts come from CastTabellen, Wezens, Cast,
 * GeestToon and Einde2Toon's own lists, and rij finds what is on display by its entity tag. Each
 * group is removed with weg before the next is shown, so rij only ever sees one group, and the
 * forced chunks are released just before success.
 */
package nl.qualero.guhs.feature.einde2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.castschurk.Wezens;
import nl.qualero.guhs.feature.einde2.castvolk.E2CastVolkFeature;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestToon;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.gametest.GuhTest;

/** Controleert dat Einde2Toon alles toont: de juiste aantallen, stil en onkwetsbaar, en weer
 *  netjes opgeruimd. Eerst elke rij apart, daarna alle rijen samen. */
public class E2ToonGameTests {

    private static final String BATCH = "einde2_toon";

    /**
     * The 400-tick timeout leaves room for up to 300 ticks of waiting for entities, plus the
     * checks and the final 2-tick delay.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void einde2Toon(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));

        // Houd de chunks van de rijen geladen zolang de test loopt.
        List<ChunkPos> vast = new ArrayList<>();
        // Shifting block coordinates right by 4 gives chunk coordinates and floors for negative
        // values as well; for at.x = 100 the x range runs from 20>>4 = 1 to 180>>4 = 11. The box
        // reaches 80 blocks to either side in x and from 8 behind to 240 ahead in z, the same box
        // as gebied below.
        for (int cx = (at.getX() - 80) >> 4; cx <= (at.getX() + 80) >> 4; cx++) {
            for (int cz = (at.getZ() - 8) >> 4; cz <= (at.getZ() + 240) >> 4; cz++) {
                // Only chunks whose forced flag this call switched on are recorded, so chunks that
                // were already forced are not released at the end.
                if (level.setChunkForced(cx, cz, true)) {
                    vast.add(new ChunkPos(cx, cz));
                }
            }
        }

        // Geen vaste wachttijd: kijk pas als de entities in het gebied geladen zijn.
        AABB gebied = new AABB(at.getX() - 80, at.getY(), at.getZ() - 8,
                at.getX() + 80, at.getY() + 1, at.getZ() + 240);
        // Polls for up to 300 ticks, and toon runs on the first tick the area counts as loaded.
        wachtTot(helper, () -> Bewoners.geladen(level, gebied), 300, () -> toon(helper, level, at, vast));
    }

    /** Voert dan uit zodra klaar waar is; faalt als dat na ticks ticks nog niet zo is. */
    private static void wachtTot(GameTestHelper helper, BooleanSupplier klaar,
            int ticks, Runnable dan) {
        // Checks klaar now, and otherwise reschedules itself one tick later with one tick fewer
        // left, so it fails after ticks + 1 checks if klaar stays false; with ticks 0 it checks
        // once and then fails straight away.
        if (klaar.getAsBoolean()) {
            dan.run();
        } else if (ticks <= 0) {
            helper.fail("the forced chunks of the rows never loaded their entities");
        } else {
            helper.runAfterDelay(1L, () -> wachtTot(helper, klaar, ticks - 1, dan));
        }
    }

    /**
     * Builds the expected size of each group, then for each group shows it, checks its count and
     * state, runs the extra volk and schurk checks, and removes it; finally it shows and removes
     * all groups at once.
     */
    private static void toon(GameTestHelper helper, ServerLevel level, BlockPos at, List<ChunkPos> vast) {
        int team = CastTabellen.kinds(CastTabellen.Groep.TEAM).size();
        int volk = 0;
        int schurk = 0;
        // Starts at one before the Cast looks are added, so the expected sponsguh row holds one
        // entity more than the sum over Cast.
        int sponsguh = 1;
        for (GuhNpcEntity.Kind k : CastTabellen.kinds(CastTabellen.Groep.VOLK)) {
            // A kind with mix 0 or less still counts as one entity, and a kind with mix 3 counts
            // three, one per mix set.
            volk += Math.max(1, CastTabellen.mix(k));
        }
        for (GuhNpcEntity.Kind k : CastTabellen.kinds(CastTabellen.Groep.SCHURK)) {
            schurk += Math.max(1, CastTabellen.mix(k));
        }
        // Castschurk heeft ook wezens tussen de cast
        int wezens = 0;
        for (Wezens w : Wezens.values()) {
            wezens += Math.max(1, w.soorten);
        }
        // The creatures count towards schurk because they stand in that row, and creaturen keeps
        // their total for the distinct-look check further down.
        schurk += wezens;
        int creaturen = wezens;
        for (Cast c : Cast.values()) {
            sponsguh += Math.max(1, c.soorten);
        }

        Map<String, Integer> verwacht = new HashMap<>();
        verwacht.put("team", team);
        verwacht.put("volk", volk);
        verwacht.put("schurk", schurk);
        verwacht.put("sponsguh", sponsguh);
        // One more than the two lists together.
        verwacht.put("wezens", Einde2Toon.WEZENS.size() + Einde2Toon.BIOMEGUHS.size() + 1);
        verwacht.put("geest", GeestToon.aantal());
        verwacht.put("verhaal", Einde2Toon.VERHAAL.size());

        for (String groep : Einde2Toon.GROEPEN) {
            int n = Einde2Toon.toon(level, at, Direction.SOUTH, List.of(groep));
            // The shown count must match both this test's own tally and Einde2Toon.aantal, so a
            // drift in either one is caught.
            helper.assertTrue(n == verwacht.get(groep) && n == Einde2Toon.aantal(List.of(groep)),
                    groep + ": everything stands: " + n + " of " + verwacht.get(groep));

            List<Entity> rij = rij(level);
            helper.assertTrue(rij.size() == n, groep + ": all of them are there: " + rij.size());
            for (Entity e : rij) {
                // A Mob must also have its AI switched off; other entities only need to be
                // invulnerable.
                helper.assertTrue(e.isInvulnerable() && (!(e instanceof Mob m) || m.isNoAi()),
                        groep + ": still and invulnerable: " + e);
            }

            // Elke mix-set van elke volk-soort moet in de rij staan
            if (groep.equals("volk")) {
                for (GuhNpcEntity.Kind kind : CastTabellen.kinds(CastTabellen.Groep.VOLK)) {
                    int mix = CastTabellen.mix(kind);
                    if (mix <= 0) {
                        continue;
                    }
                    Set<Integer> sets = new HashSet<>();
                    for (Entity e : rij) {
                        if (e instanceof GuhNpcEntity npc && npc.getKind() == kind) {
                            // mixSet maps an NPC's block position to a set for its kind, so mix
                            // distinct results prove that each set stood at least once; for mix 3
                            // the set must hold three distinct values.
                            sets.add(E2CastVolkFeature.mixSet(npc.blockPosition(), mix));
                        }
                    }
                    helper.assertTrue(sets.size() == mix, kind + ": every set is shown: " + sets);
                }
            }

            // Elk wezen moet er in elke soort staan
            if (groep.equals("schurk")) {
                Set<String> looks = new HashSet<>();
                for (Entity e : rij) {
                    if (e instanceof CastWezen w) {
                        // The key joins wie and soort into one string, so each distinct pairing
                        // counts once.
                        looks.add(w.wie() + w.soort());
                    }
                }
                helper.assertTrue(looks.size() == creaturen, "every creature in every look: " + looks.size());
            }

            // weg returns how many entities it removed, which must equal how many were shown;
            // removing them here keeps this group out of the next group's rij.
            int weg = Einde2Toon.weg(level);
            helper.assertTrue(weg == n, groep + ": weg takes them all: " + weg);
        }

        // En nu alles ineen
        int alles = Einde2Toon.toon(level, at, Direction.SOUTH, Einde2Toon.GROEPEN);
        // With all groups together there is no per-group tally, so the count is checked only
        // against aantal.
        helper.assertTrue(alles == Einde2Toon.aantal(Einde2Toon.GROEPEN), "alles: " + alles);
        int wegAlles = Einde2Toon.weg(level);
        helper.assertTrue(wegAlles == alles, "weg after alles: " + wegAlles + " of " + alles);

        // Wacht even tot de verwijderde entities echt weg zijn
        helper.runAfterDelay(2L, () -> {
            // The chunks are released only after this check, so the rows' area is still loaded
            // while it runs.
            helper.assertTrue(rij(level).isEmpty(), "nothing of the rows is left");
            for (ChunkPos chunk : vast) {
                level.setChunkForced(chunk.x(), chunk.z(), false);
            }
            helper.succeed();
        });
    }

    /** Alles wat nog van de rijen over is: levende entities met de toon-tag. */
    private static List<Entity> rij(ServerLevel level) {
        List<Entity> uit = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            // isAlive skips entities that were already removed but are still listed.
            if (e.isAlive() && e.entityTags().contains("guhs_einde2_toon")) {
                uit.add(e);
            }
        }
        return uit;
    }
}
