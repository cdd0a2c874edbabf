/*
 * Draws the boss-book tab from a CompoundTag snapshot: a scrollable left list of zones, each
 * followed by its bosses, and a scrollable right detail pane for the selected boss. inhoud
 * flattens the data with regels, lays out the visible rows, registers a hover tip and click area
 * for each row, then hands the selected boss to detail. detail draws top to bottom through the
 * shared cursor dy, with dTop and dOnder as clip bounds, using the helpers tekst, paar and klein.
 * It then records the content height and pane position so that mouseScrolled can route the wheel
 * to the right pane.
 */
package nl.qualero.guhs.feature.vadsrijk.menu.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;

/**
 * Bazenboek-tab. Links alle zones met hun bazen (dichte zones met slot +
 * eis), rechts per gekozen baas: naam, waar, toegang, dan level, respawn,
 * hoe vaak verslagen, snelst, eerste keer, schade/heal/tank, buit en de
 * lijst zeldzaamheden met pech-balk.
 */
public class BazenPaneel extends MenuPaneel {

    /**
     * Height in pixels of one list row; the list scroll works in whole rows of this size.
     */
    private static final int REGEL = 11;
    /**
     * Width of the left list; the detail pane starts 12 pixels to the right of it, leaving room
     * for the list scrollbar.
     */
    private static final int LIJST_B = 150;
    private static final int PAARS = 0xFF7A4AB0;

    /**
     * First visible list row index, not pixels; it is clamped to the valid range on every draw.
     */
    private int scroll;
    /**
     * Detail pane scroll offset in pixels, reset to 0 whenever another boss is clicked.
     */
    private int detailScroll;
    /**
     * Stays null until the first draw that has data, which picks the first boss in list order.
     */
    @Nullable
    private String gekozen; // id van de gekozen baas

    public BazenPaneel(CompoundTag data) {
        super("bazen", Component.translatable("vadsrijk.menu.tab.bazen"), data);
    }

    private record Regel(CompoundTag zone, @Nullable CompoundTag baas) {
    }

    /**
     * Flattens the zones into one row list: a header row with baas null, followed by one row per
     * boss of that zone. For example, zones with 2 and 3 bosses give 7 rows. If "zones" is missing
     * the list is empty, and inhoud shows the loading text.
     */
    private List<Regel> regels() {
        List<Regel> l = new ArrayList<>();
        ListTag zl = data.getListOrEmpty("zones");
        for (int i = 0; i < zl.size(); i++) {
            CompoundTag z = zl.getCompoundOrEmpty(i);
            l.add(new Regel(z, null));
            ListTag bl = z.getListOrEmpty("bazen");
            for (int j = 0; j < bl.size(); j++) l.add(new Regel(z, bl.getCompoundOrEmpty(j)));
        }
        return l;
    }

    /**
     * Parses a JSON text component, using the current level's registries when a level exists and
     * RegistryAccess.EMPTY otherwise. Null or empty input gives an empty component. Any
     * RuntimeException, such as malformed JSON or a codec error raised by getOrThrow, falls back
     * to showing the raw string as a literal.
     */
    static Component json(String s) {
        if (s == null || s.isEmpty()) return Component.empty();
        try {
            Minecraft mc = Minecraft.getInstance();
            HolderLookup.Provider reg = mc.level != null ? mc.level.registryAccess() : RegistryAccess.EMPTY;
            return ComponentSerialization.CODEC.parse(reg.createSerializationContext(JsonOps.INSTANCE),
                    JsonParser.parseString(s)).getOrThrow();
        } catch (RuntimeException e) {
            return Component.literal(s);
        }
    }

