/*
 * Draws a character sheet from data in three columns: name, level, XP bar, title, classes, weapon
 * damage, coins and extra lines on the left; the gear slots in the middle; a stat list on the
 * right. Nothing but a loading text is drawn until data holds a "level" key. The gear column is
 * sized first from its longest slot names, and the rest of the width is shared between the left
 * and stats columns. The left and right columns stop adding lines once they near the panel bottom.
 */
package nl.qualero.guhs.feature.vadsrijk.menu.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuServer;
import nl.qualero.guhs.taal.Tekst;

/** Karakter: naam, level, xp-balk, titel, klasse, munten, uitrusting en de stats. */
public class KarakterPaneel extends MenuPaneel {
    public KarakterPaneel(CompoundTag data, List<ItemStack> items) {
        super("karakter", Component.translatable("vadsrijk.menu.tab.karakter"), data);
        this.items = items;
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // No "level" key means the character data has not arrived yet.
        if (!data.contains("level")) {
            g.text(font, Component.translatable("vadsrijk.menu.laden"), left + 10,
                    top + 26, 0xFF8A5A84, false);
            return;
        }
        /// de uitrusting krijgt ruimte voor de langste naam links en rechts; wat over is gaat naar
        /// de kolommen links en stats
        int naamLinks = 0;
        int naamRechts = 0;
        // Slots 0 to 4 form the left half of the gear column and 5 onward the right, so each half
        // tracks its own widest name.
        for (int i = 0; i < MenuServer.GEAR.length; i++) {
            int nb = font.width(Component.translatable(MenuServer.GEAR[i].key()));
            if (i >= 5) {
                naamRechts = Math.max(naamRechts, nb);
            } else {
                naamLinks = Math.max(naamLinks, nb);
            }
        }
        int alles = w - 4 - 20;
        // At least 30% of the width; otherwise enough for both name halves plus slots, capped at
        // 38%. With alles = 400 and names of 40 and 50 this is max(120, min(148, 152)) = 148.
        int gearB = Math.max(alles * 30 / 100, Math.min(27 + naamLinks + 25
                + naamRechts + 6, alles * 38 / 100));
        // The left column takes 48% of what remains, e.g. (400 - 148) * 48 / 100 = 120, leaving
        // 132 for stats.
        int linksB = (alles - gearB) * 48 / 100;
        int statsB = alles - gearB - linksB;
        // kolom is reused as the width of whichever column is being drawn.
        int kolom = linksB;
        int x1 = left + 8;
        int x2 = x1 + linksB + 4;
        int x3 = x2 + gearB + 4;
        int y0 = top + 24;
        int y = y0;
        kop(g, Component.literal(data.getStringOr("naam", "?")), x1, y);
        y += 11;
        g.text(font, Component.translatable(data.getStringOr("modus", "")), x1, y, 0xFF8A5A84, false);
        y += 13;
        int lv = data.getIntOr("level", 1);
        g.text(font, Component.translatable("vadsrijk.menu.karakter.level", lv).withStyle(ChatFormatting.BOLD),
                x1, y, 0xFF4A1E46, false);
        y += 11;
        long xp = data.getLongOr("xp", 0);
        long nodig = data.getLongOr("xpNodig", 0);
        // A non-positive xpNodig draws a full bar.
        balk(g, x1, y, kolom - 8, 6, nodig <= 0 ? 1f : (float) xp / nodig);
        // With no XP needed the tip shows the max text with cap (default the level), next zone
        // (default 2) and saved XP; otherwise "xp of nodig".
        tip(mx, my, x1, y - 2, kolom - 8, 10, List.of(nodig <= 0L
                ? Component.translatable(data.getStringOr("maxKey", "vadsrijk.menu.karakter.max"),
                        data.getIntOr("cap", lv),
                        Component.translatable("vadsrijk.zonepoort.zone." + data.getIntOr("volgendeZone", 2)),
                        data.getLongOr("gespaard", 0L))
                : Component.translatable("vadsrijk.menu.karakter.xp", xp, nodig)));
        y += 12;
        g.text(font, Component.translatable(data.getStringOr("titel", "")).withStyle(ChatFormatting.BOLD), x1, y,
                0xFFD0307A, false);
        y += 11;
        for (FormattedCharSequence regel : font.split(Component.translatable(
                        "vadsrijk.menu.karakter.klasse", Component.translatable(data.getStringOr("klasse", "")),
                        data.getIntOr("klasseLevel", 1)), kolom - 8)) {
            g.text(font, regel, x1, y, 0xFF4A1E46, false);
            y += 10;
        }
        y += 4;
        /// alle klassen; de actieve krijgt het zwaard
        g.text(font, Component.translatable("vadsrijk.menu.karakter.klassen")
                .withStyle(ChatFormatting.BOLD), x1, y, 0xFF4A1E46, false);
        y += 11;
        ListTag klassen = data.getListOrEmpty("klassen");
        // Each class gets a name row with its level right-aligned; the active one is marked and
        // drawn darker.
        for (int i = 0; i < klassen.size(); i++) {
            CompoundTag k = klassen.getCompoundOrEmpty(i);
            boolean actief = k.getBooleanOr("actief", false);
            g.text(font, Component.literal(actief ? "⚔ " : "  ").append(
                    Component.translatable(k.getStringOr("naam", ""))), x1, y,
                    actief ? 0xFF4A1E46 : 0xFF8A5A84, false);
            String l = "lv " + k.getIntOr("lv", 1);
            g.text(font, l, x1 + kolom - 8 - font.width(l), y, actief ? 0xFF4A1E46 : 0xFF8A5A84, false);
            y += 10;
            /// alleen een extra regel als de inhaalfactor boven 1 ligt
            double inhaal = k.getDoubleOr("inhaal", 1.0);
            if (inhaal > 1.001) {
                // One decimal with a point, switched to a comma for Dutch language codes, e.g. 1.5
                // becomes "1,5".
                String f = String.format(java.util.Locale.ROOT, "%.1f", inhaal);
                if (Minecraft.getInstance().options.languageCode.startsWith("nl")) {
                    f = f.replace('.', ',');
                }
                g.text(font, Component.literal("    ").append(
                                Component.translatable("vadsrijk.menu.karakter.inhaal", f)), x1, y,
                        0xFF2E8B3A, false);
                tip(mx, my, x1, y - 1, kolom - 8, 10, List.of(
                        Component.translatable("vadsrijk.menu.karakter.inhaal.uitleg")));
                y += 10;
            }
        }
        y += 4;
        // The tip covers only the first damage line, 10 points high.
        tip(mx, my, x1, y - 1, kolom - 8, 10, List.of(
                Component.translatable("vadsrijk.menu.karakter.schade.uitleg")));
        for (FormattedCharSequence regel : font.split(Component.translatable(
                        "vadsrijk.menu.karakter.schade",
                        String.format(java.util.Locale.ROOT, "%.1f", data.getDoubleOr("wapenSchade", 0))),
                kolom - 8)) {
            g.text(font, regel, x1, y, 0xFF4A1E46, false);
            y += 10;
        }
        y += 2;
        munten(g, x1, y, data.getLongOr("munten", 0), false, false);
        y += 13;
        ListTag extra = data.getListOrEmpty("extra");
        // Extra lines stop once y reaches 10 points above the panel bottom.
        for (int i = 0; i < extra.size() && y < top + h - 10; i++) {
            CompoundTag e = extra.getCompoundOrEmpty(i);
            // With "ac" the argument comes from Tekst.get, with "a" it is a translated key,
            // otherwise the key k is shown without arguments.
            Component c = e.contains("ac")
                    ? Component.translatable(e.getStringOr("k", ""), Tekst.get(e, "ac"))
                    : e.contains("a")
                    ? Component.translatable(e.getStringOr("k", ""), Component.translatable(e.getStringOr("a", "")))
                    : Component.translatable(e.getStringOr("k", ""));
            for (FormattedCharSequence regel : font.split(c, kolom - 8)) {
                g.text(font, regel, x1, y, 0xFF4A1E46, false);
                y += 10;
            }
        }
        /// uitrusting in de middelste kolom
        kolom = gearB;
        // Light background for the gear column, from its top down to 6 above the panel bottom.
        g.fill(x2 - 2, y0 - 2, x2 + kolom, top + h - 6, 0xFFFFF4FA);
        kop(g, Component.translatable("vadsrijk.menu.karakter.uitrusting"), x2 + 2, y0);
        int gy = y0 + 13;
        /// de rechterhelft begint na de langste naam links, binnen een derde tot twee derde van de kolom
        int half = Math.min((kolom - 4) * 2 / 3, Math.max((kolom - 4) / 3, 27 + naamLinks));
        // E.g. kolom = 148 and naamLinks = 40 put the right half at min(96, max(48, 67)) = 67.
        for (int i = 0; i < MenuServer.GEAR.length; i++) {
            Slot s = MenuServer.GEAR[i];
            boolean rechts = i >= 5;
            int sx = x2 + 2 + (rechts ? half : 0);
            // Rows are 20 apart, and the right half restarts at row 0 for slot 5.
            int sy = gy + (rechts ? i - 5 : i) * 20;
            ItemStack st = item(i);
            slot(g, mx, my, sx, sy, st, false);
            Component naam = Component.translatable(s.key());
            // The name starts after the 18-point slot and is shortened to its half's width minus
            // 24.
            g.text(font, SmidTabs.kort(font, naam, (rechts ? kolom - 4 - half : half) - 24), sx + 21, sy + 5,
                    st.isEmpty() ? 0xFFB8A0B4 : 0xFF8A5A84, false);
            /// een leeg slot toont bij hover welk slot het is
            if (st.isEmpty()) {
                tip(mx, my, sx, sy, 18, 18, List.of(naam.copy().withStyle(ChatFormatting.LIGHT_PURPLE),
                        Component.translatable("vadsrijk.menu.karakter.leeg").withStyle(ChatFormatting.GRAY)));
            }
        }
        /// uitleg onder de uitrusting, zolang het past
        int uitrusting = gy + 140 + 2;
        for (FormattedCharSequence regel : font.split(Component.translatable(
                "vadsrijk.menu.karakter.uitrusting.uitleg"), kolom - 8)) {
            if (uitrusting > top + h - 16) {
                break;
            }
            g.text(font, regel, x2 + 2, uitrusting, 0xFF8A5A84, false);
            uitrusting += 10;
        }
        /// en rechts de stats, regel onder regel
        kolom = statsB;
        kop(g, Component.translatable("vadsrijk.menu.karakter.stats"), x3, y0);
        ListTag stats = data.getListOrEmpty("stats");
        int sy = y0 + 13;
        // Starting true puts the divider before the first non-main stat, even when that is the
        // very first row.
        boolean wasHoofd = true;
        for (int i = 0; i < stats.size() && sy < top + h - 8; i++) {
            CompoundTag s = stats.getCompoundOrEmpty(i);
            boolean hoofd = s.getBooleanOr("h", false);
            /// scheidslijn tussen de hoofdstats en de rest
            if (wasHoofd && !hoofd) {
                g.fill(x3, sy + 1, x3 + kolom - 6, sy + 2, 0xFFFFB0D8);
                sy += 5;
            }
            wasHoofd = hoofd;
            double v = s.getDoubleOr("v", 0.0);
            boolean p = s.getBooleanOr("p", false);
            // Percent stats show one decimal with a sign, e.g. 12.34 gives "12.3%"; others round
            // to a whole number, e.g. 12.6 gives "13".
            String waarde = p ? String.format(java.util.Locale.ROOT, "%.1f%%", v)
                    : String.format(java.util.Locale.ROOT, "%.0f", v);
            /// afwisselende rijkleur
            g.fill(x3 - 2, sy - 1, x3 + kolom - 4, sy + 10, i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            Component naam = Component.translatable(s.getStringOr("k", ""));
            /// past de naam niet naast de waarde, dan valt het deel vanaf " (" weg
            int naamB = kolom - 18 - font.width(waarde);
            Component toon = naam;
            int haak = naam.getString().indexOf(" (");
            // haak > 0 needs at least one character before " (", e.g. a name "Kritiek (kans)" that
            // is too wide becomes "Kritiek"; kort may shorten it further.
            if (font.width(naam) > naamB && haak > 0) {
                toon = Component.literal(naam.getString().substring(0, haak));
            }
            g.text(font, SmidTabs.kort(font, toon, naamB), x3, sy, 0xFF4A1E46, false);
            // Non-main stat values are drawn in a different colour.
            g.text(font, waarde, x3 + kolom - 8 - font.width(waarde), sy, hoofd ? 0xFF4A1E46 : 0xFFB07800, false);
            /// uitleg als de taal er een sleutel voor heeft
            String uitleg = s.getStringOr("k", "") + ".uitleg";
            if (net.minecraft.locale.Language.getInstance().has(uitleg)) {
                tip(mx, my, x3 - 2, sy - 1, kolom - 2, 11, List.of(
                        naam.copy().withStyle(ChatFormatting.LIGHT_PURPLE),
                        Component.translatable(uitleg).withStyle(ChatFormatting.GRAY)));
            } else if (toon != naam) {
                /// geen uitleg, wél een ingekorting: dan tenminste de volle naam bij de muis
                tip(mx, my, x3 - 2, sy - 1, kolom - 2, 11, List.of(naam));
            }
            // Each stat row takes 11 points, matching its 11-point background.
            sy += 11;
        }
    }

    /// voortgangsbalk met een lichte bovenrand
    private void balk(GuiGraphicsExtractor g, int x, int y, int bw, int bh, float f) {
        g.fill(x, y, x + bw, y + bh, 0xFFF0D8E4);
        // Fraction clamped to 0..1, e.g. bw = 100 and 0.35 fill 35 points; at 0 only the
        // background is drawn.
        int v = Math.round(bw * Math.max(0, Math.min(1, f)));
        if (v > 0) {
            g.fill(x, y, x + v, y + bh, 0xFFFF5FAF);
            g.fill(x, y, x + v, y + 1, 0x60FFFFFF);
        }
    }
}
