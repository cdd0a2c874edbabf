/*
 * Draws the wardrobe screen and sends the player's choices to the server; it does not change any
 * wardrobe state locally. The screen has three parts: a posed player figure with two visibility
 * toggles, a vertical tab column, and a scrollable row list for the selected tab. All contents
 * come from the `data` tag inherited from EcoScherm, read through keys such as binnen, heeft,
 * keuze, titel, titels, poort and looks. Each call to inhoud rebuilds the rows through rijen(), so
 * new data is visible at the next draw. Every click goes through stuur or doe and becomes a
 * KledingPayloads.Actie carrying two strings; only the kaap buttons send Z8WapenPayloads.Doe
 * instead.
 */
package nl.qualero.guhs.feature.vadsrijk.kleding.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.Garderobe;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingPayloads;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8WapenPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8Wapens;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client.WapenCache;
import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.client.Z9KlerenCache;

/**
 * Het kledingscherm: links de eigen figuur met de weergave-instellingen
 * voor anderen en jezelf, in het midden de tabs, rechts de rijen van de
 * gekozen tab.
 */
public class KledingScherm extends EcoScherm {

    /**
     * Array order is the top-to-bottom tab order, and each name also builds the key
     * "vadsrijk.kleding.tab." + name. Names without their own case in rijen() are resolved through
     * Cosmetica.Soort.van(tab).
     */
    private static final String[] TABS = {"rug", "hoofd", "harnas", "verf", "naamkleur", "titel", "plof", "spoor", "aura"};
    /** Dezelfde tabs zonder harnas, voor buiten de kledingkast. */
    private static final String[] TABS_THUIS = {"rug", "hoofd", "verf", "naamkleur", "titel", "plof", "spoor", "aura"};

    /**
     * Row height in pixels, used for both the step between rows and the visible count; rows fill
     * only RIJ - 1 pixels, which leaves a one-pixel gap between them.
     */
    private static final int RIJ = 14;

    /**
     * Can become stale when tabs() changes, for example when the kleren tab disappears; inhoud
     * resets it to "rug" before drawing.
     */
    private String tab = "rug";
    /**
     * Index of the first visible row. mouseScrolled can push it below zero or past the end, and
     * inhoud clamps it before any row is drawn.
     */
    private int scroll;

    /**
     * A missing "binnen" flag counts as true, so the screen then uses the kledingkast title and
     * the full tab set.
     */
    public KledingScherm(CompoundTag data) {
        super("kledingkast", Component.translatable(data.getBooleanOr("binnen", true)
                ? "vadsrijk.kleding.titel" : "vadsrijk.kleding.garderobe.titel"), data, List.of(), 400, 232);
    }

    /** De tabs: binnen de volle set, anders zonder harnas; met Z9-kleren komt "kleren" op de derde plek. */
    private String[] tabs() {
        // Both arrays are shared constants, so the method returns them directly when no tab needs
        // to be added.
        String[] t = data.getBooleanOr("binnen", true) ? TABS : TABS_THUIS;
        if (!Z9KlerenCache.tabZichtbaar()) {
            return t;
        }
        // List.of gives an immutable list, so it is copied into an ArrayList before the insert.
        List<String> l = new ArrayList<>(List.of(t));
        // Index 2 places "kleren" right after rug and hoofd in both sets, e.g. rug, hoofd, kleren,
        // harnas, verf…
        l.add(2, "kleren");
        return l.toArray(String[]::new);
    }

    @Override
    protected String collectieTab() {
        return "kledingkast";
    }

    @Override
    protected void doe(String actie, CompoundTag args) {
        // Only keys "a" and "b" of args reach the server; a missing key is sent as an empty
        // string.
        ClientPacketDistributor.sendToServer(new KledingPayloads.Actie(
                actie, args.getStringOr("a", ""), args.getStringOr("b", "")));
    }

    /**
     * Packs the two strings under the keys that doe reads back, so every action takes the same
     * path.
     */
    private void stuur(String actie, String a, String b) {
        CompoundTag t = new CompoundTag();
        t.putString("a", a);
        t.putString("b", b);
        doe(actie, t);
    }

