/*
 * Hooks Zone 3's client effects onto the NeoForge game event bus: the sky after the vanilla sky,
 * the ambience after each client tick, and a fog colour that blends toward a colour chosen by the
 * player's layer and the time of day.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wereld.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.world.GuhTime;

/**
 * Client-kant van Zone 3: de lucht, de sfeer en de mistkleur per laag.
 */
public final class Z3WereldClient {

    private Z3WereldClient() {}

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterSky e) -> {
            Minecraft mc = Minecraft.getInstance();
            // The dimension check happens here, since teken itself only checks level, player and
            // strength.
            if (mc.level != null && Vadsrijk.in(mc.level)) Z3Lucht.teken(e);
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> Z3Sfeer.tick());
        NeoForge.EVENT_BUS.addListener(Z3WereldClient::mistKleur);
    }

    /** Mistkleur per plek: {dag, nacht}, elk [r,g,b]. */
    static float[][] laagKleur(double x, double y, double z) {
        // The checks run in order and the first match wins. At y 60 and r 10 the player gets the
        // underground colour, even though that spot also lies in the trunk range. At y 250 and r
        // 10 the player gets the trunk colour ahead of the sky colour.
        double r = Math.hypot(x - 1404.0, z + 576.0);
        // Onder de grond nabij de stam.
        if (y < 62 && r < 200) {
            return new float[][]{ {0.12f, 0.07f, 0.17f}, {0.06f, 0.03f, 0.10f} };
        }
        // In de stam.
        if (r < 25 && y >= 56 && y < 294) {
            return new float[][]{ {0.62f, 0.42f, 0.24f}, {0.22f, 0.14f, 0.10f} };
        }
        // Hoog in de lucht.
        if (y >= 216) {
            return new float[][]{ {1.00f, 0.84f, 0.56f}, {0.30f, 0.20f, 0.36f} };
        }
        // Rond de stam, onder hoogte 150.
        if (r < 140 && y < 150) {
            return new float[][]{ {0.50f, 0.46f, 0.52f}, {0.14f, 0.12f, 0.20f} };
        }
        // Overal elders.
        return new float[][]{ {0.98f, 0.82f, 0.74f}, {0.20f, 0.16f, 0.30f} };
    }

    /** Mengt de mistkleur naar de laagkleur, naar rato van de zonesterkte. */
    private static void mistKleur(ViewportEvent.ComputeFogColor e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !Vadsrijk.in(mc.level)) return;
        float s = Z3Lucht.sterkte(mc.player.getX(), mc.player.getZ());
        if (s <= 0.01f) return;
        float nacht = Z3Lucht.nachtFactor(GuhTime.timeOfDay(mc.level));
        float[][] k = laagKleur(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        // At full strength 60% of the incoming fog colour is replaced. Each target channel first
        // blends from day to night by nacht, so s 1 and nacht 0 give red = 0.4 * current + 0.6 *
        // the day red.
        float m = 0.6f * s;
        e.setRed(Mth.lerp(m, e.getRed(),
                Mth.lerp(nacht, k[0][0], k[1][0])));
        e.setGreen(Mth.lerp(m, e.getGreen(),
                Mth.lerp(nacht, k[0][1], k[1][1])));
        e.setBlue(Mth.lerp(m, e.getBlue(),
                Mth.lerp(nacht, k[0][2], k[1][2])));
    }

}
