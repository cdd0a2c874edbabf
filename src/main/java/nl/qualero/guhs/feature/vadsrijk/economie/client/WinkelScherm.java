/*
 * Draws a shop screen: a buy list taken from the data's "waren", and, when "koopt" is true, a sell
 * tab over "tas" with bulk-sell and dismantle buttons. Each draw builds the tab buttons, a level
 * chooser for the "uitrusting" shop, and the visible rows of the current list, handing each row to
 * rijKoop or rijVerkoop. Actions go out through doe with small compound tags. The fields verkopen,
 * scroll and niveau are shared across draws: scroll is clamped when data arrives or the wheel
 * turns, and niveau travels with every purchase.
 */
package nl.qualero.guhs.feature.vadsrijk.economie.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;

/** Een winkel: kopen uit de waren, en als de winkel ook inkoopt, verkopen (en ontmantelen)
 *  uit de tas. Beide lijsten komen uit de data en staan in een scrolllijst. */
public class WinkelScherm extends EcoScherm {

    /**
     * RIJ is the row height in pixels, including a 2-pixel gap; ZICHT_MAX is the number of rows
     * shown on the buy tab.
     */
    private static final int RIJ = 22, ZICHT_MAX = 7;

    private boolean verkopen; // tab: kopen / verkopen
    /**
     * niveau starts at 1, raises GEAR prices by 25 per level, and is sent as "level" with every
     * purchase.
     */
    private int scroll, niveau = 1;

    public WinkelScherm(CompoundTag data, List<ItemStack> items) {
        super("winkel", Component.translatable("vadsrijk.economie.winkel." + data.getStringOr("winkel", "algemeen")), data, items, 300, 228);
    }

    // Hoeveel rijen er passen: bij verkopen staat er een extra knoppenrij boven de lijst, vandaar 1 minder.
    private int zicht() { return verkopen ? ZICHT_MAX - 1 : ZICHT_MAX; }

    /**
     * Fresh data can shorten the list, so scroll is pulled back until the last page is full.
     * Example: scroll 3 with zicht 7 when the list shrinks to 8 gives min(3, 1) = 1.
     */
    @Override
    protected void opNieuweData() { scroll = Math.min(scroll, Math.max(0, lijst().size() - zicht())); }

    private ListTag lijst() { return data.getListOrEmpty(verkopen ? "tas" : "waren"); }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int y = top + 22;
        boolean koopt = data.getBooleanOr("koopt", false);
        if (koopt) { // tabs
            // The active tab's button is disabled; switching resets scroll because the other list
            // has a different length.
            knop(g, mx, my, left + 8, y, 70, 14, Component.translatable("vadsrijk.economie.winkel.tab.kopen"), verkopen, () -> { verkopen = false; scroll = 0; });
            knop(g, mx, my, left + 82, y, 70, 14, Component.translatable("vadsrijk.economie.winkel.tab.verkopen"), !verkopen, () -> { verkopen = true; scroll = 0; });
        }
        // The level chooser appears only on the buy tab of the "uitrusting" shop.
        boolean gear = !verkopen && data.getStringOr("winkel", "").equals("uitrusting");
        if (gear) { // de niveau-keuze, rechts
            // Reserves 136 pixels from the right margin, room for four 34-pixel button steps.
            int x = left + w - 8 - (17 * 2 * 4);
            for (int n : Winkels.NIVEAUS) {
                int lv = n;
                // The button for the level already chosen is disabled.
                knop(g, mx, my, x, y, 32, 14, Component.literal("Lv " + n), niveau != n, () -> niveau = lv);
                x += 34;
            }
        }
        if (verkopen) { // de grijze-waar-knop, en het slechtere spul (verkopen of ontmantelen)
            knop(g, mx, my, left + w - 128, y, 120, 14, Component.translatable("vadsrijk.economie.winkel.verkoop_grijs"), true, () -> doe("verkoopgrijs"));
            y += 18;
            CompoundTag sam = data.getCompoundOrEmpty("slechter");
            int n = sam.getIntOr("aantal", 0), bw = (w - 20) / 2;
            // Both bulk buttons are enabled only when the "slechter" count is above zero, and each
            // first asks for confirmation through vraag before sending its action.
            knop(g, mx, my, left + 8, y, bw, 14, Component.translatable("vadsrijk.economie.winkel.verkoop_slechter", n), n > 0, () ->
                    vraag(vraagSlechter(sam, true), () -> doe("verkoopslechter")));
            knop(g, mx, my, left + 12 + bw, y, bw, 14, Component.translatable("vadsrijk.economie.winkel.ontmantel_slechter", n), n > 0, () ->
                    vraag(vraagSlechter(sam, false), () -> doe("ontmantelslechter")));
        }
        y += 20;

