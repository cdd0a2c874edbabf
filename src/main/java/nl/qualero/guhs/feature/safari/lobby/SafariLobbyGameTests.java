/*
 * Game tests for three parts of the safari lobby: shop purchases, the daily chore limit in the
 * petting corner, and the fixed lobby layout. The shop and chore tests each use a fresh random
 * player UUID, so coin balances start at zero and do not clash with other players. They do their
 * work inside try/finally, removing test offers and player data even when an assertion throws, and
 * call succeed only after that cleanup. The layout test only reads LobbyPlekken data and changes
 * no state.
 */
package nl.qualero.guhs.feature.safari.lobby;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.gametest.GuhTest;

public class SafariLobbyGameTests {
    private static final String BATCH = "safari";

    /**
     * De kern van de koop: te duur, betalen en leveren, het max, een eis die
     * blokkeert en een onbekend aanbod.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void winkelKoop(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        UUID id = UUID.randomUUID();
        // An AtomicInteger lets the delivery lambda count calls while the captured variable stays
        // effectively final.
        AtomicInteger geleverd = new AtomicInteger();
        SafariWinkel.aanbod("test_ding").groep("voer").icoon(() -> new ItemStack(Items.CARROT))
            .prijs(30).max(2).lever((p, a) -> { geleverd.incrementAndGet(); return true; })
            .registreer();
        // The requirement always returns a message, and the test expects any such message to block
        // the purchase with EIS.
        SafariWinkel.aanbod("test_nee").groep("voer").prijs(1)
            .eis((s, u) -> Component.literal("nog niet")).lever((p, a) -> true).registreer();
        try {
            // The player is new, so the balance is 0, which is below the price of 30.
            helper.assertTrue(SafariWinkel.koop(server, id, null, "test_ding") == SafariWinkel.Uitkomst.TE_DUUR,
                "0 coins: too expensive");
            SafariMunten.geef(server, id, 100, "test");
            helper.assertTrue(SafariWinkel.koop(server, id, null, "test_ding") == SafariWinkel.Uitkomst.OK,
                "100 coins: bought");
            // The balance goes from 100 to 70 after one purchase of 30, and the delivery callback
            // ran once.
            helper.assertTrue(SafariMunten.saldo(server, id) == 70 && geleverd.get() == 1,
                "30 paid, delivered once");
            helper.assertTrue(SafariWinkel.koop(server, id, null, "test_ding") == SafariWinkel.Uitkomst.OK,
                "a second one");
            // The third purchase hits max(2) and is refused before any payment, so the balance
            // stays at 40.
            helper.assertTrue(SafariWinkel.koop(server, id, null, "test_ding") == SafariWinkel.Uitkomst.MAX,
                "max 2");
            helper.assertTrue(SafariMunten.saldo(server, id) == 40
                && SafariWinkel.gekocht(server, id, "test_ding") == 2, "40 left, 2 bought");
            helper.assertTrue(SafariWinkel.koop(server, id, null, "test_nee") == SafariWinkel.Uitkomst.EIS,
                "a requirement blocks the buy");
            helper.assertTrue(SafariWinkel.koop(server, id, null, "bestaat_niet") == SafariWinkel.Uitkomst.ONBEKEND,
                "unknown offer");
            // The MAX, EIS and ONBEKEND refusals together left the balance unchanged at 40.
            helper.assertTrue(SafariMunten.saldo(server, id) == 40, "nothing charged for refused buys");
        } finally {
            // Offers are registered through static calls, so they are removed here so that they do
            // not remain for other tests.
            SafariWinkel.vergeet("test_ding");
            SafariWinkel.vergeet("test_nee");
            SafariSpeler.wis(server, id);
        }
        helper.succeed();
    }

    /**
     * Het dag-max: elke klus een keer per dag, na vier klussen niets meer, en
     * een vaste favoriet per dier.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void aaihoekDagMax(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        UUID id = UUID.randomUUID();
        try {
            helper.assertTrue(Aaihoek.klusGedaan(server, id, "voer_geitje", true) == 16,
                "right food: 15 + 1");
            // Repeating a chore on the same day gives -1, while hitting the daily cap further down
            // gives 0, so callers can tell the two cases apart.
            helper.assertTrue(Aaihoek.klusGedaan(server, id, "voer_geitje", true) == -1,
                "the same chore again today: nothing");
            helper.assertTrue(Aaihoek.klusGedaan(server, id, "borstel_geitje", false) == 15,
                "brushing: 15");
            helper.assertTrue(Aaihoek.klusGedaan(server, id, "borstel_alpaca", false) == 15,
                "third chore: 15");
            helper.assertTrue(Aaihoek.klusGedaan(server, id, "alpaca_wandeling", false) == 15,
                "fourth chore: 15");
            // After four chores the cap is reached, even though this chore is different from the
            // others.
            helper.assertTrue(Aaihoek.klusGedaan(server, id, "borstel_cavia", false) == 0,
                "fifth chore: the day's cap is reached");
            // The total is 16 + 15 + 15 + 15 + 0 = 61, which also shows that the capped chore paid
            // nothing.
            helper.assertTrue(SafariMunten.saldo(server, id) == 61, "61 coins in total");
            // De favoriet hoort bij het voer van elk dier en is bij dezelfde seed steeds dezelfde
            for (String soort : Aaihoek.DIEREN) {
                // A fixed seed is used so the result can be compared with a second call, which
                // checks that the choice is deterministic.
                String f = Aaihoek.favoriet(soort, 12345L);
                helper.assertTrue(Aaihoek.VOER.get(soort).contains(f) && f.equals(Aaihoek.favoriet(soort, 12345L)),
                    "favourite of " + soort);
            }
        } finally {
            SafariSpeler.wis(server, id);
        }
        helper.succeed();
    }

    /** De lobbyplekken: alle 20 personages, 9 met een zone en balie, de 4 pennen,
     * de looproute van de alpaca, de lodge en de hoofdranger. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void lobbyPlekken(GameTestHelper helper) {
        LobbyPlekken l = LobbyPlekken.get();
        // The message explains the count: 13 + 1 + 3 + 3 = 20.
        helper.assertTrue(l.npcs.size() == 20, "20 characters (13 + the ijsverkoper of round 3 + the Kriebelhuis expert, ticket guh and shop guh of round 4 + the 3 Aussie guhs of G1)" + ", got " + l.npcs.size());
        // Only characters with both a zone and a counter are counted; the others have at least one
        // of the two set to null.
        helper.assertTrue(l.npcs.stream().filter(n -> n.zone() != null && n.balie() != null).count() == 9,
            "9 experts with a zone and counter");
        helper.assertTrue(l.pennen.size() == 4 && l.alpacaLus.size() >= 4, "4 pens and the alpaca's loop");
        helper.assertTrue(l.lodge.getXsize() > 4 && l.npc("hoofdranger") != null, "the lodge box and the hoofdranger");
        helper.succeed();
    }
}
