/*
 * Builds the tab pages of the bouwkeet screen and hands them to BouwkeetScreen.tab under string
 * ids. Each page implements BouwkeetScreen.TabPagina: teken draws text and item icons from the
 * CompoundTag sent for that tab, knoppen adds buttons, and the material page also answers hover
 * tooltips through tip. Every button calls s.doe with a tab id, an action number, a value and an
 * id string, and most are enabled only when s.magBewerken() allows it. Grid positions are computed
 * separately in teken, knoppen and materiaalTip, so a layout change has to be made in all of them.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetPayloads;
import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * De tabbladen van het bouwkeet-scherm: bouw-GUHs, materiaal en bouwniveau.
 * Vormen, daken en blauwdrukken tonen nog een "binnenkort"-tekst.
 */
final class KeetPaginas {

    /**
     * Private so that the class is never instantiated; it only holds the static pages and the
     * helpers.
     */
    private KeetPaginas() {
    }

    /**
     * Maps six tab ids onto four page objects. The three unfinished ids share a single instance,
     * because BINNENKORT takes its text from s.openTab() rather than from any state of its own.
     */
    static void register() {
        // One shared page for all three ids; what differs between them is only the translation key
        // derived from the open tab.
        for (String id : new String[]{"vormen", "daken", "blauwdrukken"}) {
            BouwkeetScreen.tab(id, BINNENKORT);
        }
        BouwkeetScreen.tab("bouwguhs", BOUWGUHS);
        BouwkeetScreen.tab("materiaal", MATERIAAL);
        BouwkeetScreen.tab("niveau", NIVEAU);
    }

    /** De pagina "binnenkort", met zo nodig een knop voor het proefhuisje. */
    static final BouwkeetScreen.TabPagina BINNENKORT = new BouwkeetScreen.TabPagina() {
        @Override
        public void teken(BouwkeetScreen s, GuiGraphicsExtractor g, CompoundTag tab,
                          int x, int y, int w, int h) {
            // The key is built from the open tab id, so the tab "daken" reads
            // gui.guhs.bouwkeet.binnenkort.daken.
            GidsTekst.alinea(g, Component.translatable("gui.guhs.bouwkeet.binnenkort."
                            + s.openTab()),
                    x, y + 4, w, 0.875f, 0xFF6A4A2A);
        }

        @Override
        public void knoppen(BouwkeetScreen s, CompoundTag tab, int x, int y, int w, int h) {
            // The trial-house button appears only when the tab data has Proef set to true. It sits
            // 22 pixels above the bottom of the page area.
            if (tab.getBooleanOr("Proef", false)) {
                // Sends action 1 to whichever tab is open, with value 0 and an empty id. It is
                // disabled without edit rights, but its tooltip is always set.
                s.knop(Component.translatable("gui.guhs.bouwkeet.proefhuisje.knop"),
                                x, y + h - 22, 160,
                                () -> s.doe(s.openTab(), 1, 0, ""), s.magBewerken())
                        .setTooltip(Tooltip.create(Component.translatable(
                                "gui.guhs.bouwkeet.proefhuisje.uitleg")));
            }
        }
    };

    // =======================================================
    // BOUWGUHS: het kiezen van bouw-GUHs
    // =======================================================

