package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Het wisselvenster in-game, stand voor stand: een volle zone (4/4) biedt bij
 * een klik op een vrije stand die stand aan; bevestigt de bezitter, dan
 * verdwijnt de gekozen korf met zijn raten en komt er een lege op de vrije
 * stand. Een afgebroken venster raakt niets aan, en een vervalste bevestiging
 * (andermans of vreemde korf, een stand die niet geboden is) faalt zonder de handel.
 */
public class VadsrijkKorfWisselGameTests {

    private static final String BATCH = "vadsrijk_korfwissel";

    /** Een korfplek in de gegeven zone, op de game-bodem. */
    private static PlekWereld.Spot stand(GameTestHelper helper, String naam, int zone, int i) {
        // Each stand gets its own group named after naam, so every spot id in a test is distinct.
        // The x offset 1 + i keeps stands apart: the four hives sit at x 1..4, and indexes 5, 6
        // and 7 give x 6, 7 and 8.
        AmbachtPlekken.Groep g = new AmbachtPlekken.Groep(
                "t_wissel_" + naam, zone, "x", NodeSoort.KORF, 3, 1, 5, AmbachtPlekken.Zoek.BLOEM, "bloesemhoning");
        // The spot id is the group id plus "_0". Line 156 builds "t_wissel_bestaat_niet_0" in the
        // same form, so that hive id only fails because no such hive exists.
        return new PlekWereld.Spot(g.id() + "_0", g,
                List.of(helper.absolutePos(new BlockPos(1 + i, 2, 1))),
                List.of(helper.absolutePos(new BlockPos(1 + i, 2, 3))));
    }

    /** Speler op 4 korven in zone 3, met raten in korf k[1]. */
    private static PlekWereld.Spot[] volleZone(GameTestHelper helper, ServerPlayer p, String wie) {
        ServerLevel sl = helper.getLevel();
        AmbachtData.reset(p);
        PlekWereld.Spot[] k = new PlekWereld.Spot[4];
        for (int i = 0; i < k.length; i++) {
            k[i] = stand(helper, wie + i, 3, i);
            // An empty result from doeOogst on a free stand means success, and the stand becomes
            // this player's hive.
            helper.assertTrue(Verzamelen.doeOogst(p, sl, k[i], 0).isEmpty() && Imkeren.eigen(p, k[i]),
                    "hive " + i + " placed");
        }
        Imkeren.vul(p, k[1]);
        // After vul the hive holds 8 combs, the number every later comb check compares against.
        helper.assertTrue(Imkeren.inZone(p, 3) == 4 && Imkeren.raten(p, k[1]) == 8,
                "zone 3 is full, hive 1 has combs");
        return k;
    }

