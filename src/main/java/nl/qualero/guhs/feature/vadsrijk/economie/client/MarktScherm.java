/*
 * Draws the player-to-player market screen with three tabs: buying, selling and the player's own
 * offers. It reads everything from the `data` tag and item list handed to `EcoScherm`. `inhoud`
 * draws the tab buttons and a button to collect earnings, then either the selling view from
 * `verkopen` or a scrolling list built by `gefilterd`. Actions go to `doe` with a small tag
 * carrying an offer id or a bag slot and a price. Filters, scroll position and the chosen bag slot
 * live only in this screen, and every filter change sets `scroll` back to 0.
 */
package nl.qualero.guhs.feature.vadsrijk.economie.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.Markt;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;

/** De Markt: handel tussen spelers — tabs kopen, verkopen en jouw eigen aanbod. */
public class MarktScherm extends EcoScherm {
    /**
     * RIJ is the row height in pixels and ZICHT the number of rows drawn at once, so the list
     * takes 7 × 21 = 147 pixels below `top + 60`.
     */
    private static final int RIJ = 21, ZICHT = 7;
    /**
     * Index 0 means no slot filter. "overig" matches offers whose slot string is empty, not a slot
     * named "overig".
     */
    private static final String[] SLOTS = {"", "wapen", "hoofd", "borst", "benen", "voeten", "overig"};
    private static final String[] KLASSEN = {"", "knuffelridder", "pluisjager", "vadsmagier"};
    /**
     * Each pair is an inclusive level range. Index 0 is never used as a filter, because
     * `gefilterd` checks `fLevel > 0`.
     */
    private static final int[][] LEVELS = {{0, 99}, {1, 5}, {6, 10}, {11, 15}, {16, 20}};
    /**
     * Each match is a number with an optional g, z or b suffix. A number without a suffix is
     * counted like b.
     */
    private static final Pattern MUNT = Pattern.compile("(\\d+)\\s*([gzb]?)");

    private int tab;                        // 0 kopen · 1 verkopen · 2 mijn
    private int scroll;
    /**
     * `fZeld` is -1 for no rarity filter, otherwise an index into `Zeldzaamheid.values()`.
     * `kiesSlot` is -1 while no bag slot is chosen.
     */
    private int fSlot, fKlasse, fZeld = -1, fLevel;
    private int kiesSlot = -1;
    private EditBox zoek, prijs;

    public MarktScherm(CompoundTag data, List<ItemStack> items) {
        super("markt", Component.translatable("vadsrijk.economie.markt.titel"), data, items, 420, 244);
    }

    @Override protected void init() {
        super.init();
        // `init` can run again, for example on a window resize. The typed text is read before new
        // boxes replace the old ones, so nothing is lost.
        String z = zoek == null ? "" : zoek.getValue(), pr = prijs == null ? "" : prijs.getValue();
        zoek = new EditBox(font, left + 8, top + 40, 96, 14, Component.translatable("vadsrijk.economie.markt.zoek"));
        zoek.setHint(Component.translatable("vadsrijk.economie.markt.zoek").withStyle(ChatFormatting.GRAY));
        // Every change to the search text jumps the list back to its first row.
        zoek.setValue(z); zoek.setResponder(s -> scroll = 0);
        prijs = new EditBox(font, left + 200, top + 152, 90, 14, Component.translatable("vadsrijk.economie.markt.prijs_veld"));
        prijs.setHint(Component.literal("bv. 2z 50b").withStyle(ChatFormatting.GRAY));
        prijs.setValue(pr);
        addRenderableWidget(zoek); addRenderableWidget(prijs);
        // The newly built boxes get the visibility of the current tab.
        zichtbaar();
    }

    /**
     * The search box shows only on the buy tab and the price box only on the sell tab. The null
     * check covers calls made before `init` has built the boxes.
     */
    private void zichtbaar() { if (zoek != null) { zoek.visible = tab == 0; prijs.visible = tab == 1; } }
    private void zetTab(int t) { tab = t; scroll = 0; zichtbaar(); }

    @Override protected void opNieuweData() {
        // gekozen verkoop-item bestaat na serverzet misschien niet meer
        if (tab == 1 && kiesSlot >= 0 && tas(kiesSlot) == null) kiesSlot = -1;
    }