    /** Tot acht GUHs in twee kolommen, elk met een kies/stop-knop; pas
     *  beschikbaar vanaf het niveau GUHRAD. */
    static final BouwkeetScreen.TabPagina BOUWGUHS = new BouwkeetScreen.TabPagina() {
        @Override
        public void teken(BouwkeetScreen s, GuiGraphicsExtractor g, CompoundTag tab,
                          int x, int y, int w, int h) {
            // Below the GUHRAD level only a notice is drawn and the list is skipped. knoppen still
            // creates the buttons, but its mag flag keeps them disabled at that level.
            if (s.werkNiveau() < nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau.GUHRAD.nummer()) {
                GidsTekst.alinea(g, Component.translatable("gui.guhs.bouwguh.vanaf"),
                        x, y + 4, w, 0.875f, 0xFFB0484A);
                return;
            }
            // The explanation line receives Max (default 4) and Hier (default 0) as its two
            // arguments.
            GidsTekst.passend(g, Component.translatable("gui.guhs.bouwguh.uitleg",
                            tab.getIntOr("Max", 4), tab.getIntOr("Hier", 0)),
                    x, y + 4, w, 0.75f, 0xFF6A4A2A, false);
            var guhs = tab.getListOrEmpty("Guhs");
            // With an empty list an italic "none" line is drawn where the first row would be. No
            // row is drawn in that case, so the two never overlap.
            if (guhs.isEmpty()) {
                GidsTekst.alinea(g, Component.translatable("gui.guhs.bouwguh.geen")
                                .withStyle(net.minecraft.ChatFormatting.ITALIC),
                        x, y + 24, w, 0.875f, 0xFFA0845E);
            }
            // At most eight entries, in two columns (i % 2) and rows 22 pixels apart (i / 2). For
            // example, i = 5 is drawn at column 1, row 2: x + 2 + w/2 and y + 22 + 44 + 5.
            for (int i = 0; i < Math.min(8, guhs.size()); i++) {
                var c = guhs.getCompoundOrEmpty(i);
                boolean gekozen = c.getBooleanOr("Gekozen", false);
                boolean weg = c.getBooleanOr("Weg", false);
                // A chosen GUH gets a helmet prefix here and the pink colour below. A missing name
                // shows as "?".
                var naam = Component.literal((gekozen ? "⛑ " : "")
                        + c.getStringOr("Naam", "?"));
                if (weg) naam = naam.copy().append(" ")
                        .append(Component.translatable("gui.guhs.bouwguh.weg")
                                .withStyle(net.minecraft.ChatFormatting.ITALIC));
                // The text width is w/2 - 70, which leaves room in each column for the 60-pixel
                // button that knoppen places at the column's right end.
                GidsTekst.passend(g, naam, x + 2 + (i % 2) * (w / 2), y + 22
                                + (i / 2) * 22 + 5, w / 2 - 70, 0.75f,
                        gekozen ? 0xFFE07AAE : 0xFF5A3A1E, false);
            }
        }

        @Override
        public void knoppen(BouwkeetScreen s, CompoundTag tab, int x, int y, int w, int h) {
            var guhs = tab.getListOrEmpty("Guhs");
            boolean mag = s.magBewerken()
                    && s.werkNiveau() >= nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau.GUHRAD.nummer();
            // Uses the same eight-slot grid as teken. The button x is the column start plus w/2 -
            // 64, so a 60-wide button ends 4 pixels before the column edge. Rows start at y + 22 +
            // row*22, and the text is 5 pixels lower.
            for (int i = 0; i < Math.min(8, guhs.size()); i++) {
                var c = guhs.getCompoundOrEmpty(i);
                boolean gekozen = c.getBooleanOr("Gekozen", false);
                // The entry's UUID is turned into a string; a missing or unreadable Id becomes an
                // empty string, which is sent as is.
                String id = c.read("Id", net.minecraft.core.UUIDUtil.CODEC)
                        .map(Object::toString).orElse("");
                // Both the "stop" and the "choose" label send the same action 1 on "bouwguhs" with
                // the entry's id. Only the label depends on Gekozen.
                s.knop(Component.translatable(gekozen
                                ? "gui.guhs.bouwguh.stop" : "gui.guhs.bouwguh.kies"),
                                x + (i % 2) * (w / 2) + w / 2 - 64, y + 22 + (i / 2) * 22, 60,
                                () -> s.doe("bouwguhs", 1, 0,
                                        id), mag);
            }
        }
    };

    // =======================================================
    // MATERIAAL: sleutel, bank, benodigdheden en spoken
    // =======================================================