    private static int honing(ServerPlayer p) {
        return MateriaalTas.tel(p, s -> Materialen.van(s) != null);
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void volBiedtWisselAan(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        PlekWereld.Spot[] k = volleZone(helper, p, "a");
        // Index 5 puts the stand at x 6, clear of the four hives at x 1..4.
        PlekWereld.Spot nieuw = stand(helper, "a_nieuw", 3, 5);

        helper.assertTrue(Imkeren.wisselOpen(p) == null, "no window before the click");
        helper.assertTrue(Verzamelen.doeOogst(p, sl, nieuw, 0).equals("vadsrijk.ambacht.korf.vol"),
                "the click itself is still refused");
        helper.assertTrue(nieuw.id().equals(Imkeren.wisselOpen(p)),
                "...but the swap window is offered for this stand: " + Imkeren.wisselOpen(p));
        helper.assertTrue(!Imkeren.eigen(p, nieuw) && Imkeren.inZone(p, 3) == 4 && Imkeren.raten(p, k[1]) == 8,
                "nothing changed yet");

        // Met een hoger level is er plaats in zone 4: dan geen venster.
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 60);
        // vergeet clears the player's open window, so the zone 4 check starts without a pending
        // offer. Line 117 uses the same call to close the window.
        Imkeren.vergeet(p.getUUID());
        PlekWereld.Spot z4 = stand(helper, "a_z4", 4, 6);
        helper.assertTrue(Verzamelen.doeOogst(p, sl, z4, 0).isEmpty() && Imkeren.eigen(p, z4)
                && Imkeren.wisselOpen(p) == null, "zone 4 has room");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void bevestigenWisselt(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        PlekWereld.Spot[] k = volleZone(helper, p, "b");
        // A second hive with combs shows that only the chosen hive loses its combs.
        Imkeren.vul(p, k[2]);                                    // een andere korf ook met raten
        PlekWereld.Spot nieuw = stand(helper, "b_nieuw", 3, 5);
        Verzamelen.doeOogst(p, sl, nieuw, 0);                    // het venster
        helper.assertTrue(Imkeren.ratenVan(p, k[1].id()) == 8, "the window shows the combs of the hive");

        String m = Imkeren.doeWissel(p, k[1].id(), nieuw);       // de bevestiging
        helper.assertTrue(m.isEmpty(), "swap: " + m);
        helper.assertTrue(!Imkeren.eigen(p, k[1]) && Imkeren.raten(p, k[1]) == 0
                && !Imkeren.korven(p).contains(k[1].id()), "the chosen hive is gone");
        // honing counts every bag item that Materialen recognises. Zero means the lost combs did
        // not move into the bag.
        helper.assertTrue(honing(p) == 0, "its combs are lost: nothing in the bag");
        helper.assertTrue(Imkeren.eigen(p, nieuw) && Imkeren.raten(p, nieuw) == 0, "the new hive stands, empty");
        helper.assertTrue(Imkeren.eigen(p, k[0]) && Imkeren.eigen(p, k[2]) && Imkeren.eigen(p, k[3])
                && Imkeren.raten(p, k[2]) == 8, "the other three stay, with their combs");
        helper.assertTrue(Imkeren.inZone(p, 3) == 4 && Imkeren.ids(p).size() == 4, "still 4/4");
        helper.assertTrue(Imkeren.wisselOpen(p) == null, "the window is done");

        // Ná de wissel mag de vrijgekomen stand opnieuw worden geboden.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, k[1], 0).equals("vadsrijk.ambacht.korf.vol")
                && k[1].id().equals(Imkeren.wisselOpen(p)), "freed stand offers again");
        // Swapping back onto the freed stand gives a new, empty hive, and the old 8 combs do not
        // return.
        helper.assertTrue(Imkeren.doeWissel(p, nieuw.id(), k[1]).isEmpty() && Imkeren.eigen(p, k[1])
                && Imkeren.raten(p, k[1]) == 0, "back, without the old combs");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void sluitenVerandertNiets(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        PlekWereld.Spot[] k = volleZone(helper, p, "c");
        PlekWereld.Spot nieuw = stand(helper, "c_nieuw", 3, 5);
        List<String> voor = Imkeren.ids(p);

        Verzamelen.doeOogst(p, sl, nieuw, 0);
        Imkeren.vergeet(p.getUUID());                            // het venster sluiten
        helper.assertTrue(Imkeren.ids(p).equals(voor) && Imkeren.raten(p, k[1]) == 8 && !Imkeren.eigen(p, nieuw),
                "cancel: nothing changed");
        // Zonder open venster is een bevestiging niet mogelijk.
        helper.assertTrue(Imkeren.doeWissel(p, k[1].id(), nieuw).equals("vadsrijk.ambacht.korf.wissel.kan_niet"),
                "no swap without an open window");
        helper.assertTrue(Imkeren.ids(p).equals(voor) && Imkeren.raten(p, k[1]) == 8 && !Imkeren.eigen(p, nieuw),
                "still nothing changed");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void vervalstGeweigerd(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        ServerPlayer ander = GuhMockPlayer.of(helper);
        PlekWereld.Spot[] k = volleZone(helper, p, "d");
        // The prefix "e" keeps the other player's spot ids apart from this player's "d" spots.
        PlekWereld.Spot[] vanAnder = volleZone(helper, ander, "e");
        // Level 60 opens zone 4, so z4 can be this player's own hive that still lies outside zone
        // 3.
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 60);
        PlekWereld.Spot z4 = stand(helper, "d_z4", 4, 6);
        helper.assertTrue(Verzamelen.doeOogst(p, sl, z4, 0).isEmpty(), "a hive in zone 4");
        Imkeren.vul(p, z4);
        PlekWereld.Spot nieuw = stand(helper, "d_nieuw", 3, 5);
        List<String> voor = Imkeren.ids(p);
        List<String> voorAnder = Imkeren.ids(ander);
        String nee = "vadsrijk.ambacht.korf.wissel.kan_niet";

        // Andermans korf weigeren — óók wanneer de stand nog geboden staat...
        Verzamelen.doeOogst(p, sl, nieuw, 0);
        helper.assertTrue(Imkeren.doeWissel(p, vanAnder[1].id(), nieuw).equals(nee),
                "another player's hive is refused");
        helper.assertTrue(Imkeren.ids(ander).equals(voorAnder) && Imkeren.raten(ander, vanAnder[1]) == 8,
                "the other player keeps everything");
        // ...een korf uit een andere zone...
        Verzamelen.doeOogst(p, sl, nieuw, 0);
        helper.assertTrue(Imkeren.doeWissel(p, z4.id(), nieuw).equals(nee) && Imkeren.eigen(p, z4)
                && Imkeren.raten(p, z4) == 8, "a hive in another zone is refused");
        // ...een korf die niet bestaat...
        Verzamelen.doeOogst(p, sl, nieuw, 0);
        helper.assertTrue(Imkeren.doeWissel(p, "t_wissel_bestaat_niet_0", nieuw).equals(nee),
                "an unknown hive is refused");
        // ...en een stand die nooit geboden was.
        Verzamelen.doeOogst(p, sl, nieuw, 0);
        PlekWereld.Spot stiekem = stand(helper, "d_stiekem", 3, 7);
        helper.assertTrue(Imkeren.doeWissel(p, k[0].id(), stiekem).equals(nee),
                "only the offered stand");
        // Ook direct via wissel faalt een onbekende stand, en daarna is het aanbod gesloten.
        Verzamelen.doeOogst(p, sl, nieuw, 0);
        helper.assertTrue(Imkeren.wissel(p, k[0].id(), "t_wissel_bestaat_niet_0").equals(nee)
                && Imkeren.wisselOpen(p) == null, "an unknown stand is refused");
        helper.assertTrue(Imkeren.doeWissel(p, k[0].id(), nieuw).equals(nee),
                "...and the offer is closed after a refusal");
        // Onder het maximum (een korf weg) blijft een wissel geweigerd.
        Verzamelen.doeOogst(p, sl, nieuw, 0);
        // Removing one hive leaves zone 3 at 3/4. The window is still open from the click above,
        // yet the swap must fail.
        Imkeren.eenWeg(p, k[3].id());
        helper.assertTrue(Imkeren.doeWissel(p, k[0].id(), nieuw).equals(nee)
                && Imkeren.eigen(p, k[0]) && !Imkeren.eigen(p, nieuw), "no swap below the maximum");

        // The expected list is the original list minus k[3]. The list comparison at line 177
        // therefore also requires the order of the other ids to be kept.
        List<String> over = new ArrayList<>(voor);
        over.remove(k[3].id());
        helper.assertTrue(Imkeren.ids(p).equals(over) && Imkeren.raten(p, k[1]) == 8 && Imkeren.raten(p, z4) == 8,
                "after all refusals: my other hives and combs are as before: " + Imkeren.ids(p));
        helper.succeed();
    }
}