    /**
     * Scans the "tas" list for the entry whose "slot" equals the argument, and returns null when
     * none matches.
     */
    private CompoundTag tas(int slot) {
        ListTag l = data.getListOrEmpty("tas");
        for (int i = 0; i < l.size(); i++) if (l.getCompoundOrEmpty(i).getIntOr("slot", -1) == slot) return l.getCompoundOrEmpty(i);
        return null;
    }

    /** "2z" -> 200, "50b"->50, "1g 75" -> 10075; -1 als onleesbaar. */
    static long leesPrijs(String s) {
        Matcher m = MUNT.matcher(s.toLowerCase(java.util.Locale.ROOT).trim());
        long totaal = 0; boolean iets = false;
        while (m.find()) {
            iets = true;
            // Numbers longer than 12 digits count as 0, which keeps `parseLong` and the ×10_000
            // step from overflowing. For example, "3z5" gives 300 + 5 = 305.
            long n = Long.parseLong(m.group(1).length() > 12 ? "0" : m.group(1));
            totaal += switch (m.group(2)) { case "g" -> n * 10_000; case "z" -> n * 100; default -> n; };
        }
        // Input with no digits gives -1, while "0" gives 0, and both fail the `pr > 0` checks in
        // `verkopen`.
        return iets ? totaal : -1;
    }