    /** Bekende baas: vertaalde naam; anders "???". */
    static Component naam(CompoundTag b) {
        return b.getBooleanOr("bekend", false)
                ? Component.translatable(b.getStringOr("naam", "")) : Component.literal("???");
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int x = left + 8;
        int y0 = top + 24;
        int onder = top + h - 8;
        g.fill(x - 2, y0 - 2, x + LIJST_B + 2, onder + 2, 0xFFFFF4FA);

        List<Regel> l = regels();
        if (l.isEmpty()) {
            g.text(font, Component.translatable("vadsrijk.menu.laden"), x + 2, y0 + 2, 0xFF8A5A84, false);
            return;
        }
        if (gekozen == null) {
            for (Regel r : l) if (r.baas() != null) {
                gekozen = r.baas().getStringOr("id", "");
                break;
            }
        }
        // Number of visible rows, at least 1. For example, with 110 pixels available, zicht is 10;
        // with 25 rows, max is 15.
        int zicht = Math.max(1, (onder - y0) / REGEL);
        int max = Math.max(0, l.size() - zicht);
        // Also bounds the upper end here, because mouseScrolled only clamps the list scroll at 0.
        scroll = Math.max(0, Math.min(scroll, max));

        int y = y0;
        CompoundTag keuze = null;
        // Searches the whole list rather than only the visible rows, so the detail stays shown
        // while its row is scrolled out of view; if several rows share an id, the last one wins.
        for (Regel r : l) if (r.baas() != null && r.baas().getStringOr("id", "").equals(gekozen)) keuze = r.baas();
        for (int i = scroll; i < l.size() && i < scroll + zicht; i++) {
            Regel r = l.get(i);
            if (r.baas() == null) { // zone-kop
                CompoundTag z = r.zone();
                boolean open = z.getBooleanOr("open", false);
                g.fill(x, y + REGEL - 2, x + LIJST_B, y + REGEL - 1, 0xFFFFB0D8);
                Component kop = Component.translatable(z.getStringOr("naam", ""));
                // Closed zones get a lock prefix, and only closed zones get the tooltip with the
                // requirement text.
                if (!open) kop = Component.literal("🔒 ").append(kop);
                g.text(font, font.plainSubstrByWidth(kop.getString(), LIJST_B - 4),
                        x + 2, y + 1, open ? 0xFF4A1E46 : 0xFF8A5A84, false);
                if (!open) tip(mx, my, x, y, LIJST_B, REGEL, List.of(
                        Component.translatable("vadsrijk.bazenboek.zone.dicht").withStyle(ChatFormatting.RED),
                        json(z.getStringOr("eis", "")).copy().withStyle(ChatFormatting.GRAY)));
                y += REGEL;
            } else { // baas-rij
                CompoundTag b = r.baas();
                boolean sel = b.getStringOr("id", "").equals(gekozen);
                boolean hover = binnen(mx, my, x, y, LIJST_B, REGEL);
                if (sel || hover) g.fill(x, y, x + LIJST_B, y + REGEL, sel ? 0xFFFFD0EA : 0xFFFFE4F2);
                boolean ja = b.getBooleanOr("toegang", false);
                // toegang-blokje: groen ja / rood nee
                g.fill(x + 3, y + 3, x + 8, y + 8, ja ? 0xFF2E9E5A : 0xFFD0306A);
                // naam + rechts-uitgelijnd hoe vaak verslagen ("2×", "5+×")
                int kills = b.getIntOr("kills", 0);
                // Kill label such as "2×", with "+" when "oud" is set ("5+×"); it is empty for
                // zero kills, so no count is drawn.
                String k = kills > 0 ? kills + (b.getBooleanOr("oud", false) ? "+" : "") + "×" : "";
                int kw = font.width(k);
                Component n = naam(b);
                // The name is cut to leave room for the access square on the left and the
                // right-aligned kill count.
                g.text(font, font.plainSubstrByWidth(n.getString(), LIJST_B - 16 - kw), x + 11, y + 1,
                        b.getBooleanOr("bekend", false) ? 0xFF4A1E46 : 0xFFA898A4, false);
                if (!k.isEmpty()) g.text(font, k, x + LIJST_B - 2 - kw, y + 1, 0xFFB07800, false);
                tip(mx, my, x, y, LIJST_B, REGEL, List.of(
                        n.copy().withStyle(ChatFormatting.LIGHT_PURPLE),
                        Component.translatable(b.getStringOr("gebied", "")).withStyle(ChatFormatting.GRAY),
                        json(b.getStringOr("reden", "")).copy().withStyle(
                                ja ? ChatFormatting.GREEN : ChatFormatting.RED)));
                // Copied into a local so that each click lambda keeps the id of its own row.
                String id = b.getStringOr("id", "");
                klikvlak(x, y, LIJST_B, REGEL, () -> {
                    gekozen = id;
                    detailScroll = 0;
                });
                y += REGEL;
            }
        }
        // Thumb size follows the share of rows that are visible. Example: sh 110, zicht 10, 25
        // rows gives bh 44; at scroll 15 (max), by is y0 + 66, at the bottom.
        if (max > 0) { // lijst-schuifbalk
            int sh = onder - y0;
            int bh = Math.max(8, sh * zicht / l.size());
            int by = y0 + (sh - bh) * scroll / max;
            g.fill(x + LIJST_B + 3, y0, x + LIJST_B + 5, onder, 0xFFF0D8E4);
            g.fill(x + LIJST_B + 3, by, x + LIJST_B + 5, by + bh, 0xFFFF5FAF);
        }
        if (keuze != null) detail(g, mx, my, keuze, x + LIJST_B + 12, y0, left + w - 8, onder);
    }