    /**
     * Collects the ids of owned things. List entries that are not strings yield an empty Optional
     * and are skipped.
     */
    private Set<String> heeft() {
        Set<String> s = new HashSet<>();
        for (Tag t : data.getListOrEmpty("heeft")) {
            t.asString().ifPresent(s::add);
        }
        return s;
    }

    private String keuze(String k) {
        // Returns "" when either the keuze compound or the key is missing, and the rows treat ""
        // as nothing chosen.
        return data.getCompoundOrEmpty("keuze").getStringOr(k, "");
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        Minecraft mc = Minecraft.getInstance();
        // Links: de figuur.
        int px = left + 8;
        int py = top + 24;
        g.fill(px, py, px + 82, py + 150, 0xFFFFF4FA);
        if (mc.player != null) {
            // The entity box and size are multiplied by menuSchaal, while every other call on this
            // screen uses unscaled coordinates.
            float s = menuSchaal;
            // The figure looks toward the mouse. Its offset from the panel centre (px + 41, py +
            // 73) is divided by 40 and passed through atan, so a mouse 40 px left of the centre
            // gives atan(1) ≈ 0.785 rad.
            float xa = (float) Math.atan((px + 41 - mx) / 40.0f);
            float ya = (float) Math.atan((py + 73 - my) / 40.0f);
            InventoryScreen.renderEntityInInventoryFollowsAngle(g,
                    Math.round(px * s), Math.round(py * s),
                    Math.round((px + 82) * s), Math.round((py + 146) * s),
                    Math.round(52.0f * s), 0.0625f, xa, ya, mc.player);
        }
        // Each click moves the level for others to volgende(); the label key comes from the enum
        // name in lower case, such as "vadsrijk.kleding.niveau." + name.
        knop(g, mx, my, px, py + 154, 82, 16,
                Component.translatable("vadsrijk.kleding.anderen",
                        Component.translatable("vadsrijk.kleding.niveau." + KledingCache.anderen().name().toLowerCase(Locale.ROOT))),
                true, () -> KledingCache.zetAnderen(KledingCache.anderen().volgende()));
        tip(mx, my, px, py + 154, 82, 16, List.of(Component.translatable("vadsrijk.kleding.anderen.tip")));
        knop(g, mx, my, px, py + 173, 82, 16,
                Component.translatable("vadsrijk.kleding.eigen",
                        Component.translatable("vadsrijk.kleding.niveau." + KledingCache.eigen().name().toLowerCase(Locale.ROOT))),
                true, () -> KledingCache.zetEigen(KledingCache.eigen().volgende()));
        tip(mx, my, px, py + 173, 82, 16, List.of(Component.translatable("vadsrijk.kleding.eigen.tip")));

        // Midden: de tabs.
        int tx = left + 98;
        String[] tabs = tabs();
        // Falling back to "rug" keeps rijen() from building a tab that is no longer listed.
        if (!Arrays.asList(tabs).contains(tab)) {
            tab = "rug";
        }
        for (int i = 0; i < tabs.length; i++) {
            String t = tabs[i];
            boolean aan = t.equals(tab);
            // Tabs are spaced 20 px apart and drawn 17 px tall.
            int y = top + 24 + i * 20;
            // The active tab is drawn as a filled box, not a button, so clicking it does nothing.
            if (aan) {
                g.fill(tx - 1, y - 1, tx + 75, y + 18, 0xFFC0287C);
                g.fill(tx, y, tx + 74, y + 17, 0xFFFF4FA8);
                g.centeredText(font, Component.translatable("vadsrijk.kleding.tab." + t).withStyle(ChatFormatting.BOLD),
                        tx + 37, y + 5, 0xFFFFFFFF);
            } else {
                knop(g, mx, my, tx, y, 74, 17, Component.translatable("vadsrijk.kleding.tab." + t), true, () -> {
                    tab = t;
                    // Scroll is reset to 0 on a tab switch, so the new list starts at its top.
                    scroll = 0;
                });
            }
        }

        // Rechts: de rij van de gekozen tab.
        int lx = left + 182;
        int ly = top + 24;
        int lw = w - 190;
        g.fill(lx - 2, ly - 2, lx + lw, top + h - 4, 0xFFFFF4FA);
        List<Rij> rijen = rijen();
        // Number of rows that fit. With h = 232 this is (232 - 8 - 24) / 14 = 14.
        int zicht = (top + h - 8 - ly) / RIJ;
        // Clamps scroll to the range 0 … size - zicht; with 20 rows and zicht 14 the largest value
        // is 6, and a list shorter than zicht forces it to 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rijen.size() - zicht)));
        // The even flag alternates per screen position, not per list index, so stripes stay fixed
        // while scrolling.
        for (int i = 0; i < zicht && i + scroll < rijen.size(); i++) {
            rijen.get(i + scroll).teken(g, mx, my, lx, ly + i * RIJ, lw - 2, i % 2 == 0);
        }
        // The counter appears only when rows overflow; for example scroll 6 of 20 rows shows
        // "7-20/20".
        if (rijen.size() > zicht) {
            g.text(font, Component.literal((scroll + 1) + "-" + Math.min(rijen.size(), scroll + zicht)
                    + "/" + rijen.size()), lx + lw - 40, top + 6, 0xFFFFFFFF, false);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Signum moves one row per wheel event whatever its magnitude, and scrolling up (dy > 0)
        // lowers the index. Returning true consumes every scroll event.
        scroll -= (int) Math.signum(dy);
        return true;
    }

    /** De rijen voor de gekozen tab. */
    private List<Rij> rijen() {
        // Rows are built fresh on every call, so the lambdas capture the data as it is at this
        // draw.
        List<Rij> l = new ArrayList<>();
        Set<String> heeft = heeft();
        switch (tab) {
            case "kleren" -> {
                // Zone 9: de kleren uit de cache, elk met een eigen knop.
                for (Z9KlerenCache.Rij k : Z9KlerenCache.rijen()) {
                    // Each zone 9 entry becomes one row. Only owned entries get a button, which
                    // runs the entry's own klik() Runnable instead of stuur.
                    l.add((g, mx, my, x, y, bw, even) -> {
                        g.fill(x, y, x + bw, y + RIJ - 1, even ? 0xFFFFD6EB : 0xFFFFEEF7);
                        g.text(font, k.naam(), x + 4, y + 3,
                                k.heb() ? 0xFF4A1E46 : 0xFF8A5A84, false);
                        tip(mx, my, x, y, bw - 44, RIJ, List.of(
                                k.naam().copy().withStyle(ChatFormatting.BOLD),
                                k.regel().copy().withStyle(
                                        k.heb() ? ChatFormatting.GREEN : ChatFormatting.GOLD)));
                        if (k.heb()) {
                            knop(g, mx, my, x + bw - 40, y + 1, 38, 11,
                                    Component.translatable(k.aan() ? "vadsrijk.z9spullen.kleren.uit"
                                            : "vadsrijk.kleding.kies"),
                                    true, k.klik());
                        } else {
                            g.text(font, Component.translatable("vadsrijk.kleding.dicht"),
                                    x + bw - 34, y + 3, 0xFF8A5A84, false);
                        }
                    });
                }
                l.addAll(tekst(Component.translatable("vadsrijk.z9spullen.kleren.leeg")
                        .withStyle(ChatFormatting.ITALIC)));
            }
            case "harnas" -> {
                if (!data.getBooleanOr("binnen", true)) {
                    l.addAll(tekst(Component.translatable("vadsrijk.kleding.harnas.thuis")));
                }
                // One row per slot in Kledingkast.HARNAS, followed by the explanation text.
                for (EquipmentSlot s : Kledingkast.HARNAS) {
                    l.add(harnasRij(s));
                }
                l.addAll(tekst(Component.translatable("vadsrijk.kleding.harnas.uitleg")));
            }
            case "titel" -> {
                // An empty title string means no title, which makes the "geen titel" row the
                // active one.
                String nu = data.getStringOr("titel", "");
                l.add(keuzeRij(Component.translatable("vadsrijk.kleding.geen_titel"),
                        nu.isEmpty(), () -> stuur("titel", "", "")));
                for (Tag t : data.getListOrEmpty("titels")) {
                    // Entries that are not compounds are skipped. The name is a translation key
                    // and the colour defaults to white.
                    if (t instanceof CompoundTag c) {
                        String id = c.getStringOr("id", "");
                        l.add(keuzeRij(Component.translatable(c.getStringOr("naam", ""))
                                .withColor(c.getIntOr("kleur", 0xFFFFFF)),
                                id.equals(nu), () -> stuur("titel", "", id)));
                    }
                }
                // The empty-state text is shown only when the titels list itself is missing or
                // empty.
                if (data.getListOrEmpty("titels").isEmpty()) {
                    l.addAll(tekst(Component.translatable("vadsrijk.kleding.geen_titels")));
                }
            }
            default -> {
                // Maps the tab to the kinds it lists. "rug" covers both VLEUGEL and KAAP, and
                // every other name is resolved by Cosmetica.Soort.van.
                List<Cosmetica.Soort> soorten = switch (tab) {
                    case "rug" -> List.of(Cosmetica.Soort.VLEUGEL, Cosmetica.Soort.KAAP);
                    case "hoofd" -> List.of(Cosmetica.Soort.ACCESSOIRE);
                    default -> List.of(Cosmetica.Soort.van(tab));
                };
                // 'Niets' wist de keuze van de soort die nu gekozen is,
                // of anders die van de eerste soort van de tab.
                Cosmetica.Soort eerste = soorten.get(0);
                // Only the first kind's choice is read. On the rug tab gekozen therefore comes
                // from VLEUGEL's key, and the active marks below compare against that choice
                // alone.
                String gekozen = keuze(eerste.keuze());
                l.add(keuzeRij(Component.translatable("vadsrijk.kleding.niets." + tab),
                        gekozen.isEmpty(), () -> {
                    // Looks the chosen id up again; when it finds nothing, the clear request falls
                    // back to the first kind's id, and b stays "".
                    Cosmetica.Ding nu = Cosmetica.van(gekozen);
                    stuur("kies", (nu == null ? eerste : nu.soort()).id, "");
                }));
                boolean binnen = data.getBooleanOr("binnen", true);
                if (!binnen) {
                    // Outside the kledingkast the italic hint depends on whether the player owns
                    // anything at all.
                    l.addAll(tekst(Component.translatable(heeft.isEmpty()
                            ? "vadsrijk.kleding.garderobe.leeg" : "vadsrijk.kleding.garderobe.thuis")
                            .withStyle(ChatFormatting.ITALIC)));
                } else if (tab.equals("rug")) {
                    // Inside, the rug tab states whether zweven is already unlocked; a missing
                    // flag counts as false.
                    l.addAll(tekst(Component.translatable(data.getBooleanOr("zweven", false)
                            ? "vadsrijk.kleding.rug.zweven" : "vadsrijk.kleding.rug.nogniet")
                            .withStyle(ChatFormatting.ITALIC)));
                }
                // Wat de garderobe verbergt, komt niet in de lijst; dan volgt onderaan een regel 'meer'.
                int poort = data.getIntOr("poort", 6);
                boolean verstopt = false;
                for (Cosmetica.Soort s : soorten) {
                    for (Cosmetica.Ding d : Cosmetica.van(s)) {
                        boolean heb = heeft.contains(d.id());
                        // Hidden things are left out, but verstopt is set so that a "meer" line is
                        // added at the end.
                        if (!Garderobe.zichtbaar(d, heb, poort)) {
                            verstopt = true;
                            continue;
                        }
                        l.add(dingRij(d, heb, d.id().equals(gekozen)));
                    }
                }
                // Wie de kaap heeft, krijgt hier de teken- en armschildknoppen.
                if (tab.equals("rug") && heeft.contains(Z8Wapens.KAAP.id())) {
                    // Without a player, the arm shield counts as off.
                    boolean aan = mc().player != null
                            && WapenCache.armschild(mc().player.getUUID());
                    l.add(knopRij(Component.translatable("vadsrijk.z8wapen.kast.teken"),
                            Component.translatable("vadsrijk.z8wapen.kast.teken.knop"),
                            () -> ClientPacketDistributor.sendToServer(
                                    new Z8WapenPayloads.Doe("teken"))));
                    // The button sends the opposite of the state captured at build time; since
                    // rows are rebuilt on every draw, this follows WapenCache.
                    l.add(knopRij(Component.translatable("vadsrijk.z8wapen.kast.armschild"),
                            Component.translatable(aan ? "vadsrijk.z8wapen.kast.aan"
                                    : "vadsrijk.z8wapen.kast.uit"),
                            () -> ClientPacketDistributor.sendToServer(
                                    new Z8WapenPayloads.Doe(aan ? "uit" : "aan"))));
                }
                if (verstopt) {
                    l.addAll(tekst(Component.translatable("vadsrijk.kleding.garderobe.meer")
                            .withStyle(ChatFormatting.ITALIC)));
                }
            }
        }
        return l;
    }

    /** Een tekst, afgebroken tot rijen van één regel. */
    private List<Rij> tekst(Component c) {
        List<Rij> l = new ArrayList<>();
        // Each wrapped line becomes its own row, so long text scrolls line by line. The wrap width
        // is at least 40 px; w = 400 gives 202.
        for (FormattedCharSequence regel : font.split(c, Math.max(40, w - 198))) {
            l.add((g, mx, my, x, y, bw, even) ->
                    g.text(font, regel, x + 3, y + 3, 0xFF8A5A84, false));
        }
        return l;
    }

    /** Een rij met een kies-knop ernaast, of 'aan' als dit de huidige keuze is. */
    private Rij keuzeRij(Component naam, boolean aan, Runnable kies) {
        // The current choice shows a green "aan" label instead of a button, so it cannot be sent
        // again from this row.
        return (g, mx, my, x, y, bw, even) -> {
            g.fill(x, y, x + bw, y + RIJ - 1, even ? 0xFFFFD6EB : 0xFFFFEEF7);
            g.text(font, naam, x + 4, y + 3, 0xFF4A1E46, false);
            if (aan) {
                g.text(font, Component.translatable("vadsrijk.kleding.aan").withStyle(ChatFormatting.BOLD),
                        x + bw - 34, y + 3, 0xFF2E9E5A, false);
            } else {
                knop(g, mx, my, x + bw - 40, y + 1, 38, 11,
                        Component.translatable("vadsrijk.kleding.kies"), true, kies);
            }
        };
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** Een rij met een eigen knop ernaast (de kaap-knoppen). */
    private Rij knopRij(Component naam, Component knop, Runnable doe) {
        return (g, mx, my, x, y, bw, even) -> {
            g.fill(x, y, x + bw, y + RIJ - 1, even ? 0xFFFFD6EB : 0xFFFFEEF7);
            g.text(font, naam, x + 4, y + 3, 0xFF4A1E46, false);
            // This button is 44 px wide, wider than the 38 px kies buttons, and sits 46 px from
            // the right edge.
            knop(g, mx, my, x + bw - 46, y + 1, 44, 11, knop, true, doe);
        };
    }

    /** Een cosmetica-rij, met een kleurvlakje als het ding een kleur heeft. */
    private Rij dingRij(Cosmetica.Ding d, boolean heb, boolean aan) {
        return (g, mx, my, x, y, bw, even) -> {
            g.fill(x, y, x + bw, y + RIJ - 1, even ? 0xFFFFD6EB : 0xFFFFEEF7);
            int tx = x + 4;
            // A kleur of 0 means no swatch; otherwise the name text shifts right to x + 15 to make
            // room for it.
            if (d.kleur() != 0) {
                g.fill(x + 3, y + 2, x + 12, y + RIJ - 3, 0xFF4A1E46);
                // OR-ing in 0xFF000000 forces full opacity, so 0x3366CC is drawn as 0xFF3366CC.
                g.fill(x + 4, y + 3, x + 11, y + RIJ - 4, 0xFF000000 | d.kleur());
                tx = x + 15;
            }
            // Een geheim ding dat je nog niet hebt, toont zijn naam niet.
            Component naam = !heb && d.geheim()
                    ? Component.literal("???") : Component.translatable(d.naamKey());
            g.text(font, naam, tx, y + 3, heb ? 0xFF4A1E46 : 0xFF8A5A84, false);
            List<Component> tip = new ArrayList<>();
            tip.add(naam.copy().withStyle(ChatFormatting.BOLD));
            // De kracht van het ding, en dat die alleen in het rijk werkt.
            if (d.kracht() != null) {
                tip.add(Component.translatable("vadsrijk.kleding.kracht."
                                + d.kracht().name().toLowerCase(Locale.ROOT))
                        .withStyle(ChatFormatting.AQUA));
                tip.add(Component.translatable("vadsrijk.kleding.kracht.alleen_rijk")
                        .withStyle(ChatFormatting.GRAY));
            }
            // Unowned things show their source, with the "later" or "slot" key chosen by
            // d.later().
            tip.add(heb ? Component.translatable("vadsrijk.kleding.heb").withStyle(ChatFormatting.GREEN)
                    : Component.translatable(d.later() ? "vadsrijk.kleding.later" : "vadsrijk.kleding.slot",
                            Component.translatable(d.bronKey())).withStyle(ChatFormatting.GOLD));
            // The tooltip area stops 44 px before the right edge, which keeps it off the button
            // column.
            tip(mx, my, x, y, bw - 44, RIJ, tip);
            // The active check comes before ownership, so a chosen thing shows "aan" even when it
            // is not in heeft.
            if (aan) {
                g.text(font, Component.translatable("vadsrijk.kleding.aan").withStyle(ChatFormatting.BOLD),
                        x + bw - 34, y + 3, 0xFF2E9E5A, false);
            } else if (heb) {
                knop(g, mx, my, x + bw - 40, y + 1, 38, 11,
                        Component.translatable("vadsrijk.kleding.kies"), true,
                        () -> stuur("kies", d.soort().id, d.id()));
            } else {
                g.text(font, Component.translatable(d.later() ? "vadsrijk.kleding.later.kort"
                        : "vadsrijk.kleding.dicht"), x + bw - 40, y + 3, 0xFF8A5A84, false);
            }
        };
    }

    /** Een harnasvak: eigen, verborgen of een look, met knoppen om door te bladeren. */
    private Rij harnasRij(EquipmentSlot s) {
        // Options in order: "" for the player's own armour, "verborgen", then the looks stored for
        // this slot name.
        List<String> opties = new ArrayList<>();
        opties.add("");          // het eigen harnas
        opties.add("verborgen");
        ListTag looks = data.getCompoundOrEmpty("looks").getListOrEmpty(s.getName());
        for (Tag t : looks) {
            t.asString().ifPresent(opties::add);
        }
        String nu = keuze("tm." + s.getName());
        // A choice missing from the list gives -1 from indexOf, which is clamped to 0, the own
        // armour. The index is fixed when the row is built.
        int i = Math.max(0, opties.indexOf(nu));
        return (g, mx, my, x, y, bw, even) -> {
            g.fill(x, y, x + bw, y + RIJ - 1, even ? 0xFFFFD6EB : 0xFFFFEEF7);
            g.text(font, Component.translatable("vadsrijk.kleding.slot." + s.getName()),
                    x + 4, y + 3, 0xFF4A1E46, false);
            String o = opties.get(i);
            Component wat;
            if (o.isEmpty()) {
                wat = Component.translatable("vadsrijk.kleding.tm.eigen");
            } else if (o.equals("verborgen")) {
                wat = Component.translatable("vadsrijk.kleding.tm.verborgen");
            } else {
                // When the look id gives an empty stack, the raw id is shown as its name.
                ItemStack st = KledingLaag.look(o);
                wat = st.isEmpty() ? Component.literal(o) : st.getHoverName();
                g.pose().pushMatrix();
                // The item icon is drawn at 0.75 scale at x + 58, inside a pushed matrix so the
                // scale does not leak into later drawing.
                g.pose().translate(x + 58, y);
                g.pose().scale(0.75f, 0.75f);
                g.item(st, 0, 0);
                g.pose().popMatrix();
            }
            // The name is trimmed to bw - 120 px so it cannot run under the arrow buttons.
            g.text(font, font.plainSubstrByWidth(wat.getString(), bw - 120), x + 72, y + 3, 0xFF4A1E46, false);
            knop(g, mx, my, x + bw - 38, y + 1, 17, 11, Component.literal("<"), opties.size() > 1,
                    () -> stuur("tm", s.getName(), opties.get((i - 1 + opties.size()) % opties.size())));
            knop(g, mx, my, x + bw - 19, y + 1, 17, 11, Component.literal(">"), opties.size() > 1,
                    () -> stuur("tm", s.getName(), opties.get((i + 1) % opties.size())));
        };
    }

    /**
     * A drawable row. x and y give its top-left corner, bw its width, and even picks the stripe
     * colour.
     */
    private interface Rij {
        void teken(GuiGraphicsExtractor g, int mx, int my, int x, int y, int bw, boolean even);
    }
}