    /**
     * Tab 2 keeps only offers marked "eigen" and ignores every filter and the search text. On the
     * other tabs the slot, class, rarity, level and search filters are applied in turn, and any
     * failure skips the offer.
     */
    private List<CompoundTag> gefilterd() {
        List<CompoundTag> uit = new ArrayList<>();
        ListTag l = data.getListOrEmpty("aanbod");
        String z = zoek == null ? "" : zoek.getValue().toLowerCase(java.util.Locale.ROOT).trim();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompoundOrEmpty(i);
            if (tab == 2) { if (t.getBooleanOr("eigen", false)) uit.add(t); continue; }
            String slot = t.getStringOr("slot", "");
            if (fSlot > 0 && !(SLOTS[fSlot].equals("overig") ? slot.isEmpty() : SLOTS[fSlot].equals(slot))) continue;
            if (fKlasse > 0 && !KLASSEN[fKlasse].equals(t.getStringOr("klasse", ""))) continue;
            if (fZeld >= 0 && t.getIntOr("zeldzaamheid", -1) != fZeld) continue;
            int lv = t.getIntOr("level", -1);
            // With `fLevel` 2 only levels 6–10 pass. An offer without a "level" reads -1 and fails
            // every level filter.
            if (fLevel > 0 && (lv < LEVELS[fLevel][0] || lv > LEVELS[fLevel][1])) continue;
            // The search term matches if it appears in the offer's "zoek" text, the lowercased
            // seller name or the item's lowercased display name.
            if (!z.isEmpty() && !t.getStringOr("zoek", "").contains(z)
                    && !t.getStringOr("naam", "").toLowerCase(java.util.Locale.ROOT).contains(z)
                    && !item(t.getIntOr("item", -1)).getHoverName().getString().toLowerCase(java.util.Locale.ROOT).contains(z)) continue;
            uit.add(t);
        }
        return uit;
    }

    @Override protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int y = top + 22;
        String[] tabs = {"vadsrijk.economie.markt.tab.kopen", "vadsrijk.economie.markt.tab.verkopen", "vadsrijk.economie.markt.tab.mijn"};
        int tx = left + 8;
        for (int i = 0; i < 3; i++) {
            final int t = i;
            // Every tab label receives the "mijn" count as its translation argument.
            Component c = Component.translatable(tabs[i], data.getIntOr("mijn", 0));
            int bw = font.width(c) + 12;
            knop(g, mx, my, tx, y, bw, 14, c, tab != i, () -> zetTab(t));
            tx += bw + 2;
        }
        long op = data.getLongOr("opbrengst", 0);
        // The collect button is its label width plus 12, capped so it does not run into the last
        // tab. It is enabled only while earnings are above 0, and those coins are drawn just to
        // its left.
        int hw = Math.min((left + w - 8) - tx - 4, font.width(Component.translatable("vadsrijk.economie.markt.haalop")) + 12);
        knop(g, mx, my, left + w - 8 - hw, y, hw, 14, Component.translatable("vadsrijk.economie.markt.haalop"), op > 0, () -> doe("haalop"));
        if (op > 0) munten(g, left + w - 12 - hw, y + 3, op, true, false);

        // The sell tab draws its own view and skips the filters and the offer list.
        if (tab == 1) { verkopen(g, mx, my); return; }

        if (tab == 0) {     // filters
            int fx = left + 108;
            // Each filter button cycles on click: the slot filter wraps from 6 to 0, and the
            // rarity filter runs through every value and then back to -1.
            knop(g, mx, my, fx, top + 40, 74, 14, Component.translatable("vadsrijk.economie.markt.f.slot." + (fSlot == 0 ? "alle" : SLOTS[fSlot])), true, () -> { fSlot = (fSlot + 1) % SLOTS.length; scroll = 0; });
            knop(g, mx, my, fx + 76, top + 40, 74, 14, fKlasse == 0 ? Component.translatable("vadsrijk.economie.markt.f.klasse") : Component.translatable("vadsrijk.economie.markt.f.klasse." + KLASSEN[fKlasse]), true, () -> { fKlasse = (fKlasse + 1) % KLASSEN.length; scroll = 0; });
            Component zc = fZeld < 0 ? Component.translatable("vadsrijk.economie.markt.f.zeldzaam") : Component.translatable(Zeldzaamheid.values()[fZeld].key()).withColor(Zeldzaamheid.values()[fZeld].rgb);
            knop(g, mx, my, fx + 152, top + 40, 78, 14, zc, true, () -> { fZeld = fZeld + 1 >= Zeldzaamheid.values().length ? -1 : fZeld + 1; scroll = 0; });
            knop(g, mx, my, fx + 232, top + 40, 72, 14, fLevel == 0 ? Component.translatable("vadsrijk.economie.markt.f.level") : Component.literal("Lv " + LEVELS[fLevel][0] + "-" + LEVELS[fLevel][1]), true, () -> { fLevel = (fLevel + 1) % LEVELS.length; scroll = 0; });
        }

        List<CompoundTag> l = gefilterd();
        int ly = top + 60;
        if (l.isEmpty()) g.centeredText(font, Component.translatable(tab == 2 ? "vadsrijk.economie.markt.niks_eigen" : "vadsrijk.economie.markt.leeg"), left + w / 2, ly + 40, 0xFF8A5A84);
        // `mouseScrolled` limits scroll only from below, so the upper limit is applied here. With
        // 10 offers the highest scroll is 3, which shows rows 4–10.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, l.size() - ZICHT)));
        long munten = data.getLongOr("munten", 0);
        for (int i = scroll; i < Math.min(l.size(), scroll + ZICHT); i++) {
            CompoundTag t = l.get(i);
            int ry = ly + (i - scroll) * RIJ;
            boolean hover = binnen(mx, my, left + 6, ry, w - 12, RIJ - 1);
            g.fill(left + 6, ry, left + w - 6, ry + RIJ - 1, hover ? 0xFFFFB8DC : i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            ItemStack s = item(t.getIntOr("item", -1));
            slot(g, mx, my, left + 8, ry + 1, s, false);
            g.text(font, s.getHoverName(), left + 30, ry + 2, 0xFF4A1E46, false);
            g.text(font, Component.translatable("vadsrijk.economie.markt.verkoper", t.getStringOr("naam", "?")), left + 30, ry + 11, 0xFF8A5A84, false);
            long pr = t.getLongOr("prijs", 0), id = t.getLongOr("id", -1);
            int bx = left + w - 10;
            // Other players' offers get a buy button that is enabled when the player's coins cover
            // the price. Own offers get a withdraw button instead, enabled only on tab 2, so on
            // the buy tab it appears but cannot be used.
            if (tab != 2 && !t.getBooleanOr("eigen", false)) knop(g, mx, my, bx - 40, ry + 2, 40, 16, Component.translatable("vadsrijk.economie.winkel.koop"), munten >= pr, () -> { CompoundTag a = new CompoundTag(); a.putLong("id", id); doe("koop", a); });
            else knop(g, mx, my, bx - 56, ry + 2, 56, 16, Component.translatable("vadsrijk.economie.markt.trekin"), tab == 2, () -> { CompoundTag a = new CompoundTag(); a.putLong("id", id); doe("trekin", a); });
            munten(g, bx - 60, ry + 6, pr, true, false);
        }
        // Shows the visible range, such as "4-10 / 10", only when the list is longer than one
        // page.
        if (l.size() > ZICHT) g.text(font, (scroll + 1) + "-" + Math.min(l.size(), scroll + ZICHT) + " / " + l.size(), left + 8, top + h - 26, 0xFF8A5A84, false);
    }

    private void verkopen(GuiGraphicsExtractor g, int mx, int my) {
        kop(g, Component.translatable("vadsrijk.economie.markt.kies_iets"), left + 8, top + 42);
        ListTag l = data.getListOrEmpty("tas");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompoundOrEmpty(i);
            // The bag is laid out 9 items per row, 19 pixels apart. Entry 10 lands in column 1 of
            // row 1.
            int x = left + 8 + i % 9 * 19, y = top + 54 + i / 9 * 19, slot = t.getIntOr("slot", -1);
            ItemStack s = item(t.getIntOr("item", -1));
            slot(g, mx, my, x, y, s, slot == kiesSlot);
            // Bound items are greyed out and show a tooltip but get no click area, so they cannot
            // be chosen for sale.
            if (t.getBooleanOr("gebonden", false)) {
                g.fill(x + 1, y + 1, x + 17, y + 17, 0x80FFFFFF);
                tip(mx, my, x, y, 18, 18, List.of(Component.translatable("vadsrijk.economie.markt.gebonden").withStyle(ChatFormatting.RED)));
            } else klikvlak(x, y, 18, 18, () -> kiesSlot = slot);
        }
        int px = left + 200, py = top + 54;
        CompoundTag gekozen = kiesSlot >= 0 ? tas(kiesSlot) : null;
        if (gekozen == null) { g.text(font, Component.translatable("vadsrijk.economie.markt.klik_iets"), px, py, 0xFF8A5A84, false); return; }
        ItemStack s = item(gekozen.getIntOr("item", -1));
        slot(g, mx, my, px, py, s, true);
        g.text(font, s.getHoverName(), px + 22, py + 5, 0xFF4A1E46, false);
        long waarde = gekozen.getLongOr("waarde", 0);
        if (waarde > 0) { g.text(font, Component.translatable("vadsrijk.economie.markt.winkelwaarde"), px, py + 26, 0xFF8A5A84, false); munten(g, px + 130, py + 26, waarde, true, false); }

        // prijs + fee
        g.text(font, Component.translatable("vadsrijk.economie.markt.vraagprijs"), px, top + 142, 0xFF4A1E46, false);
        // The price is parsed again from the text box on every frame.
        long pr = leesPrijs(prijs.getValue());
        if (pr > 0) {
            munten(g, px, top + 170, pr, false, false);
            g.text(font, Component.translatable("vadsrijk.economie.markt.fee"), px, top + 182, 0xFF8A5A84, false);
            munten(g, px + 130, top + 182, Markt.fee(pr), true, false);
        }
        // Placing an offer needs a price from 1 to 100_000_000, coins that cover the fee on that
        // price, and fewer than 12 own offers.
        boolean kan = pr > 0 && pr <= 100_000_000 && data.getLongOr("munten", 0) >= Markt.fee(Math.max(1, pr)) && data.getIntOr("mijn", 0) < 12;
        knop(g, mx, my, px, top + 196, 130, 18, Component.translatable("vadsrijk.economie.markt.zet"), kan, () -> {
            CompoundTag a = new CompoundTag(); a.putInt("slot", kiesSlot); a.putLong("prijs", pr);
            // The lambda sends the slot and price seen on this frame, then clears the choice so
            // the same item is not placed twice.
            doe("zet", a); kiesSlot = -1;
        });
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel notch moves one row, and scrolling up, with a positive `scrollY`, moves
        // toward the top. Returning true consumes the event.
        scroll = Math.max(0, scroll - (int) Math.signum(scrollY));
        return true;
    }
}