        ListTag l = lijst();
        if (l.isEmpty()) g.centeredText(font, Component.translatable(verkopen ? "vadsrijk.economie.winkel.niks_te_verkopen":"vadsrijk.economie.winkel.leeg"), left + w / 2, y + 30, 0xFF8A5A84);

        int zicht = zicht();
        for (int i = scroll; i < Math.min(l.size(), scroll + zicht); i++) {
            CompoundTag t = l.getCompoundOrEmpty(i);
            int ry = y + (i - scroll) * RIJ;
            boolean hover = binnen(mx, my, left + 6, ry, w - 12, RIJ - 2);
            // The hover colour wins; otherwise the stripes follow the absolute index, so each item
            // keeps its shade while scrolling.
            g.fill(left + 6, ry, left + w - 6, ry + RIJ - 2, hover ? 0xFFFFB8DC : i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            // A row without "item" passes -1 to item().
            ItemStack s = item(t.getIntOr("item", -1));
            slot(g, mx, my, left + 8, ry + 1, s, false);
            if (verkopen) rijVerkoop(g, mx, my, t, s, ry);
            else rijKoop(g, mx, my, t, s, ry);
        }
        if (l.size() > zicht) { // scrollbalk
            // The track is as tall as the visible rows, and the thumb is proportional to the
            // visible share but never under 12. Example: zicht 7 and 14 entries give bh=152,
            // kh=76, and at scroll 7 the thumb sits at y+76.
            int bh = zicht * RIJ - 2, kh = Math.max(12, bh * zicht / l.size()), ky = y + (bh - kh) * scroll / Math.max(1, l.size() - zicht);
            g.fill(left + w - 5, y, left + w - 2, y + bh, 0x40FF5FAF);
            g.fill(left + w - 5, ky, left + w - 2, ky + kh, 0xFFFF5FAF);
        }
        // Only the cosmetics shop shows the explanation with the data's "post" count near the
        // bottom.
        if (data.getStringOr("winkel", "").equals("cosmetica"))
            g.centeredText(font, Component.translatable("vadsrijk.economie.winkel.post_uitleg", data.getIntOr("post", 0)), left + w / 2, top + h - 26, 0xFF8A5A84);
    }

