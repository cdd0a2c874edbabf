/*
 * Game test that reads the map-wall data bundled in the jar through Kaartwand and checks three
 * things: there are 36 maps, at most one palette entry lacks a map colour, and every map has fewer
 * than 327 colourless pixels.
 */
package nl.qualero.guhs.feature.safari;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.material.MapColor;

import nl.qualero.guhs.gametest.GuhTest;

public class SafariKaartwandGameTests {

    @GuhTest(template = "empty", batch = "safari_kaartwand")
    public static void kaartwandKaartenZijnGevuld(GameTestHelper helper) {
        JsonObject data = Kaartwand.lees();
        helper.assertTrue(data != null, "kaartwand.json is in the jar");
        JsonArray kaarten = data.getAsJsonArray("kaarten");
        helper.assertTrue(kaarten.size() == 36, "6 x 6 maps: " + kaarten.size());

        // Alleen lucht mag in het palet geen kaartkleur hebben.
        JsonArray palet = data.getAsJsonArray("palet");
        int geen = 0;
        for (int i = 0; i < palet.size(); i++) {
            if (Kaartwand.kleur(palet.get(i).getAsString()) == MapColor.NONE) geen++;
        }
        helper.assertTrue(geen <= 1, "every palette block has a map colour (only air may not): " + geen);

        for (int k = 0; k < kaarten.size(); k++) {
            byte[] px = Kaartwand.pixels(kaarten.get(k).getAsJsonObject().get("pixels").getAsString());
            // The limit of 327 is out of 128 × 128 = 16384 pixels, about 2 percent.
            int leeg = 0;
            for (int i = 0; i < 128 * 128; i++) {
                // Each pixel takes two bytes, low byte first. Shifting right by two drops the low
                // two bits and leaves the palette index, so bytes 0x0D, 0x00 give 13, which is
                // index 3.
                int w = (px[2 * i] & 0xff) | ((px[2 * i + 1] & 0xff) << 8);
                if (Kaartwand.kleur(palet.get(w >> 2).getAsString()) == MapColor.NONE) leeg++;
            }
            // Een nagenoeg lege kaart = mislukte render.
            helper.assertTrue(leeg < 327, "map " + k + " is drawn (" + leeg + " empty pixels)");
        }
        helper.succeed();
    }
}
