/*
 * Fills KraamPayloads.opener on the client so that each Open packet opens a KraamSpelScherm for
 * the named stall; an unknown stall id is ignored, and the screen is set on the client thread.
 */
package nl.qualero.guhs.feature.kermiskraam.client;

import net.minecraft.client.Minecraft;

import nl.qualero.guhs.feature.kermiskraam.Kraam;
import nl.qualero.guhs.feature.kermiskraam.KraamPayloads;

public final class KraamClient {

    public static void init() {
        KraamPayloads.opener = p -> {
            var mc = Minecraft.getInstance();
            var kraam = Kraam.van(p.kraam());
            if (kraam != null) {
                mc.execute(() -> mc.setScreen(new KraamSpelScherm(kraam, p.seed())));
            }
        };
    }

    private KraamClient() {}
}
