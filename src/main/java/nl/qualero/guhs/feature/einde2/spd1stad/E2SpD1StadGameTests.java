/*
 * Two game tests walk steps 5 and 6 of the recipe line by calling D1Stad, Kwallen and Examen
 * directly, using a mock survival player. Each test sets D1Stad.PROEF before its checks and calls
 * opruimen in a finally block, so the static flags, the per-UUID memory and the story progress are
 * reset even when an assertion fails. The step 5 test covers the net, catching and the reward, and
 * the step 6 test checks the gate and collision rules on a made-up route before finishing the
 * step. It then checks the hints and the cutscene lengths.
 */
package nl.qualero.guhs.feature.einde2.spd1stad;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.einde2.zwevers.KruimelkwalEntity;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModItems;

public class E2SpD1StadGameTests {
    /**
     * Both tests share this batch.
     */
    private static final String BATCH = "einde2_sp_d1_stad";

    /**
     * Survival mode, so the tests run with the rules of a normal player.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /**
     * Resets the test switches, forgets Kwallen, Examen and hint memory for the player, wipes the
     * recipe line and every chapter, then removes the player from the level.
     */
    private static void opruimen(GameTestHelper helper, ServerPlayer p) {
        D1Stad.PROEF = false;
        Examen.PROEF_ROUTE = null;
        Kwallen.vergeet(p.getUUID());
        Examen.vergeet(p.getUUID());
        StapHint.vergeet(p.getUUID());
        SpVerhaalDev.wis(p);
        for (String l : E2Verhaal.HOOFDSTUKKEN) E2VerhaalDev.wis(p, l);
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    /**
     * Adds up counts over all non-equipment stacks: stacks of 2 and 1 of the item give 3.
     */
    private static int tel(ServerPlayer p, Item item) {
        int n = 0;
        for (ItemStack s : p.getInventory().getNonEquipmentItems())
            if (s.is(item)) n += s.getCount();
        return n;
    }

    /** Stap 5 van de receptlijn, begin tot eind: het net, de vangst en de beloning. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void spD1StadKwallen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        D1Stad.PROEF = true;
        try {
            // Shows that register has already marked both steps as real.
            helper.assertTrue(SpStappen.isEcht("sponsguh_recept", 5)
                            && SpStappen.isEcht("sponsguh_recept", 6),
                    "steps 5 and 6 are this slice's");
            // Puts the player on step 5 of the recipe line.
            SpVerhaalDev.zetTot(p, "sponsguh_recept", 5);
            Verhaallijn l = D1Stad.lijn();
            // Step 5 starts in the first half, with step key "5".
            helper.assertTrue(D1Stad.aanZet(p, 5) && l.sleutel(p).equals("5"),
                    "step 5, first half (to Patguh): " + l.sleutel(p));

            // Patguh praat, en het net komt.
            Kwallen.begin(p);
            // After the first talk, the net flag is set, the key becomes "5_b", and exactly one
            // net is in the inventory.
            helper.assertTrue(l.vlag(p, "sp_d1_stad_net") && l.sleutel(p).equals("5_b")
                            && tel(p, E2SpD1StadFeature.KWALLENNET.get()) == 1,
                    "after Patguh: the net, sleutel 5_b");
            // Nog een klik mag er geen erbij maken.
            Kwallen.begin(p);
            // Calling begin again must not hand out a second net.
            helper.assertTrue(tel(p, E2SpD1StadFeature.KWALLENNET.get()) == 1, "never a second net");

            // Een vangst, met het net in de hand.
            KruimelkwalEntity kwal = E2ZweversFeature.KRUIMELKWAL.get()
                    .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            helper.assertTrue(kwal != null, "a kwal");
            // Bottom centre of block (2, 2, 2) relative to the test structure.
            Vec3 bij = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2)));
            kwal.snapTo(bij.x, bij.y, bij.z, 0f, 0f);
            helper.getLevel().addFreshEntity(kwal);
            // The net must be in the main hand before the tap.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(E2SpD1StadFeature.KWALLENNET.get()));
            // One tap with the net catches the jellyfish, so the count becomes 1.
            helper.assertTrue(Kwallen.tik(p, kwal) && Kwallen.gevangen(p) == 1,
                    "a tap with the net: one in the jar");
            // Tapping the same jellyfish again is still handled, but the count stays 1.
            helper.assertTrue(Kwallen.tik(p, kwal) && Kwallen.gevangen(p) == 1,
                    "the same wild jelly again: still one");

            // Met een lege hand vang je niets.
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // A second jellyfish one block further along x, tapped with an empty hand.
            KruimelkwalEntity kwal2 = E2ZweversFeature.KRUIMELKWAL.get()
                    .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            kwal2.snapTo(bij.x + 1, bij.y, bij.z, 0f, 0f);
            helper.getLevel().addFreshEntity(kwal2);
            // Without the net the tap is not handled and the count stays 1.
            helper.assertTrue(!Kwallen.tik(p, kwal2) && Kwallen.gevangen(p) == 1,
                    "an empty hand catches nothing");
            // The test jellyfish are removed by hand before the counting part.
            kwal.discard();
            kwal2.discard();

            // Zeven gevangen is nog stap 5; de achtste sluit de stap af.
            for (int i = 2; i < 8; i++) Kwallen.tel(p);
            // The tap gave 1 and the six tel calls for i = 2 to 7 bring it to 7, still on step 5.
            helper.assertTrue(Kwallen.gevangen(p) == 7 && l.stap(p) == 5,
                    "seven: still step 5");
            // The eighth catch ends the step: step 6, net flag and counter cleared.
            Kwallen.tel(p);
            helper.assertTrue(l.stap(p) == 6 && !l.vlag(p, "sp_d1_stad_net")
                            && l.teller(p, "sp_d1_stad_kwallen") == 0,
                    "eight: step 6, the step's flag and counter gone");

            // De beloning.
            helper.assertTrue(tel(p, E2SponsguhFeature.KWALLENJAM.get()) == 3
                            && tel(p, ModItems.clothingItem(GuhClothes.SPONSGUH_BLOEMETJESBROEK)) == 1,
                    "the rewards: three kwallenjam and the bloemetjesbroek");
            // After the reward the player is in the first half of step 6.
            helper.assertTrue(l.sleutel(p).equals("6"), "step 6, first half (to juf Pufguh)");
        } finally {
            opruimen(helper, p);
        }
        helper.succeed();
    }

    /** Stap 6 van de receptlijn, begin tot eind: de poorten, de botsingen en de finish. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void spD1StadExamen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        D1Stad.PROEF = true;
        try {
            // De poort-regel, zonder een wereld te draaien: alleen in volgorde telt een poort.
            List<Vec3> route = new ArrayList<>();
            // Fourteen route points 10 blocks apart along x: 0, 10, ... 130.
            for (int i = 0; i < 14; i++) route.add(new Vec3(i * 10.0, 0, 0));
            // A fresh ride starts at gate 1.
            Examen.Rit r = new Examen.Rit();
            // A point 1 block from the start gives NIETS and leaves the ride at gate 1.
            helper.assertTrue(Examen.poort(r, new Vec3(1, 0, 0), route)
                    == Examen.Uitslag.NIETS && r.poort() == 1, "not at a gate");
            // Standing exactly on route point 3 out of order gives NIETS.
            helper.assertTrue(Examen.poort(r, new Vec3(30, 0, 0), route)
                    == Examen.Uitslag.NIETS, "gate 3 before gate 1 does not count");
            List<Examen.Uitslag> uit = new ArrayList<>();
            // Points (i*10+2, 0, 1) lie next to route points 1 to 12, giving one result per gate
            // in order.
            for (int i = 1; i <= 12; i++) uit.add(Examen.poort(r, new Vec3(i * 10 + 2.0, 0, 1), route));
            // The fourth result is the only BRUG, and the twelfth is FINISH.
            helper.assertTrue(uit.get(3) == Examen.Uitslag.BRUG
                            && uit.get(uit.size() - 1) == Examen.Uitslag.FINISH
                            && uit.stream().filter(u -> u == Examen.Uitslag.BRUG).count() == 1,
                    "the gates in order, the bridge once, the finish last: " + uit);

            // Acht keer mag ze botsen; de negende keer begint de rit opnieuw.
            Examen.Rit b = new Examen.Rit();
            // The field is set directly to start the ride at gate 7.
            b.poort = 7;
            // Eight bumps each return POORT.
            for (int i = 0; i < 8; i++)
                helper.assertTrue(Examen.botsing(b) == Examen.Uitslag.POORT, "bump " + (i + 1) + " is fine");
            // The gate is still 7 before the ninth bump, which returns OPNIEUW and resets the ride
            // to gate 1 with zero hits.
            helper.assertTrue(b.poort() == 7
                            && Examen.botsing(b) == Examen.Uitslag.OPNIEUW
                            && b.poort() == 1 && b.geraakt() == 0,
                    "the ninth bump: a new try from the first gate");

            // Stap 6 in het verhaal, tot de finish.
            SpVerhaalDev.zetTot(p, "sponsguh_recept", 6);
            // The same story line the feature reads from.
            Verhaallijn l = D1Stad.lijn();
            helper.assertTrue(l.sleutel(p).equals("6"), "step 6, first half");
            // Starting the exam sets its flag and moves the key to "6_b".
            Examen.begin(p);
            helper.assertTrue(l.vlag(p, "sp_d1_stad_examen") && l.sleutel(p).equals("6_b"),
                    "after juf Pufguh: sleutel 6_b");
            // Finishing ends step 6: step 7 with both exam flags cleared.
            Examen.finish(p, null, Examen.spel(p));
            helper.assertTrue(l.stap(p) == 7 && !l.vlag(p, "sp_d1_stad_examen")
                            && !l.vlag(p, "sp_d1_stad_geslaagd"),
                    "through the finish: step 7 (Plan Z), the flags gone");

            // Een hint per stap.
            helper.assertTrue(StapHint.hint("sponsguh_recept", 5) != null
                            && StapHint.hint("sponsguh_recept", 6) != null,
                    "a hint per step");
            // Elke scène bestaat en blijft binnen haar lengtegrenzen.
            for (String naam : D1StadScenes.NAMEN) {
                // Durations are in ticks and the bounds are in seconds, so bounds {3, 8} allow 60
                // to 160 ticks.
                Cutscene s = D1StadScenes.van(naam);
                int[] grens = D1StadScenes.LENGTES.get(naam);
                helper.assertTrue(s != null && grens != null
                                && s.duur() >= grens[0] * 20 && s.duur() <= grens[1] * 20,
                        "scene " + naam + " is " + (s == null ? "missing" : s.duur() / 20.0 + " s"));
            }
        } finally {
            // Cleanup also runs when an assertion above has failed.
            opruimen(helper, p);
        }
        helper.succeed();
    }
}
