/*
 * Renders a scrollable campfire travel list and sends the chosen destination to the server. The
 * constructor sizes the window from the same zone data that regels() flattens into header and
 * destination rows. inhoud() draws the current spot, then walks those rows using the scroll
 * offset. Each visible destination row other than the current spot registers a click area that
 * reaches doe() and sends a ReisKies packet. mouseScrolled() moves the shared scroll field, and
 * inhoud() clamps it on every frame.
 */
package nl.qualero.guhs.feature.vadsrijk.voltooiing.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.VoltooiingPayloads;

/**
 * De kampvuur-reis: de huidige plek bovenaan, daaronder per zone de
 * bestemmingen (kampvuurtjes), elk met een Ga-knop.
 */
public class ReisScherm extends EcoScherm {
    /**
     * hoogte() repeats these row and header heights as the literals 14 and 13, so a change here
     * must be made there as well.
     */
    private static final int RIJ = 14;      // rij met knop
    private static final int KOP = 13;      // zone-kopje
    private static final int LIJST_Y = 36;
    private static final int ONDER = 16;
    private static final int MAX_H = 216;   // hoger wordt gescrold
    private static final int LINT = 0xFFFF5FAF;
    private static final int LINT_ZACHT = 0xFFFFD0E6;
    private static final int GRIJS = 0xFFA898A4;
    private static final ItemStack VUUR = new ItemStack(Items.CAMPFIRE);

    /**
     * Pixels scrolled from the top of the list; mouseScrolled only keeps it non-negative, and the
     * upper limit is applied while drawing.
     */
    private int scroll;

    /** Eén rij: een zone-kopje (tekst) of een directe bestemming (data). */
    private record Regel(Component tekst, CompoundTag vuur) {}

    public ReisScherm(CompoundTag data) {
        super("kampvuurreis", Component.translatable("vadsrijk.voltooiing.reis.titel"), data, List.of(), 236, hoogte(data));
    }

    /**
     * Adds 13 for each zone header, 14 per destination and 3 of spacing per zone, then the header
     * band, footer and 2, and clamps the sum to 96..216. Example: two zones of five destinations
     * give 2 × 86 = 172, then 36 + 172 + 18 = 226, which is clamped to 216 so the list scrolls.
     */
    private static int hoogte(CompoundTag data) {
        int px = 0;
        ListTag zl = data.getListOrEmpty("zones");
        for (int i = 0; i < zl.size(); i++) {
            px += 13 + zl.getCompoundOrEmpty(i).getListOrEmpty("v").size() * 14 + 3;
        }
        return Math.max(96, Math.min(MAX_H, LIJST_Y + px + ONDER + 2));
    }

    @Override
    protected void doe(String actie, CompoundTag p) {
        if (actie.equals("reis")) {
            ClientPacketDistributor.sendToServer(new VoltooiingPayloads.ReisKies(p.getStringOr("id", "")));
        }
    }

