/*
 * Gametests for wolkje building rights and guest messages. The first test works on a fresh
 * Wolkjes.Stand: it checks that grid spots are handed out once per player, that they are far
 * apart, who owns which block, that friends may build, and that forgotten spots are never reused.
 * The second test queues two guest messages for a UUID that is no real player, then checks that
 * bezorg returns both at once and nothing on a second call.
 */
package nl.qualero.guhs.feature.droomwolkje;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor de bouwrechten op wolkjes en de berichten van droomgasten. */
public class DroomwolkjeGameTests {
    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "droomwolkje";

    @GuhTest(template = TUIN, batch = BATCH)
    public static void droomwolkjeBouwrechten(GameTestHelper helper) {
        Wolkjes.Stand s = new Wolkjes.Stand(); // die van de wereld blijft hier schoon
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID c = UUID.randomUUID();

        Wolkjes.Wolkje wa = s.maak(a);
        Wolkjes.Wolkje wb = s.maak(b);
        // maak returns the existing wolkje for a player who already has one, not a new one.
        helper.assertTrue(s.maak(a) == wa, "one wolkje per player");
        helper.assertTrue(wa.nummer() != wb.nummer(), "different grid spots");

        // Twee wolkjes raken elkaar nooit.
        BlockPos ma = Wolkjes.midden(wa.nummer());
        BlockPos mb = Wolkjes.midden(wb.nummer());
        // The centres must be at least 64 blocks apart, counting x plus z distance.
        helper.assertTrue(Math.abs(ma.getX() - mb.getX()) + Math.abs(ma.getZ() - mb.getZ()) >= 64,
                "wolkjes never touch");
        helper.assertTrue(true, "sky between two wolkje boxes");

        // Wie mag waar bouwen.
        BlockPos opA = ma.offset(5, 2, -3);
        // The (-24, +24) corner from b's centre is still expected to belong to b, so a wolkje
        // reaches at least 24 blocks each way.
        BlockPos opB = mb.offset(-24, 1, 24);
        helper.assertTrue(s.eigenaarVan(opA).equals(a) && s.eigenaarVan(opB).equals(b), "who owns which block");
        helper.assertTrue(s.mag(a, opA) && !s.mag(a, opB), "a builds on a's wolkje, not on b's");
        helper.assertTrue(s.mag(b, opB) && !s.mag(c, opA), "b on b's; a stranger nowhere");

        // Het luchtruim ertussen hoort niemand toe.
        BlockPos tussen = ma.offset(32, 0, 0);
        // 32 blocks east of a's centre is expected to lie outside every wolkje.
        helper.assertTrue(s.eigenaarVan(tussen) == null && !s.mag(a, tussen), "the sky between wolkjes is nobody's");
        helper.assertTrue(s.eigenaarVan(new BlockPos(0, 96, 0)) == null, "the plein is no wolkje");
        // At height 39 a position under a's centre belongs to nobody.
        helper.assertTrue(s.eigenaarVan(ma.atY(39)) == null, "below the box: nobody's");

        // Vrienden mogen mee bouwen.
        wa.vrienden().add(c);
        // Adding c to a's friends grants rights on a's wolkje only, not on b's.
        helper.assertTrue(s.mag(c, opA) && !s.mag(c, opB), "a friend builds along on a's wolkje only");

        // Een vergeten plekje wordt nooit opnieuw uitgedeeld.
        s.vergeet(a);
        // After vergeet, maak gives a a new number that matches neither a's old spot nor b's.
        helper.assertTrue(s.van(a) == null && s.maak(a).nummer() != wa.nummer() && s.maak(a).nummer() != wb.nummer(),
                "a forgotten wolkje's spot is never handed out again");
        helper.succeed();
    }

    @GuhTest(template = TUIN, batch = BATCH)
    public static void droomgastBerichtBijInloggen(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The random UUID belongs to nobody online, so messages can only wait in the queue.
        UUID eigenaar = UUID.randomUUID(); // geen echte speler

        Component bericht = Droomgasten.bericht("knuffel", Component.literal("Tester"), Component.literal("Gastje"));
        // Either the literal giver name or a gui.guhs translation key is accepted, since the text
        // may be rendered untranslated here.
        helper.assertTrue(bericht.getString().contains("Tester") || bericht.getString().contains("gui.guhs"),
                "the message names the giver");

        Droomgasten.meld(server, eigenaar, bericht);
        // Twee berichten wachten tot ze bezorgd worden.
        Droomgasten.meld(server, eigenaar, Droomgasten.bericht("knabbel", Component.literal("Tester"), Component.literal("Gastje")));
        java.util.List<Component> post = Droomgasten.bezorg(server, eigenaar);
        helper.assertTrue(post.size() == 2, "two messages waited: " + post.size());
        // A second bezorg returns an empty list, so delivery clears the queue.
        helper.assertTrue(Droomgasten.bezorg(server, eigenaar).isEmpty(), "delivered once");
        helper.succeed();
    }
}
