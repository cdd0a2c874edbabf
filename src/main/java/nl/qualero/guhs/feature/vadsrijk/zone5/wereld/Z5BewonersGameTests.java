package nl.qualero.guhs.feature.vadsrijk.zone5.wereld;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * The townsfolk need a working model, texture and animation file.
 *
 * <p>The density choice is checked over all positions: it is fixed per
 * position, wachters and named figures always stay, and the share that stays
 * lies near the density for the cathedral and for the rest.
 */
public class Z5BewonersGameTests {

    private static final String B = "vadsrijk_z5bewoners";

    private static boolean bestaat(String pad) {
        // Looks the file up on the classpath under assets/guhs.
        return Z5BewonersGameTests.class.getClassLoader().getResource("assets/guhs/" + pad) != null;
    }

    @GuhTest(template = "empty", batch = B)
    public static void vormen(GameTestHelper helper) {
        // Elke soort heeft zijn eigen model en skin, en voor elk een animatiebestand.
        Set<String> gezien = new HashSet<>();
        int n = 0;
        for (Z5WereldPlekken.Bewoner b : Z5WereldPlekken.BEWONERS) {
            // Wachters are skipped because their look comes from Wolkwacht. Each skin and soort
            // pair is checked once, since vorm depends on both.
            if (b.soort() != 2 && gezien.add(b.skin() + "/" + b.soort())) {
                String[] v = Z5Bewoners.vorm(b);
                helper.assertTrue(bestaat("geckolib/models/entity/" + v[0] + ".geo.json"),
                        "model " + v[0] + " for " + b.skin());
                helper.assertTrue(bestaat(v[1]), "texture " + v[1]);
                helper.assertTrue(bestaat("geckolib/animations/entity/" + v[2] + ".animation.json"),
                        "animations " + v[2] + " for " + b.skin());
                // The uiltje texture must never reach a model.
                helper.assertTrue(!v[1].contains("uiltje"), "the uiltje is a bird, not guh fur: " + b.skin());
                // The guh model may only carry guh textures, and no konijntje one.
                helper.assertTrue(!v[0].equals("guh") || (v[1].startsWith("textures/entity/guh")
                        && !v[1].contains("konijntje")), "only guh fur on the guh model: " + b.skin());
                n++;
            }
        }
        helper.assertTrue(n > 5, "several kinds of townsfolk: " + n);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = B)
    public static void dichtheid(GameTestHelper helper) {
        int kath = 0, kathBlijft = 0, rest = 0, restBlijft = 0;
        for (Z5WereldPlekken.Bewoner b : Z5WereldPlekken.BEWONERS) {
            boolean blijft = Z5Bewoners.blijft(b);
            // Wachters en genoemde figuren blijven ALTIJD — dan ook niets te meten
            if (b.soort() == 2 || b.soort() == 3) {
                helper.assertTrue(blijft, "knights and named figures always show");
                continue;
            }
            // een plek valt keer op keer HETZELFDE
            helper.assertTrue(blijft == Z5Bewoners.blijft(b), "the choice is fixed");
            if (Z5Bewoners.inKathedraal(b.x(), b.y(), b.z())) {
                kath++;
                kathBlijft += blijft ? 1 : 0;
            } else {
                rest++;
                restBlijft += blijft ? 1 : 0;
            }
        }
        // Below 40 samples the cathedral share would be mostly noise.
        helper.assertTrue(kath >= 40, "the cathedral has its churchgoers: " + kath);
        // rond zijn dichtheid (hash-ruis), niet exact — maar duidelijk ijler in de kerk
        double fk = (double) kathBlijft / kath;
        double fr = (double) restBlijft / rest;
        // Bands of ±0.15 around 0.4 and ±0.10 around 0.75. An empty group divides 0 by 0 to NaN
        // and fails here.
        helper.assertTrue(fk > 0.25 && fk < 0.55,
                "cathedral: about " + (int) (Z5Bewoners.DICHTHEID_KATHEDRAAL * 100) + "% stay: " + kathBlijft + "/" + kath);
        helper.assertTrue(fr > 0.65 && fr < 0.85,
                "elsewhere: about " + (int) (Z5Bewoners.DICHTHEID * 100) + "% stay: " + restBlijft + "/" + rest);
        helper.succeed();
    }
}
