/*
 * Lets the player choose which existing korf to give up when no slot is free, then confirms and
 * sends the swap. The list view reads "korven" from the screen data, shows four rows at a time
 * with a scroll bar, and each row's button stores that row's tag in weg. While weg is set, inhoud
 * draws only the confirmation from vraag. Confirming sends "korf_wissel" with the chosen id and
 * the screen's "spot", then closes the screen; declining clears weg and the list returns.
 * Scrolling works only in the list view.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht.client;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPayloads;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;

/** Keuzescherm als er geen vrij korf-slot is: welke bestaande korf weg moet, met raten en plek. */
public class KorfWisselScherm extends EcoScherm {

    /**
     * K prefixes every translation key here; RIJ is the row height in pixels and ZICHT the number
     * of visible rows.
     */
    private static final String K = "vadsrijk.ambacht.korf.wissel.";
    private static final int RIJ = 24, ZICHT = 4;

    /**
     * Index of the first visible row, clamped on every draw and every scroll.
     */
    private int scroll;
    /** De gekozen korf die weg moet, wachtend op bevestiging. */
    @Nullable
    private CompoundTag weg;

    public KorfWisselScherm(CompoundTag data, List<ItemStack> items) {
        super("ambacht_korf", Component.translatable(K + "titel"), data, items, 360, 190);
    }

