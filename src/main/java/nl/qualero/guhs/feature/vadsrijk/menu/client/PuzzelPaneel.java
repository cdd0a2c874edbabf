/*
 * Shows puzzle progress per zone as a scrolling list inside a BoekScherm. regels flattens the
 * "zones" data into header rows, which have a null d, and entry rows. While doing so it counts
 * done and total per zone, applies the filter and the inherited search check past. inhoud rebuilds
 * these rows on every frame, then draws the filter buttons, the visible window of rows and a
 * scrollbar. The fields filter and scroll are shared between the button callbacks, mouseScrolled
 * and drawing. Only inhoud clamps scroll.
 */
package nl.qualero.guhs.feature.vadsrijk.menu.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.vadsrijk.voltooiing.client.BoekScherm;

/**
 * Het puzzeloverzicht als tabblad: per zone de puzzels met hun voortgang,
 * te filteren op alles, open of klaar.
 */
public class PuzzelPaneel extends BoekScherm {

    /**
     * The data may be empty, as with the new CompoundTag passed by MenuTabs. In that case inhoud
     * shows the loading text.
     */
    public PuzzelPaneel(CompoundTag data) {
        super(data, Component.translatable("vadsrijk.menu.tab.puzzels"));
    }

    /** De categorieën die als puzzel meetellen. */
    private static final Set<String> CATS =
            Set.of("puzzel", "geheim", "knuffel", "grotten");
    /**
     * Row height in pixels. Each row, header or entry, moves y down by this amount.
     */
    private static final int REGEL = 12;

    /**
     * Index of the first visible row, counted in rows rather than pixels.
     */
    private int scroll;
    /** 0 = alles, 1 = open, 2 = klaar. */
    private int filter;

    /**
     * Header rows have d set to null and an empty icon, and kop holds the zone name with its
     * count. Entry rows hold the category name in kop.
     */
    private record Regel(Component kop, CompoundTag d, String icoon) {}

    private List<Regel> regels() {
        var l = new ArrayList<Regel>();
        ListTag zl = data.getListOrEmpty("zones");
        for (int z = 0; z < zl.size(); z++) {
            CompoundTag zt = zl.getCompoundOrEmpty(z);
            // eerst de hele zone tellen en filteren, dan pas de kop toevoegen
            var deze = new ArrayList<Regel>();
            // Counting happens before filter and search are applied, so the header always shows
            // full progress. For example, a zone with 3 of 5 done, under the "open" filter, shows
            // "3/5" but lists only the 2 open puzzles.
            int klaar = 0, totaal = 0;
            ListTag cl = zt.getListOrEmpty("c");
            for (int c = 0; c < cl.size(); c++) {
                CompoundTag ct = cl.getCompoundOrEmpty(c);
                // Categories outside CATS are neither counted nor listed.
                if (!CATS.contains(ct.getStringOr("id", ""))) continue;
                ListTag dl = ct.getListOrEmpty("d");
                for (int i = 0; i < dl.size(); i++) {
                    CompoundTag d = dl.getCompoundOrEmpty(i);
                    // van de grotten tellen alleen de boekpuzzels mee
                    if ("grotten".equals(ct.getStringOr("id", ""))
                            && !d.getStringOr("n", "").startsWith("vadsrijk.grotten.boek.puzzel."))
                        continue;
                    // Status 2 means done, 1 is drawn as in progress, and a missing byte reads as
                    // 0, not started.
                    boolean af = d.getByteOr("s", (byte) 0) == 2;
                    totaal++;
                    klaar += af ? 1 : 0;
                    if (filter == 1 && af) continue; // "open" wil zeggen: werk dat nog te doen is.
                    if (filter == 2 && !af) continue;
                    // Hidden names are searched as "???", so typing a secret puzzle's real name
                    // never reveals it.
                    if (!past(tekst(d))) continue;
                    deze.add(new Regel(Component.translatable(ct.getStringOr("naam", "")), d, ct.getStringOr("icoon", "")));
                }
            }
            // Zones with no counted puzzles get no header. A zone whose puzzles are all filtered
            // out still gets its header, with no entries under it.
            if (totaal <= 0) continue;
            l.add(new Regel(Component.translatable(zt.getStringOr("naam", ""))
                    .append("  " + klaar + "/" + totaal), null, ""));
            l.addAll(deze);
        }
        return l;
    }

    /** Geheim en nog niet begonnen: de naam blijft verborgen. */
    private static boolean geheim(CompoundTag d) {
        // Once a secret puzzle is started (status 1 or 2), its name is shown.
        return d.getBooleanOr("g", false) && d.getByteOr("s", (byte) 0) == 0;
    }

