/*
 * Builds a choir straight from five hill spots in the test garden instead of reading the island
 * file, then drives it by calling tick by hand. A mock player leads every Blub, so each tick takes
 * the leader branch: first the wrong-hill reaction, then placement on the right hill. After that
 * the song starts and the reward is given.
 */
package nl.qualero.guhs.feature.dromen.liedjes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * BlubKoortje in de tuin: een Blub op het verkeerde en daarna op het goede
 * heuveltje, en dan alle vijf samen tot het koortje zingt.
 */
public class KoortjeGameTests {

    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "koortje";

    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 100)
    public static void koortjeOpDeGoedeHeuvels(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        // Clears earlier progress so the check before the song cannot pass because of a previous
        // run.
        DroomVoortgang.reset(p);

        Map<String, Vec3> heuvels = new LinkedHashMap<>();
        // The spots are at least about 4.24 blocks apart (do to mi is the square root of 18), more
        // than the 2.6-block hill radius, so heuvelVan matches exactly one hill per spot.
        double[][] plek = {{1.5, 1.5}, {7.5, 1.5}, {4.5, 4.5}, {1.5, 7.5}, {7.5, 7.5}};
        for (int i = 0; i < BlubKoortje.NOTEN.size(); i++) {
            heuvels.put(BlubKoortje.NOTEN.get(i),
                    helper.absoluteVec(new Vec3(plek[i][0], 2, plek[i][1])));
        }
        // The middle is the mi hill and the radius is 16, so every Blub and the player, placed 2
        // blocks from mi, fall inside the blubs and spelers searches.
        BlubKoortje.Koor koor = new BlubKoortje.Koor(heuvels, heuvels.get("mi"), 16);
        p.snapTo(heuvels.get("mi").x, heuvels.get("mi").y, heuvels.get("mi").z + 2.0, 0f, 0f);

        // De do-Blub op het re-heuveltje: verkeerd.
        BlubGuhEntity doBlub = blub(helper, "do", heuvels.get("re"));
        // Without a leader, tick would only take the sneak-or-shy branch, and the wrong-hill check
        // would never run.
        koor.volg(doBlub, p);
        koor.tick(helper.getLevel());
        helper.assertFalse(koor.opPlek(doBlub), "the do Blub on the re hill is not on its spot");
        helper.assertTrue(doBlub.emotie() == 1, "ears flat on the wrong hill");

        // Op z'n eigen heuveltje: goed.
        Vec3 d = heuvels.get("do");
        doBlub.snapTo(d.x, d.y, d.z, 0f, 0f);
        koor.tick(helper.getLevel());
        helper.assertTrue(koor.opPlek(doBlub), "the do Blub on the do hill stands right");
        helper.assertTrue(doBlub.emotie() == 0, "ears up on its own hill");
        helper.assertTrue(koor.zingt() == 0, "one of five: no song yet");

        // De andere vier meteen op hun eigen heuveltje.
        for (String n : BlubKoortje.NOTEN.subList(1, 5)) {
            BlubGuhEntity b = blub(helper, n, heuvels.get(n));
            koor.volg(b, p);
        }
        // One tick marks all four as placed and, with do already placed, sees five of five, so
        // zing starts the song.
        koor.tick(helper.getLevel());
        helper.assertTrue(koor.zingt() > 0, "all five right: the choir sings");
        helper.assertFalse(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.LIEDJE), "the piece only after the song");
        // Called directly instead of waiting out the song; the player is both nearby and a helper.
        koor.afronden(helper.getLevel());
        helper.assertTrue(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.LIEDJE), "the helper found Snoes' song");
        // afronden clears every state, so opPlek goes back to false.
        helper.assertFalse(koor.opPlek(doBlub), "after the song they are free again");

        DroomVoortgang.reset(p);
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    static BlubGuhEntity blub(GameTestHelper helper, String noot, Vec3 waar) {
        BlubGuhEntity b = BlubFeature.BLUBGUH.get().create(helper.getLevel(), EntitySpawnReason.EVENT);
        b.snapTo(waar.x, waar.y, waar.z, 0f, 0f);
        // Keeps the Blub where snapTo put it between ticks.
        b.setNoAi(true);
        helper.getLevel().addFreshEntity(b);
        BlubKoortje.maakKoorBlub(b, noot);
        helper.assertTrue(noot.equals(BlubKoortje.noot(b)), "tagged " + noot);
        return b;
    }
}