    /** Het sleutelvak, de bank-regel, wat er nog nodig is en tot twee spoken. */
    static final BouwkeetScreen.TabPagina MATERIAAL = new BouwkeetScreen.TabPagina() {
        @Override
        public void teken(BouwkeetScreen s, GuiGraphicsExtractor g, CompoundTag tab,
                          int x, int y, int w, int h) {
            // De bank-regel, naast het sleutelvak.
            GidsTekst.passend(g, bankTekst(tab), x + 22, y + 1, w - 118, 0.75f,
                    tab.getBooleanOr("BankGevonden", false) ? 0xFF4E8A3A : 0xFFA0845E, false);
            // When Draadloos is set, the line includes the Kisten count as its argument; otherwise
            // a fixed "no" text is used.
            var draad = tab.getBooleanOr("Draadloos", false)
                    ? Component.translatable("gui.guhs.bouwkeet.draadloos.ja",
                            tab.getIntOr("Kisten", 0))
                    : Component.translatable("gui.guhs.bouwkeet.draadloos.nee");
            // Tweede regel onder de bank-regel: de draadloze kisten.
            GidsTekst.passend(g, draad, x + 22, y + 10, w - 118, 0.75f, 0xFF6A4A2A, false);

            // The bank share line needs exactly three longs in Som; any other length, including a
            // missing array, skips it. The arguments go in the order som[1], som[0], som[2], and
            // the line turns red when som[2] is above zero.
            long[] som = tab.getLongArray("Som").orElse(new long[0]);
            if (som.length == 3 && tab.getBooleanOr("Bank", false)
                    && !tab.getBooleanOr("Gratis", false)) {
                GidsTekst.passend(g, Component.translatable("gui.guhs.bouwkeet.bank.deel",
                                som[1], som[0], som[2]),
                        x, y + 22, w - 96, 0.7f, som[2] > 0 ? 0xFFB0484A : 0xFF4E8A3A, false);
            }

            var nodig = tab.getListOrEmpty("Nodig");
            // The list starts 32 pixels below the top. materiaalTip uses the same offset for its
            // hit boxes, so both must change together.
            int ny = y + 32;
            // Gratis replaces the needs list entirely, even when Nodig has entries.
            if (tab.getBooleanOr("Gratis", false)) {
                GidsTekst.passend(g, Component.translatable("gui.guhs.bouwkeet.gratis"),
                        x, ny, w, 0.75f, 0xFF4E8A3A, false);
            } else if (!nodig.isEmpty()) {
                GidsTekst.passend(g, Component.translatable("gui.guhs.bouwkeet.nodig")
                                .withStyle(net.minecraft.ChatFormatting.BOLD),
                        x, ny, w, 0.75f, 0xFF5A3A1E, false);
                // Up to twelve items, in six columns 52 pixels apart and rows 20 pixels apart. For
                // example, i = 7 lands at ix = x + 52 and iy = ny + 30.
                for (int i = 0; i < Math.min(12, nodig.size()); i++) {
                    var c = nodig.getCompoundOrEmpty(i);
                    // A missing Id falls back to minecraft:air. An id the registry does not know
                    // skips the slot, while the other slots keep their index-based positions.
                    var item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getOptional(net.minecraft.resources.Identifier.parse(
                                    c.getStringOr("Id", "minecraft:air")));
                    if (item.isEmpty()) continue;
                    int ix = x + (i % 6) * 52;
                    int iy = ny + 10 + (i / 6) * 20;
                    g.item(new ItemStack(item.get()), ix, iy);
                    // "heb/nodig": groen als het genoeg is, oranje als het
                    // tekort nog gemaakt kan worden, anders rood.
                    long heb = c.getLongOr("Heb", 0);
                    int n = c.getIntOr("N", 0);
                    int maak = c.getIntOr("Maak", 0);
                    // Orange applies only when nothing is missing outright (Mist 0) and some of it
                    // can be made (Maak above 0). Otherwise the colour is red. This colour is used
                    // only when heb is below n.
                    int teller = c.getIntOr("Mist", 0) == 0 && maak > 0 ? 0xFFC8862A
                            : 0xFFB0484A;
                    // For example, Heb 3, N 5, Mist 0 and Maak 2 show "3/5" in orange. Heb 9 with
                    // N 5 shows "5/5" in green, because the count is capped at n.
                    int kleur = heb >= n ? 0xFF4E8A3A : teller;
                    GidsTekst.schaal(g, Component.literal(Math.min(heb, n) + "/" + n),
                            ix + 18, iy + 1, 0.7f, kleur, false);
                    // Hoeveel er nog gemaakt kan worden.
                    if (maak > 0) {
                        GidsTekst.schaal(g, Component.literal("+" + maak),
                                ix + 18, iy + 9, 0.6f, 0xFFC8862A, false);
                    }
                }
            }

            // De spoken: hooguit twee regels onderaan de pagina.
            var spoken = tab.getListOrEmpty("Spoken");
            // The ghost lines are stacked up from the bottom, 20 pixels each, with at most two.
            // With no ghosts, sy equals y + h and nothing is drawn.
            int sy = y + h - Math.min(2, spoken.size()) * 20;
            // The hover hint is placed under the second item row (ny + 52), whether the list uses
            // one row or two.
            if (!nodig.isEmpty() && !tab.getBooleanOr("Gratis", false)) {
                GidsTekst.passend(g, Component.translatable("gui.guhs.bouwkeet.nodig.hover")
                                .withStyle(net.minecraft.ChatFormatting.ITALIC),
                        x, ny + 10 + 2 * 20 + 2, w, 0.7f, 0xFFA0845E, false);
            }
            if (!spoken.isEmpty()) {
                // The ghost header sits 10 pixels above the first ghost line.
                GidsTekst.passend(g, Component.translatable("gui.guhs.bouwkeet.spoken")
                                .withStyle(net.minecraft.ChatFormatting.BOLD),
                        x, sy - 10, w, 0.75f, 0xFF5A3A1E, false);
            }
            for (int i = 0; i < Math.min(2, spoken.size()); i++) {
                var c = spoken.getCompoundOrEmpty(i);
                String naam = c.getStringOr("Naam", "");
                // An empty Naam is shown as the project label. Status picks the short status key
                // by number, so Status 2 reads gui.guhs.bouwhulp.spook.kort.2.
                var regel = Component.translatable("gui.guhs.bouwkeet.spoken.regel",
                        naam.isEmpty() ? Component.translatable("gui.guhs.bouwhulp.project")
                                : Component.literal(naam),
                        c.getIntOr("Blokken", 0), c.getIntOr("Afstand", 0),
                        Component.translatable("gui.guhs.bouwhulp.spook.kort."
                                + c.getIntOr("Status", 0)));
                // Width w - 130 keeps the text clear of the two ghost buttons that knoppen places
                // from x + w - 124.
                GidsTekst.passend(g, regel, x, sy + i * 20 + 5, w - 130, 0.7f,
                        c.getBooleanOr("Project", false) ? 0xFFE07AAE : 0xFF6A4A2A, false);
            }
        }

        @Override
        public void knoppen(BouwkeetScreen s, CompoundTag tab, int x, int y, int w, int h) {
            // The key item comes from the Sleutel id, defaulting to air. An air stack counts as
            // empty, which selects the empty-slot tooltip below.
            var sleutelItem = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getOptional(net.minecraft.resources.Identifier.parse(
                            tab.getStringOr("Sleutel", "minecraft:air")))
                    .map(ItemStack::new).orElse(ItemStack.EMPTY);
            // The key slot takes the page's top-left corner and sends action 4 on "materiaal". The
            // bank lines in teken start at x + 22 to leave room for it.
            ItemKnop vak = s.voegToe(new ItemKnop(x, y, sleutelItem,
                    () -> s.doe("materiaal", 4, 0, "")));
            vak.active = s.magBewerken();
            vak.setTooltip(Tooltip.create(Component.translatable(sleutelItem.isEmpty()
                    ? "gui.guhs.bouwkeet.sleutel.vak.leeg"
                    : "gui.guhs.bouwkeet.sleutel.vak.vol")));
            // Alleen bij een verouderde bank: de knop om die los te maken.
            if (tab.getBooleanOr("BankOud", false)) {
                // The unlink button sends action 3 and uses the same top-right spot as the list
                // button, one row higher.
                s.knop(Component.translatable("gui.guhs.bouwkeet.bank.los"), x + w - 90, y, 90,
                        () -> s.doe("materiaal", 3, 0, ""), s.magBewerken());
            }

            // Het lijstje: alleen actief als het project een tekort heeft, met
            // een uitleg in de tooltip in beide gevallen.
            boolean mist = !s.data().getCompoundOrEmpty("Project")
                    .getListOrEmpty("Tekort").isEmpty();
            // The shortage is read from Project.Tekort in the screen's overall data, not from the
            // tab. The action number is the ordinal of LIJSTJE with an empty tab id, and the
            // button's state does not depend on edit rights.
            s.knop(Component.translatable("gui.guhs.bouwhulp.lijstje.knop"), x + w - 90, y + 22, 90,
                            () -> s.doe("", BouwkeetPayloads.Actie.LIJSTJE.ordinal(), 0, ""), mist)
                    .setTooltip(Tooltip.create(Component.translatable(mist
                            ? "gui.guhs.bouwhulp.lijstje.uitleg"
                            : "gui.guhs.bouwhulp.lijstje.niets.uitleg")));

            // Per spook: tonen, en hierheen halen als dat mag.
            var spoken = tab.getListOrEmpty("Spoken");
            // Repeats the sy calculation from teken so that the buttons line up with the ghost
            // lines, which are drawn 5 pixels lower.
            int sy = y + h - Math.min(2, spoken.size()) * 20;
            for (int i = 0; i < Math.min(2, spoken.size()); i++) {
                var c = spoken.getCompoundOrEmpty(i);
                String id = c.read("Id", net.minecraft.core.UUIDUtil.CODEC)
                        .map(Object::toString).orElse("");
                int iy = sy + i * 20;
                // "Show" is always enabled and sends action 1 with the ghost's id, even without
                // edit rights.
                s.knop(Component.translatable("gui.guhs.bouwkeet.spoken.toon"), x + w - 124, iy, 60,
                        () -> s.doe("materiaal", 1, 0, id), true);
                // Bringing a ghost here needs edit rights and only works for a ghost that is
                // neither the project nor marked Elders. It sends action 2.
                boolean aardig = s.magBewerken() && !c.getBooleanOr("Project", false)
                        && !c.getBooleanOr("Elders", false);
                s.knop(Component.translatable("gui.guhs.bouwkeet.spoken.hier"), x + w - 62, iy, 62,
                        () -> s.doe("materiaal", 2, 0, id), aardig);
            }
        }

        @Override
        public java.util.List<Component> tip(BouwkeetScreen s, CompoundTag tab,
                                             int x, int y, int w, int h, int mx, int my) {
            // Only the tab data, the page origin and the mouse position matter for the tooltip; s,
            // w and h are not passed on.
            return materiaalTip(tab, x, y, mx, my);
        }
    };