    /** De doorzoekbare tekst: de naam (of ??? als die geheim is) en de hint. */
    private static String tekst(CompoundTag d) {
        return (geheim(d) ? "???" : naam(d).getString()) + " "
                + (d.contains("h") ? hint(d).getString() : "");
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // filterknoppen: alles, open, klaar
        String[] keys = {"vadsrijk.menu.puzzels.alles", "vadsrijk.menu.puzzels.open", "vadsrijk.menu.puzzels.klaar"};
        // Buttons are laid out left to right, each as wide as its label plus 14, with a gap of 4.
        // The explanation text follows the last one.
        int fx = left + 8;
        for (int i = 0; i < keys.length; i++) {
            Component c = Component.translatable(keys[i]);
            int bw = font.width(c) + 14;
            int f = i;
            knop(g, mx, my, fx, top + 22, bw, 14, filter == i
                    ? c.copy().withStyle(ChatFormatting.UNDERLINE) : c,
                    filter != i, () -> {
                // Scroll goes back to the top because the new filter changes the number of rows.
                filter = f;
                scroll = 0;
            });
            fx += bw + 4;
        }
        g.text(font, Component.translatable("vadsrijk.menu.puzzels.uitleg"),
                fx + 6, top + 25, 0xFF8A5A84, false);

        // The list runs from top+42 to 8 pixels above the bottom edge. Its width leaves room on
        // the right for the scrollbar at x+lw+6.
        int x = left + 10, y0 = top + 42, onder = top + h - 8, lw = w - 26;
        g.fill(x - 4, y0 - 2, x + lw + 4, onder + 2, 0xFFFFF4FA);

        List<Regel> l = regels();
        // nog niet geladen is iets anders dan niets gevonden
        if (data.getListOrEmpty("zones").isEmpty()) {
            g.text(font, Component.translatable("vadsrijk.menu.laden"), x, y0 + 4, 0xFF8A5A84, false);
            return;
        }
        if (l.isEmpty()) {
            g.text(font, Component.translatable("vadsrijk.menu.zoek.niks"), x, y0 +4 , 0xFF8A5A84, false);
            return;
        }

        // As an example, 200 pixels of height gives 16 visible rows. With 40 rows, max is then 24.
        // At least one row is always shown, and scroll from mouseScrolled is clamped here.
        int zicht = Math.max(1, (onder - y0) / REGEL);
        int max = Math.max(0, l.size() - zicht);
        scroll = Math.max(0, Math.min(scroll, max));
        int y = y0;
        for (int i = scroll; i < l.size() && i < scroll + zicht; i++) {
            Regel r = l.get(i);
            if (r.d() == null) {
                // This draws a divider line along the bottom of the header row.
                g.fill(x - 2, y + REGEL - 2, x + lw + 2, y + REGEL - 1, 0xFFFFB0D8);
                g.text(font, r.kop().copy().withStyle(ChatFormatting.BOLD), x, y + 2, 0xFF4A1E46, false);
                y += REGEL;
            } else {
                CompoundTag d = r.d();
                int s = d.getByteOr("s", (byte) 0);
                boolean af = s == 2;
                boolean bezig = s == 1;
                boolean verborgen = geheim(d);
                // verkleind icoon van de categorie
                int bx = x + 4, by = y + 1;
                g.pose().pushMatrix();
                g.pose().translate(bx, by);
                // The scale 0.625 shrinks a 16-pixel item icon to 10 pixels so it fits the
                // 12-pixel row.
                g.pose().scale(0.625f, 0.625f);
                g.item(icoon(r.icoon()), 0, 0);
                g.pose().popMatrix();
                // statushokje: klaar, bezig of nog niet begonnen
                g.fill(x + 16, y + 2, x + 24, y + 10,
                        af ? 0xFF2E9E5A : bezig ? 0xFFE0A020 : 0xFFD8C8D2);
                g.fill(x + 17, y + 3, x + 23, y + 9,
                        af ? 0xFF7AD89A : bezig ? 0xFFFFD86A : 0xFFFFF8EC);
                if (af) g.text(font, "✔", x + 17, y + 2, 0xFF14562E, false);
                Component naam = verborgen ? Component.literal("???") : naam(d);
                // naam en hint inkorten tot ze in de regel passen
                String nt = font.plainSubstrByWidth(naam.getString(), lw / 2 - 30);
                g.text(font, nt, x + 28, y + 2, af ? 0xFF1F7A44
                        : verborgen ? 0xFFA898A4 : 0xFF4A1E46, false);
                if (!af && d.contains("h")) {
                    String ht = font.plainSubstrByWidth(hint(d).getString(), lw - (28 + font.width(nt) + 10));
                    g.text(font, ht, x + 28 + font.width(nt) + 8, y + 2, 0xFF8A5A84, false);
                }
                // de tooltip toont de volledige naam, categorie en hint
                var tip = new ArrayList<Component>();
                tip.add(naam.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
                tip.add(r.kop().copy().withStyle(ChatFormatting.DARK_GRAY));
                if (d.contains("h") && !af) tip.add(hint(d).copy()
                        .withStyle(ChatFormatting.ITALIC, ChatFormatting.GRAY));
                // The tooltip applies to the whole row rectangle and uses the untruncated name and
                // hint.
                tip(mx, my, x, y, lw, REGEL, tip);
                y += REGEL;
            }
        }
        // schuifbalk
        if (max > 0) {
            int sh = onder - y0;
            // For example, sh=200, zicht=16 and 40 rows give a thumb of 80 pixels. At scroll 24
            // (max), the thumb sits at y0+120, flush with the bottom.
            int bh = Math.max(8, sh * zicht / l.size());
            int by = y0 + (sh - bh) * scroll / max;
            g.fill(x + lw + 6, y0, x + lw + 8, onder, 0xFFF0D8E4);
            g.fill(x + lw + 6, by, x + lw + 8, by + bh, 0xFFFF5FAF);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each notch moves the list 3 rows. Only the lower bound is applied here, and inhoud caps
        // the upper end on the next frame. Returning true marks the scroll as handled.
        scroll = Math.max(0, scroll + (dy > 0 ? -3 : dy < 0 ? 3 : 0));
        return true;
    }
}
