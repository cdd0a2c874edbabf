/*
 * Game tests for the sound logic in Geroezemoes. The first test checks its pure functions: which
 * place ids count as a busy place, how loud a place sounds, how the three background beds mix, how
 * long pauses last, and which one-shot sound is chosen. The second checks that every bed and
 * one-shot sound is registered and that every bed has its ogg file.
 */
package nl.qualero.guhs.feature.vadsrijk.geluid;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.gametest.GuhTest;

public class GeroezemoesGameTests {

    private static final String BATCH = "vadsrijk_geroezemoes";

    // waar is de plek, hoe druk is het, hoe luid klinkt het?
    @GuhTest(template = "empty", batch = BATCH)
    public static void intensiteit(GameTestHelper h) {
        h.assertTrue("hoogvads".equals(Geroezemoes.plekVan("z5_marktlaan", true))
                        && "hoogvads".equals(Geroezemoes.plekVan("z5_hoogvads", true)),
                "Hoogvads wijken");
        h.assertTrue(Geroezemoes.plekVan("z5_staartvlakte", false) == null,
                "zone-5 wilderness is not a busy place");
        h.assertTrue("kandijkom".equals(Geroezemoes.plekVan("z2_kandijkom_dok", true))
                        && "lampionhaven".equals(Geroezemoes.plekVan("z4_lampionhaven", true))
                        && "saffraanpoort".equals(Geroezemoes.plekVan("z6_saffraanpoort", true))
                        && Geroezemoes.plekVan("klodderweide", false) == null
                        && Geroezemoes.plekVan(null, false) == null,
                "place ids");

        // de stedenlijst is de ladder: elke stap stiller dan de vorige
        List<String> volgorde = List.of("hoogvads", "saffraanpoort", "kandijkom",
                "zwamzoet", "lampionhaven", "honingtak", "rozenkloof", "knuffelkamp");
        // Starting above any allowed intensity lets the first city pass, so only the order counts:
        // each city in the list must be strictly quieter than the one before. Reordering the list
        // breaks the test.
        float vorig = 2f;
        for (String plek : volgorde) {
            float i = Geroezemoes.intensiteit(plek, 10, true, false, false);
            h.assertTrue(i < vorig && i > 0f, plek + " should be quieter than the one before: " + i);
            vorig = i;
        }

        // meer volk is luider, nooit voorbij vol
        float leeg = Geroezemoes.intensiteit("hoogvads", 0, false, false, false);
        float vol = Geroezemoes.intensiteit("hoogvads", 30, true, false, false);
        // Even with zero guhs and no group, a busy place must keep a base level above 0.2. A full
        // crowd may reach 1 but never go beyond it.
        h.assertTrue(leeg > 0.2f && leeg < vol && vol <= 1f, "guh count: " + leeg + " < " + vol);

        // de nacht dempt
        h.assertTrue(Geroezemoes.intensiteit("hoogvads", 30, true, false, true) < vol * 0.5f,
                "night quieter");

        // de marktplek zelf is luider
        h.assertTrue(Geroezemoes.intensiteit("hoogvads", 8, true, true, false)
                > Geroezemoes.intensiteit("hoogvads", 8, true, false, false), "market spot");

        // de wildernis is stil behalve bij een groep
        h.assertTrue(Geroezemoes.intensiteit(null, 10, false, false, false) == 0f,
                "wilderness without a group: silent");
        // With no place but a group present, the level must be above zero and below knuffelkamp,
        // the quietest city on the ladder, at the same count.
        float elders = Geroezemoes.intensiteit(null, 4, true, false, false);
        h.assertTrue(elders > 0f
                        && elders < Geroezemoes.intensiteit("knuffelkamp", 4, true, false, false),
                "a group elsewhere: a little");

        // de menging schuift van rustig naar druk naar markt
        float[] m0 = Geroezemoes.bedMix(0f), m1 = Geroezemoes.bedMix(0.2f),
                m2 = Geroezemoes.bedMix(0.5f), m3 = Geroezemoes.bedMix(1f);
        // The three weights are checked by index as rustig, druk and markt, matching the assertion
        // messages. At intensity 0, all three must be exactly zero.
        h.assertTrue(m0[0] == 0f && m0[1] == 0f && m0[2] == 0f, "silent at 0");
        h.assertTrue(m1[0] > 0f && m1[1] == 0f && m1[2] == 0f, "quiet: rustig only");
        h.assertTrue(m2[0] > 0f && m2[1] > 0f && m2[2] == 0f, "mid: rustig -> druk");
        h.assertTrue(m3[2] > 0.99f && m3[0] == 0f && m3[1] < 0.01f, "full: markt");
        // The bound of 1.001 keeps the last step near 1 despite float drift from repeated adds.
        // The sum check allows the same small rounding.
        for (float i = 0f; i <= 1.001f; i += 0.05f) {
            float[] m = Geroezemoes.bedMix(i);
            h.assertTrue(m[0] + m[1] + m[2] <= 1.001f, "never more than full at " + i);
        }

        // Lower intensity must give a longer pause. Even at full intensity with random value 0,
        // the pause must be at least 120.
        h.assertTrue(Geroezemoes.pauze(0.1f, 0d) > Geroezemoes.pauze(1f, 1d)
                        && Geroezemoes.pauze(1f, 0d) >= 120,
                "pauses");
        Set<String> gezien = new HashSet<>();
        // The random values 0.00 to 0.99 are spread evenly in steps of 0.01. A one-shot whose band
        // is narrower than that step can be missed.
        for (int k = 0; k < 100; k++) gezien.add(Geroezemoes.kiesLos("hoogvads", k / 100d));
        h.assertTrue(gezien.containsAll(Geroezemoes.LOS), "every one-shot reachable: " + gezien);
        // The same random value 0.85 must give blub at lampionhaven and something else at
        // hoogvads, so the blub band depends on the place.
        h.assertTrue("blub".equals(Geroezemoes.kiesLos("lampionhaven", 0.85))
                        && !"blub".equals(Geroezemoes.kiesLos("hoogvads", 0.85)),
                "more blub on the Lampionkust");
        h.succeed();
    }

    // elk bed is geregistreerd en heeft een bestand; elk los geluid is geregistreerd
    @GuhTest(template = "empty", batch = BATCH)
    public static void geluiden(GameTestHelper h) {
        for (String b : Geroezemoes.BEDDEN) {
            h.assertTrue(
                    BuiltInRegistries.SOUND_EVENT.containsKey(Guhs.id(Geroezemoes.bedId(b))),
                    "bed not registered: " + b);
            // The leading slash resolves the path from the classpath root rather than from this
            // class's package.
            String r = "/assets/guhs/sounds/vadsrijk/geroezemoes/bed_" + b + ".ogg";
            h.assertTrue(GeroezemoesGameTests.class.getResource(r) != null, "missing " + r);
        }
        for (String s : Geroezemoes.LOS)
            h.assertTrue(
                    BuiltInRegistries.SOUND_EVENT.containsKey(
                            nl.qualero.guhs.Guhs.id(Geroezemoes.losId(s))),
                    "one-shot not registered: " + s);
        h.succeed();
    }
}
