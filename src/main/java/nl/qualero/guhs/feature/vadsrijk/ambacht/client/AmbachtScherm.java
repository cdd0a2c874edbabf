/*
 * Draws a seven-tab crafting book entirely from the CompoundTag data given to the constructor, and
 * turns clicks into named actions sent to the server as AmbachtPayloads.Doe packets. Each draw
 * rebuilds the tab row and then dispatches on the data's "tab" string to one drawing method per
 * tab, with any unknown value falling back to the overview. Switching tab, craft or ranking list
 * changes nothing locally except resetting scroll; it sends a "boek" action naming the wanted tab,
 * craft and list. The scroll position, chosen recipe index, amount, reward and zone are
 * client-side fields that each tab clamps against the current data before using them.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPayloads;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.items.client.SmidTabs;

/** Het ambachtenboek: zeven tabbladen onder één titel. Overzicht de tegels met
    voortgangsbalk; recepten per ambacht met de ingrediënten; bestellingen met
    claim- en ruilknoppen; rang de ranglijst per ambacht of totaal; plekken de
    zones met hun vindplekken; opdracht de markt; winkel de uitgave van je
    penningen. */
public class AmbachtScherm extends EcoScherm {

    /**
     * The order here is the left-to-right order of the tab buttons. Each entry is both the value
     * sent as "tab" and the suffix of its translation key, so a new entry also needs a case in
     * inhoud or it is drawn as the overview.
     */
    private static final String[] TABS =
            {"overzicht", "recepten", "bestel", "opdracht", "winkel", "rang", "plekken"};

    /** Lijst-scrollpositie; terug naar 0 bij het openen van een tabblad. */
    private int scroll;
    /** Welk van de beschikbare recepten de opdracht-kiezer aanwijst. */
    private int kies;
    /** Hoeveel stuks de nog te plaatsen opdracht vraagt. */
    private int aantal = 1;
    /** Beloning in munten; -1 = nog niet gezet. */
    private long beloning = -1;
    /** Gekozen zone op het plekken-tabblad; 0 = nog niet gekozen. */
    private int plekZone;

    /**
     * Passes the screen id, the translated title, the server-provided data and items, and a 400 by
     * 250 size up to EcoScherm.
     */
    public AmbachtScherm(CompoundTag data, List<ItemStack> items) {
        super("ambacht_boek", Component.translatable("vadsrijk.ambacht.titel"),
                data, items, 400, 250);
    }

    @Override
    protected String collectieTab() {
        return "ambachten";
    }

    private String tab() {
        // A missing "tab" key reads as overzicht, which matches the default branch of the switch
        // in inhoud.
        return data.getStringOr("tab", "overzicht");
    }

    @Override
    protected void doe(String actie, CompoundTag args) {
        // Every action in this screen goes through here: the action name and its argument tag are
        // wrapped in one Doe payload for the server, and no local state changes.
        ClientPacketDistributor.sendToServer(new AmbachtPayloads.Doe(actie, args));
    }

    /** Kies een tabblad (met welke ambacht/lijst het open mag). */
    private void open(String tab, String ambacht, String lijst) {
        // All three keys are written every time, with an empty string where a value does not
        // apply, so each tab switch sends a tag of the same shape.
        CompoundTag a = new CompoundTag();
        a.putString("tab", tab);
        a.putString("ambacht", ambacht);
        a.putString("lijst", lijst);
        // Reset before the request because recepten, opdracht and plekken all share this one
        // scroll field, and a position left over from a longer list would otherwise carry into the
        // new one.
        scroll = 0;
        doe("boek", a);
    }

    static ItemStack icoon(String id) {
        Item i = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        // Craft and tile icons arrive as id strings in data; the book fallback matches the
        // "minecraft:book" default that overzicht uses for a tile without an icon.
        return i == null ? new ItemStack(Items.BOOK) : new ItemStack(i);
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Tabblad-knoppen in één rij; opvulling en tussenruimte krimpen als de
        // rij anders niet binnen de marges past.
        int tx = left + 8;
        int som = 0;
        // som is the width of the row before padding: each label plus the 3-pixel gap that follows
        // it.
        for (String t : TABS) som += font.width(Component.translatable("vadsrijk.ambacht.tab." + t)) + 3;
        // Padding per tab is the leftover width split over seven tabs and clamped to 6..12. With w
        // 400 and som 301, (384 - 301) / 7 = 11; with som 340 it is 6; with som 360 it would be 3
        // and is raised to 6.
        final int pad = Math.max(6, Math.min(12, (w - 16 - som) / TABS.length));
        // The gap stays 3 only if the padded row still fits. With som 340 and pad 6, 44 - 42 is 2,
        // so the gap stays 3; with som 360, 24 - 42 is negative and tabs sit 1 pixel apart.
        final int tabGat = (w - 16 - som - pad * TABS.length) >= 0 ? 3 : 1;
        for (String t : TABS) {
            boolean nu = t.equals(tab());
            Component naam = Component.translatable("vadsrijk.ambacht.tab." + t);
            int bw = font.width(naam) + pad;
            // The current tab is underlined and passed false as the button flag. Clicking another
            // tab keeps the craft currently in data but clears the list, so the ranking tab opens
            // on its craft list rather than on totaal.
            knop(g, mx, my, tx, top + 22, bw, 14, nu ? naam.copy().withStyle(ChatFormatting.UNDERLINE) : naam,
                    !nu, () -> open(t, data.getStringOr("ambacht", "verzamelen"), ""));
            tx += bw + tabGat;
        }
        switch (tab()) {
            case "recepten" -> recepten(g, mx, my);
            case "bestel" -> bestel(g, mx, my);
            case "rang" -> rang(g, mx, my);
            case "plekken" -> plekken(g, mx, my);
            case "opdracht" -> opdracht(g, mx, my);
            case "winkel" -> winkel(g, mx, my);
            default -> overzicht(g, mx, my);
        }
    }