    /** Tekst omgebroken op de breedte; alleen zichtbare regels worden getekend. */
    private void tekst(GuiGraphicsExtractor g, Component c, int x, int bw, int kleur) {
        for (FormattedCharSequence line : font.split(c, bw)) {
            // A line is drawn only if it fits fully between dTop and dOnder, but dy advances
            // anyway, so hidden lines still take up space and scrolling stays consistent.
            if (dy >= dTop && dy + 9 <= dOnder) g.text(font, line, x, dy, kleur, false);
            dy += 10;
        }
    }

    private void paar(GuiGraphicsExtractor g, Component label, Component waarde, int x, int bw) {
        // Label on the left, value right-aligned to the pane width; like tekst, it always advances
        // dy by 10.
        if (dy >= dTop && dy + 9 <= dOnder) {
            g.text(font, label, x, dy, 0xFF8A5A84, false);
            g.text(font, waarde, x + bw - font.width(waarde), dy, 0xFF4A1E46, false);
        }
        dy += 10;
    }

    private void detail(GuiGraphicsExtractor g, int mx, int my, CompoundTag b, int x0, int y0, int x1, int onder) {
        int bw = x1 - x0;
        g.fill(x0 - 2, y0 - 2, x1 + 2, onder + 2, 0xFFFFF8FC);
        // The clip bounds and cursor are fields shared with tekst, paar and klein, so they must be
        // set before any of those helpers is called.
        dTop = y0;
        dOnder = onder;
        // Starting above y0 by the scroll amount shifts all content up; lines that end up above
        // dTop are skipped.
        dy = y0 - detailScroll;

        boolean bekend = b.getBooleanOr("bekend", false);
        Component n = naam(b).copy().withStyle(ChatFormatting.BOLD);
        tekst(g, n, x0, bw, bekend ? 0xFF4A1E46 : 0xFFA898A4);
        tekst(g, Component.translatable("vadsrijk.bazenboek.waar",
                Component.translatable(b.getStringOr("gebied", "")),
                Component.translatable("vadsrijk.bazenboek.soort." + b.getStringOr("soort", "veld"))), x0, bw, 0xFF8A5A84);

        // toegang-kaart: gedempt groen ja / gedempt rood nee
        dy += 2;
        boolean ja = b.getBooleanOr("toegang", false);
        int boxTop = dy;
        Component status = Component.translatable(ja ? "vadsrijk.bazenboek.toegang.kop.ja" : "vadsrijk.bazenboek.toegang.kop.nee")
                .withStyle(ChatFormatting.BOLD);
        // Box height in lines: one status line plus the reason wrapped at the same width (bw - 8)
        // that tekst uses at the call below, so the box and the text match.
        int regels = 1 + font.split(json(b.getStringOr("reden", "")), bw - 8).size();
        // The background box is drawn only when it is wholly visible, so it disappears as soon as
        // it is partly scrolled out.
        if (boxTop >= dTop && boxTop + regels * 10 + 4 <= dOnder) {
            g.fill(x0, boxTop, x1, boxTop + regels * 10 + 4, ja ? 0xFFD8F4E2 : 0xFFFBDDE4);
            g.fill(x0, boxTop, x0 + 2, boxTop + regels * 10 + 4, ja ? 0xFF2E9E5A : 0xFFD0306A);
        }
        // Inset of the text inside the box; together with the trailing lines this fills the 4
        // extra pixels of box height.
        dy += 3;
        tekst(g, status, x0 + 6, bw - 8, ja ? 0xFF1F7A44 : 0xFFB02050);
        tekst(g, json(b.getStringOr("reden", "")), x0 + 6, bw - 8, 0xFF4A1E46);

        // karakterblad: één feit per rij
        dy += 5;
        int lv = b.getIntOr("lv", 0);
        int kills = b.getIntOr("kills", 0);
        paar(g, Component.translatable("vadsrijk.bazenboek.lv"),
                Component.literal(lv > 0 ? String.valueOf(lv) : "?"), x0, bw);
        // Respawn, fastest time, damage and similar rows appear only when their value is positive;
        // heal and tank need at least 1.
        if (b.getIntOr("respawn", 0) > 0)
            paar(g, Component.translatable("vadsrijk.bazenboek.respawn"),
                    Component.literal(duur(b.getIntOr("respawn", 0))), x0, bw);
        paar(g, Component.translatable("vadsrijk.bazenboek.kills"),
                Component.literal(kills <= 0 ? "0" : kills + (b.getBooleanOr("oud", false) ? "+" : "")), x0, bw);
        if (b.getBooleanOr("oud", false))
            klein(g, Component.translatable("vadsrijk.bazenboek.oud"), x0, bw);
        if (b.getDoubleOr("snelst", 0) > 0)
            paar(g, Component.translatable("vadsrijk.bazenboek.snelst"),
                    Component.literal(duur((int) Math.round(b.getDoubleOr("snelst", 0)))), x0, bw);
        // "eerste" is read as epoch milliseconds, which is the unit Date expects, and formatted in
        // the JVM's default time zone.
        if (b.contains("eerste"))
            paar(g, Component.translatable("vadsrijk.bazenboek.eerste"), Component.literal(
                    new SimpleDateFormat("d-M-yyyy", Locale.ROOT)
                            .format(new Date(b.getLongOr("eerste", 0)))), x0, bw);
        if (b.getDoubleOr("schade", 0) > 0)
            paar(g, Component.translatable("vadsrijk.bazenboek.schade"),
                    Component.literal(getal(b.getDoubleOr("schade", 0))), x0, bw);
        if (b.getDoubleOr("heal", 0) >= 1)
            paar(g, Component.translatable("vadsrijk.bazenboek.heal"),
                    Component.literal(getal(b.getDoubleOr("heal", 0))), x0, bw);
        if (b.getDoubleOr("tank", 0) >= 1)
            paar(g, Component.translatable("vadsrijk.bazenboek.tank"),
                    Component.literal(getal(b.getDoubleOr("tank", 0))), x0, bw);

        // buit: munten, stukken, items en de laatste speciale drops
        dy += 3;
        tekst(g, Component.translatable("vadsrijk.bazenboek.buit").withStyle(ChatFormatting.BOLD), x0, bw, 0xFFB07800);
        CompoundTag r = b.getCompoundOrEmpty("r");
        long munten = b.getLongOr("munten", 0);
        int items = b.getIntOr("items", 0);
        // Shows the "nothing" line only when coins, items, rarity counts and special drops are all
        // absent.
        if (munten <= 0 && items <= 0 && r.isEmpty() && b.getListOrEmpty("sp").isEmpty()) {
            tekst(g, Component.translatable("vadsrijk.bazenboek.buit.niks"), x0, bw, 0xFF8A5A84);
        } else {
            if (munten > 0)
                paar(g, Component.translatable("vadsrijk.bazenboek.buit.munten"),
                        Component.literal(Spelers.munten(munten)), x0, bw);
            if (!r.isEmpty()) {
                MutableComponent rz = Component.empty();
                boolean eerst = true;
                // Going through the enum in declaration order gives a fixed rarity order; counts
                // are keyed by the enum constant name, and zero counts are skipped.
                for (Zeldzaamheid z : Zeldzaamheid.values()) {
                    int c = r.getIntOr(z.name(), 0);
                    if (c <= 0) continue;
                    if (!eerst) rz.append(Component.literal("  "));
                    eerst = false;
                    rz.append(Component.literal(c + "× ").append(Component.translatable(z.key()))
                            .withColor(z.rgb));
                }
                tekst(g, Component.translatable("vadsrijk.bazenboek.buit.stukken").append(" ").append(rz), x0, bw, 0xFF4A1E46);
            }
            if (items > 0)
                paar(g, Component.translatable("vadsrijk.bazenboek.buit.items"), Component.literal(String.valueOf(items)), x0, bw);
            ListTag sp = b.getListOrEmpty("sp");
            // Walks backward over at most the last six entries, newest first. For example, with 10
            // entries, i runs from 9 down to 4.
            for (int i = sp.size() - 1; i >= 0 && i >= sp.size() - 6; i--) // laatste 6
                tekst(g, Component.literal("★ ").append(json(sp.getStringOr(i, ""))), x0 + 4, bw - 4, 0xFFB0307A);
        }

        // zeldzaamheden: per drop de regel + de persoonlijke pech-balk
        ListTag zl = b.getListOrEmpty("zeldzaam");
        if (!zl.isEmpty()) {
            dy += 3;
            tekst(g, Component.translatable("vadsrijk.bazenboek.zeldzaam").withStyle(ChatFormatting.BOLD), x0, bw, PAARS);
            for (int i = 0; i < zl.size(); i++) {
                CompoundTag d = zl.getCompoundOrEmpty(i);
                boolean heeft = d.getBooleanOr("heeft", false);
                tekst(g, json(d.getStringOr("n", "")), x0, bw, heeft ? 0xFF1F7A44 : 0xFF4A1E46);
                tekst(g, json(d.getStringOr("regel", "")), x0 + 6, bw - 6, heeft ? 0xFF1F7A44 : PAARS);
                int pech = d.getIntOr("pech", 0);
                int pity = d.getIntOr("pity", 0);
                // The bar appears only for drops not yet owned, and a positive pity also rules out
                // division by zero in the fill width below.
                if (!heeft && pity > 0) {
                    if (dy >= dTop && dy + 6 <= dOnder) {
                        int bx = x0 + 6;
                        // Leaves 40 pixels at the right for the "pech / pity" counter, which is
                        // right-aligned to x1.
                        int bb = bw - 6 - 40; // ruimte rechts voor de teller
                        g.fill(bx, dy + 1, bx + bb, dy + 5, 0xFFE8C8DC);
                        // Fill is proportional and capped at full. Example: bb 100, pech 30, pity
                        // 120 gives a width of 25; once pech reaches pity the bar turns gold.
                        g.fill(bx, dy + 1, bx + bb * Math.min(pech, pity) / pity, dy + 5,
                                pech >= pity ? 0xFFFFC040 : 0xFFB070E0);
                        String t = pech + " / " + pity;
                        g.text(font, t, x1 - font.width(t), dy - 1, 0xFF8A5A84, false);
                        tip(mx, my, bx, dy, bw - 6, 7, List.of(
                                Component.translatable("vadsrijk.vint.pech.balk", pech, pity).withStyle(ChatFormatting.LIGHT_PURPLE),
                                Component.translatable("vadsrijk.dungeon.pech.uitleg").withStyle(ChatFormatting.GRAY)));
                    }
                    // Reserves the bar's height even when it is clipped, so the content below does
                    // not jump.
                    dy += 9;
                }
                dy += 2;
            }
        }

        // schuifbalk detail
        int hoog = dy + detailScroll - y0;
        // Detail scroll range; clamping detailScroll here also corrects any overshoot left by
        // mouseScrolled.
        detailMax = Math.max(0, hoog - (onder - y0));
        detailScroll = Math.min(detailScroll, detailMax);
        // Remembered so mouseScrolled can tell a wheel movement over the detail pane from one over
        // the list.
        detailX = x0;
        if (detailMax > 0) {
            int sh = onder - y0;
            // Thumb proportional to the visible share; hoog is larger than sh whenever this branch
            // runs, so bh stays below sh.
            int bh = Math.max(8, sh * sh / hoog);
            int by = y0 + (sh - bh) * detailScroll / detailMax;
            g.fill(x1 + 1, y0, x1 + 2, onder, 0xFFF0D8E4);
            g.fill(x1 + 1, by, x1 + 2, by + bh, 0xFFFF5FAF);
        }
    }

