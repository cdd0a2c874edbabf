/*
 * Keeps at most one cast on the client and draws it as a centred title over a progress bar, with a
 * second bar for interrupt progress when the cast can be interrupted. nieuw replaces whatever cast
 * is held; breuk and stop only act when the incoming id matches it. tick clears the cast a while
 * after its stop, or as a fallback long after its expected end. teken reads the same static slot
 * each frame, and hoogte lets other HUD parts shift down while a cast is shown.
 */
package nl.qualero.guhs.feature.vadsrijk.vfx.client;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;

/**
 * Cast-/laadbalk: "<baas> — <naam>" met voortgang, plus de onderbreek-balk.
 */
public final class CastBalk {
    /**
     * A stop of -1 means no stop has been seen yet; breuk is the interrupt-bar fill, from 0 to 1.
     */
    private static final class Cast {
        int id, ticks;
        String baas = "", naam = "";
        boolean onderbreek, onderbroken;
        long start, stop = -1;
        float breuk;
    }

    @Nullable private static Cast cast;

    private CastBalk() {}

    static void nieuw(CompoundTag d, long klok) {
        Cast c = new Cast();
        c.id = d.getIntOr("id", -1);
        c.baas = d.getStringOr("baas", "");
        c.naam = d.getStringOr("naam", "");
        // Clamped to at least 1 so the divisions by ticks in teken never divide by zero; the
        // default is 40.
        c.ticks = Math.max(1, d.getIntOr("ticks", 40));
        c.onderbreek = d.getBooleanOr("onderbreek", false);
        c.start = klok;
        cast = c;
    }

    static void breuk(CompoundTag d) {
        Cast c = cast;
        // The fallback id -2 differs from the -1 default in nieuw, so a message without an id
        // never matches a cast that itself had none.
        if (c != null && c.id == d.getIntOr("id", -2)) c.breuk = d.getFloatOr("breuk", 0.0f);
    }

    static void stop(CompoundTag d, long klok) {
        Cast c = cast;
        // The first matching stop wins; later stops for the same cast are ignored because stop is
        // then no longer negative.
        if (c == null || c.id != d.getIntOr("id", -2) || c.stop >= 0) return;
        c.stop = klok;
        c.onderbroken = d.getBooleanOr("onderbroken", false);
        // An interrupted cast shows a full interrupt bar, which also switches it to its brighter
        // colour.
        if (c.onderbroken) c.breuk = 1.0f;
    }

    /**
     * Hoe ver deze balk de cooldown-balken naar boven duwt.
     */
    public static int hoogte() {
        // Stays 20 while the cast is still held, including its fade-out and the linger after an
        // interrupt.
        return cast != null ? 20 : 0;
    }

    /** Wist de huidige cast. */
    static void wis() {
        cast = null;
    }

    // --- tick / teken ------------------------------------------------------------------

    static void tick(long klok) {
        Cast c = cast;
        if (c == null) return;
        // De stop is al gezien; ruim op na 10 ticks, of na 40 als de cast onderbroken is.
        if (c.stop >= 0 && klok - c.stop > (c.onderbroken ? 40 : 10)) {
            cast = null;
            return;
        }
        // Veiligheidsnet: blijft de stop uit, ruim dan ruim na het einde van de cast op.
        if (klok - c.start > c.ticks + 200) cast = null;
    }

    static void teken(GuiGraphicsExtractor g, DeltaTracker dt) {
        Cast c = cast;
        Minecraft mc = Minecraft.getInstance();
        if (c == null || mc.options.hideGui || mc.player == null) return;
        float pt = dt.getGameTimeDeltaPartialTick(false);
        long klok = VfxClient.klok();
        Font f = mc.font;
        int w = g.guiWidth();
        // Width is 200 but leaves 30 pixels each side on narrow screens, e.g. w=240 gives 180.
        int bw = Math.min(200, w - 60);
        int x = w / 2 - bw / 2;
        // Boven de ruimte die RijkHud vrijhoudt, anders bovenaan het scherm.
        int boven = RijkHud.bovenVrij() - hoogte();
        // When RijkHud reserves space, the cast block sits 20 pixels above it.
        int y = RijkHud.bovenVrij() > 0 ? boven + 2 : 8;
        // While running, e.g. 20 ticks plus 0.5 partial of 40 gives 0.5125; a normal stop shows
        // full; an interrupted one uses whole ticks only.
        float vol = c.stop >= 0
            ? (c.onderbroken ? Math.min(1.0f, (float) (klok - c.start) / c.ticks) : 1.0f)
            : Math.min(1.0f, ((klok - c.start) + pt) / c.ticks);
        // Only a normal stop fades, over 10 ticks: 5 ticks after the stop with pt 0 gives 0.5.
        float alfa = (c.stop >= 0 && !c.onderbroken) ? Math.max(0f, 1f - ((klok - c.stop) + pt) / 10f) : 1f;
        int a = (int) (alfa * 255) << 24;
        if (alfa <= 0.02f) return;
        Component titel = c.onderbroken
            ? Component.translatable("vadsrijk.vfx.cast.onderbroken").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)
            : Component.translatable("vadsrijk.vfx.cast.laadt",
                Component.translatable(c.baas),
                Component.translatable(c.naam).withStyle(ChatFormatting.BOLD,
                    c.onderbreek ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD));
        g.text(f, titel, w / 2 - f.width(titel) / 2, y, a | 0xFFFFFF, true);
        y += 11;
        // Voortgangsbalk.
        g.fill(x - 1, y - 1, x + bw + 1, y + 6, a | 0x120A0E);
        g.fill(x, y, x + bw, y + 5, a | 0x3A2A1A);
        int kleur = c.onderbroken ? 0x8A8A8A : (c.onderbreek ? 0xB060FF : 0xFFB040);
        g.fill(x, y, x + (int) (bw * Math.min(1f, vol)), y + 5, a | kleur);
        g.fill(x, y, x + (int) (bw * Math.min(1f, vol)), y + 1, a | 0xFFFFFF);
        if (c.onderbreek) {
            // Breuk-balk eronder.
            y += 7;
            g.fill(x - 1, y - 1, x + bw + 1, y + 4, a | 0x120A0E);
            g.fill(x, y, x + (int) (bw * Math.min(1f, c.breuk)), y + 3, a | (c.breuk >= 1.0f ? 0xFFF060 : 0xFFE0A0));
            if (!c.onderbroken) {
                Component o = Component.translatable("vadsrijk.vfx.cast.onderbreek");
                // Blinks between 0.2 and 1.0 alpha factor, one cycle about every 12.6 ticks.
                float knipper = 0.6f + 0.4f * (float) Math.sin((klok + pt) * 0.5f);
                g.text(f, o, w / 2 - f.width(o) / 2, y + 5, ((int) (alfa * knipper * 255)) << 24 | 0xE0B0FF, true);
            }
        }
    }
}