    /**
     * De bank-regel: geen bank, een kwijtgeraakte bank, of de plek en
     * dimensie van de bank.
     */
    static Component bankTekst(CompoundTag tab) {
        // The checks run in order: no bank at all, then a bank that was not found, and only then
        // its location.
        if (!tab.getBooleanOr("Bank", false)) {
            return Component.translatable("gui.guhs.bouwkeet.bank.geen");
        }
        if (!tab.getBooleanOr("BankGevonden", false)) {
            return Component.translatable("gui.guhs.bouwkeet.bank.kwijt");
        }
        // A missing BankPlek gives the coordinates 0, 0, 0.
        int[] p = tab.getIntArray("BankPlek").orElse(new int[3]);
        // BankDim defaults to the overworld. It is wrapped in a dimension ResourceKey and passed
        // to GuhVolger.dimensie, whose result becomes the fourth argument.
        var dim = nl.qualero.guhs.feature.band.GuhVolger.dimensie(
                net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION,
                        net.minecraft.resources.Identifier.parse(
                                tab.getStringOr("BankDim", "minecraft:overworld"))));
        // BankOud chooses the "old" wording; both keys get the same coordinates and dimension.
        return Component.translatable(tab.getBooleanOr("BankOud", false)
                        ? "gui.guhs.bouwkeet.bank.oud" : "gui.guhs.bouwkeet.bank.bij",
                p[0], p[1], p[2], dim);
    }

    /** De tooltip van een vak in de nodig-lijst, of null als de muis boven
     *  geen vak staat. */
    static java.util.List<Component> materiaalTip(CompoundTag tab, int x, int y, int mx, int my) {
        // Rebuilds the item grid from MATERIAAL.teken so that hover hits match the drawn slots.
        var nodig = tab.getListOrEmpty("Nodig");
        int ny = y + 32;
        for (int i = 0; i < Math.min(12, nodig.size()); i++) {
            int ix = x + (i % 6) * 52;
            int iy = ny + 10 + (i / 6) * 20;
            // Each slot's hit box is 50 by 18 pixels from its icon corner. For example, mx = x +
            // 60 and my = ny + 12 hit i = 1, whose box starts at x + 52 and ny + 10.
            if (mx >= ix && mx < ix + 50 && my >= iy && my < iy + 18) {
                var c = nodig.getCompoundOrEmpty(i);
                var item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getOptional(net.minecraft.resources.Identifier.parse(
                                c.getStringOr("Id", "minecraft:air")));
                // An unknown item gives no tooltip. Slots do not overlap, so no other slot could
                // match instead.
                if (item.isEmpty()) return null;
                var uit = new java.util.ArrayList<Component>();
                uit.add(new ItemStack(item.get()).getHoverName());
                // The have count is capped at N, as in the slot label.
                uit.add(Component.translatable("gui.guhs.bouwhulp.tip.heb",
                        Math.min(c.getLongOr("Heb", 0), c.getIntOr("N", 0)),
                        c.getIntOr("N", 0)).withStyle(net.minecraft.ChatFormatting.GRAY));
                // Hoeveel er in de bank ligt.
                if (tab.getBooleanOr("Bank", false)) {
                    // The bank amount line is shown only when the tab has a bank.
                    uit.add(Component.translatable("gui.guhs.bouwkeet.tip.bank",
                                    c.getLongOr("Bank", 0))
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                }
                int maak = c.getIntOr("Maak", 0);
                // The craft line is added only when Maak is positive. It lists the sources from
                // Van, or uses the "rest" wording with just the count when Van is empty.
                if (maak > 0) {
                    // Waaruit het gemaakt kan worden, met aantallen.
                    var van = Component.empty();
                    var lijst = c.getListOrEmpty("Van");
                    for (int j = 0; j < lijst.size(); j++) {
                        var v = lijst.getCompoundOrEmpty(j);
                        var vi = net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getOptional(net.minecraft.resources.Identifier.parse(
                                        v.getStringOr("Id", "minecraft:air")));
                        if (vi.isEmpty()) continue;
                        // Entries after the first are separated by a comma, and each is written as
                        // its count, "×" and the item name.
                        van.append(j == 0 ? "" : ", ")
                                .append(v.getIntOr("N", 0) + "× ")
                                .append(new ItemStack(vi.get()).getHoverName());
                    }
                    uit.add((lijst.isEmpty()
                            ? Component.translatable("gui.guhs.bouwkeet.tip.maak.rest", maak)
                            : Component.translatable("gui.guhs.bouwkeet.tip.maak", maak, van))
                            .withStyle(net.minecraft.ChatFormatting.GOLD));
                }
                // A positive Mist adds a red line with the number that can be neither found nor
                // made.
                int mist = c.getIntOr("Mist", 0);
                if (mist > 0) {
                    uit.add(Component.translatable("gui.guhs.bouwkeet.tip.mist", mist)
                            .withStyle(net.minecraft.ChatFormatting.RED));
                }
                // Bij een waterbak een extra regel.
                if (item.get() == net.minecraft.world.item.Items.WATER_BUCKET) {
                    // A water bucket gets an extra aqua line with the required count N.
                    uit.add(Component.translatable("gui.guhs.bouwhulp.water.regel",
                                    c.getIntOr("N", 0))
                            .withStyle(net.minecraft.ChatFormatting.AQUA));
                }
                return uit;
            }
        }
        // No slot matched the mouse, so null means there is no tooltip.
        return null;
    }

    // =======================================================
    // NIVEAU: aan/uit en de bouwniveaus
    // =======================================================

    static final BouwkeetScreen.TabPagina NIVEAU = new BouwkeetScreen.TabPagina() {
        @Override
        public void teken(BouwkeetScreen s, GuiGraphicsExtractor g, CompoundTag tab,
                          int x, int y, int w, int h) {
            // Niveau and Kracht come from the screen's overall data, while Vraag comes from the
            // tab.
            int niveau = s.data().getIntOr("Niveau", 0);
            boolean kracht = s.data().getBooleanOr("Kracht", false);

            // De statusregel: geen niveau, of wel/niet genoeg kracht voor de vraag.
            var vraag = tab.getIntOr("Vraag", 0);
            // Level 0 always gets the green "none" line. Otherwise enough power gives green and
            // too little gives red, both with Vraag as the argument.
            var status = niveau == 0
                    ? Component.translatable("gui.guhs.bouwkeet.vk.geen")
                    : Component.translatable(kracht ? "gui.guhs.bouwkeet.vk.ja"
                            : "gui.guhs.bouwkeet.vk.nee", vraag);
            GidsTekst.passend(g, status, x, y + 5, w - 96, 0.75f,
                    niveau == 0 || kracht ? 0xFF4E8A3A : 0xFFB0484A, false);

            // One row per BouwNiveau at y + 18 + nummer*19. Levels up to the current one get a
            // pink background; for example, nummer 2 gives ry = y + 56.
            for (var n : nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau.values()) {
                int ry = y + 18 + n.nummer() * 19;
                boolean heb = n.nummer() <= niveau;
                // The background spans ry - 2 to ry + 17, the same 19 pixels as the row step, so
                // the rows touch without overlapping.
                g.fill(x - 2, ry - 2, x + w, ry + 17, heb ? 0x30E07AAE : 0x10A0845E);
                GidsTekst.passend(g, Component.translatable(n.sleutel())
                                .withStyle(net.minecraft.ChatFormatting.BOLD),
                        x + 2, ry, 110, 0.75f, heb ? 0xFF5A3A1E : 0xFFA0845E, false);
                // The second line of each row shows the level's vk value in small print.
                GidsTekst.passend(g, Component.translatable("gui.guhs.bouwkeet.niveau.vk", n.vk),
                        x + 2, ry + 9, 110, 0.6f, 0xFFA0845E, false);
                GidsTekst.passend(g, Component.translatable("gui.guhs.bouwkeet.niveau.wat." + n.nummer()),
                        x + 116, ry + 3, w - 120, 0.7f, heb ? 0xFF6A4A2A : 0xFFA0845E, false);
            }

            // De volgende upgrade, als er een is en die nog op de pagina past.
            String upgrade = tab.getStringOr("Upgrade", "");
            if (!upgrade.isEmpty()) {
                var item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getOptional(net.minecraft.resources.Identifier.parse(upgrade));
                // The upgrade row has a fixed offset of 115 below y. It is drawn only when the
                // icon's bottom edge (uy + 16) stays inside the page height.
                int uy = y + 18 + 95 + 2;
                if (item.isPresent() && uy + 16 < y + h) {
                    ItemStack st = new ItemStack(item.get());
                    g.item(st, x, uy);
                    GidsTekst.passend(g, Component.translatable("gui.guhs.bouwkeet.volgende", st.getHoverName()),
                            x + 20, uy + 4, w - 20, 0.75f, 0xFF6A4A2A, false);
                }
            }
        }

        @Override
        public void knoppen(BouwkeetScreen s, CompoundTag tab, int x, int y, int w, int h) {
            // Aan counts as on when it is missing. The button sends value 0 to switch off and 1 to
            // switch on.
            boolean aan = s.data().getBooleanOr("Aan", true);
            s.knop(Component.translatable(aan ? "gui.guhs.bouwkeet.zet_uit" : "gui.guhs.bouwkeet.zet_aan"),
                    x + w - 90, y, 90, () -> s.doe("niveau", 1, aan ? 0 : 1, ""), s.magBewerken());
        }
    };
}