    @Override
    protected void doe(String actie, CompoundTag args) {
        // Every action goes to the server as an AmbachtPayloads.Doe packet.
        ClientPacketDistributor.sendToServer(new AmbachtPayloads.Doe(actie, args));
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        if (weg != null) {
            vraag(g, mx, my, weg);
            return;
        }
        var l = data.getListOrEmpty("korven");
        int y = top + 24;
        // The explanation gets the current count and the maximum, which defaults to 4, wrapped to
        // w-16 pixels at 10 pixels per line.
        for (FormattedCharSequence regel : font.split(
                Component.translatable(K + "uitleg", l.size(), data.getIntOr("max", 4)), w - 16)) {
            g.text(font, regel, left + 8, y, 0xFF4A1E46, false);
            y += 10;
        }

        int y0 = top + 60;
        // Clamped on every draw so a shorter list cannot leave the view past its end; with 6
        // entries the highest scroll is 2, and with 4 or fewer it is 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, l.size() - ZICHT)));
        for (int i = scroll; i < Math.min(l.size(), scroll + ZICHT); i++) {
            CompoundTag t = l.getCompoundOrEmpty(i);
            int ry = y0 + (i - scroll) * RIJ;
            // The hover colour replaces the alternating stripe for the row under the mouse.
            g.fill(left + 6, ry, left + w - 6, ry + RIJ - 2,
                    binnen(mx, my, left + 6, ry, w - 12, RIJ - 2) ? 0xFFFFB8DC : i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            slot(g, mx, my, left + 8, ry + 2, item(t.getIntOr("item", -1)), false);
            // The text runs from left+30 up to the button at left+w-74 with a 2-pixel gap; with w
            // of 360 that leaves 254 pixels.
            int ruimte = w - 30 - 76;
            g.text(font, kort(naam(t), ruimte), left + 30, ry + 2, 0xFF4A1E46, false);
            // raten en, als bekend, de plek; ingekort tot de ruimte vóór de knop
            Component onder = t.getBooleanOr("waar", false)
                    ? Component.empty().append(raten(t)).append(" · ").append(waar(t))
                    : raten(t);
            g.text(font, kort(onder.getString(), ruimte), left + 30, ry + 12, 0xFF8A5A84, false);
            // The lambda captures this row's tag, so a click just remembers it in weg; nothing is
            // sent until the player confirms.
            knop(g, mx, my, left + w - 74, ry + 3, 64, 16, Component.translatable(K + "knop.weg"),
                    true, () -> weg = t);
        }
        if (l.size() > ZICHT) {
            int bh = RIJ * ZICHT - 2;
            // Thumb height is proportional to the visible share, with a minimum of 12: the track
            // is 94 pixels, so 8 entries give 94*4/8 = 47.
            int kh = Math.max(12, bh * ZICHT / l.size());
            // With 8 entries the highest scroll is 4, so at scroll 2 the thumb sits (94-47)*2/4 =
            // 23 pixels down; Math.max guards the division.
            int ky = y0 + (bh - kh) * scroll / Math.max(1, l.size() - ZICHT);
            g.fill(left + w - 5, y0, left + w - 2, y0 + bh, 0x40FF5FAF);
            g.fill(left + w - 5, ky, left + w - 2, ky + kh, 0xFFFF5FAF);
        }
        // Leaving closes the screen without sending anything.
        knop(g, mx, my, left + (w - 90) / 2, top + h - 24, 90, 16,
                Component.translatable(K + "knop.laat"), true, this::onClose);
    }

    /** Bevestiging: wat er met deze korf verloren gaat en welke honing daarna komt. */
    private void vraag(GuiGraphicsExtractor g, int mx, int my, CompoundTag t) {
        int mid = left + w / 2;
        int y = top + 30;
        midden(g, Component.translatable(K + "vraag.titel").withStyle(ChatFormatting.BOLD),
                mid, y, 0xFF4A1E46);
        y += 16;
        midden(g, Component.literal(kort(naam(t), w - 24)), mid, y, 0xFF4A1E46);
        y += 11;
        if (t.getBooleanOr("waar", false)) { midden(g, waar(t), mid, y, 0xFF8A5A84); y += 11; }
        y += 7;
        // With raten above zero the warning names what is lost and is drawn in red; otherwise a
        // neutral empty-korf line is shown.
        var verlies = t.getIntOr("raten", 0) > 0
                ? Component.translatable(K + "vraag.verlies", t.getIntOr("raten", 0),
                        honing(t.getStringOr("honing", "")))
                : Component.translatable(K + "vraag.leeg");
        for (FormattedCharSequence regel : font.split(verlies, w - 40)) {
            g.text(font, regel, mid - font.width(regel) / 2, y,
                    t.getIntOr("raten", 0) > 0 ? 0xFFD0306A : 0xFF4A1E46, false);
            y += 10;
        }
        y += 7;
        // The honing that comes next is read from the screen data, not from the chosen row.
        for (FormattedCharSequence regel : font.split(
                Component.translatable(K + "vraag.daarna",
                        honing(data.getStringOr("honing", ""))), w - 40)) {
            g.text(font, regel, mid - font.width(regel) / 2, y, 0xFF8A5A84, false);
            y += 10;
        }
        int ky = top + h - 28;
        // The id is read before the lambda so the packet uses the row that was on screen.
        String id = t.getStringOr("id", "");
        knop(g, mx, my, mid - 104, ky, 100, 18, Component.translatable(K + "knop.ja"), true, () -> {
            CompoundTag a = new CompoundTag();
            a.putString("weg", id);
            a.putString("spot", data.getStringOr("spot", ""));
            doe("korf_wissel", a);
            // Closes the screen right away without waiting for a reply.
            Minecraft.getInstance().setScreen(null);
        });
        knop(g, mx, my, mid + 4, ky, 100, 18, Component.translatable(K + "knop.nee"), true,
                () -> weg = null);
    }

    private static String naam(CompoundTag t) {
        String groep = t.getStringOr("groep", "");
        // Shows the translated group name when "groep" is set and falls back to the raw id
        // otherwise, then uppercases the first character; an empty result stays empty.
        String s = groep.isEmpty()
                ? t.getStringOr("id", "")
                : Component.translatable("vadsrijk.ambacht.groep." + groep).getString();
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static Component waar(CompoundTag t) {
        return Component.translatable("vadsrijk.ambacht.korf.wissel.plek",
                t.getIntOr("x", 0), t.getIntOr("z", 0));
    }

    private static Component raten(CompoundTag t) {
        return t.getIntOr("raten", 0) > 0
                ? Component.translatable(K + "raten", t.getIntOr("raten", 0), honing(t.getStringOr("honing", "")))
                : Component.translatable(K + "geen_raten");
    }

    private static Component honing(String id) {
        // An empty id gives an empty component instead of a key that would end in "vr_amb_".
        return id.isEmpty() ? Component.empty() : Component.translatable("item.guhs.vr_amb_" + id);
    }

    private void midden(GuiGraphicsExtractor g, Component c, int x, int y, int kleur) {
        g.text(font, c, x - font.width(c) / 2, y, kleur, false);
    }

    private String kort(String s, int ruimte) {
        // The width of "..." is reserved first so that the trimmed text plus the dots fits within
        // ruimte.
        return font.width(s) <= ruimte ? s
                : font.plainSubstrByWidth(s, ruimte - font.width("...")) + "...";
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // While the confirmation is open, scrolling is ignored but still consumed. Each notch
        // moves one row, and scrolling up, which has a positive scrollY, moves towards the top.
        if (weg == null) {
            int max = Math.max(0, data.getListOrEmpty("korven").size() - ZICHT);
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        }
        return true;
    }
}
