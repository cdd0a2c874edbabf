/*
 * Draws a completion book from a server-sent tag: on the left a paged list of zones grouped under
 * headings, on the right the chosen zone's category tabs, a percentage badge, a header with
 * progress and reward, and the chosen category's tasks filtered by the search text. The screen's
 * own state is four indices: zone, categorie, scroll and zonePagina. They point into lists that
 * are re-read from data on every call, so each one is clamped while drawing or when new data
 * arrives. inhoud fixes the drawing order: categorieTabs clamps categorie before rechterPagina
 * reads it, and kop returns the y where the task list starts. Click areas registered while drawing
 * are what change the indices.
 */
package nl.qualero.guhs.feature.vadsrijk.voltooiing.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;

/**
 * Het Voltooiingsboek: links alle zones, rechts de opdrachten van de gekozen zone,
 * met categorie-tabbladen en een voortgangsbalk naar de beloning van de zone.
 */
public class BoekScherm extends EcoScherm {

    private static final int REGEL = 11;           // regelhoogte
    private static final int PAPIER = 0xFFFFF8EC;  // het papier
    private static final int PAPIER_RAND = 0xFFF2D9C8;
    private static final int LINT = 0xFFFF5FAF;    // geselecteerde zone, koppen
    private static final int LINT_ZACHT = 0xFFFFD0E6; // selectie, scheidslijnen
    private static final int GRIJS = 0xFFA898A4;   // dicht of onbekend

    /**
     * Clamped in opNieuweData when the zone list shrinks. Set from "hier" in init, and changed by
     * clicking a zone row, which also resets categorie and scroll.
     */
    private int zone;       // index in de server-lijst
    private int categorie;  // index in die van de zone
    /**
     * Index of the first visible row in the filtered task list. mouseScrolled only keeps it from
     * going below zero; rechterPagina caps the top end on every frame.
     */
    private int scroll;
    /**
     * init can run more than once, for example when the window is resized, so this flag keeps a
     * later init from overriding the zone the player has picked since.
     */
    private boolean eerste = true; // eenmaal verspringen naar "hier", niet telkens
    private static final int RIJ_H = 12;
    private static final int RIJ_MIN = 10;

    public BoekScherm(CompoundTag data) {
        this(data, Component.translatable("vadsrijk.voltooiing.titel"));
    }

    /** Voor een afgeleid scherm met een eigen titel. */
    protected BoekScherm(CompoundTag data, Component titel) {
        super("voltooiing", titel, data, List.of(), 380, 232);
    }

    /**
     * Places the 112 px search field against the top-right, 6 px in from the edge. Its callback
     * resets scroll so a changed search starts at the first hit. On the first init only, it then
     * selects the zone whose id matches data's "hier".
     */
    @Override
    protected void init() {
        super.init();
        // het zoekveld rechtsboven
        zoekveld(left + w - 6 - 112, top + 3, 112, () -> scroll = 0);
        // één keer op je huidige plek openen, daarna gewoon waar je bent
        if (eerste) {
            // Cleared before the lookup, so the jump happens once even if nothing matches.
            eerste = false;
            String hier = data.getStringOr("hier", "");
            ListTag zl = zones();
            // The loop does not stop at a hit, so with duplicate ids the last one wins. With no
            // hit, zone keeps its current value.
            for (int i = 0; i < zl.size(); i++) {
                if (zl.getCompoundOrEmpty(i).getStringOr("id", "").equals(hier))
                    zone = i;
            }
        }
    }

    /** De tab van dit scherm in het menu. */
    @Override
    protected String collectieTab() {
        return "voltooiing";
    }