    /**
     * Starts at Integer.MAX_VALUE, so before any detail has been drawn every wheel movement
     * scrolls the list.
     */
    private int detailX = Integer.MAX_VALUE;
    private int dTop;
    private int dOnder;
    private int dy;
    private int detailMax;

    /**
     * Lines are wrapped at bw / 0.75 so that after the 0.75 scale they still fit within bw; each
     * line advances dy by only 7.
     */
    private void klein(GuiGraphicsExtractor g, Component c, int x, int bw) {
        // kleinere tekst voor toelichtingen, geschaald op 0.75
        for (FormattedCharSequence line : font.split(c, (int) (bw / 0.75f))) {
            if (dy >= dTop && dy + 7 <= dOnder) {
                // The push and pop keep the translate and scale confined to this single line.
                g.pose().pushMatrix();
                g.pose().translate(x, dy);
                g.pose().scale(0.75f, 0.75f);
                g.text(font, line, 0, 0, 0xFF8A5A84, false);
                g.pose().popMatrix();
            }
            dy += 7;
        }
    }


    /**
     * Formats seconds as m:ss, or h:mm:ss from one hour up. For example, 125 gives "2:05" and 3725
     * gives "1:02:05".
     */
    static String duur(int s) {
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Rounds, then groups thousands using the German separator. For example, 1234567.4 gives
     * "1.234.567".
     */
    static String getal(double v) {
        return String.format(Locale.GERMANY, "%,d", Math.round(v));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Wheel up (positive dy) scrolls toward the top; a zero delta changes nothing.
        int stap = dy > 0 ? -1 : dy < 0 ? 1 : 0;
        // The detail pane moves 20 pixels per notch, clamped to its range; the list moves 3 rows
        // per notch and is capped at the top on the next draw.
        if (mx >= detailX) detailScroll = Math.max(0, Math.min(detailMax, detailScroll + stap * 20));
        else scroll = Math.max(0, scroll + stap * 3);
        return true;
    }
}