    // ---------------- overzicht ----------------

    private void overzicht(GuiGraphicsExtractor g, int mx, int my) {
        ListTag l = data.getListOrEmpty("tegels");
        int kol = 2;
        // Two equal columns across the inner width; with w 400 each tile slot is 192 pixels, and
        // the tile itself is 3 pixels narrower to leave a gap.
        int bw = (w - 16) / kol;
        int bh = 44;
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompoundOrEmpty(i);
            int x = left + 8 + (i % kol) * bw;
            // Tile i goes to column i % 2 and row i / 2, with rows 47 pixels apart (44 high plus
            // 3).
            int y = top + 42 + (i / kol) * (bh + 3);
            // Adding the row number to the index gives a checkerboard: tiles 0 and 3 get the first
            // shade, tiles 1 and 2 the second.
            g.fill(x, y, x + bw - 3, y + bh, (i + i / kol) % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            slot(g, mx, my, x + 3, y + 3, icoon(t.getStringOr("icoon", "minecraft:book")), false);
            String id = t.getStringOr("id", "");
            Component naam = Component.translatable("vadsrijk.ambacht.naam." + id)
                    .withStyle(ChatFormatting.BOLD);
            g.text(font, naam, x + 24, y + 4, 0xFF4A1E46, false);
            // Ster achter de naam voor een gekeurd ambacht.
            if (t.getBooleanOr("ster", false)) {
                // Placed 3 pixels after the bold name, using the width of the styled name so the
                // star does not overlap it.
                g.text(font, Component.translatable("vadsrijk.ambacht.proef.ster"),
                        x + 27 + font.width(naam), y + 4, 0xFFB07800, false);
            }
            int lv = t.getIntOr("level", 1);
            // The level is shown against the data-wide "cap", 60 when the key is missing.
            g.text(font, Component.translatable("vadsrijk.ambacht.lv", lv, data.getIntOr("cap", 60)),
                    x + 24, y + 15, 0xFF8A5A84, false);
            // Meester-label rechtsboven op de tegel.
            boolean meester = t.getBooleanOr("meester", false);
            if (meester) {
                Component m = Component.translatable("vadsrijk.ambacht.meester.kort")
                        .withStyle(ChatFormatting.BOLD);
                // Right-aligned to 8 pixels inside the tile's right edge by subtracting the
                // label's width.
                g.text(font, m, x + bw - 8 - font.width(m), y + 4, 0xFFB040C8, false);
            }
            // Voortgangsbalk naar het volgende level; hover toont de getallen.
            long in = t.getLongOr("in", 0L);
            long nodig = t.getLongOr("nodig", 1L);
            int bx = x + 4;
            int bbw = bw - 12;
            g.fill(bx, y + 30, bx + bbw, y + 36, 0xFFE8C8DC);
            // A need of zero or less draws a full bar; otherwise the fraction in / nodig is capped
            // at 1. With w 400 the bar is 180 pixels, so in 150 of nodig 600 fills 45 pixels.
            g.fill(bx, y + 30, bx + (int) (bbw * (nodig <= 0 ? 1.0 : Math.min(1.0, (double) in / nodig))),
                    y + 36, t.getIntOr("kleur", 0xFFFF6FB5));
            // The hover area runs from 2 pixels above the bar to 4 below it, so the 6-pixel bar is
            // easier to point at.
            tip(mx, my, bx, y + 28, bbw, 10, List.of(
                    Component.translatable("vadsrijk.ambacht.xp_balk", in, nodig)));
            // The trials counter shares the second text row with the level, right-aligned, and its
            // tooltip covers the top 26 pixels of the tile.
            proeven(g, mx, my, t.getListOrEmpty("proeven"), x, y, bw);
            // Clicking anywhere on the tile opens the recipes tab for this craft, with an empty
            // list.
            klikvlak(x, y, bw - 3, bh, () -> open("recepten", id, ""));
        }
        // Onder de tegels: buff-status, uitgerustheid en stand van de penningen.
        int y = top + 42 + ((l.size() + kol - 1) / kol) * (bh + 3) + 2;
        String buff = data.getStringOr("buff", "");
        // With no buff, a fixed text is shown; otherwise the buff name is looked up as a food item
        // key, and buffOver is divided by 60 with integer division before formatting.
        Component b = buff.isEmpty()
                ? Component.translatable("vadsrijk.ambacht.boek.geen_buff")
                : Component.translatable("vadsrijk.ambacht.boek.buff",
                Component.translatable("item.guhs.vr_amb_eten_" + buff),
                data.getLongOr("buffOver", 0L) / 60);
        g.text(font, b, left + 8, y, 0xFF4A1E46, false);
        long u = data.getLongOr("uitgerust", 0L);
        // The "uitgerust" value is divided by 60 with integer division and shown against a fixed
        // 120.
        g.text(font, Component.translatable("vadsrijk.ambacht.boek.uitgerust", u / 60, 120),
                left + 8, y + 11, 0xFF8A5A84, false);
        g.text(font, Component.translatable("vadsrijk.ambacht.penning.stand", data.getIntOr("penningen", 0)),
                left + 8, y + 22, 0xFFB07800, false);
    }

