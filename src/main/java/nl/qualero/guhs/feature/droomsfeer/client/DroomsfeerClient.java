/*
 * Draws the client side of the dream world: it registers a sky renderer, a full-screen fade layer
 * and a music selector, and it receives fades through `DroomsfeerFeature.Fade.ontvanger`. A
 * received fade and its start time are stored on the client thread. On each frame, `tekenFade`
 * works out the elapsed time and draws a coloured overlay with twinkling points and text. It
 * clears the fade once the in and out durations have both passed. Music is replaced only while the
 * player is in the dream dimension.
 */
package nl.qualero.guhs.feature.droomsfeer.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.Music;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.droomsfeer.DroomGeluid;
import nl.qualero.guhs.feature.droomsfeer.DroomsfeerFeature;
import nl.qualero.guhs.feature.slaapkleding.Droompyjama;

public final class DroomsfeerClient {

    /** De actieve fade (of `null`). */
    private static DroomsfeerFeature.Fade fade;

    /**
     * Millisecond timestamp from `Util.getMillis()` at which `fade` began. It is always written
     * together with `fade`.
     */
    private static long start;

    private DroomsfeerClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterCustomEnvironmentEffectRendererEvent event)
                -> event.registerSkyboxRenderer(Guhs.id("guhdromenland"), new DroomLucht()));
        modBus.addListener((RegisterGuiLayersEvent event)
                -> event.registerAboveAll(Guhs.id("droom_fade"), DroomsfeerClient::tekenFade));

        NeoForge.EVENT_BUS.addListener(DroomsfeerClient::muziek);

        // `execute` moves the assignment onto the client thread that draws, so `fade` and `start`
        // change together.
        DroomsfeerFeature.Fade.ontvanger = f -> Minecraft.getInstance()
                .execute(() -> {
                    fade = f;
                    start = Util.getMillis();
                });
    }

    /** Duren `{in(fade-in), uit(fade-uit)}` per soort, in ms. Met de droompyjama-set korter. */
    private static int[] duur(DroomsfeerFeature.Soort soort) {
        int[] d = switch (soort) {
            case INSLAPEN -> new int[] {2200, 1800};
            case WAKKER -> new int[] {1600, 1600};
            case ZWEEF -> new int[] {250, 700};
        };
        // `ZWEEF` is never shortened. With the set worn, both durations scale by 0.6 and are
        // truncated, so `INSLAPEN` goes from 2200/1800 to 1320/1080. `duur` runs on every frame,
        // so taking the set on or off changes a running fade.
        if (soort != DroomsfeerFeature.Soort.ZWEEF && Droompyjama.draagtSet(Minecraft.getInstance().player)) {
            float g = 0.6f;
            d = new int[] {(int) (d[0] * g), (int) (d[1] * g)};
        }
        return d;
    }

    private static int kleur(DroomsfeerFeature.Soort soort) {
        return switch (soort) {
            case INSLAPEN -> 0x24143A;
            case WAKKER -> 0x4A2A44;
            case ZWEEF -> 0x9C80D0;
        };
    }

    private static void tekenFade(GuiGraphicsExtractor g, DeltaTracker delta) {
        DroomsfeerFeature.Fade f = fade;
        if (f == null) return;

        // The received number is clamped, so an out-of-range value picks the first or last kind
        // instead of throwing.
        DroomsfeerFeature.Soort soort = DroomsfeerFeature.Soort.values()[
                Mth.clamp(f.soort(), 0, DroomsfeerFeature.Soort.values().length - 1)];
        int[] d = duur(soort);
        long t = Util.getMillis() - start;
        // Without the set, an `INSLAPEN` fade ends once more than 4000 ms have passed.
        if (t > d[0] + d[1]) {
            fade = null;
            return;
        }

        // Dekking (smoothstep): opaak tijdens 'in', dan weg over 'uit'.
        float alpha = t < d[0] ? 1f : 1f - (float) (t - d[0]) / d[1];
        // For example, three quarters of the way through 'out' the linear value is 0.25;
        // smoothstep gives 0.25·0.25·2.5 = 0.156, so `a` is 40.
        alpha = alpha * alpha * (3f - 2f * alpha);
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);

        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | kleur(soort));

        // Sterren flikkeren door bij inslapen en wakker worden.
        if (soort != DroomsfeerFeature.Soort.ZWEEF) {
            // Vaste seed: de sterren staan elk frame op dezelfde plek.
            long seed = 1808;
            for (int i = 0; i < 40; i++) {
                // A linear congruential step. The unsigned shifts keep x and y non-negative, and
                // `Math.max(1, …)` avoids a modulo by zero when the GUI size is 0.
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                int x = (int) ((seed >>> 33) % Math.max(1, g.guiWidth()));
                int y = (int) ((seed >>> 17) % Math.max(1, g.guiHeight()));
                // `knipper` swings between 0 and 1, and each star is shifted 137 ms in phase. A
                // star's alpha peaks at 55% of the overlay alpha.
                float knipper = 0.5f + 0.5f * Mth.sin((t + i * 137) * 0.004f);
                int sa = Mth.clamp(Math.round(a * 0.55f * knipper), 0, 255);
                g.fill(x, y, x + 1, y + 1, (sa << 24) | 0xFFE6F6);
            }
        }

        // Het regeltje en de naam, midden op het scherm.
        float tekstA = Math.min(alpha, Mth.clamp((float) t / 400f, 0f, 1f));
        int ta = Mth.clamp(Math.round(tekstA * 255f), 0, 255);
        if (ta > 8) {
            Minecraft mc = Minecraft.getInstance();
            int mid = g.guiWidth() / 2;
            int y = g.guiHeight() / 2 - 10;
            if (!f.regel().isEmpty()) {
                // The line is drawn at 1.5× scale around the centre. The name goes 16 pixels lower
                // only when a line is present.
                g.pose().pushMatrix();
                g.pose().translate(mid, y);
                g.pose().scale(1.5f, 1.5f);
                g.centeredText(mc.font, Component.translatable(f.regel()), 0, -4, (ta << 24) | 0xFFE3F4);
                g.pose().popMatrix();
            }
            if (!f.naam().isEmpty()) {
                g.centeredText(mc.font, Component.translatable(f.naam()),
                        mid, y + (f.regel().isEmpty() ? 0 : 16), (ta << 24) | 0xD8C4FF);
            }
        }
    }

    /** In Guhdromenland hangt de muziek af van het dichtstbijzijnde eiland. */
    private static void muziek(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.level.dimension() != DromenFeature.DIM) return;
        String eiland = DroomEilanden.dichtstbij(mc.player.position());
        // The music has a minimum delay of 20 and a maximum of 400, and `true` replaces the music
        // that is already playing.
        event.setMusic(new Music(DroomGeluid.muziek(eiland).holder(), 20, 400, true));
    }
}
