package nl.qualero.guhs.feature.bouwhulp.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * De lijst van blauwdrukken in een bouwkeet: een knoppenbalk met de drie bronnen
 * en de paginaknoppen, daaronder de blauwdrukken in twee kolommen.
 */
final class BlauwdrukLijst {

    /** De drie bronnen, in de volgorde van de knoppenbalk. */
    static final String[] BRONNEN = {"eigen", "catalogus", "bibliotheek"};

    /** Een handeling uit de lijst: soort, waarde en het id van de blauwdruk. */
    interface Doe {
        /**
         * Soort 1 picks a source (waarde is its index in BRONNEN), 2 turns the page (255 back, 1
         * forward), 3 places, 4 prints, 5 toggles the thumb, 6 removes and 7 publishes. Only 3 to
         * 7 carry an id.
         */
        void doe(int soort, int waarde, String id);
    }

    /** Knoppenbalk + de knoppen van alle rijen. */
    static void knoppen(OptieLijst.Houder h, CompoundTag t, int x, int y, int w, int hoog,
            boolean mag, Doe d) {
        // Without "Bron" the catalogue is taken. The button of the current source is disabled.
        int bron = t.getIntOr("Bron", 1);
        for (int i = 0; i < 3; i++) {
            final int b = i;
            // Buttons are 76 wide on a 78 step, so the three span 232 pixels with 2-pixel gaps.
            h.knop(Component.translatable("gui.guhs.blauwdruk.bron." + BRONNEN[i]),
                    x + i * 78, y, 76, () -> d.doe(1, b, ""), bron != i);
        }
        int pagina = t.getIntOr("Pagina", 0);
        int paginas = t.getIntOr("Paginas", 1);
        // 255 staat voor een pagina terug, 1 voor een pagina verder.
        h.knop(Component.literal("◀"), x + w - 62, y, 18, () -> d.doe(2, 255, ""), pagina > 0);
        h.knop(Component.literal("▶"), x + w - 18, y, 18, () -> d.doe(2, 1, ""), pagina < paginas - 1);

        boolean keet = t.getBooleanOr("Keet", false);
        ListTag l = t.getListOrEmpty("Lijst");
        int cw = w / 2;
        // Two columns and two rows per page sit below the 22-pixel bar. With hoog 190 each cell is
        // 80 high.
        int ch = (hoog - 30) / 2;
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            // A "Binnenkort" entry gets no buttons but keeps its slot, so the positions match
            // those in teken.
            if (c.getBooleanOr("Binnenkort", false)) continue;

            String id = c.getStringOr("Id", "");
            int cx = x + (i % 2) * cw;
            int cy = y + 22 + (i / 2) * ch;
            int by = cy + ch - 20;
            // Buttons sit in the bottom 20 pixels of the cell, to the right of the preview drawn
            // at cx + 2.
            int bx = cx + 52;

            // In een keet wordt geplaatst, elders geprint.
            if (keet) {
                // Placing also needs mag, while printing is always allowed.
                h.knop(Component.translatable("gui.guhs.blauwdruk.plaats"), bx, by, 42,
                                () -> d.doe(3, 0, id), mag)
                        .setTooltip(Tooltip.create(Component.translatable("gui.guhs.blauwdruk.plaats.uitleg")));
            } else {
                h.knop(Component.translatable("gui.guhs.blauwdruk.print"), bx, by, 42,
                                () -> d.doe(4, 0, id), true)
                        .setTooltip(Tooltip.create(Component.translatable("gui.guhs.blauwdruk.print.uitleg")));
            }
            // Each button moves bx on by its width plus a 2-pixel gap. An optional button that is
            // left out shifts the ones after it.
            bx += 44;

            // Publiceren: zonder "PubliceerKan" grijs, met een uitleg vanaf wanneer het wel kan.
            if (c.getBooleanOr("Publiceer", false)) {
                boolean kan = c.getBooleanOr("PubliceerKan", false);
                h.knop(Component.literal("⇪"), bx, by, 18,
                                () -> d.doe(7, 0, id), mag && kan)
                        .setTooltip(Tooltip.create(Component.translatable(kan
                                ? "gui.guhs.blauwdruk.publiceer.uitleg"
                                : "gui.guhs.blauwdruk.publiceer.vanaf")));
                bx += 20;
            }

            if (c.getBooleanOr("Duim", false)) {
                boolean mijn = c.getBooleanOr("Mijn", false);
                h.knop(Component.literal((mijn ? "♥ " : "♡ ") + c.getIntOr("Duimpjes", 0)),
                        bx, by, 30, () -> d.doe(5, 0, id), true);
                bx += 32;
            }
            if (c.getBooleanOr("Weg", false)) {
                h.knop(Component.literal("✕"), bx, by, 18,
                                () -> d.doe(6, 0, id), true)
                        .setTooltip(Tooltip.create(Component.translatable("gui.guhs.blauwdruk.weg")));
            }
        }
    }

    /** Teken wat de knoppen niet kunnen: plaatjes, namen en de tellers. */
    static void teken(GuiGraphicsExtractor g, CompoundTag t, int x, int y, int w, int hoog,
            int donker, int tekst, int licht) {
        int pagina = t.getIntOr("Pagina", 0);
        int paginas = t.getIntOr("Paginas", 1);
        // Page 0 of 3 shows "1/3", between the two arrow buttons.
        GidsTekst.passend(g, Component.literal((pagina + 1) + "/" + paginas), x + w - 40, y + 5, 20, 0.75f, tekst, false);

        ListTag l = t.getListOrEmpty("Lijst");
        int cw = w / 2;
        int ch = (hoog - 30) / 2;
        if (l.isEmpty()) {
            // Een lege lijst krijgt een boodschap per bron.
            Component leeg = Component.translatable("gui.guhs.blauwdruk.leeg." + BRONNEN[t.getIntOr("Bron", 1)]);
            GidsTekst.alinea(g, leeg, x, y + 28, w, 0.8f, licht);
        }
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            int cx = x + (i % 2) * cw;
            int cy = y + 22 + (i / 2) * ch;
            // The fill is 4 pixels narrower and 2 pixels lower than the cell, which leaves gaps
            // between cells.
            g.fill(cx, cy, cx + cw - 4, cy + ch - 2, 0x30A0845E);
            if (c.getBooleanOr("Binnenkort", false)) {
                GidsTekst.alinea(g, Component.translatable("gui.guhs.blauwdruk.binnenkort")
                        .withStyle(ChatFormatting.ITALIC), cx + 6, cy + ch / 2 - 6, cw - 14, 0.8f, licht);
                continue;
            }

            // Without "Voorbeeld" the empty array makes plaatje draw nothing.
            plaatje(g, c.getIntArray("Voorbeeld").orElse(new int[0]), cx + 2, cy + 2);
            // Met een sleutel is de naam vertaalbaar, anders letterlijk.
            String sleutel = c.getStringOr("Sleutel", "");
            Component naam = sleutel.isEmpty()
                    ? Component.literal(c.getStringOr("Naam", "?"))
                    : Component.translatable(sleutel);
            GidsTekst.passend(g, naam.copy().withStyle(ChatFormatting.BOLD),
                    cx + 52, cy + 3, cw - 58, 0.75f, donker, false);
            // "Grootte" needs at least three values, since a shorter array fails on gr[2].
            int[] gr = c.getIntArray("Grootte").orElse(new int[]{0, 0, 0});
            GidsTekst.passend(g, Component.translatable("gui.guhs.blauwdruk.maat",
                            gr[0], gr[1], gr[2], c.getIntOr("Aantal", 0)),
                    cx + 52, cy + 13, cw - 58, 0.65f, tekst, false);
            // Een groep heeft een vertaalde naam; anders staat de maker er.
            Component maker = c.contains("Groep")
                    ? Component.translatable("gui.guhs.blauwdruk.groep." + c.getStringOr("Groep", ""))
                    : Component.translatable("gui.guhs.blauwdruk.maker",
                            c.getStringOr("Maker", "?"));
            GidsTekst.passend(g, maker, cx + 52, cy + 22, cw - 58, 0.65f, licht, false);
        }

        // Tellers: eigen blauwdrukken en gepubliceerde, elk tegen hun maximum.
        GidsTekst.passend(g, Component.translatable("gui.guhs.blauwdruk.tellers",
                        t.getIntOr("Eigen", 0), t.getIntOr("MaxEigen", 30),
                        t.getIntOr("Gepubliceerd", 0), t.getIntOr("MaxPubliceer", 10)),
                x, y + hoog - 6, w, 0.6f, licht, false);
    }

    /**
     * Het voorbeeld getekend uit een vierkante rij ARGB-pixels; gelijke buren in
     * een regel worden als één strook gevuld.
     */
    static void plaatje(GuiGraphicsExtractor g, int[] pix, int x, int y) {
        // A length of 48 rounds to n 7, and 49 is not 48, so nothing is drawn. An empty array is
        // skipped too.
        int n = (int) Math.round(Math.sqrt(pix.length));
        if (n * n != pix.length || n == 0) return;
        // One screen pixel per image pixel, on a faint white backdrop of n by n.
        g.fill(x, y, x + n, y + n, 0x40FFFFFF);
        for (int r = 0; r < n; r++) {
            int k = 0;
            while (k < n) {
                // A row [A, A, A, B] gives two fills, columns 0 to 3 and 3 to 4.
                int c = pix[r * n + k];
                int e = k + 1;
                while (e < n && pix[r * n + e] == c) e++;
                // Alleen volledig doorzichtige pixels worden overgeslagen.
                if (c >>> 24 != 0) g.fill(x + k, y + r, x + e, y + r + 1, c);
                // e is always above k, so every row ends.
                k = e;
            }
        }
    }

    private BlauwdrukLijst() {}
}