    /** De proeven onder een tegel: een teller van de behaalde doelen, met de
        doelen als tooltip. */
    private void proeven(GuiGraphicsExtractor g, int mx, int my, ListTag l, int x, int y, int bw) {
        // Without trials nothing is drawn and no tooltip is added for the tile.
        if (l.isEmpty()) return;
        int klaar = 0;
        List<Component> regels = new ArrayList<>();
        regels.add(Component.translatable("vadsrijk.ambacht.proef.kop").withStyle(ChatFormatting.GOLD));
        for (int k = 0; k < l.size(); k++) {
            CompoundTag e = l.getCompoundOrEmpty(k);
            // A missing goal counts as 1 and a missing stand as 0, so an incomplete entry shows as
            // not yet done.
            int doel = e.getIntOr("doel", 1);
            int stand = e.getIntOr("stand", 0);
            // A goal is counted done once stand reaches or passes doel; the same test turns its
            // tooltip line green.
            if (stand >= doel) klaar++;
            // The goal's own key is translated with doel as its argument, then wrapped in a line
            // that also shows stand and doel.
            regels.add(Component.translatable("vadsrijk.ambacht.proef.regel",
                    Component.translatable(e.getStringOr("key", ""), doel), stand, doel)
                    .withStyle(stand >= doel ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        // Shows done goals out of all goals, for example 2 of 3, right-aligned like the master
        // label above it.
        Component kort = Component.translatable("vadsrijk.ambacht.proef.kort", klaar, l.size());
        g.text(font, kort, x + bw - 8 - font.width(kort), y + 15, 0xFFB07800, false);
        tip(mx, my, x, y, bw - 3, 26, regels);
    }

    /** De ambachten-kiezer, gedeeld door recepten en rang; met totaal erbij
        komt er ook een totaal-knop. */
    private void ambachtKeuze(GuiGraphicsExtractor g, int mx, int my, String tab, boolean totaal) {
        // The ranking tab reads "lijst" because its choice can be a craft or "totaal"; the recipes
        // tab reads "ambacht". Both default to verzamelen.
        String nu = tab.equals("rang") ? data.getStringOr("lijst", "verzamelen")
                : data.getStringOr("ambacht", "verzamelen");
        int x = left + 8;
        // One 18-pixel icon per Ambacht value, 20 pixels apart, in the enum's declaration order.
        for (Ambacht a : Ambacht.values()) {
            boolean gekozen = a.id.equals(nu);
            slot(g, mx, my, x, top + 40, icoon(a.icoon), gekozen);
            String id = a.id;
            // On the ranking tab the craft id is sent as both ambacht and list; on the recipes tab
            // the list is left empty.
            klikvlak(x, top + 40, 18, 18, () -> open(tab, id, tab.equals("rang") ? id : ""));
            tip(mx, my, x, top + 40, 18, 18, List.of(Component.translatable(a.naamKey())));
            x += 20;
        }
        if (totaal) {
            boolean gekozen = nu.equals("totaal");
            // Sits 4 pixels after the last icon. It sends verzamelen as the craft with "totaal" as
            // the list, and its flag is false while totaal is already the choice.
            knop(g, mx, my, x + 4, top + 42, 50, 14, Component.translatable("vadsrijk.ambacht.rang.totaal"),
                    !gekozen, () -> open("rang", "verzamelen", "totaal"));
        }
    }

    // ---------------- recepten ----------------

    private void recepten(GuiGraphicsExtractor g, int mx, int my) {
        ambachtKeuze(g, mx, my, "recepten", false);
        ListTag l = data.getListOrEmpty("recepten");
        int y = top + 62;
        int rij = 0;
        // The page length also sets the scroll clamp below and the page indicator.
        final int max = 7; // rijen per pagina; de muisschuif bladert
        // Clamps scroll into 0..size - 7, because mouseScrolled only bounds it at zero. With 12
        // recipes and a scroll of 9 left from another list, it becomes 5 and rows 6 to 12 are
        // shown.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, l.size() - max)));
        for (int i = scroll; i < l.size() && rij < max; i++, rij++) {
            CompoundTag r = l.getCompoundOrEmpty(i);
            boolean kent = r.getBooleanOr("kent", false);
            g.fill(left + 6, y, left + w - 6, y + 20, rij % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            // Onbekende recepten tonen grijze kleurstof in plaats van het item.
            slot(g, mx, my, left + 8, y + 1,
                    kent ? item(r.getIntOr("item", -1)) : new ItemStack(Items.GRAY_DYE), false);
            g.text(font, Component.translatable(r.getStringOr("naam", "")), left + 30, y + 2,
                    kent ? 0xFF4A1E46 : 0xFF8A5A84, false);
            g.text(font, Component.translatable("vadsrijk.ambacht.recept.lv",
                            r.getIntOr("level", 1), r.getIntOr("tier", 1)),
                    left + 30, y + 11, 0xFF8A5A84, false);
            // Ingrediënten rechts; het vakje licht op als je er genoeg van hebt.
            ListTag in = r.getListOrEmpty("in");
            // Ingredients are right-aligned, 20 pixels each, so three ingredients start 60 pixels
            // left of the right margin.
            int ix = left + w - 8 - in.size() * 20;
            for (int k = 0; k < in.size(); k++) {
                CompoundTag c = in.getCompoundOrEmpty(k);
                int heeft = c.getIntOr("heeft", 0);
                int nodig = c.getIntOr("nodig", 1);
                // The slot flag is heeft >= nodig, so a count of -1 does not light the slot while
                // nodig keeps its default of 1.
                slot(g, mx, my, ix + k * 20, y + 1, item(c.getIntOr("item", -1)), heeft >= nodig);
                // A negative count is shown as "?" instead of a number, and the "of" flag picks a
                // different line key with the same two arguments.
                tip(mx, my, ix + k * 20, y + 1, 18, 18, List.of(
                        Component.translatable(c.getStringOr("naam", "")),
                        Component.translatable(c.getBooleanOr("of", false)
                                ? "vadsrijk.ambacht.recept.of" : "vadsrijk.ambacht.recept.heeft",
                                heeft < 0 ? "?" : heeft, nodig)));
            }
            y += 21;
        }
        if (l.size() > max) {
            // The range is 1-based and capped at the list length; scroll 5 of 12 shows "6-12 /
            // 12".
            g.text(font, (scroll + 1) + "-" + Math.min(l.size(), scroll + max) + " / " + l.size(),
                    left + 8, top + h - 26, 0xFF8A5A84, false);
        }
    }

    // ---------------- bestel ----------------

    private void bestel(GuiGraphicsExtractor g, int mx, int my) {
        ListTag l = data.getListOrEmpty("bestel");
        boolean geruild = data.getBooleanOr("geruild", false);
        int y = top + 42;
        // An empty list shows only this message; the weekly goal and reset lines below are still
        // drawn.
        if (l.isEmpty()) {
            g.centeredText(font, Component.translatable("vadsrijk.ambacht.bestel.leeg"),
                    left + w / 2, top + 90, 0xFF8A5A84);
        }
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            // A final copy of the index for the claim and swap lambdas, which send it as "slot".
            final int slot = i;
            int n = e.getIntOr("aantal", 1);
            int v = e.getIntOr("voortgang", 0);
            boolean claimd = e.getBooleanOr("geclaimd", false);
            boolean klaar = e.getBooleanOr("klaar", false);
            g.fill(left + 6, y, left + w - 6, y + 40, i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            // Icoon van het ambacht; limoen-kleurstof als de bestelling geclaimd is.
            slot(g, mx, my, left + 10, y + 11,
                    claimd ? new ItemStack(Items.LIME_DYE)
                            : icoon(ambachtIcoon(e.getStringOr("ambacht", "verzamelen"))), false);
            // The order's key is formatted with the translated giver, the amount and the
            // translated item, in that order.
            Component tekst = Component.translatable(e.getStringOr("key", ""),
                    Component.translatable(e.getStringOr("gever", "")), n,
                    Component.translatable(e.getStringOr("ding", "")));
            int ty = y + 4;
            for (FormattedCharSequence regel : font.split(tekst, w - 130)) {
                g.text(font, regel, left + 34, ty, claimd ? 0xFF8A5A84 : 0xFF4A1E46, false);
                ty += 9;
            }
            // Voortgangsbalk; groen zodra de bestelling klaar is.
            int bx = left + 34;
            int bw = 110;
            g.fill(bx, y + 30, bx + bw, y + 35, 0xFFE8C8DC);
            // The fill is v / n capped at 1: v 3 of n 8 fills 41 of 110 pixels.
            g.fill(bx, y + 30, bx + (int) (bw * Math.min(1.0, (double) v / n)), y + 35,
                    klaar ? 0xFF4AC87A : 0xFFFF6FB5);
            // The counter caps progress at the amount, so an order past its amount reads n/n.
            g.text(font, Math.min(v, n) + "/" + n, bx + bw + 4, y + 28, 0xFF8A5A84, false);
            if (claimd) {
                g.text(font, Component.translatable("vadsrijk.ambacht.bestel.gedaan"),
                        left + w - 70, y + 15, 0xFF2E9E5A, false);
            } else {
                // The deliver button's flag is the order's own klaar value; both lambdas send only
                // the row index.
                knop(g, mx, my, left + w - 84, y + 5, 74, 13, Component.translatable("vadsrijk.ambacht.bestel.lever"),
                        klaar, () -> { CompoundTag a = new CompoundTag(); a.putInt("slot", slot); doe("claim", a); });
                // Ruilen kan alleen zolang er nog niet geruild is.
                knop(g, mx, my, left + w - 84, y + 21, 74, 13, Component.translatable("vadsrijk.ambacht.bestel.ruil"),
                        !geruild, () -> { CompoundTag a = new CompoundTag(); a.putInt("slot", slot); doe("ruil", a); });
            }
            // Each order takes a 40-pixel row plus a 4-pixel gap.
            y += 44;
        }
        // Weekdoel en de tijd tot de volgende reset.
        Component week = Component.translatable(data.getBooleanOr("weekKist", false)
                        ? "vadsrijk.ambacht.bestel.week_klaar"
                        : "vadsrijk.ambacht.bestel.week",
                Math.min(data.getIntOr("weekN", 0), data.getIntOr("weekDoel", 12)),
                data.getIntOr("weekDoel", 12));
        g.text(font, week, left + 8, top + h - 36, 0xFF8A5A84, false);
        long s = data.getLongOr("reset", 0L);
        // The reset value is split into whole hours and the leftover minutes: 5430 gives 1 and 30.
        g.text(font, Component.translatable("vadsrijk.ambacht.bestel.reset", s / 3600, s / 60 % 60),
                left + 8, top + h - 26, 0xFF8A5A84, false);
    }

    // ---------------- rang ----------------

    private void rang(GuiGraphicsExtractor g, int mx, int my) {
        ambachtKeuze(g, mx, my, "rang", true); // rang heeft ook totaal
        ListTag l = data.getListOrEmpty("top");
        int y = top + 64; // onder de ambachten-keuze
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            boolean jij = e.getBooleanOr("jij", false);
            // The reader's own row gets the strongest shade; other rows alternate.
            g.fill(left + 6, y, left + w - 6, y + 12, jij ? 0xFFFFB8DC : i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            // The rank is the list position plus one, not a value from data, and the first three
            // get the gold colour.
            g.text(font, (i + 1) + ".", left + 10, y + 2, i < 3 ? 0xFFB07800 : 0xFF4A1E46, false);
            g.text(font, e.getStringOr("naam", "?"), left + 30, y + 2, 0xFF4A1E46, false);
            g.text(font, Component.translatable("vadsrijk.ambacht.rang.lv",
                    e.getIntOr("level", 1), e.getLongOr("xp", 0L)), left + 170, y + 2, 0xFF8A5A84, false);
            y += 13;
        }
        // A missing "eigen" reads as -1; any value of zero or less shows the not-ranked text
        // instead of a position out of "aantal".
        int eigen = data.getIntOr("eigen", -1);
        g.text(font, eigen > 0
                        ? Component.translatable("vadsrijk.ambacht.rang.eigen", eigen, data.getIntOr("aantal", 0))
                        : Component.translatable("vadsrijk.ambacht.rang.geen"),
                left + 8, top + h - 26, 0xFF8A5A84, false);
    }

    // ---------------- plekken ----------------

    /** Links de zones met hun teller, rechts de vindplekken van de gekozen
        zone, met een schuifbalk als ze niet allemaal passen. */
    private void plekken(GuiGraphicsExtractor g, int mx, int my) {
        ListTag l = data.getListOrEmpty("plekken");
        ListTag alle = data.getListOrEmpty("groepen");
        // A TreeMap keeps zones in ascending order, so the list is sorted and its first key is the
        // lowest zone.
        Map<Integer, int[]> zones = new TreeMap<>();
        List<Component> soorten = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            // Each zone collects found and total over all its entries: zone 2 entries of 3/5 and
            // 1/4 give [4, 9].
            int[] n = zones.computeIfAbsent(e.getIntOr("zone", 1), k -> new int[2]);
            n[0] += e.getIntOr("gevonden", 0);
            n[1] += e.getIntOr("totaal", 0);
        }
        // Without any entries the whole tab is blank, footer included.
        if (zones.isEmpty()) return;
        if (!zones.containsKey(plekZone)) {
            // Geen geldige zone gekozen: de zone waar je staat, anders de eerste.
            int hier = data.getIntOr("hier", 1);
            // plekZone starts at 0 and is replaced here, and again whenever the data no longer has
            // the chosen zone.
            plekZone = zones.containsKey(hier) ? hier : zones.keySet().iterator().next();
        }
        // Links de zones als klikbare rijen met hun teller.
        final int lw = 124;
        final int lx = left + 8;
        int y = top + 42;
        final int onder = top + h - 30;
        g.fill(lx - 2, y - 2, lx + lw, onder, 0xFFFFF4FA);
        for (var z : zones.entrySet()) {
            int nr = z.getKey();
            boolean sel = nr == plekZone;
            boolean hover = binnen(mx, my, lx - 2, y, lw + 2, 12);
            if (sel || hover) g.fill(lx - 2, y, lx + lw, y + 12, sel ? 0xFFFFB8DC : 0xFFFFD6EB);
            // Zone number 99 gets its own name key instead of a numbered zone label.
            Component naam = nr == 99 ? Component.translatable("vadsrijk.pp_ambacht.naam")
                    : Component.translatable("vadsrijk.ambacht.boek.zone", nr);
            g.text(font, naam, lx + 2, y + 2, 0xFF4A1E46, false);
            // Groene teller als alles in de zone gevonden is.
            String tel = z.getValue()[0] + "/" + z.getValue()[1];
            g.text(font, tel, lx + lw - 4 - font.width(tel), y + 2,
                    z.getValue()[0] >= z.getValue()[1] ? 0xFF2E9E5A : 0xFF8A5A84, false);
            // Choosing a zone is local only: it sets plekZone and resets scroll, with no request
            // to the server.
            klikvlak(lx - 2, y, lw + 2, 12, () -> { plekZone = nr; scroll = 0; });
            y += 12;
        }
        // Tellers voor vissen, honing en recepten onder de zonelijst.
        y += 6;
        // The three counters default their totals to 9, 3 and 1 when the keys are missing.
        klein(g, Component.translatable("vadsrijk.ambacht.boek.vissen",
                data.getIntOr("vissen", 0), data.getIntOr("vissenTot", 9)), lx + 2, y, 0xFF4A1E46);
        klein(g, Component.translatable("vadsrijk.ambacht.boek.honing",
                data.getIntOr("honing", 0), data.getIntOr("honingTot", 3)), lx + 2, y + 9, 0xFF4A1E46);
        klein(g, Component.translatable("vadsrijk.ambacht.boek.recepten",
                data.getIntOr("recepten", 0), data.getIntOr("receptenTot", 1)), lx + 2, y + 18, 0xFF4A1E46);
        // Kopregel: per soort de teller van de gekozen zone.
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            // Builds the header from the same "plekken" list, keeping only the chosen zone; here a
            // missing total reads as 1, where the zone sums above read it as 0.
            if (e.getIntOr("zone", 1) != plekZone) continue;
            int gev = e.getIntOr("gevonden", 0);
            int tot = e.getIntOr("totaal", 1);
            soorten.add(Component.translatable("vadsrijk.ambacht.soort." + e.getStringOr("soort", "erts"))
                    .append(" " + gev + "/" + tot)
                    .withColor(gev >= tot ? 0x2E9E5A : 0x8A5A84));
        }
        // Rechts de vindplekken van de gekozen zone.
        final int rx = lx + lw + 8;
        final int rr = left + w - 8;
        // The right column is 10 pixels narrower than the space to the right margin, leaving room
        // for the scrollbar.
        int rb = rr - rx - 10; // ruimte voor de schuifbalk
        MutableComponent kop = Component.empty();
        // Kinds are joined with three spaces, each part already carrying its own colour.
        for (int i = 0; i < soorten.size(); i++) kop.append(i > 0 ? "   " : "").append(soorten.get(i));
        int ry = top + 42;
        klein(g, kop, rx, ry, 0xFF8A5A84);
        ry += 10;
        // Eerst deze zone filteren, dán pas pagineren — de scroll-begrenzing en
        // de balk moeten de zone-lengte kennen, niet die van de hele lijst.
        List<CompoundTag> rijen = new ArrayList<>();
        for (int i = 0; i < alle.size(); i++) {
            CompoundTag e = alle.getCompoundOrEmpty(i);
            if (e.getIntOr("zone", 0) != plekZone) continue;
            rijen.add(e);
        }
        int hoog = 21; // rijhoogte: de naam en een kleine regel eronder
        // With h 250, ry is top + 52 and onder is top + 220, so 168 / 21 gives 8 visible rows; at
        // least one row is kept even if the space is smaller.
        int zicht = Math.max(1, (onder - ry) / hoog);
        // The largest useful scroll: 11 rows with 8 visible give 3.
        int max = Math.max(0, rijen.size() - zicht);
        scroll = Math.max(0, Math.min(scroll, max));
        for (int i = scroll; i < rijen.size() && i < scroll + zicht; i++) {
            CompoundTag e = rijen.get(i);
            int yy = ry + (i - scroll) * hoog;
            // Hover shading only applies to rows PlekRij reports as clickable.
            boolean hover = PlekRij.klikbaar(e) && binnen(mx, my, rx, yy, rb, hoog);
            // Colour priority is the PlekRij.wijst shade first, then hover, then alternating by
            // absolute index so rows keep their shade while scrolling.
            g.fill(rx, yy, rx + rb, yy + hoog - 1,
                    PlekRij.wijst(e) ? 0xFFFFB8DC : hover ? 0xFFFFC8E4 : i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            // Naam bovenaan: grijs als dicht, groen bij status 2.
            int st = e.getIntOr("st", 0);
            // The numbered name is shortened by SmidTabs.kort to fit the row width minus 8 pixels.
            g.text(font, SmidTabs.kort(font,
                            Component.literal((i + 1) + ". ").append(PlekRij.naam(e)), rb - 8),
                    rx + 4, yy + 2, PlekRij.dicht(e) ? 0xFF8A5A84 : st == 2 ? 0xFF2E9E5A : 0xFF4A1E46, false);
            // Kleine regel eronder, met rechts het punt als het ernaast past.
            Component onderRegel = PlekRij.onder(e);
            Component punt = PlekRij.punt(e);
            klein(g, onderRegel, rx + 4, yy + 12, 0xFF8A5A84);
            // Widths are multiplied by 0.75 to match klein's scale; the right-hand point is drawn
            // only if it fits after the lower line with an 8-pixel gap. A 40-pixel point takes 30
            // pixels.
            int pb = (int) (font.width(punt) * 0.75F);
            if (pb > 0 && (int) (font.width(onderRegel) * 0.75F) + 8 + pb <= rb - 8) {
                klein(g, punt, rx + rb - 4 - pb, yy + 12, 0xFF8A5A84);
            }
            tip(mx, my, rx, yy, rb, hoog, PlekRij.tip(e));
            // The click is handed to PlekRij.klik together with the tab name.
            if (PlekRij.klikbaar(e)) klikvlak(rx, yy, rb, hoog, () -> PlekRij.klik(e, "plekken"));
        }
        // Schuifbalk zolang de lijst scrolt.
        if (max > 0) {
            int sh = zicht * hoog;
            // The thumb is sized by the visible share with an 8-pixel minimum: 8 of 11 rows over
            // 168 pixels gives 122.
            int bh2 = Math.max(8, sh * zicht / rijen.size());
            // The thumb moves over the spare track in proportion to scroll / max: at scroll 3 of 3
            // it sits 46 pixels down, flush with the bottom.
            int by = ry + (sh - bh2) * scroll / max;
            g.fill(rr - 5, ry, rr - 3, ry + sh, 0xFFF0D8E4);
            g.fill(rr - 5, by, rr - 3, by + bh2, 0xFFFF5FAF);
        }
        g.text(font, Component.translatable("vadsrijk.ambacht.boek.meer"), left + 8, top + h - 26, 0xFF8A5A84, false);
    }

    /** Tekst op drie kwart van de gewone grootte. */
    private void klein(GuiGraphicsExtractor g, Component c, int x, int y, int kleur) {
        g.pose().pushMatrix();
        // Translating before scaling keeps x and y in unscaled screen pixels while the text itself
        // is drawn at three quarters size; push and pop keep the scale from reaching later
        // drawing.
        g.pose().translate(x, y);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, c, 0, 0, kleur, false);
        g.pose().popMatrix();
    }

    // ---------------- opdracht ----------------

    /** De markt: de openstaande opdrachten links (maker, beloning, klaar of
        niet — of je ze kunt leveren), en een formulier rechts om er een te
        plaatsen uit de kiesbare recepten. */
    private void opdracht(GuiGraphicsExtractor g, int mx, int my) {
        ListTag l = data.getListOrEmpty("opdrachten");
        final int lw = 250;
        int y = top + 40;
        // Acht rijen per pagina; de muisschuif bladert.
        final int max = 8;
        kop(g, Component.translatable("vadsrijk.ambacht.opdracht.kop"), left + 8, y);
        y += 12;
        if (l.isEmpty()) {
            g.text(font, Component.translatable("vadsrijk.ambacht.opdracht.leeg"), left + 8, y + 4, 0xFF8A5A84, false);
        }
        // Same clamp as the recipes tab, needed because the scroll field is shared and only
        // bounded at zero by mouseScrolled.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, l.size() - max)));
        int i = scroll, rij = 0;
        for (; i < l.size() && rij < max; i++, rij++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            boolean eigen = e.getBooleanOr("eigen", false);
            boolean geleverd = e.getBooleanOr("geleverd", false);
            int n = e.getIntOr("aantal", 1);
            int heeft = e.getIntOr("heeft", 0);
            long id = e.getLongOr("id", -1);
            // The reader's own requests are shaded like their own ranking row.
            g.fill(left + 6, y, left + 6 + lw, y + 20, eigen ? 0xFFFFB8DC : rij % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            slot(g, mx, my, left + 7, y + 1, item(e.getIntOr("item", -1)), false);
            Component naam = Component.translatable(e.getStringOr("naam", "")).append(" x" + n);
            // getString flattens the name to plain text before it is cut to 128 pixels, so styling
            // in the translation is not drawn.
            g.text(font, font.plainSubstrByWidth(naam.getString(), 128), left + 28, y + 2, 0xFF4A1E46, false);
            // Delivered requests name the maker; open ones name the requester, or a "you" text for
            // the reader's own.
            Component wie = geleverd
                    ? Component.translatable("vadsrijk.ambacht.opdracht.door", e.getStringOr("maker", ""))
                    : Component.translatable("vadsrijk.ambacht.opdracht.van",
                            eigen ? Component.translatable("vadsrijk.ambacht.opdracht.jij")
                                    : Component.literal(e.getStringOr("vrager", "?")));
            g.text(font, font.plainSubstrByWidth(wie.getString(), 128), left + 28, y + 11, 0xFF8A5A84, false);
            // Beloning van de opdracht.
            munten(g, left + 6 + lw - 64, y + 6, e.getLongOr("beloning", 0L), true, false);
            int bx = left + 6 + lw - 60;
            // Own requests show a done text once delivered, otherwise a withdraw button with its
            // flag set to true. Other players' requests get a deliver button whose flag needs the
            // recipe known and enough items held.
            if (eigen) {
                if (geleverd) {
                    g.text(font, Component.translatable("vadsrijk.ambacht.opdracht.klaar"),
                            bx + 4, y + 6, 0xFF2E9E5A, false);
                } else {
                    knop(g, mx, my, bx, y + 3, 56, 14, Component.translatable("vadsrijk.ambacht.opdracht.trek"), true,
                            () -> { CompoundTag a = new CompoundTag(); a.putLong("id", id); doe("opdracht_trek", a); });
                }
            } else {
                boolean kent = e.getBooleanOr("kent", false);
                knop(g, mx, my, bx, y + 3, 56, 14, Component.translatable("vadsrijk.ambacht.opdracht.lever"),
                        kent && heeft >= n,
                        () -> { CompoundTag a = new CompoundTag(); a.putLong("id", id);
                            doe("opdracht_lever", a); });
                // The tooltip explains the deliver state with the held count and the amount, using
                // a different key when the recipe is unknown.
                tip(mx, my, bx, y + 3, 56, 14, List.of(Component.translatable(kent
                        ? "vadsrijk.ambacht.opdracht.heeft"
                        : "vadsrijk.ambacht.opdracht.kent_niet_tip", heeft, n)));
            }
            y += 21;
        }
        if (l.size() > max) {
            g.text(font, (scroll + 1) + "-" + Math.min(l.size(), scroll + max) + " / " + l.size(),
                    left + 8, top + h - 26, 0xFF8A5A84, false);
        }
        // The form starts 266 pixels in, just right of the 250-pixel request list.
        nieuweOpdracht(g, mx, my, left + 266, top + 40);
    }

    /** Het formulier om zelf een opdracht te plaatsen: kies een recept, een
        aantal en een beloning. De kiezer bladert met pijlen door de kiesbare
        recepten. */
    private void nieuweOpdracht(GuiGraphicsExtractor g, int mx, int my, int x, int y) {
        int pw = left + w - 8 - x;
        g.fill(x - 4, y - 2, x + pw, top + h - 16, 0xFFFFF4FA);
        kop(g, Component.translatable("vadsrijk.ambacht.opdracht.nieuw"), x, y);
        ListTag k = data.getListOrEmpty("kiesbaar");
        if (k.isEmpty()) return;
        // floorMod lets the arrow buttons move kies without bounds: with 4 recipes, -1 becomes 3
        // and 4 becomes 0.
        kies = Math.floorMod(kies, k.size());
        CompoundTag r = k.getCompoundOrEmpty(kies);
        int max = r.getIntOr("max", 1);
        // The amount is clamped to 1..max of the shown recipe on each draw; switching to a recipe
        // with max 5 while the amount is 16 makes it 5.
        aantal = Math.max(1, Math.min(max, aantal));
        // The minimum reward grows with the amount, 25 per item by default: 4 items give 100.
        long min = data.getLongOr("minPerStuk", 25) * aantal;
        // Raising the amount can raise the reward with it, but lowering the amount does not lower
        // the reward again.
        if (beloning < min) beloning = min; // nooit onder het minimum voor dit aantal
        y += 13;
        knop(g, mx, my, x, y + 2, 12, 14, Component.literal("<"), true, () -> kies--);
        slot(g, mx, my, x + 15, y, item(r.getIntOr("item", -1)), true);
        knop(g, mx, my, x + 36, y + 2, 12, 14, Component.literal(">"), true, () -> kies++);
        y += 21;
        int regels = 0;
        // Only the first two wrapped lines of the recipe name are drawn, so a long name cannot
        // push the rest of the form down.
        for (FormattedCharSequence regel : font.split(Component.translatable(r.getStringOr("naam", "")), pw - 4)) {
            if (regels++ < 2) {
                g.text(font, regel, x, y, 0xFF4A1E46, false);
                y += 9;
            }
        }
        g.text(font, Component.translatable("vadsrijk.ambacht.opdracht.kan_maken",
                        Component.translatable("vadsrijk.ambacht.naam." + r.getStringOr("ambacht", "")),
                        r.getIntOr("level", 1)),
                x, y, 0xFF8A5A84, false);
        y += 12;
        g.text(font, Component.translatable("vadsrijk.ambacht.opdracht.aantal_n", aantal), x, y + 3, 0xFF4A1E46, false);
        knop(g, mx, my, x + pw - 34, y, 14, 14, Component.literal("-"), aantal > 1,
                () -> aantal = aantal > 8 ? aantal - 8 : aantal - 1);
        knop(g, mx, my, x + pw - 18, y, 14, 14, Component.literal("+"), aantal < max,
                () -> aantal = aantal >= 8 ? aantal + 8 : aantal + 1);
        y += 16;
        g.text(font, Component.translatable("vadsrijk.ambacht.opdracht.beloning_label"), x, y + 3, 0xFF4A1E46, false);
        y += 12;
        munten(g, x, y + 3, beloning, false, false);
        // The step depends on the current reward: 25 below 500, 250 below 5000, 2500 above that.
        // From 475, plus gives 500, and the next step is 250.
        long stap = beloning < 500 ? 25 : beloning < 5000 ? 250 : 2500;
        // The minus flag is false when one step would drop below the minimum for the current
        // amount.
        knop(g, mx, my, x + pw - 34, y, 14, 14, Component.literal("-"), beloning - stap >= min,
                () -> beloning -= stap);
        knop(g, mx, my, x + pw - 18, y, 14, 14, Component.literal("+"), true, () -> beloning += stap);
        y += 18;
        // Placing needs a free slot, mijnOpen below maxOpen (5 by default), and at least the
        // chosen reward in munten.
        boolean vrij = data.getIntOr("mijnOpen", 0) < data.getIntOr("maxOpen", 5);
        String id = r.getStringOr("id", "");
        knop(g, mx, my, x, y, pw - 4, 15, Component.translatable("vadsrijk.ambacht.opdracht.plaats"),
                vrij && data.getLongOr("munten", 0L) >= beloning,
                () -> { CompoundTag a = new CompoundTag(); a.putString("recept", id); a.putInt("aantal", aantal);
                    a.putLong("beloning", beloning); doe("opdracht_plaats", a); });
        y += 18;
        g.text(font, Component.translatable("vadsrijk.ambacht.opdracht.open_n",
                        data.getIntOr("mijnOpen", 0), data.getIntOr("maxOpen", 5)),
                x, y, 0xFF8A5A84, false);
        // Knop om geleverde opdrachten op te halen.
        y += 11;
        // The collect button shows how many delivered requests wait and has its flag set only when
        // there is at least one; it sends an empty tag.
        int op = data.getIntOr("ophalen", 0);
        knop(g, mx, my, x, y, pw - 4, 15,
                Component.translatable("vadsrijk.ambacht.opdracht.ophalen", op), op > 0,
                () -> doe("opdracht_haal", new CompoundTag()));
    }

    // ---------------- winkel ----------------

    private void winkel(GuiGraphicsExtractor g, int mx, int my) {
        int y = top + 40;
        kop(g, Component.translatable("vadsrijk.ambacht.winkel.kop"), left + 8, y);
        // Balance right-aligned on the heading row, using the same key and data value as the
        // overview.
        Component stand = Component.translatable("vadsrijk.ambacht.penning.stand", data.getIntOr("penningen", 0));
        g.text(font, stand, left + w - 8 - font.width(stand), y, 0xFFB07800, false);
        y += 11;
        g.text(font, Component.translatable("vadsrijk.ambacht.winkel.uitleg"), left + 8, y, 0xFF8A5A84, false);
        y += 12;
        ListTag l = data.getListOrEmpty("winkel");
        int kolom = (w - 16) / 2; // twee aanbiedingen naast elkaar
        for (int i = 0; i < l.size(); i++) {
            CompoundTag e = l.getCompoundOrEmpty(i);
            int x = left + 8 + (i % 2) * kolom;
            // Two offers per row, 21 pixels apart; the shade alternates per row, not per cell.
            int ry = y + (i / 2) * 21;
            g.fill(x, ry, x + kolom - 4, ry + 20, (i / 2) % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);
            slot(g, mx, my, x + 1, ry + 1, item(e.getIntOr("item", -1)), false);
            Component naam = Component.translatable(e.getStringOr("naam", ""));
            // Postartikelen krijgen een naar-huis-toevoeging achter de naam.
            if (e.getStringOr("soort", "").equals("post")) {
                naam = naam.copy().append(Component.translatable("vadsrijk.ambacht.winkel.naar_huis"));
            }
            // The name is flattened to plain text and cut to the column width minus 74 pixels,
            // leaving room for the icon and the buy button.
            g.text(font, font.plainSubstrByWidth(naam.getString(), kolom - 74), x + 22, ry + 2, 0xFF4A1E46, false);
            g.text(font, Component.translatable("vadsrijk.ambacht.winkel.prijs", e.getIntOr("prijs", 0)),
                    x + 22, ry + 11, 0xFFB07800, false);
            String id = e.getStringOr("id", "");
            // Whether an offer can be bought comes from its own "kan" flag in data; the click
            // sends only the offer id.
            knop(g, mx, my, x + kolom - 48, ry + 3, 40, 14, Component.translatable("vadsrijk.ambacht.winkel.koop"),
                    e.getBooleanOr("kan", false),
                    () -> { CompoundTag a = new CompoundTag(); a.putString("id", id); doe("koop", a); });
        }
    }

    /** Muisschuif: één rij per klik. */
    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Scrolling up gives a positive dy and lowers scroll; zero dy changes nothing. Only the
        // lower bound is set here; each tab clamps the upper bound when it draws.
        scroll = Math.max(0, scroll - (int) Math.signum(dy));
        return true;
    }

    private static String ambachtIcoon(String id) {
        // An unknown craft id falls back to the verzamelen icon.
        Ambacht a = Ambacht.van(id);
        return (a == null ? Ambacht.VERZAMELEN : a).icoon;
    }
}