    /**
     * Flattens the zones in data order into a header row with a null tag, followed by one row per
     * destination; elsewhere a null vuur is what marks a row as a header.
     */
    private List<Regel> regels() {
        List<Regel> l = new ArrayList<>();
        ListTag zl = data.getListOrEmpty("zones");
        for (int i = 0; i < zl.size(); i++) {
            CompoundTag zt = zl.getCompoundOrEmpty(i);
            l.add(new Regel(Component.translatable(zt.getStringOr("naam", "")), null));
            ListTag vl = zt.getListOrEmpty("v");
            for (int j = 0; j < vl.size(); j++) {
                CompoundTag vt = vl.getCompoundOrEmpty(j);
                l.add(new Regel(BoekScherm.naam(vt), vt));
            }
        }
        return l;
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Kop: de huidige plek.
        CompoundTag hierTag = new CompoundTag();
        // The current spot's hn and hna strings are copied under n and na so that BoekScherm.naam
        // can read them the same way it reads a destination tag.
        hierTag.putString("n", data.getStringOr("hn", ""));
        hierTag.putString("na", data.getStringOr("hna", ""));
        icoon(g, left + 8, top + 22);
        Component hier = Component.translatable("vadsrijk.voltooiing.reis.hier", BoekScherm.naam(hierTag).withStyle(ChatFormatting.BOLD));
        g.text(font, Component.literal(font.plainSubstrByWidth(hier.getString(), w - 30)), left + 22, top + 23, 0xFF8A5A84, false);

        g.fill(left + 6, top + LIJST_Y - 4, left + w - 6, top + LIJST_Y - 3, LINT_ZACHT);

        List<Regel> rl = regels();
        int y0 = top + LIJST_Y;
        int y1 = top + h - ONDER;
        int totaal = 0;
        for (Regel r : rl) {
            totaal += r.vuur() == null ? KOP + 3 : RIJ;
        }
        // Clamping here rather than in mouseScrolled keeps the offset valid even after update()
        // replaces the data with a shorter list.
        int maxScroll = Math.max(0, totaal - (y1 - y0));
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        String hierId = data.getStringOr("hier", "");
        int y = y0 - scroll;
        // Stripe counter that counts destinations, hidden ones included, and resets at each header
        // that is drawn, so a row keeps its colour while scrolling.
        int wissel = 0;
        for (int i = 0; i < rl.size(); i++) {
            Regel r = rl.get(i);
            boolean kop = r.vuur() == null;
            int rh = kop ? KOP : RIJ;
            // The 3-pixel gap goes above every header except the first.
            if (kop && i > 0) {
                y += 3;
            }
            // A row is drawn only when it lies fully inside the list area; partly visible rows are
            // skipped rather than clipped.
            if (y >= y0 && y + rh <= y1) {
                if (kop) {
                    wissel = 0;
                    g.fill(left + 6, y, left + 9, y + rh - 1, LINT);
                    g.text(font, r.tekst().copy().withStyle(ChatFormatting.BOLD), left + 13, y + 2, LINT, false);
                    int tw = font.width(r.tekst().copy().withStyle(ChatFormatting.BOLD));
                    g.fill(left + 17 + tw, y + 6, left + w - 6, y + 7, LINT_ZACHT);
                } else {
                    vuurRij(g, mx, my, r, y, hierId, wissel++);
                }
            } else if (!kop) {
                wissel++;
            }
            y += rh;
        }

        if (maxScroll > 0) {
            int bh = y1 - y0;
            // Thumb height is visible/(visible + overflow) of the track, with a 12-pixel minimum.
            // With bh 164 and maxScroll 50, 164·164/214 = 125, and at scroll 25 the thumb sits
            // (164 − 125)·25/50 = 19 pixels down. The maxScroll > 0 guard keeps the division
            // defined.
            int kh = Math.max(12, bh * bh / (bh + maxScroll));
            int ky = y0 + (bh - kh) * scroll / maxScroll;
            g.fill(left + w - 4, y0, left + w - 2, y1, 0x30FF5FAF);
            g.fill(left + w - 4, ky, left + w - 2, ky + kh, LINT);
        }

        // The footer hint appears only when the data carries no non-empty melding string.
        if (data.getStringOr("melding", "").isEmpty()) {
            g.centeredText(font, Component.translatable("vadsrijk.voltooiing.reis.onder"),
                    left + w / 2, top + h - 12, GRIJS);
        }
    }

    /** Eén bestemming: icoon — naam — Ga-knop. */
    private void vuurRij(GuiGraphicsExtractor g, int mx, int my, Regel r, int y, String hierId, int nr) {
        // The destination whose id equals the current spot is greyed out and labelled, and it gets
        // no hover, tooltip or click area. Any other destination gets a click area that passes its
        // id through doe("reis").
        String id = r.vuur().getStringOr("id", "");
        boolean isHier = id.equals(hierId);
        int x0 = left + 8;
        int x1 = left + w - 8;
        boolean hover = !isHier && binnen(mx, my, x0, y, x1 - x0, KOP);
        g.fill(x0, y, x1, y + RIJ - 1, hover ? 0xFFFFB8DC : (nr % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7));
        icoon(g, x0 + 2, y + 1);
        // 60 pixels are kept free on the right for the go or here label.
        String naam = font.plainSubstrByWidth(r.tekst().getString(), x1 - x0 - 60);
        g.text(font, naam, x0 + 15, y + 3, isHier ? 0xFFA898A4 : 0xFF4A1E46, false);
        if (isHier) {
            Component h = Component.translatable("vadsrijk.voltooiing.reis.hier.label").withStyle(ChatFormatting.ITALIC);
            g.text(font, h, x1 - 4 - font.width(h), y + 3, GRIJS, false);
        } else {
            Component pijl = Component.translatable("vadsrijk.voltooiing.reis.ga");
            g.text(font, pijl, x1 - 4 - font.width(pijl), y + 3, hover ? 0xFFFFFFFF : LINT, hover);
            tip(mx, my, x0, y, x1 - x0, KOP, List.of(
                    r.tekst().copy().withStyle(ChatFormatting.BOLD),
                    Component.translatable("vadsrijk.voltooiing.reis.tip").withStyle(ChatFormatting.GRAY)));
            klikvlak(x0, y, x1 - x0, KOP, () -> {
                CompoundTag a = new CompoundTag();
                a.putString("id", id);
                doe("reis", a);
            });
        }
    }

    /**
     * Draws the campfire item at scale 0.625, so the 16-pixel item becomes 10 pixels; the push and
     * pop keep this translate and scale from affecting later drawing.
     */
    private void icoon(GuiGraphicsExtractor g, int x, int y) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.625f, 0.625f);
        g.item(VUUR, 0, 0);
        g.pose().popMatrix();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel notch moves one row height, and scrolling up moves back; the upper bound is
        // left to the next inhoud() call, and returning true consumes the event.
        scroll += (dy > 0 ? -RIJ : (dy < 0 ? RIJ : 0));
        if (scroll < 0) {
            scroll = 0;
        }
        return true;
    }
}
