/*
 * Game tests for steps 0 to 4 of the recipe line, in batch "einde2_sp_d1_start" on an empty
 * template. The grill test first runs GrillSpel's rules with no level, then a Bakken game in the
 * level through its end. The other test covers bubble ownership, double hiring, which slice owns
 * small talk at each step, hints, cutscene translations and reading the letter. Each test makes
 * survival mock players, sets their step with SpVerhaalDev.zetTot, and calls weg before succeed.
 */
package nl.qualero.guhs.feature.einde2.spd1start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.taal.NlTekst;

/** Game tests for the start of the sponsguh recipe line: the grill game, the bubble letter
 * and the job interview. */
public class E2SpD1StartGameTests {
    private static final String BATCH = "einde2_sp_d1_start";
    private static final String EMPTY = "empty";

    /**
     * Mock players are forced into survival mode.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /**
     * Clears the Bakken, Bubbelbrief and StapHint state, wipes the recipe line and every E2
     * chapter, then removes each player from the level.
     */
    private static void weg(GameTestHelper helper, ServerPlayer... spelers) {
        for (ServerPlayer q : spelers) {
            Bakken.vergeet(q.getUUID());
            Bubbelbrief.vergeet(q.getUUID());
            StapHint.vergeet(q.getUUID());
            SpVerhaalDev.wis(q);
            for (String l : E2Verhaal.HOOFDSTUKKEN) {
                E2VerhaalDev.wis(q, l);
            }
            helper.getLevel().removePlayerImmediately(q, Entity.RemovalReason.DISCARDED);
        }
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void einde2SpD1StartGrill(GameTestHelper helper) {
        // The order logic on its own, without a level.
        GrillSpel r = new GrillSpel(0);
        List<GrillSpel.Deel> eerste = r.bestelling();
        helper.assertTrue(r.leg(eerste.get(0)) == GrillSpel.Uitslag.GOED && r.gelegd() == 1,
                "the first bun goes on");
        // Picks a part that cannot be the expected one: order 1's second part is BURGER, so AUGURK
        // is used.
        GrillSpel.Deel fout = eerste.get(1) == GrillSpel.Deel.AUGURK ? GrillSpel.Deel.KAAS : GrillSpel.Deel.AUGURK;
        helper.assertTrue(r.leg(fout) == GrillSpel.Uitslag.FOUT && r.gelegd() == 0 && r.klaar() == 0 && r.fouten() == 1,
                "a wrong part: the burger flops, this order starts over, nothing else changes");
        // Each order's last part returns BESTELLING_KLAAR, except in the fifth order, where it
        // returns ALLES_KLAAR; order 1, for example, gives GOED, GOED, then BESTELLING_KLAAR.
        for (int i = 0; i < GrillSpel.AANTAL; i++) {
            List<GrillSpel.Deel> b = r.bestelling();
            for (int j = 0; j < b.size(); j++) {
                GrillSpel.Uitslag u = r.leg(b.get(j));
                GrillSpel.Uitslag verwacht = j < b.size() - 1 ? GrillSpel.Uitslag.GOED
                        : i < GrillSpel.AANTAL - 1 ? GrillSpel.Uitslag.BESTELLING_KLAAR : GrillSpel.Uitslag.ALLES_KLAAR;
                helper.assertTrue(u == verwacht, "order " + (i + 1) + " part " + (j + 1) + ": " + u + ", expected " + verwacht);
            }
            helper.assertTrue(r.klaar() == i + 1, "orders done: " + r.klaar());
        }
        // Once all orders are done, leg returns NIETS and changes nothing.
        helper.assertTrue(r.allesKlaar() && r.leg(GrillSpel.Deel.BROODJE) == GrillSpel.Uitslag.NIETS,
                "five orders: the game is won");
        // The constructor keeps a count between 0 and AANTAL, so 2 stays 2.
        helper.assertTrue(new GrillSpel(2).klaar() == 2, "after a break the orders done stay done");

        // The game in a level: crates, a wrong part, the counter, the end.
        ServerPlayer p = speler(helper);
        SpVerhaalDev.zetTot(p, "sponsguh_recept", 4);
        BlockPos gs = helper.absolutePos(new BlockPos(3, 2, 3));
        p.snapTo(gs.getX() + 0.5, gs.getY(), gs.getZ() + 0.5);
        List<BlockPos> kratten = new ArrayList<>();
        // The crate offsets are truncated to whole blocks by the int casts.
        for (Vec3 k : Bakken.KRATTEN_REL) {
            kratten.add(gs.offset((int) k.x, (int) k.y, (int) k.z));
        }
        Bakken.Spel s = Bakken.start(p, helper.getLevel(), gs, kratten);
        helper.assertTrue(s != null && Bakken.bezig(p) && SpVerhaal.RECEPT_LIJN.sleutel(p).equals("4_b"),
                "the game is on: the variant 4_b");
        // Counts temporary Interaction entities within 6 blocks whose "guhs_ring_alleen" tag holds
        // p's UUID; there should be one per Deel value, five in all.
        long dozen = helper.getLevel().getEntitiesOfClass(Interaction.class, new AABB(gs).inflate(6.0),
                e -> D1Tijdelijk.is(e) && p.getUUID().toString().equals(e.getPersistentData().getStringOr("guhs_ring_alleen", ""))).size();
        helper.assertTrue(dozen == GrillSpel.Deel.values().length, "five crates to click, seen by this player only (" + dozen + ")");

        GrillSpel.Deel eersteDeel = s.regels.volgende();
        helper.assertTrue(Bakken.leg(p, eersteDeel == GrillSpel.Deel.AUGURK ? GrillSpel.Deel.KAAS : GrillSpel.Deel.AUGURK)
                        == GrillSpel.Uitslag.FOUT && s.regels.klaar() == 0 && SpVerhaal.RECEPT_LIJN.teller(p, "sp_d1_start_besteld") == 0
                        && SpVerhaal.stap(p, "sponsguh_recept") == 4,
                "a wrong part: nothing counted, the step stays");

        // maakBestelling must succeed for each of the five orders in turn.
        for (int i = 0; i < GrillSpel.AANTAL; i++) {
            helper.assertTrue(Bakken.maakBestelling(p), "order " + (i + 1) + " can be made");
        }
        helper.assertTrue(s.klaar && SpVerhaal.RECEPT_LIJN.teller(p, "sp_d1_start_beste_tijd") > 0,
                "five orders: done, with a time as a score");
        // The second afronden call checks that finishing again leaves the step at 5.
        Bakken.afronden(p);
        helper.assertTrue(SpVerhaal.stap(p, "sponsguh_recept") == 5,
                "after the end scene the line is at step 5");
        helper.assertTrue(Bakken.spel(p) == null && SpVerhaal.RECEPT_LIJN.teller(p, "sp_d1_start_besteld") == 0,
                "the game's things and its counter are gone");
        // Finishing a second time does not move the step again.
        Bakken.afronden(p);
        helper.assertTrue(SpVerhaal.stap(p, "sponsguh_recept") == 5,
                "the step moves on once");

        weg(helper, p);
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
    public static void einde2SpD1StartBriefEnBaan(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ServerPlayer q = speler(helper);
        SpVerhaalDev.zetTot(p, "sponsguh_recept", 0);
        SpVerhaalDev.zetTot(q, "sponsguh_recept", 0);

        // The bubble letter: personal, popped only by its owner.
        helper.assertTrue(Bubbelbrief.zetNu(p) && Bubbelbrief.heeft(p) && !Bubbelbrief.heeft(q),
                "p has a bubble, q not");
        Interaction knop = Bubbelbrief.knop(p);
        helper.assertTrue(knop != null && p.getUUID().toString().equals(knop.getPersistentData().getStringOr("guhs_ring_alleen", "")),
                "only p sees it");
        // klik returns false for q, because the knop belongs to p.
        helper.assertTrue(!E2SpD1StartFeature.klik(q, knop) && Bubbelbrief.heeft(p), "q's click is not taken");
        helper.assertTrue(E2SpD1StartFeature.klik(p, knop) && !Bubbelbrief.heeft(p), "p's click pops it");

        // The job interview: hired twice still gives step 4 and one cap.
        SpVerhaalDev.zetTot(q, "sponsguh_recept", 3);
        D1Stad.aangenomen(q);
        D1Stad.aangenomen(q);
        int petjes = GuhQuests.count(q, ModItems.clothingItem(GuhClothes.SPONSGUH_KNABBELPETJE));
        helper.assertTrue(SpVerhaal.stap(q, "sponsguh_recept") == 4 && petjes == 1,
                "hired: step 4 and one cap (" + petjes + ")");

        // Step 2's small talk belongs to this slice; step 3's stays with sp_zij.
        SponsguhWezen sandy = E2SponsguhFeature.SANDY_GUH.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        helper.assertTrue(sandy != null && sandy.cast() == Cast.SANDY_GUH, "a Sandy-guh");
        SpVerhaalDev.zetTot(q, "sponsguh_recept", 2);
        // At step 2, D1Stad.klik takes Sandy-guh's click; at step 3 it returns false.
        helper.assertTrue(D1Stad.klik(sandy, q), "step 2: Sandy-guh's small talk is this slice's");
        SpVerhaalDev.zetTot(q, "sponsguh_recept", 3);
        helper.assertTrue(!D1Stad.klik(sandy, q), "step 3: Sandy-guh is sp_zij's");
        // Every cast in D1Stad.PRAAT needs a small-talk key with Dutch text at steps 1 and 4.
        for (Cast c : D1Stad.PRAAT) {
            for (int stap : new int[]{1, 4}) {
                String key = D1Stad.praat(c, stap, sandy);
                helper.assertTrue(key != null && NlTekst.has(key), "small talk of " + c + " at step " + stap + ": " + key);
            }
        }

        // Every step is real and has a hint.
        for (int s = 0; s <= 4; s++) {
            helper.assertTrue(SpStappen.isEcht("sponsguh_recept", s) && StapHint.hint("sponsguh_recept", s) != null,
                    "step " + s + ": real, with a hint");
        }

        // Every cutscene text has a Dutch translation.
        for (Cutscene sc : D1Scenes.ALLE) {
            helper.assertTrue(NlTekst.has(sc.titelKey()), "the title of " + sc.id());
            for (var z : sc.zinnen()) {
                helper.assertTrue(NlTekst.has(sc.tekstKey(z.key())), "the line " + sc.id() + "." + z.key());
                // A speaker passes when it is empty, is an actor of the scene, or has a "naam."
                // text key.
                helper.assertTrue(z.spreker().isEmpty() || sc.acteur(z.spreker()) != null
                        || NlTekst.has(sc.tekstKey("naam." + z.spreker())), "the speaker of " + sc.id() + "." + z.key());
            }
        }

        // Reading the letter moves only p on, and only once.
        helper.assertTrue(SpVerhaal.stap(p, "sponsguh_recept") == 0,
                "during the scene p is still at step 0");
        // gelezen is called twice to check that the step moves only once and that q stays at step
        // 3.
        Bubbelbrief.gelezen(p);
        Bubbelbrief.gelezen(p);
        helper.assertTrue(SpVerhaal.stap(p, "sponsguh_recept") == 1
                        && SpVerhaal.stap(q, "sponsguh_recept") == 3,
                "after the scene brief only p is at step 1, once");

        weg(helper, p, q);
        helper.succeed();
    }
}