    private void rijKoop(GuiGraphicsExtractor g, int mx, int my, CompoundTag t, ItemStack s, int ry) {
        String soort = t.getStringOr("soort", "ITEM");
        // TITEL rows show the translated title inside a wrapper text; every other kind shows the
        // item's name.
        Component naam = soort.equals("TITEL") ? Component.translatable("vadsrijk.economie.winkel.titel", Component.translatable(t.getStringOr("titel", ""))) : s.getHoverName();
        g.text(font, naam, left + 30, ry + 2, 0xFF4A1E46, false);
        long prijs = t.getLongOr("prijs", 0);
        if (soort.equals("GEAR")) {
            // Also feeds the affordability check below. Example: base 100 at level 3 gives 175.
            prijs += 25L * niveau;
            g.text(font, Component.translatable("vadsrijk.economie.winkel.gear_uitleg", niveau), left + 30, ry + 11, 0xFF8A5A84, false);
        } else if (soort.equals("POST")) { // de post-regel, ingekort zodat hij niet over de prijs heen loopt
            String post = Component.translatable("vadsrijk.economie.winkel.per_post_kort").getString();
            // Splits the price into its last two digits, the next two, and the rest, to estimate
            // how wide the coin display will be. Example: 12345 gives gd=1, zv=23 and 45, so all
            // three parts count.
            long gd = prijs / 10000, zv = prijs / 100 % 100;
            int prijsBreed = 15 + font.width(String.valueOf(prijs % 100))
                    + (gd > 0 || zv > 0 ? 15 + font.width(String.valueOf(zv)) : 0)
                    + (gd > 0 ? 15 + font.width(String.valueOf(gd)) : 0);
            int ruimte = w - 30 - 10 - 44 - prijsBreed - 6; // vanaf x+30, rechtermarge 10, knop 40+4, de prijs, marge 6
            // Too-long text is cut so that it fits together with the appended "...".
            if (font.width(post) > ruimte) post = font.plainSubstrByWidth(post, ruimte - font.width("...")) + "...";
            g.text(font, post, left + 30, ry + 11, 0xFF8A5A84, false);
        }
        long munten = data.getLongOr("munten", 0);
        int bx = left + w - 10;
        String id = t.getStringOr("id", "");
        // Owned entries show the owned text and return before any buy button is drawn.
        if (t.getBooleanOr("al", false)) {
            g.text(font, Component.translatable("vadsrijk.economie.winkel.in_bezit").withStyle(ChatFormatting.ITALIC), bx - 60, ry + 6, 0xFF2E9E5A, false);
            return;
        }
        // Plain items get an extra x5 button, enabled only if the coins cover five times the
        // price; it shifts the buy button 30 pixels left.
        if (soort.equals("ITEM")) { // gewone items ook per 5
            long p5 = prijs * 5;
            knop(g, mx, my, bx - 26, ry + 2, 26, 16, Component.literal("x5"), munten >= p5, () -> koop(id, 5));
            bx -= 30;
        }
        final long pr = prijs;
        knop(g, mx, my, bx - 40, ry + 2, 40, 16, Component.translatable("vadsrijk.economie.winkel.koop"), munten >= pr, () -> koop(id, 1));
        munten(g, bx - 44, ry + 7, prijs, true, false);
    }

    /**
     * Sends niveau for every purchase, not only gear.
     */
    private void koop(String id, int aantal) {
        CompoundTag a = new CompoundTag();
        a.putString("waar", id);
        a.putInt("aantal", aantal);
        a.putInt("level", niveau);
        doe("koop", a);
    }

    private void rijVerkoop(GuiGraphicsExtractor g, int mx, int my, CompoundTag t, ItemStack s, int ry) {
        g.text(font, s.getHoverName(), left + 30, ry + 6, 0xFF4A1E46, false);
        int bx = left + w - 10;
        int slot = t.getIntOr("slot", -1);
        // A locked slot or the held item shows its reason text in place of a sell button and
        // value.
        if (t.getBooleanOr("slot_op", false) || t.getBooleanOr("hand", false)) {
            g.text(font, Component.translatable("vadsrijk.economie.opruim." + (t.getBooleanOr("slot_op", false) ? "rij.slot" : "rij.hand")), bx - 60, ry + 6, 0xFF8A5A84, false);
        } else {
            knop(g, mx, my, bx - 52, ry + 2, 52, 16, Component.translatable("vadsrijk.economie.winkel.verkoop"), true, () -> {
                CompoundTag a = new CompoundTag();
                // The sale is identified by the inventory slot index given in the row's data.
                a.putInt("slot", slot);
                doe("verkoop", a);
            });
            munten(g, bx - 56, ry + 7, t.getLongOr("waarde", 0), true, false);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, lijst().size() - zicht());
        // Moves one row per wheel event whatever its size, clamped to the list. Returning true
        // consumes every scroll event.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        return true;
    }

}