    /** Het item bij een id, of een lege stack als het id niet klopt. */
    public static ItemStack icoon(String id) {
        // A malformed id makes Identifier.parse throw; that is caught here and turned into an
        // empty stack, so one bad icon string cannot stop the tab row from drawing.
        try {
            return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    @Override
    protected void opNieuweData() {
        // Keeps zone inside the refreshed list. For example, zone 4 with only 3 zones now becomes
        // 2, and an empty list gives 0.
        zone = Math.min(zone, Math.max(0, zones().size() - 1));
    }

    /**
     * The screen handles no actions of its own; selecting zones and categories stays local to the
     * client.
     */
    @Override protected void doe(String actie, CompoundTag args) { } // alleen kiezen en lezen

    // --- data ---------------------------------------------------------------

    private ListTag zones() {
        // Read from data on every call rather than cached, so refreshed data shows up on the next
        // frame.
        return data.getListOrEmpty("zones");
    }

    private CompoundTag currentZone() {
        // An index outside the list yields an empty compound, so the readers below fall back to
        // their defaults (0, "", false) instead of failing.
        return zones().getCompoundOrEmpty(zone);
    }

    private ListTag cats() {
        return currentZone().getListOrEmpty("c");
    }

    /**
     * Collects the zone ids in server order and lets BoekIndeling build the display rows. Each row
     * points back to its zone with index(). zoneLijst treats kind 0 as a group header, 2 as an
     * unknown placeholder, 3 as a sub-zone, and any other kind as a normal zone.
     */
    private java.util.List<nl.qualero.guhs.feature.vadsrijk.voltooiing.BoekIndeling.Rij> rijen() {
        ListTag zl = zones();
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < zl.size(); i++) ids.add(zl.getCompoundOrEmpty(i).getStringOr("id", ""));
        return nl.qualero.guhs.feature.vadsrijk.voltooiing.BoekIndeling.rijen(ids);
    }

    /**
     * Percentage of k out of t, rounded down through double arithmetic. For example, 7 of 9 gives
     * 77. A zone with t == 0 counts as 100.
     */
    private static int pct(CompoundTag zt) {
        int k = zt.getIntOr("k", 0);
        int t = zt.getIntOr("t", 0);
        return t == 0 ? 100 : (int) Math.floor(k * 100.0 / t);
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        ListTag zl = zones();
        // With no zones nothing is drawn, so no click areas or tooltips are registered either.
        if (zl.isEmpty()) return;
        int y0 = top + 21;                  // onder de menu-tabs
        int onder = top + h - 6;
        // The zone column takes 27% of the panel width, clamped to 108..150 px. For w = 380 the
        // raw value is 102, so the column is 108 px.
        int lw = Math.max(108, Math.min(150, w * 27 / 100)); // zone-lijst: smal, links
        int lx = left + 6;
        zoneLijst(g, mx, my, lx, y0, lw, onder);

        int rx = lx + lw + 5;
        int rr = left + w - 6;
        int pctW = 48;                      // het percentage rechts bovenaan
        // The first tab row stops 4 px short of the 48 px percentage badge; any further rows may
        // use the full right-hand width. For w = 380 that is 203 px and 255 px.
        int tabsH = categorieTabs(g, mx, my, rx, y0, rr - pctW - 4 - rx, rr - rx);
        procent(g, rr - pctW, y0, pctW);
        // The paper starts 2 px below the tabs, however many tab rows there were.
        int bt = y0 + tabsH + 2;
        // het papier
        g.fill(rx - 1, bt - 1, rr + 1, onder + 1, 0xFFE7B9CF);
        g.fill(rx, bt, rr, onder, PAPIER);
        g.fill(rx, onder - 2, rr, onder, PAPIER_RAND);
        // A bookmark ribbon at the paper's top-right. kop's width of rr - rx - 34 keeps the header
        // text clear of it.
        g.fill(rr - 16, bt, rr - 10, bt + 14, LINT);
        g.fill(rr - 16, bt + 14, rr - 13, bt + 17, LINT);
        g.fill(rr - 13, bt + 14, rr - 10, bt + 17, LINT);
        // The task page that follows starts at rx + 7 with a width of rr - rx - 22, so it ends 15
        // px before the edge. That leaves room for the scrollbar drawn at x + pw + 4.
        int y = kop(g, rx + 7, bt + 5, rr - rx - 34);
        // daaronder de opdrachten van de gekozen categorie
        rechterPagina(g, mx, my, rx + 7, y + 3, rr - rx - 14 - 8, onder - 4);
    }

    // --- links: het boek per zone ------------------------------------------------

    /** Links: de zones per groep, met paginering als ze niet in de hoogte passen. */
    private void zoneLijst(GuiGraphicsExtractor g, int mx, int my, int x, int y, int lw, int onder) {
        // Border, then the pink background of the zone column.
        g.fill(x - 1, y - 1, x + lw + 1, onder + 1, 0xFFE7B9CF);
        g.fill(x, y, x + lw, onder, 0xFFFFF0F7);

        var rijen = rijen();
        // rijhoogte tussen 10 en 12; past het dan nog niet, dan pagineren
        int ruimte = onder - y - 4;
        // Row height is the space divided by the number of rows, clamped to 10..12. For example,
        // 201 px of space and 25 rows gives 8, raised to 10. At 10 px the 25 rows need 250 px,
        // which is more than 201, so the list pages: 14 px go to the pager and per = 187 / 10 = 18
        // rows, giving 2 pages.
        int rijH = Math.max(10, Math.min(12, ruimte / Math.max(1, rijen.size())));
        int per = Math.max(4, ruimte / rijH);
        boolean paginas = rijen.size() * rijH > ruimte;
        if (paginas) per = Math.max(4, (ruimte - 14) / rijH);
        int aantal = nl.qualero.guhs.feature.vadsrijk.menu.Paginas.aantal(rijen.size(), per);
        // Recomputed every frame from the current row count, so a page number left over from a
        // longer list is brought back in range.
        zonePagina = nl.qualero.guhs.feature.vadsrijk.menu.Paginas.klem(zonePagina, rijen.size(), per);

        int ry = y + 3;
        ListTag zl = zones();
        for (int r = nl.qualero.guhs.feature.vadsrijk.menu.Paginas.eerste(zonePagina, per);
             r < nl.qualero.guhs.feature.vadsrijk.menu.Paginas.eind(zonePagina, rijen.size(), per); r++) {
            var rij = rijen.get(r);
            // A group header uses up a row slot but has no tooltip or click area; its label sits
            // near the bottom of the row above a thin rule.
            if (rij.soort() == 0) { // groepskop
                klein(g, Component.translatable("vadsrijk.voltooiing.groep." + rij.groep())
                        .withStyle(net.minecraft.ChatFormatting.BOLD)
                        .getVisualOrderText(), x + 4, ry + rijH - 9, LINT);
                g.fill(x + 4, ry + rijH - 2, x + lw - 4, ry + rijH - 1, LINT_ZACHT);
                ry += rijH;
                continue;
            }

            boolean plaats = rij.soort() == 2;
            // A placeholder row has no zone behind it: it gets an empty tag, always shows as
            // locked, and can never become the selection.
            CompoundTag zt = plaats ? new CompoundTag() : zl.getCompoundOrEmpty(rij.index());
            boolean dicht = plaats || zt.getBooleanOr("dicht", false);
            boolean sel = !plaats && rij.index() == zone;
            boolean hover = binnen(mx, my, x + 1, ry, lw - 2, rijH);
            // Both the selected row and a hovered real row get a background; only the selected one
            // also gets the 2 px ribbon mark on the left.
            if (sel || (hover && !plaats))
                g.fill(x + 1, ry, x + lw - 1, ry + rijH, sel ? 0xFFFFD0E6 : 0xFFFFE2F0);
            if (sel) g.fill(x + 1, ry, x + 3, ry + rijH, LINT);

            // deelzone: een L-haakje; anders het nummer, of een stip zonder nummer
            boolean subRij = rij.soort() == 3;
            // A sub-zone draws an L-shaped bracket where other rows show their number or bullet,
            // and its text is indented further (27 px instead of 17).
            if (subRij) {
                g.fill(x + 19, ry, x + 20, ry + rijH / 2 + 1, GRIJS);
                g.fill(x + 19, ry + rijH / 2, x + 24, ry + rijH / 2 + 1, GRIJS);
            } else {
                String nrTekst = rij.nr() > 0 ? String.valueOf(rij.nr()) : "•";
                klein(g, Component.literal(nrTekst).getVisualOrderText(),
                        x + 6, ry + 3, dicht ? GRIJS : 0xFF8A5A84);
            }

            // van rechts naar links: eerst slotje of percentage (klein, 0.75x),
            // de naam krijgt de rest
            int nx = x + (subRij ? 27 : 17);
            // Space is handed out from the right. A lock takes 9 px; otherwise the 0.75-scaled
            // percentage plus a 3 px gap is taken. The name gets what is left, with a minimum of
            // 10 px. A complete zone shows its percentage in gold.
            int rechts = x + lw - 4;
            if (dicht) {
                slotje(g, rechts - 6, ry + 2, plaats ? GRIJS : 0xFF8A5A84);
                rechts -= 9;
            } else {
                String p = pct(zt) + "%";
                int pb = (int) (font.width(p) * 0.75f);
                klein(g, Component.literal(p).getVisualOrderText(), rechts - pb, ry + 3,
                        pct(zt) >= 100 ? 0xFFB07800 : 0xFF8A5A84);
                rechts -= pb + 3;
            }
            Component naam = plaats ? Component.literal("???") : Component.translatable(zt.getStringOr("naam", ""));
            // Sub-zone text is drawn at 0.75 scale, so its width limit is divided by 0.75 to
            // shorten it in unscaled font pixels.
            int naamKleur = plaats ? GRIJS : dicht ? 0xFF9A8094 : 0xFF4A1E46;
            // een deelzone toont geen naam maar "categorie", verkleind: dus breder meten
            if (subRij)
                klein(g, nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs
                        .kort(font, Component.translatable("vadsrijk.nlleven.categorie"),
                                (int) (Math.max(10, rechts - nx) / 0.75f)), nx, ry + 3, naamKleur);
            else
                g.text(font, nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs
                        .kort(font, naam, Math.max(10, rechts - nx)), nx, ry + 2, naamKleur, false);

            // Placeholders only show their zone number and a hint text. Real zones show their
            // name, explored k/t with the percentage, and a note if the zone is closed.
            if (hover) {
                java.util.List<Component> tip = new java.util.ArrayList<>();
                if (plaats) {
                    tip.add(Component.translatable("vadsrijk.voltooiing.zone_nr", rij.nr())
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                    tip.add(Component.translatable("vadsrijk.voltooiing.onbekend.tip")
                            .withStyle(net.minecraft.ChatFormatting.ITALIC,
                                    net.minecraft.ChatFormatting.GRAY));
                } else {
                    tip.add(naam.copy().withStyle(net.minecraft.ChatFormatting.BOLD));
                    tip.add(Component.translatable("vadsrijk.voltooiing.verkend", zt.getIntOr("k", 0),
                                    zt.getIntOr("t", 0))
                            .append(" (" + pct(zt) + "%)")
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                    if (dicht)
                        tip.add(Component.translatable("vadsrijk.voltooiing.dicht.tip")
                                .withStyle(net.minecraft.ChatFormatting.GOLD));
                }
                tip(mx, my, x + 1, ry, lw - 2, rijH, tip);
            }
            // Only real zones that are not yet selected get a click area. Picking one resets
            // categorie and scroll, because those indices belonged to the old zone.
            if (!plaats && !sel) {
                int idx = rij.index();
                klikvlak(x + 1, ry, lw - 2, rijH, () -> {
                    zone = idx;
                    categorie = 0;
                    scroll = 0;
                });
            }
            ry += rijH;
        }
        // The pager uses the 14 px kept free at the bottom; each button is enabled only when there
        // is a page in that direction.
        if (paginas) {
            int py = onder - 13;
            g.centeredText(font, (zonePagina + 1) + "/" + aantal, x + lw / 2, py + 2, 0xFF8A5A84);
            knop(g, mx, my, x + 3, py, 14, 11, Component.literal("<"),
                    zonePagina > 0, () -> zonePagina--);
            knop(g, mx, my, x + lw - 17, py, 14, 11, Component.literal(">"),
                    zonePagina < aantal - 1, () -> zonePagina++);
        }
    }

    /** De pagina waarop de zonelijst is opengeslagen — los van wat je hebt aangeklikt. */
    private int zonePagina;

    /** Een klein slotje van 6x8 pixels in de gegeven kleur. */
    private static void slotje(GuiGraphicsExtractor g, int x, int y, int kleur) {
        // Shackle: the top bar and two 4 px legs. Then a 6x5 body from y + 3, with a 2x1 keyhole
        // in the paper colour.
        g.fill(x + 1, y, x + 5, y + 1, kleur);
        g.fill(x + 1, y, x + 2, y + 4, kleur);
        g.fill(x + 4, y, x + 5, y + 4, kleur);
        g.fill(x, y + 3, x + 6, y + 8, kleur);
        g.fill(x + 2, y + 5, x + 4, y + 6, 0xFFFFF8EC);
    }

    /**
     * Verdeelt de categorie-tabs over rijen: de eerste rij is bw breed, de volgende
     * bwOnder. Geeft per tab {x, y, breedte}.
     */
    private int[][] tabPlaatsen(ListTag cl, int x, int y, int bw, int bwOnder) {
        // Natural tab width is 19 px for icon and padding, plus the translated name, plus 4 px.
        int n = cl.size();
        int[] nat = new int[n];
        for (int i = 0; i < n; i++)
            nat[i] = 19 + font.width(Component.translatable(cl.getCompoundOrEmpty(i).getStringOr("naam", ""))) + 4;

        java.util.List<java.util.List<Integer>> rijen = new java.util.ArrayList<>();
        java.util.List<Integer> rij = new java.util.ArrayList<>();
        int breed = 0;
        // Greedy wrap with a 2 px gap between tabs. A row is never left empty, so a tab wider than
        // the row still gets a row of its own.
        for (int i = 0; i < n; i++) {
            int max = rijen.isEmpty() ? bw : bwOnder;
            int erbij = (rij.isEmpty() ? 0 : 2) + nat[i];
            if (!rij.isEmpty() && breed + erbij > max) {
                rijen.add(rij); rij = new java.util.ArrayList<>(); breed = 0; erbij = nat[i];
            }
            rij.add(i); breed += erbij;
        }
        if (!rij.isEmpty()) rijen.add(rij);

        // meer dan twee rijen: dan twee helften, en alle tabs in een rij even breed
        boolean gelijk = rijen.size() > 2;
        if (gelijk) {
            rijen.clear();
            int helft = (n + 1) / 2;
            java.util.List<Integer> a = new java.util.ArrayList<>();
            java.util.List<Integer> b = new java.util.ArrayList<>();
            for (int i = 0; i < n; i++) (i < helft ? a : b).add(i);
            rijen.add(a);
            if (!b.isEmpty()) rijen.add(b);
        }

        int[][] uit = new int[n][];
        for (int r = 0; r < rijen.size(); r++) {
            java.util.List<Integer> l = rijen.get(r);
            int max = r == 0 ? bw : bwOnder;
            // Gaps are subtracted, then the spare width is shared evenly on top of the natural
            // widths. For example, with bw = 203 and natural widths 60, 50, 40: rest = 199 and
            // each tab gets 16 more, giving 76 and 66. The last tab runs to the exact edge: 203 -
            // 146 = 57.
            int gaten = 2 * (l.size() - 1);
            int som = 0; for (int i : l) som += gelijk ? 0 : nat[i];
            // Rows sit 19 px apart: a 17 px tab plus a 2 px gap.
            int tx = x, ty = y + r * 19;
            int rest = max - gaten;
            for (int k = 0; k < l.size(); k++) {
                int i = l.get(k);
                int tw = gelijk || som == 0 ? rest / l.size() : nat[i] + (rest - som) / l.size();
                if (k == l.size() - 1) tw = x + max - tx; // precies tot bij de rand
                // A tab is at least 22 px wide, but the next x advances by the width computed
                // before that minimum.
                uit[i] = new int[]{tx, ty, Math.max(22, tw)};
                tx += tw + 2;
            }
        }
        return uit;
    }

    private static final int TAB_H = 17;
    private static final int TAB_GAT = 2;

    /** Boven-rand: tabbladen per categorie, met hun voortgang eronder. Geeft de hoogte terug. */
    private int categorieTabs(GuiGraphicsExtractor g, int mx, int my, int x, int y, int bw, int bwOnder) {
        ListTag cl = cats();
        // Clamped here because rechterPagina, which runs later in the same frame, reads categorie
        // without its own check. An empty list gives 0.
        categorie = Math.min(categorie, Math.max(0, cl.size() - 1));
        int[][] plek = tabPlaatsen(cl, x, y, bw, bwOnder);
        int hoog = 17;
        for (int i = 0; i < cl.size(); i++) {
            int tx = plek[i][0], tw = plek[i][2];
            y = plek[i][1];
            // Height runs from the first row's top to the bottom of the lowest tab: 17 for one
            // row, 36 for two. The first row's position is read only inside the loop, so no
            // categories simply returns 17.
            hoog = Math.max(hoog, y + 17 - plek[0][1]);
            CompoundTag c = cl.getCompoundOrEmpty(i);
            int ck = c.getIntOr("k", 0);
            int ct = c.getIntOr("t", 0);
            boolean sel = i == categorie;
            boolean hover = binnen(mx, my, tx, y, tw, 17);
            // A category with ct == 0 counts as full, so its bar is drawn whole and in gold.
            boolean vol = ck >= ct;
            boolean later = c.getBooleanOr("later", false);
            g.fill(tx, y, tx + tw, y + 17, sel ? 0xFFFF7FC0 : hover ? 0xFFFFB0D8 : 0xFFFFC8E4);
            // The item icon is drawn at 0.6875 scale inside its own matrix push/pop, so the label
            // below keeps the normal transform.
            g.pose().pushMatrix();
            g.pose().translate(tx + 3, y + 3);
            g.pose().scale(0.6875f, 0.6875f); // 16 px -> 11 px
            g.item(icoon(c.getStringOr("icoon", "")), 0, 0);
            g.pose().popMatrix();
            // de naam, ingekort tot wat er past
            Component cnaam = Component.translatable(c.getStringOr("naam", ""));
            int over = tw - 19;
            // The label is drawn only when more than 10 px remain after the icon area. Its colour
            // priority is selected, then complete, then "later", then default.
            if (over > 10) {
                var label = nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs.kort(font, cnaam, over);
                g.text(font, label, tx + 16, y + 3,
                        sel ? 0xFFFFFFFF : vol ? 0xFF2E9E5A : later ? 0xFF8A5A84 : 0xFF4A1E46, false);
            }
            // voortgang: een lijn onder de tekst
            int v = ct == 0 ? tw - 2 : Math.round((tw - 2) * Math.min(1f, ck / (float) ct));
            g.fill(tx + 1, y + 14, tx + tw - 1, y + 15, 0x40FFFFFF);
            if (v > 0)
                g.fill(tx + 1, y + 14, tx + 1 + v, y + 15, vol ? 0xFFF0B800 : 0xFFD0307E);
            if (hover) {
                java.util.List<Component> tip = new java.util.ArrayList<>();
                tip.add(cnaam.copy().withStyle(net.minecraft.ChatFormatting.BOLD));
                tip.add(Component.literal(ck + "/" + ct).withStyle(vol
                        ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY));
                if (later)
                    tip.add(Component.translatable("vadsrijk.voltooiing.telt_niet")
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                tip(mx, my, tx, y, tw, 17, tip);
            }
            final int idx = i;
            // The selected tab gets no click area; clicking another tab resets scroll for the new
            // task list.
            if (!sel) klikvlak(tx, y, tw, 17, () -> {
                categorie = idx;
                scroll = 0;
            });
        }
        return hoog;
    }

    /** Het totaalpercentage van de zone, rechts. */
    private void procent(GuiGraphicsExtractor g, int x, int y, int bw) {
        int p = pct(currentZone());
        g.fill(x, y, x + bw, y + 17, p >= 100 ? 0xFFFFE9A8 : 0xFFFFF0F7);
        g.fill(x, y + 15, x + bw, y + 17, p >= 100 ? 0xFFB07800 : LINT);
        String s = p + "%";
        g.pose().pushMatrix();
        // Text drawn at 1.5x is 1.5 times as wide, so subtracting width * 0.75 puts its centre on
        // the badge centre.
        g.pose().translate(x + bw / 2f - font.width(s) * 0.75f, y + 2);
        g.pose().scale(1.5f, 1.5f);
        g.text(font, s, 0, 0, p >= 100 ? 0xFFB07800 : LINT, false);
        g.pose().popMatrix();
    }

    /**
     * Draws the header on the paper: zone name with explored counts, a closed notice, the progress
     * bar with an optional requirement marker, the wrapped reward text, and a divider. Returns the
     * y just below the divider, where the task list starts.
     */
    private int kop(GuiGraphicsExtractor g, int x, int y, int pw) {
        CompoundTag zt = currentZone();
        int k = zt.getIntOr("k", 0), t = zt.getIntOr("t", 0);
        int p = pct(zt);

        Component naam = Component.translatable(zt.getStringOr("naam", ""))
                .withStyle(net.minecraft.ChatFormatting.BOLD);
        g.text(font, naam, x, y, 0xFF4A1E46, false);
        klein(g, Component.translatable("vadsrijk.voltooiing.verkend", k, t).getVisualOrderText(),
                x + font.width(naam) + 6, y + 1, 0xFF8A5A84);
        y += 10;
        if (zt.getBooleanOr("dicht", false)) {
            klein(g, Component.translatable("vadsrijk.voltooiing.dicht")
                    .getVisualOrderText(), x, y, 0xFFB07800);
            y += 8;
        }

        // De voortgang van de zone.
        balk(g, x, y, pw, 4, t == 0 ? 1 : k / (float) t, p >= 100);
        // De streep markeert het vereiste percentage.
        int eis = zt.getIntOr("eis", 0);
        // The marker shows only for a requirement strictly between 0 and 100. For pw = 221 and eis
        // = 60 it sits at x + 133 (132.6 rounded). It turns green once the zone percentage reaches
        // it.
        if (eis > 0 && eis < 100) {
            int m = x + Math.round(pw * eis / 100f);
            g.fill(m - 1, y - 2, m + 1, y + 6, p >= eis ? 0xFF2E9E5A : 0xFFB07800);
            y += 6;
            klein(g, Component.translatable("vadsrijk.voltooiing.nodig", eis)
                    .getVisualOrderText(), x, y, p >= eis ? 0xFF2E9E5A : 0xFFB07800);
            y += 2;
        }
        y += 7;

        // The "beloond" flag chooses between achieved and pending wording; when a title is set,
        // only the pending text also states the coins.
        boolean zonderTitel = zt.getStringOr("titel", "").isEmpty();
        // Zonder titel bestaat de beloning alleen uit munten.
        Component beloning;
        if (zonderTitel) {
            beloning = zt.getBooleanOr("beloond", false)
                    ? Component.translatable("vadsrijk.voltooiing.beloning.behaald_munten",
                            munten(zt.getLongOr("beloning", 0L)))
                    : Component.translatable("vadsrijk.voltooiing.beloning.nog_munten",
                            munten(zt.getLongOr("beloning", 0L)));
        } else {
            beloning = zt.getBooleanOr("beloond", false)
                    ? Component.translatable("vadsrijk.voltooiing.beloning.behaald", titel(zt))
                    : Component.translatable("vadsrijk.voltooiing.beloning.nog",
                            titel(zt), munten(zt.getLongOr("beloning", 0L)));
        }
        // The reward is wrapped at pw / 0.75 because each line is drawn at 0.75 scale, 7 px apart.
        for (var regel : font.split(beloning, (int) (pw / 0.75f))) {
            klein(g, regel, x, y, zt.getBooleanOr("beloond", false) ? 0xFF2E9E5A : 0xFFB07800);
            y += 7;
        }
        g.fill(x, y + 2, x + pw, y + 3, LINT_ZACHT);
        return y + 4;
    }

    private void rechterPagina(GuiGraphicsExtractor g, int mx, int my, int x, int y, int pw, int onder) {

        ListTag cl = cats();
        // Without categories nothing is drawn here, so the list, scrollbar and click areas all
        // stay absent.
        if (cl.isEmpty()) return;
        CompoundTag c = cl.getCompoundOrEmpty(categorie);                // titel van de gekozen categorie
        g.text(font, Component.translatable(c.getStringOr("naam", ""))
                .withStyle(net.minecraft.ChatFormatting.BOLD), x, y, 0xFF4A1E46, false);
        y += 11;

        g.fill(x, y, x + pw, y + 1, LINT_ZACHT);
        y += 4;

        // alleen de opdrachten die bij de zoektekst passen, met hun oorspronkelijke nummer
        ListTag dl0 = c.getListOrEmpty("d");
        ListTag dl = new ListTag();
        for (int i = 0; i < dl0.size(); i++) {
            CompoundTag d = dl0.getCompoundOrEmpty(i);
            // een geheime opdracht die nog niet begonnen is, zoekt als "???"
            boolean geheim0 = d.getBooleanOr("g", false) && d.getByteOr("s", (byte) 0) == 0;
            if (past(i + 1 + ". " + (geheim0 ? "???" : naam(d).getString()) + " "
                    + (d.contains("h") ? hint(d).getString() : "")
                    + (d.contains("plek") ? nl.qualero.guhs.feature.vadsrijk.ambacht.client.PlekRij
                            .onder(d.getCompoundOrEmpty("plek")).getString() : ""))) {
                // Matches are stored as copies tagged with their original 1-based position in
                // "nr", so numbering stays the same while the list is filtered.
                CompoundTag dc = d.copy();
                dc.putInt("nr", i + 1);
                dl.add(dc);
            }
        }
        if (dl.isEmpty() && !zoekTekst.isEmpty())
            g.text(font, Component.translatable("vadsrijk.menu.zoek.niks"), x, y, 0xFF8A5A84, false);
        // opdrachten met een plek beslaan twee regels
        boolean plekken = !dl.isEmpty() && dl.getCompoundOrEmpty(0).contains("plek");
        int regelH = plekken ? 21 : 11;
        // At least one row is always counted as visible. For example, 30 hits with room for 10
        // gives max = 20, so scroll is held within 0..20.
        int zichtbaar = Math.max(1, (onder - y) / regelH);
        int max = Math.max(0, dl.size() - zichtbaar);
        // de scroll blijft binnen de lijst, ook als die krimpt
        scroll = Math.max(0, Math.min(scroll, max));
        int lijstTop = y;
        for (int i = scroll; i < dl.size() && i < scroll + zichtbaar; i++) {
            CompoundTag d = dl.getCompoundOrEmpty(i);
            int s = d.getByteOr("s", (byte) 0);
            CompoundTag plek = d.getCompoundOrEmpty("plek");
            boolean isPlek = d.contains("plek");
            // een plek die aangewezen wordt, of klikbaar is onder de muis, licht op
            if (isPlek && (nl.qualero.guhs.feature.vadsrijk.ambacht.client.PlekRij.wijst(plek)
                    || nl.qualero.guhs.feature.vadsrijk.ambacht.client.PlekRij.klikbaar(plek)
                            && binnen(mx, my, x - 3, y, pw + 5, regelH)))
                g.fill(x - 3, y, x + pw + 2, y + regelH - 1,
                        nl.qualero.guhs.feature.vadsrijk.ambacht.client.PlekRij.wijst(plek)
                                ? 0xFFFFD0E6 : 0xFFFFE9F3);
            // s: 0 te doen, 1 ergens aan bezig, 2 voltooid
            boolean klaar = s == 2, bezig = s == 1;
            // "g": geheim, de naam blijft verborgen tot je eraan begint
            boolean geheim = d.getBooleanOr("g", false) && !klaar && !bezig;
            // het hokje: leeg voor te doen, met een stip voor bezig, met vinkje voor voltooid
            g.fill(x, y + 1, x + 8, y + 9,
                    klaar ? 0xFF2E9E5A : bezig ? 0xFFE0A020 : 0xFFD8C8D2);
            g.fill(x + 1, y + 2, x + 7, y + 8,
                    klaar ? 0xFF7AD89A : bezig ? 0xFFFFD86A : 0xFFFFF8EC);
            if (klaar)
                g.text(font, "✔", x + 1, y + 1, 0xFF14562E, false);
            else if (bezig)
                g.fill(x + 3, y + 4, x + 5, y + 6, 0xFF9A6A00);
            int tx = x + 12;
            Component naam = geheim ? Component.literal("???") : naam(d);
            // een voltooide opdracht leest groen, zoals het vinkje
            int kleur = klaar ? 0xFF1F7A44 : bezig ? 0xFF8A6000 : geheim ? GRIJS : 0xFF8A5A84;
            // The number comes from the "nr" set by the filter, falling back to the row's
            // position. The whole line is cut to pw - 12 so it does not overlap the checkbox.
            String tekst = font.plainSubstrByWidth(
                    d.getIntOr("nr", i + 1) + ". " + naam.getString(), pw - 12);
            g.text(font, tekst, tx, y + 1, kleur, false);
            // "l": telt niet mee voor de voltooiing van de zone
            boolean los = d.getBooleanOr("l", false);
            if (isPlek) {
                // het punt komt rechts alleen als het naast de onderregel past
                Component punt = nl.qualero.guhs.feature.vadsrijk.ambacht.client.PlekRij.punt(plek);
                // The point goes at the right only if the scaled place line, a 6 px gap and the
                // point all fit in the row. The place line itself is shortened in unscaled pixels,
                // just like the sub-zone text.
                int puntB = (int) (font.width(punt) * 0.75f);
                int ruimte = pw - 12;
                Component onderRegel = nl.qualero.guhs.feature.vadsrijk.ambacht.client.PlekRij.onder(plek);
                boolean metPunt = puntB > 0 && (int) (font.width(onderRegel) * 0.75f) + 6 + puntB <= ruimte;
                klein(g, nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs
                        .kort(font, onderRegel, (int) (ruimte / 0.75f)), tx, y + 11, GRIJS);
                if (metPunt)
                    klein(g, punt.getVisualOrderText(), x + pw - puntB, y + 11, GRIJS);
                tip(mx, my, x, y, pw, regelH, nl.qualero.guhs.feature.vadsrijk.ambacht.client.PlekRij.tip(plek));
                // Clickable places get a click area covering the whole two-line row, including its
                // 3 px left margin.
                if (nl.qualero.guhs.feature.vadsrijk.ambacht.client.PlekRij.klikbaar(plek))
                    klikvlak(x - 3, y, pw + 5, regelH,
                            () -> nl.qualero.guhs.feature.vadsrijk.ambacht.client.PlekRij.klik(plek, "boek"));
            } else if (!klaar && d.contains("h")) {
                // The hint fills the space after the name only when more than 20 px remain; it is
                // cut to that space measured at 0.75 scale. The tooltip always carries the full
                // hint.
                Component hint = hint(d);
                int over = pw - 12 - font.width(tekst) - 4;
                String ht = font.plainSubstrByWidth(hint.getString(), (int) (over / 0.75f));
                if (over > 20 && !ht.isEmpty())
                    klein(g, Component.literal(ht).withStyle(
                            net.minecraft.ChatFormatting.ITALIC).getVisualOrderText(),
                            tx + font.width(tekst) + 4, y + 2, GRIJS);
                // de tooltip toont de naam en de hele hint
                java.util.List<Component> tip = new java.util.ArrayList<>();
                tip.add(naam.copy().withStyle(geheim
                        ? net.minecraft.ChatFormatting.GRAY : net.minecraft.ChatFormatting.LIGHT_PURPLE));
                tip.add(hint.copy().withStyle(net.minecraft.ChatFormatting.ITALIC, net.minecraft.ChatFormatting.GRAY));
                if (bezig) tip.add(Component.translatable("vadsrijk.voltooiing.bezig")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
                if (los) tip.add(Component.translatable("vadsrijk.voltooiing.telt_niet")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
                tip(mx, my, x, y, pw, 11, tip);
            } else if (los) {
                // Tasks without a hint get a tooltip only if they do not count toward the zone or
                // are in progress; "does not count" is checked first.
                tip(mx, my, x, y, pw, 11, java.util.List.of(naam,
                        Component.translatable("vadsrijk.voltooiing.telt_niet")
                                .withStyle(net.minecraft.ChatFormatting.GRAY)));
            } else if (bezig) {
                tip(mx, my, x, y, pw, 11, java.util.List.of(naam,
                        Component.translatable("vadsrijk.voltooiing.bezig")
                                .withStyle(net.minecraft.ChatFormatting.GOLD)));
            }
            y += regelH;
        }
        // schuifbalk naast de lijst
        if (max > 0) {
            // The thumb size follows the visible share of the list, with a minimum of 8 px. For
            // example, 150 px of track, 10 of 30 rows visible, and scroll 10 of max 20 gives a 50
            // px thumb starting 50 px down.
            int top0 = lijstTop, sh = onder - lijstTop;
            int bh = Math.max(8, sh * zichtbaar / dl.size());
            int by = top0 + (sh - bh) * scroll / max;
            g.fill(x + pw + 4, top0, x + pw + 6, onder, 0xFFF0D8E4);
            g.fill(x + pw + 4, by, x + pw + 6, by + bh, LINT);
        }
    }

    // --- onderdelen ---------------------------------------------------------

    /** Een voortgangsbalk; f loopt van 0 tot 1. */
    private void balk(GuiGraphicsExtractor g, int x, int y, int bw, int bh, float f, boolean vol) {
        g.fill(x, y, x + bw, y + bh, 0xFFF0D8E4);
        // f is clamped to 0..1 before the width is rounded, so overshooting counts never draw past
        // the track. A filled part gets a 1 px light line along its top.
        int v = Math.round(bw * Math.max(0f, Math.min(1f, f)));
        if (v > 0) {
            g.fill(x, y, x + v, y + bh, vol ? 0xFFF0B800 : LINT);
            g.fill(x, y, x + v, y + 1, 0x60FFFFFF);
        }
    }

    /** Tekst op 0.75x schaal. */
    private void klein(GuiGraphicsExtractor g, FormattedCharSequence s, int x, int y, int kleur) {
        // x and y are in unscaled coordinates; only the text itself shrinks. The matrix push and
        // pop keep the scale from leaking into the caller.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, s, 0, 0, kleur, false);
        g.pose().popMatrix();
    }

    private static Component titel(CompoundTag zt) {
        // The zone's "titel" value is appended to a fixed key prefix and shown in bold.
        return Component.translatable("gui.guhs.titels.naam." + zt.getStringOr("titel", ""))
                .withStyle(net.minecraft.ChatFormatting.BOLD);
    }

    private static String munten(long brons) {
        // Converts the amount, given as brons, into display text with Voltooiing.muntTekst.
        return Voltooiing.muntTekst(brons);
    }

    /** De naam van een opdracht: key "n", met optioneel argument "na". */
    public static MutableComponent naam(CompoundTag d) {
        // Same argument rules as tekst: "n" is the key and "na" the optional argument; hint does
        // the same with "h" and "ha".
        return tekst(d.getStringOr("n", ""), d.getStringOr("na", ""));
    }

    public static MutableComponent hint(CompoundTag d) {
        return tekst(d.getStringOr("h", ""), d.getStringOr("ha", ""));
    }

    /** Een vaste key, met optioneel een argument: een key, of `key#tekst`. */
    private static MutableComponent tekst(String key, String arg) {
        // No argument gives the plain key. "a.b#12" gives the key with two arguments,
        // translatable("a.b") and the literal "12". Any other argument is passed as one translated
        // argument.
        if (arg.isEmpty()) return Component.translatable(key);
        int h = arg.indexOf('#');
        if (h >= 0) return Component.translatable(key,
                Component.translatable(arg.substring(0, h)), arg.substring(h + 1));
        return Component.translatable(key, Component.translatable(arg));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel step moves two rows, wherever the mouse is. Only the lower bound is enforced
        // here, and the event is always consumed.
        scroll += dy > 0 ? -2 : dy < 0 ? 2 : 0;
        if (scroll < 0) scroll = 0;
        return true;
    }

}
