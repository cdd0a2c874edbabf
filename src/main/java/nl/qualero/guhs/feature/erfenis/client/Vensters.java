/*
 * Draws the modal side windows of the overview screen: storage, one good's actions, decoration,
 * sending goods home, the guesthouse, the counter and the block picker. Venster.teken dims the
 * screen, centres a panel no larger than the screen allows, draws the title, a divider and a close
 * button, then hands the inner rectangle to the subclass's inhoud. Each inhoud rebuilds its whole
 * view every frame from the Base it is given, registering buttons and click areas on Ui, and most
 * buttons send an ErfenisPayloads.Actie to the server with a numeric action code. Between frames a
 * window keeps only its scroll offset and its own choices (amount, confirmation, selected good,
 * block set, cached dolls). Each scrollable window clamps its offset to the measured content
 * height at the end of inhoud.
 */
package nl.qualero.guhs.feature.erfenis.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;

import nl.qualero.guhs.feature.band.client.GuhPop;
import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.DecoWinkel;
import nl.qualero.guhs.feature.erfenis.ErfenisPayloads;
import nl.qualero.guhs.feature.erfenis.Gebouw;
import nl.qualero.guhs.feature.erfenis.GebouwType;
import nl.qualero.guhs.feature.erfenis.Goed;
import nl.qualero.guhs.feature.erfenis.Prijzen;
import nl.qualero.guhs.taal.Tekst;

/**
 * De zijvensters. Elk venster is een klasse die zichzelf tekent
 * en zijn klikken zelf regelt.
 */
final class Vensters {

    /**
     * Only a namespace for the nested window classes; it is never instantiated.
     */
    private Vensters() {
    }

    /** Basis: een venster heeft een maat, een inhoud en een kruisje. */
    abstract static class Venster {

        /**
         * Pixel offset subtracted from the content's top edge. scrol only keeps it at zero or
         * above, and each inhoud caps it at the content height once it has measured that height.
         */
        int scroll;

        /**
         * Preferred panel width; teken shrinks it so the panel stays at least 6 px from each
         * screen edge.
         */
        abstract int breed();

        abstract int hoog();

        abstract Component titel();

        /** Teken binnen de rand (x0,y0 = linkerboven van de inhoud). */
        abstract void inhoud(Ui ui, Base b, int x0, int y0, int x1, int y1, long nu);

        /**
         * Each wheel step moves 20 px, and a positive step scrolls up. For example, scroll 30 with
         * stappen 2 gives max(0, 30 - 40) = 0.
         */
        void scrol(double stappen) {
            scroll = (int) Math.max(0, scroll - stappen * 20);
        }

        /** Teken het paneel + kruisje en roep de inhoud aan. */
        final void teken(Ui ui, OverzichtScherm s, Base b, int sw, int sh, long nu) {
            // Clamp to the screen minus a 12 px margin, then centre. For example, a 330 wide
            // window on a 300 wide screen becomes 288 wide at x0 = 6.
            int w = Math.min(breed(), sw - 12);
            int h = Math.min(hoog(), sh - 12);
            int x0 = (sw - w) / 2;
            int y0 = (sh - h) / 2;
            ui.g.fill(0, 0, sw, sh, 0x40301020); // achtergrond dimmen
            ui.vlak(0, 0, sw, sh, null);
            Teken.paneel(ui.g, x0, y0, x0 + w, y0 + h);
            ui.vlak(x0, y0, x0 + w, y0 + h, null);

            // The title sits 8 px below the top edge. The 13 by 13 close button in the top right
            // corner closes this window through the screen that owns it.
            ui.tekst(titel().copy().withStyle(ChatFormatting.BOLD), x0 + 10, y0 + 8, 0xFF7A2848);
            ui.knop(Component.literal("x"), x0 + w - 18, y0 + 5, x0 + w - 5, y0 + 18,
                    true, 0xFFD27A9C, s::sluitVenster,
                    List.of(Component.translatable("erfenis.ui.sluiten")));
            // The one pixel divider at y0 + 21 separates the title from the content, which starts
            // 26 px down and is inset 10 px left and right and 8 px at the bottom.
            ui.g.fill(x0 + 8, y0 + 21, x0 + w - 8, y0 + 22, 0x40D27A9C);
            inhoud(ui, b, x0 + 10, y0 + 26, x0 + w - 10, y0 + h - 8, nu);
        }
    }

    // ---- opslag ----

    static final class Opslag extends Venster {

        @Override
        int breed() {
            return 330;
        }

        @Override
        int hoog() {
            return 250;
        }

        @Override
        Component titel() {
            return Component.translatable("erfenis.venster.opslag");
        }

        @Override
        void inhoud(Ui ui, Base b, int x0, int y0, int x1, int y1, long nu) {
            // b.opslag() is the capacity that the used amount is measured against. A capacity of
            // zero or less draws an empty bar instead of dividing by it, and the bar turns red
            // once usage reaches the capacity.
            int vrij = b.opslag();
            ui.tekst(Component.translatable("erfenis.ui.opslag_regel",
                    Ui.getal(b.opslagGebruikt()), Ui.getal(vrij)), x0, y0, 0xFF5A3448);
            Teken.balk(ui.g, x0, y0 + 10, x1, y0 + 15,
                    vrij <= 0 ? 0 : (float) b.opslagGebruikt() / vrij,
                    b.opslagGebruikt() >= vrij ? 0xFFE06C7E : 0xFFD27A9C);
            y0 += 20;

            // Klikbare goed-vakken; een klik opent het actievenster.
            int kol = Math.max(1, (x1 - x0) / 52);
            // Cells are 52 by 20 px and there is always at least one column, so a very narrow
            // panel still lays out. For example, 310 px of content width gives 5 columns. i counts
            // only the goods that are in stock.
            int i = 0;
            // Everything below is clipped to the content rectangle, so rows scrolled past its
            // edges are cut off.
            ui.g.enableScissor(x0, y0, x1, y1);
            int top = y0 - scroll;
            for (Goed g : Goed.values()) {
                int n = b.heeft(g);
                // A good with no stock takes no cell, so the grid has no gaps.
                if (n <= 0) {
                    continue;
                }
                // Index i goes to column i % kol and row i / kol. For example, with kol 5 and i 7
                // the cell sits at column 2, row 1, which is 104 px right of x0 and 20 px below
                // top.
                int cx = x0 + (i % kol) * 52;
                int cy = top + (i / kol) * 20;
                // Only cells that overlap the visible band are drawn and made clickable, but i
                // still advances so the layout below keeps its place.
                if (cy + 18 > y0 && cy < y1) {
                    Teken.rond(ui.g, cx, cy, cx + 50, cy + 18, 0xFFF6E9EF, 2);
                    ui.item(Ui.icoon(g), cx + 1, cy + 1);
                    // The count turns red at the per-good cap. Math.min keeps the bar full instead
                    // of letting it overflow when the stock is above the cap.
                    int cap = b.opslagCap(g);
                    ui.tekst(Ui.getal(n), cx + 19, cy + 5, n >= cap ? 0xFFE06C7E : 0xFF7A2848);
                    Teken.balk(ui.g, cx + 19, cy + 14, cx + 48, cy + 16,
                            Math.min(1f, (float) n / cap), n >= cap ? 0xFFE06C7E : 0xFFD27A9C);

                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.translatable(g.naamKey()).withStyle(ChatFormatting.BOLD));
                    tip.add(Component.translatable("erfenis.ui.goed_cap",
                            Ui.getal(n), Ui.getal(cap)));
                    // wat het voor dit goed betekent staat in de tip van het vak
                    tip.add(Component.translatable(
                            g.naarHuis() ? "erfenis.ui.mag_naar_huis" : "erfenis.ui.blijft_in_dorp")
                            .withColor(0xFFB0708A));
                    tip.add(Component.translatable(
                            g.naarHuis() ? "erfenis.ui.goed_cap_naar_huis"
                                    : "erfenis.ui.goed_cap_blijft").withColor(0xFFB0708A));
                    // The click hint is only added when the viewed base is the player's own, which
                    // is also the only case where the click has an action.
                    if (ErfenisClient.eigen) {
                        tip.add(Component.translatable("erfenis.ui.goed_klik").withColor(0xFF3F9A62));
                    }
                    // klik opent het actievenster, alleen in de eigen base
                    ui.klik(cx, cy, cx + 50, cy + 18, !ErfenisClient.eigen ? null : () -> {
                        // The screen is looked up when the click happens, and the null check
                        // covers the case where no overview screen is open by then.
                        var s = OverzichtScherm.huidig();
                        if (s != null) {
                            s.open(new GoedActie(g));
                        }
                    }, tip);
                }
                i++;
            }
            // With nothing in stock, the empty message takes one row's place so the lists below
            // still start beneath it.
            if (i == 0) {
                ui.tekst(Component.translatable("erfenis.ui.opslag_leeg"), x0, top + 2, 0xFFB0708A);
                i = 1;
            }
            // The row count is a rounded-up division. For example, 7 cells in 5 columns give (7 +
            // 4) / 5 = 2 rows, so the lists start 46 px below top.
            int yy = top + ((i + kol - 1) / kol) * 20 + 6;
            // bouwblokken, deco en vondsten
            yy = lijst(ui, x0, yy, x1, Component.translatable("erfenis.ui.bouwblokken"), b.bouwblokSoorten);
            yy = lijst(ui, x0, yy, x1, Component.translatable("erfenis.ui.decoschuurtje"), deco(b.decoOpslag));
            // vondsten can hold the same id more than once. merge turns repeats into counts, and
            // LinkedHashMap keeps the order in which each id first appeared.
            Map<String, Integer> vondsten = new LinkedHashMap<>();
            for (String v : b.vondsten) {
                vondsten.merge(v, 1, Integer::sum);
            }
            yy = lijst(ui, x0, yy, x1, Component.translatable("erfenis.ui.vondstenkistje"), vondsten);
            ui.g.disableScissor();
            // yy + scroll - y1 is how far the unscrolled content reaches past the bottom edge, so
            // scroll can never exceed the overflow. For example, if yy is 300 at scroll 40 and y1
            // is 220, the limit is 120.
            scroll = Math.max(0, Math.min(scroll, yy + scroll - y1));
        }

        /**
         * Draws a bold heading and then every entry as "name xN", joined with commas and wrapped
         * to the width. It returns the y below the block plus a 5 px gap, and an empty map draws
         * nothing and returns y unchanged.
         */
        private static int lijst(Ui ui, int x0, int y, int x1, Component kop, Map<String, Integer> m) {
            if (m.isEmpty()) {
                return y;
            }
            ui.tekst(kop.copy().withStyle(ChatFormatting.BOLD), x0, y, 0xFF7A2848);
            y += 11;
            // alles op één regel achter elkaar, komma-gescheiden,
            // en klapt zelf om als het niet past. Vertaalde namen waar mogelijk.
            MutableComponent regel = Component.empty();
            boolean eerste = true;
            for (var e : m.entrySet()) {
                if (!eerste) {
                    regel.append(", ");
                }
                eerste = false;
                // A key with a colon is looked up as an item and shown under the item's own name.
                // Any other key, or one with no matching item, goes through sleutel to get its
                // translation key.
                Item it = e.getKey().contains(":") ? Goed.item(e.getKey()) : null;
                regel.append(it != null ? Component.translatable(it.getDescriptionId())
                        : Component.translatable(sleutel(e.getKey())))
                        .append(" x" + e.getValue());
            }
            // font.split wraps the joined line to the content width, and each wrapped line takes 9
            // px.
            for (var s : ui.font.split(regel, x1 - x0)) {
                ui.tekst(s, x0, y, 0xFF5A3448);
                y += 9;
            }
            return y + 5;
        }

        /** deco_id sleutels voor de vertaling. */
        private static Map<String, Integer> deco(Map<String, Integer> m) {
            // Prefixes every key with "deco_" so that sleutel sends it to the deco translations.
            // The insertion order is kept.
            Map<String, Integer> r = new LinkedHashMap<>();
            m.forEach((k, v) -> r.put("deco_" + k, v));
            return r;
        }

        /** Vertaalsleutel voor een opgeslagen id: vondst.* of deco.*. */
        private static String sleutel(String id) {
            // An id starting with "deco_", or one with no underscore that does not start with
            // "ansicht", maps to erfenis.deco.* with "deco_" removed; any other id maps to
            // erfenis.vondst.*. For example, "deco_bank" becomes "erfenis.deco.bank" and
            // "oude_munt" becomes "erfenis.vondst.oude_munt".
            return (id.startsWith("deco_") || (!id.contains("_") && !id.startsWith("ansicht")))
                    ? "erfenis.deco." + id.replace("deco_", "")
                    : "erfenis.vondst." + id;
        }
    }

    // ---- actie op een goed ----

    /** Klik op een goed-vak: kies het aantal en kies: naar huis of weg de wereld in. */
    static final class GoedActie extends Venster {

        private final Goed g;
        /**
         * The chosen amount survives between frames. It starts at 16 and is clamped to the stock
         * on every frame.
         */
        private int aantal = 16;
        /**
         * Set by the first click on the give-away button. Every amount change clears it, so a new
         * amount has to be confirmed again.
         */
        private boolean zeker; // weggeven moet dubbel bevestigd

        GoedActie(Goed g) {
            this.g = g;
        }

        @Override
        int breed() {
            return 300;
        }

        @Override
        int hoog() {
            return 196;
        }

        @Override
        Component titel() {
            return Component.translatable(g.naamKey());
        }

        @Override
        void inhoud(Ui ui, Base b, int x0, int y0, int x1, int y1, long nu) {
            int heeft = b.heeft(g);
            ui.item(Ui.icoon(g), x0, y0);
            ui.tekst(Component.translatable("erfenis.ui.goed_cap",
                    Ui.getal(heeft), Ui.getal(b.opslagCap(g))), x0 + 20, y0 + 4, 0xFF5A3448);
            // Just below, the amount is clamped to between 1 and the current stock, with at least
            // 1 even when the stock is 0. For example, a stock of 5 turns an amount of 16 into 5.
            y0 += 22;

            // aantal: vaste stappen, geen tikveld
            aantal = Math.max(1, Math.min(aantal, Math.max(1, heeft)));
            String t = Integer.toString(aantal);
            ui.tekst(Component.translatable("erfenis.ui.aantal").append(": "),
                    x0, y0 + 3, 0xFF5A3448);
            Teken.rond(ui.g, x0 + 50, y0, x0 + 100, y0 + 14, 0xFFFFFFFF, 2);
            // The number is centred in the 50 px box whose middle is x0 + 75.
            ui.tekst(t, x0 + 75 - ui.font.width(t) / 2, y0 + 3, 0xFF7A2848);
            ui.knop(Component.translatable("erfenis.ui.alles_knop"), x0 + 106, y0, x0 + 160, y0 + 14,
                    heeft > 0, 0xFFD27A9C, () -> {
                // "All" sets the amount to the whole stock and disarms the give-away confirmation.
                aantal = Math.max(1, heeft);
                zeker = false;
            }, null);
            y0 += 18;
            // Six step buttons fill the width minus 10 px, which leaves room for the five 2 px
            // gaps between them.
            int[] stap = {-64, -10, -1, 1, 10, 64};
            int bx = x0;
            int bw = (x1 - x0 - 10) / 6;
            for (int st : stap) {
                ui.knop(Component.literal((st > 0 ? "+" : "") + st), bx, y0, bx + bw, y0 + 14,
                        true, 0xFFD27A9C, () -> {
                    // Only the lower bound of 1 is applied here. The next frame's clamp limits the
                    // amount to the stock.
                    aantal = Math.max(1, aantal + st);
                    zeker = false;
                }, null);
                bx += bw + 2;
            }
            y0 += 22;

            // naar huis — mag het?
            Base.Fout f = b.kanNaarHuis(g, aantal, nu);
            // kanNaarHuis returns null when sending is allowed. Otherwise its key and arguments
            // become the tooltip of the disabled button.
            List<Component> tip = f == null ? null
                    : List.of(ErfenisClient.tekst(f.key(), List.of(f.args())));
            // Action code 15 carries the amount and the good's id, the same message the send-home
            // window uses.
            ui.knop(Component.translatable("erfenis.ui.naar_leverkist", aantal), x0, y0, x1, y0 + 16,
                    f == null, 0xFF6CC08A, () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                    15, 0, aantal, 0, 0, 0, 0, g.id)), tip);
            y0 += 20;

            // weggeven — pas bij de tweede klik
            boolean kan = heeft >= aantal && heeft > 0;
            // The button is only enabled when the stock covers the amount. Its label and colour
            // switch to the confirmation state while zeker is set.
            ui.knop(Component.translatable(zeker ? "erfenis.ui.weggeven_zeker" : "erfenis.ui.weggeven",
                    aantal), x0, y0, x1, y0 + 16, kan, zeker ? 0xFFE06C7E : 0xFFD27A9C, () -> {
                // The first click only arms the confirmation. The second click disarms it and
                // sends action 22 with the amount and the good's id.
                if (!zeker) {
                    zeker = true; // eerste klik vraagt om bevestiging
                    return;
                }
                zeker = false;
                ErfenisClient.stuur(new ErfenisPayloads.Actie(22,
                        0, aantal, 0, 0, 0, 0, g.id));
            }, List.of(Component.translatable("erfenis.ui.weggeven_tip")));
            y0 += 22;

            // The explanation is wrapped to the content width at 9 px per line.
            for (var s : ui.font.split(
                    Component.translatable("erfenis.ui.weggeven_uitleg"), x1 - x0)) {
                ui.tekst(s, x0, y0, 0xFFB0708A);
                y0 += 9;
            }
        }
    }

    // ---- deco ----

    /** Deco in het schuurtje plaatsen of van het plot halen. */
    static final class Deco extends Venster {

        @Override
        int breed() {
            return 300;
        }

        @Override
        int hoog() {
            return 240;
        }

        @Override
        Component titel() {
            return Component.translatable("erfenis.venster.deco");
        }

        @Override
        void inhoud(Ui ui, Base b, int x0, int y0, int x1, int y1, long nu) {
            // All rows are clipped to the content area and shifted up by the scroll offset.
            ui.g.enableScissor(x0, y0, x1, y1);
            int y = y0 - scroll;

            // In het schuurtje staan
            ui.tekst(Component.translatable("erfenis.ui.deco_opslag").withStyle(ChatFormatting.BOLD),
                    x0, y, 0xFF7A2848);
            y += 12;
            // An empty shed still shows a line of text so the layout below keeps its spacing.
            if (b.decoOpslag.isEmpty()) {
                ui.tekst(Component.translatable("erfenis.ui.deco_leeg"), x0, y, 0xFFB0708A);
                y += 12;
            }
            for (var e : b.decoOpslag.entrySet()) {
                String id = e.getKey();
                // decoMaat gives the footprint with index 0 and 1 shown as "w x d" next to the
                // name.
                int[] m = Base.decoMaat(id, 0);
                ui.tekst(Component.translatable("erfenis.deco." + id).append(" x" + e.getValue())
                        .append(Component.literal("  " + m[0] + "x" + m[1]).withColor(0xFFB0708A)),
                        x0, y + 3, 0xFF5A3448);
                // The text is drawn regardless and clipped by the scissor, but the button is only
                // registered when the row lies within the visible band, give or take 2 px, so
                // hidden rows cannot be clicked.
                if (y >= y0 - 2 && y + 14 <= y1 + 2) {
                    ui.knop(Component.translatable("erfenis.ui.deco_plaats"), x1 - 64, y, x1, y + 14,
                            true, 0xFF3F9A62, () -> {
                        // Starts the screen's placement mode for this deco id when an overview
                        // screen is open.
                        var s = OverzichtScherm.huidig();
                        if (s != null) {
                            s.decoStart(id);
                        }
                    }, null);
                }
                y += 17;
            }

            // Nog bij jou op het plot staan
            y += 6;
            // This section lists the decorations already placed on the plot; it is skipped when
            // there are none.
            if (!b.deco.isEmpty()) {
                ui.tekst(Component.translatable("erfenis.ui.deco_staat").withStyle(ChatFormatting.BOLD),
                        x0, y, 0xFF7A2848);
                y += 12;
                for (Base.Deco d : b.deco) {
                    // Placed items that DecoWinkel counts as fences are left out of this list.
                    if (DecoWinkel.isHek(d.id())) {
                        continue; // hekken horen niet in deze lijst
                    }
                    ui.tekst(Component.translatable("erfenis.deco." + d.id()), x0, y + 3, 0xFF5A3448);
                    if (y >= y0 - 2 && y + 14 <= y1 + 2) {
                        // Action 21 identifies the placed deco by its x and z position.
                        ui.knop(Component.translatable("erfenis.ui.deco_weg"), x1 - 64, y, x1, y + 14,
                                true, 0xFFD27A9C, () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                                21, 0, d.x(), d.z(), 1, 0, 0, "")), null);
                    }
                    y += 17;
                }
            }

            // Paden-voorraad
            if (!b.padVoorraad.isEmpty()) {
                // Path stock is shown as text only, with no buttons.
                y += 6;
                ui.tekst(Component.translatable("erfenis.decowinkel.pad_voorraad")
                        .withStyle(ChatFormatting.BOLD), x0, y, 0xFF7A2848);
                y += 12;
                for (var e : b.padVoorraad.entrySet()) {
                    ui.tekst(Component.translatable("erfenis.pad." + e.getKey())
                            .append(" x" + e.getValue()), x0, y + 3, 0xFF5A3448);
                    y += 13;
                }
            }

            y += 6;
            // The shop button follows the same visibility rule as the row buttons.
            if (y >= y0 - 2 && y + 14 <= y1 + 2) {
                ui.knop(Component.translatable("erfenis.decowinkel.naar_winkel"), x0, y, x0 + 120, y + 14,
                        true, 0xFF3F9A62, () -> {
                    // Sets the static flag for the deco tab first and then closes this window, so
                    // the screen falls back on that tab.
                    OverzichtScherm.decoTab = true;
                    var s = OverzichtScherm.huidig();
                    if (s != null) {
                        s.sluitVenster();
                    }
                }, null);
            }
            y += 17;
            ui.g.disableScissor();
            // Caps the scroll at the content overflow, computed as in the storage window.
            scroll = Math.max(0, Math.min(scroll, y + scroll - y1));
        }
    }

    // ---- naar huis stuurveld (de hoofd-opslag-regels) ----

    /** Stuur goederen uit de opslag naar huis. */
    static final class NaarHuis extends Venster {

        /**
         * The good picked in the left list. Until one is picked, the right side shows only a hint.
         */
        @Nullable
        private Goed gekozen;
        /**
         * The amount to send survives between frames and is clamped to the allowed maximum while a
         * good is shown.
         */
        private int aantal = 16;

        @Override
        int breed() {
            return 340;
        }

        @Override
        int hoog() {
            return 230;
        }

        @Override
        Component titel() {
            return Component.translatable("erfenis.venster.naar_huis");
        }

        @Override
        void inhoud(Ui ui, Base b, int x0, int y0, int x1, int y1, long nu) {
            // The explanation is wrapped above both columns and pushes them down.
            for (var s : ui.font.split(Component.translatable("erfenis.ui.naar_huis_uitleg"), x1 - x0)) {
                ui.tekst(s, x0, y0, 0xFFB0708A);
                y0 += 9;
            }
            y0 += 3;

            // lijst links: de goederen die mee mogen
            int lijstB = 150;
            // The left list is 150 px wide and is clipped and scrolled separately from the right
            // side, which does not scroll.
            ui.g.enableScissor(x0, y0, x0 + lijstB, y1);
            int y = y0 - scroll;
            int n = 0;
            // Only goods whose naarHuis flag is set are listed.
            for (Goed g : Goed.values()) {
                if (!g.naarHuis()) {
                    continue;
                }
                int heeft = b.heeft(g);
                // Rows are 16 px tall, 18 px apart, and only drawn when they overlap the visible
                // band.
                if (y + 16 > y0 && y < y1) {
                    boolean is = g == gekozen;
                    // The chosen row is yellow, a hovered row is light pink, and any other row has
                    // the plain background.
                    Teken.rond(ui.g, x0, y, x0 + lijstB - 4, y + 16,
                            is ? 0xFFF2C14E : ui.op(x0, y, x0 + lijstB - 4, y + 16) ? 0xFFF7D9E5 : 0xFFF6EEF2, 2);
                    ui.item(Ui.icoon(g), x0 + 1, y, 1f);
                    ui.passend(Component.translatable(g.naamKey()), x0 + 19, y + 4, 80,
                            heeft > 0 ? 0xFF7A2848 : 0xFFB0708A);
                    // aantal in de opslag, rechts uitgelijnd
                    String t = Ui.getal(heeft);
                    ui.tekst(t, x0 + lijstB - 8 - ui.font.width(t), y + 4,
                            heeft > 0 ? 0xFF7A2848 : 0xFFB0708A);
                    // Selecting a good clamps the amount to what may be sent at the client's
                    // current time. At least 1 remains even when nothing may be sent.
                    ui.klik(x0, y, x0 + lijstB - 4, y + 16, () -> {
                        gekozen = g;
                        aantal = Math.max(1, Math.min(aantal,
                                Math.max(1, b.magNaarHuis(g, ErfenisClient.nu()))));
                    }, null);
                }
                y += 18;
                // n counts every listed good, including those scrolled out of view, so the scroll
                // limit covers the full list.
                n++;
            }
            ui.g.disableScissor();
            // The total list height is n * 18. For example, 10 goods are 180 px, so with 150 px
            // visible the scroll stops at 30.
            scroll = Math.max(0, Math.min(scroll, n * 18 - (y1 - y0)));

            // kant rechts: het gekozen goed + cap + aantal + verstuur
            int rx = x0 + lijstB + 8;
            // Without a chosen good, only the hint is drawn.
            if (gekozen == null) {
                for (var s : ui.font.split(Component.translatable("erfenis.ui.kies_goed"), x1 - rx)) {
                    ui.tekst(s, rx, y0 + 4, 0xFFB0708A);
                    y0 += 9;
                }
                return;
            }
            Goed g = gekozen;
            // mag is how many units of this good may go home at this moment. It feeds the clamp,
            // the "max" button and the cap line.
            int mag = b.magNaarHuis(g, nu);
            ui.item(Ui.icoon(g), rx, y0);
            ui.tekst(Component.translatable(g.naamKey()).withStyle(ChatFormatting.BOLD),
                    rx + 20, y0 + 4, 0xFF7A2848);
            int yy = y0 + 22;
            ui.tekst(Component.translatable("erfenis.ui.in_opslag", b.heeft(g)), rx, yy, 0xFF5A3448);
            yy += 10;
            // A good with an hourly cap shows the cap and the remainder. Otherwise WOL gets its
            // own message and every other good the no-cap message.
            if (g.capPerUur > 0) {
                ui.tekst(Component.translatable("erfenis.ui.leverkist_cap",
                        g.capPerUur, mag), rx, yy, 0xFF5A3448);
            } else {
                ui.tekst(Component.translatable(
                        g == Goed.WOL ? "erfenis.ui.wol_vrij" : "erfenis.ui.geen_cap"),
                        rx, yy, 0xFF3F9A62);
            }
            yy += 14;

            // Clamped every frame to between 1 and mag, so the step buttons below only need to
            // guard the lower bound.
            aantal = Math.max(1, Math.min(aantal, Math.max(1, mag)));
            String t = Integer.toString(aantal);
            ui.tekst(Component.translatable("erfenis.ui.aantal").append(": "), rx, yy + 3, 0xFF5A3448);
            Teken.rond(ui.g, rx + 50, yy, rx + 100, yy + 14, 0xFFFFFFFF, 2);
            ui.tekst(t, rx + 75 - ui.font.width(t) / 2, yy + 3, 0xFF7A2848);
            yy += 18;
            int[] stap = {-64, -10, -1, 1, 10, 64};
            int bx = rx;
            // Six step buttons share the right column's width minus 10 px for the gaps.
            int bw = (x1 - rx - 10) / 6;
            for (int st : stap) {
                ui.knop(Component.literal((st > 0 ? "+" : "") + st), bx, yy, bx + bw, yy + 14,
                        true, 0xFFD27A9C, () -> aantal = Math.max(1, aantal + st), null);
                bx += bw + 2;
            }
            yy += 18;
            // "Max" copies mag into the amount and is disabled when nothing may be sent.
            ui.knop(Component.translatable("erfenis.ui.max_knop"), rx, yy, rx + 60, yy + 14,
                    mag > 0, 0xFFD27A9C, () -> aantal = mag, null);
            yy += 20;

            // The send button is enabled only when kanNaarHuis finds no error. When there is an
            // error, its text becomes the tooltip.
            Base.Fout f = b.kanNaarHuis(g, aantal, nu);
            ui.knop(Component.translatable("erfenis.ui.versturen", aantal), rx, yy, x1, yy + 16,
                    f == null, 0xFF6CC08A, () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                    15, 0, aantal, 0, 0, 0, 0, g.id)),
                    f == null ? null : List.of(ErfenisClient.tekst(f.key(), List.of(f.args()))));
        }
    }

    // ---- pension ----

    /** Wie er waar slaapt. Links je eigen GUH’s, rechts het pension zelf. */
    static final class Pension extends Venster {

        /**
         * Scroll offset of the right column. It is kept apart from the inherited scroll, which
         * serves the left column.
         */
        private int scrollRechts;

        /** Poppen per GUH, één keer gemaakt en daarna hergebruikt. */
        private final Map<UUID, LivingEntity> poppen = new HashMap<>();

        @Override
        int breed() {
            return 420;
        }

        @Override
        int hoog() {
            return 260;
        }

        @Override
        Component titel() {
            return Component.translatable("erfenis.venster.pension");
        }

        @Override
        void scrol(double stappen) {
            // de rechterkant scrollt apart — muis rechts van het midden
            var s = OverzichtScherm.huidig();
            // With the mouse right of the screen's centre the right column scrolls. The panel is
            // centred, so that centre is about where the columns split.
            if (s != null && s.muisX() > s.width / 2) {
                scrollRechts = (int) Math.max(0, scrollRechts - stappen * 20);
            } else {
                super.scrol(stappen);
            }
        }

        /**
         * Each id gets one doll, built on the first request from that id's looks tag. Later calls
         * return the cached doll and do not read the tag again.
         */
        private LivingEntity pop(UUID id, CompoundTag looks) {
            return poppen.computeIfAbsent(id, k -> GuhPop.van(looks));
        }

        @Override
        void inhoud(Ui ui, Base b, int x0, int y0, int x1, int y1, long nu) {
            // Until guesthouse data has arrived, only a loading line is shown.
            CompoundTag data = ErfenisClient.pension;
            if (data == null) {
                ui.tekst(Component.translatable("erfenis.ui.laden"), x0, y0, 0xFFB0708A);
                return;
            }
            int mid = (x0 + x1) / 2;
            // A missing Plekken counts as zero places, which disables every stay button and shows
            // the full message.
            int plekken = data.getIntOr("Plekken", 0);
            List<CompoundTag> thuis = lijst(data, "Thuis");
            List<CompoundTag> loges = lijst(data, "Loges");

            // Links: jouw GUH’s — waar is elk beest
            ui.tekst(Component.translatable("erfenis.ui.jouw_guhs", thuis.size())
                    .withStyle(ChatFormatting.BOLD), x0, y0, 0xFF7A2848);
            ui.tekst(Component.translatable("erfenis.ui.logeren_hier",
                    loges.size(), plekken).withStyle(ChatFormatting.BOLD), mid + 6, y0, 0xFF7A2848);
            // Both columns start 12 px below their headers. The left one is clipped to the area
            // left of the middle.
            int ly = y0 + 12;

            ui.g.enableScissor(x0, ly, mid - 2, y1);
            int y = ly - scroll;
            for (CompoundTag t : thuis) {
                // Rows are 26 px tall, 28 px apart, and only drawn when visible.
                if (y + 26 > ly && y < y1) {
                    // A row without a readable Id gets no doll, and its stay button stays
                    // disabled.
                    UUID id = t.read("Id", UUIDUtil.CODEC).orElse(null);
                    String niet = t.getStringOr("Niet", "");
                    Teken.rond(ui.g, x0, y, mid - 4, y + 26, 0xFFF6EEF2, 2);
                    if (id != null) {
                        GuhPop.teken(ui.g, x0 + 1, y + 1,
                                x0 + 25, y + 25, pop(id, t.getCompoundOrEmpty("Looks")), 200f, 0f);
                    }
                    ui.passend(Tekst.get(t, "Naam"), x0 + 28, y + 3, (mid - x0) - 96, 0xFF7A2848);
                    ui.passend(Tekst.get(t, "Plek"), x0 + 28, y + 14, (mid - x0) - 96, 0xFFB0708A);
                    // Staying is possible only when there is no Niet reason, a place is free and
                    // the id is known.
                    boolean kan = niet.isEmpty() && loges.size() < plekken && id != null;
                    // The tooltip gives the reason: the Niet code appended to a translation key
                    // first, otherwise the full message. It is null when staying is possible.
                    List<Component> tip = !niet.isEmpty()
                            ? List.of(Component.translatable("erfenis.pension.niet." + niet))
                            : loges.size() >= plekken
                            ? List.of(Component.translatable("erfenis.fout.pension_vol", plekken)) : null;
                    // Action 19 with 1 as its third value asks for this GUH to stay.
                    ui.knop(Component.translatable("erfenis.ui.logeren"), mid - 64, y + 6, mid - 6, y + 20,
                            kan, 0xFF6CC08A, () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                            19, 0, 1, 0, 0, 0, 0, id.toString())), tip);
                }
                y += 28;
            }
            // With no GUHs, a wrapped hint takes the place of the list.
            if (thuis.isEmpty()) {
                for (var s : ui.font.split(Component.translatable("erfenis.ui.geen_guhs"), (mid - x0) - 8)) {
                    ui.tekst(s, x0, y, 0xFFB0708A);
                    y += 9;
                }
            }
            ui.g.disableScissor();
            // Left rows are 28 px each, and the scroll is capped at their total minus the visible
            // height.
            scroll = Math.max(0, Math.min(scroll, thuis.size() * 28 - (y1 - ly)));

            // Rechts: de logés en het gebouw waar elk aan helpt
            ui.g.enableScissor(mid + 4, ly, x1, y1);
            y = ly - scrollRechts;
            // Only producing buildings above level 0 can be helped, taken in the base's building
            // order.
            List<Gebouw> helpbaar = new ArrayList<>();
            for (Gebouw g : b.gebouwen) {
                if (g.type.maakt() && g.level > 0) {
                    helpbaar.add(g);
                }
            }
            for (CompoundTag t : loges) {
                // Right rows are 40 px tall and 42 px apart.
                if (y + 40 > ly && y < y1) {
                    UUID id = t.read("Id", UUIDUtil.CODEC).orElse(null);
                    Teken.rond(ui.g, mid + 6, y, x1, y + 40, 0xFFFFF0F6, 2);
                    if (id != null) {
                        GuhPop.teken(ui.g, mid + 7, y + 2,
                                mid + 37, y + 38, pop(id, t.getCompoundOrEmpty("Looks")), 200f, 0f);
                    }
                    ui.passend(Tekst.get(t, "Naam"), mid + 40, y + 3, (x1 - mid) - 110, 0xFF7A2848);
                    // de knop wisselt naar het volgende helpbare gebouw
                    int geb = huidigGebouw(b, id, t.getIntOr("Gebouw", -1));
                    // The building this guest helps comes from the base's own guest list first and
                    // from the guesthouse data second, with -1 when the data has none.
                    Gebouw hg = b.gebouw(geb);
                    Component helpt = hg == null
                            ? Component.translatable("erfenis.ui.helpt_niks")
                            : Component.translatable("erfenis.ui.helpt",
                            Component.translatable(hg.type.naamKey()));
                    // The target is worked out while drawing, so a click sends the next building
                    // as it was found in that frame, or -1 when none is left.
                    int volgende = volgendGebouw(b, helpbaar, geb, id);
                    ui.knop(helpt, mid + 40, y + 20, x1 - 70, y + 34, id != null, 0xFFB98AA6,
                            () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                            19, volgende, 3, 0, 0, 0, 0, id.toString())),
                            List.of(Component.translatable("erfenis.ui.helpt_uitleg")));
                    // Action 19 with 2 sends this guest home, and with 3 and a building id it
                    // changes which building the guest helps.
                    ui.knop(Component.translatable("erfenis.ui.naar_huis_guh"), x1 - 66, y + 20, x1 - 4,
                            y + 34, id != null, 0xFFD27A9C, () -> ErfenisClient.stuur(
                            new ErfenisPayloads.Actie(19, 0, 2, 0, 0, 0, 0, id.toString())), null);
                }
                y += 42;
            }
            if (loges.isEmpty()) {
                for (var s : ui.font.split(Component.translatable("erfenis.ui.pension_leeg"), (x1 - mid) - 10)) {
                    ui.tekst(s, mid + 6, y, 0xFFB0708A);
                    y += 9;
                }
            }
            ui.g.disableScissor();
            // Right rows are 42 px each, and the right scroll is capped the same way as the left
            // one.
            scrollRechts = Math.max(0, Math.min(scrollRechts, loges.size() * 42 - (y1 - ly)));
        }

        /**
         * Het gebouw waar dit GUH aan helpt: eerst uit de base,
         * anders wat in de pensiondata staat.
         */
        private static int huidigGebouw(Base b, @Nullable UUID id, int uitData) {
            // Returns the building of the first guest in the base whose id equals the given one,
            // and otherwise returns uitData.
            for (Base.Loge l : b.loges) {
                if (l.id.equals(id)) {
                    return l.gebouw;
                }
            }
            return uitData;
        }

        /**
         * Het volgende helpbare gebouw met minder dan twee logés,
         * of -1 als er geen meer is.
         */
        private static int volgendGebouw(Base b, List<Gebouw> helpbaar, int nu, @Nullable UUID id) {
            // start is the position of the current building in helpbaar, or -1 when it is absent,
            // in which case the search begins at the first entry.
            int start = -1;
            for (int i = 0; i < helpbaar.size(); i++) {
                if (helpbaar.get(i).id == nu) {
                    start = i;
                }
            }
            // The search only moves forward and does not wrap around. For example, with ids [4, 7,
            // 9], current 7, and building 9 already holding two guests, the result is -1.
            for (int i = start + 1; i < helpbaar.size(); i++) {
                Gebouw g = helpbaar.get(i);
                if (b.logesBij(g.id) < 2) {
                    return g.id;
                }
            }
            return -1;
        }

        /**
         * Keeps only the compound entries of the named list, and a missing list gives an empty
         * result.
         */
        private static List<CompoundTag> lijst(CompoundTag data, String key) {
            List<CompoundTag> l = new ArrayList<>();
            for (Tag e : data.getListOrEmpty(key)) {
                if (e instanceof CompoundTag c) {
                    l.add(c);
                }
            }
            return l;
        }
    }

    // ---- loket ----

    /** Wat er nog nodig is voor upgrades en nieuwe gebouwen — en inleveren uit je zakken. */
    static final class Loket extends Venster {

        @Override
        int breed() {
            return 360;
        }

        @Override
        int hoog() {
            return 240;
        }

        @Override
        Component titel() {
            return Component.translatable("erfenis.venster.loket");
        }

        /** Item → {totaal nodig, waarvoor}. Alleen dorpsgoederen: die kan het loket nemen. */
        static Map<String, Object[]> nodig(Base b) {
            // Maps each item key to {total amount, list of what it is for}, in order of first
            // appearance, so upgrade needs come before new-building needs.
            Map<String, Object[]> m = new LinkedHashMap<>();
            for (Gebouw g : b.gebouwen) {
                // An upgrade counts when the building is below its top level and the next level is
                // at most the maxLevel allowed at the current hoeveLevel. HOEVE may always go up
                // to level 10. Only the next level's price is added.
                if (g.level < g.type.topLevel()
                        && g.level + 1 <= Math.max(g.type.maxLevel(b.hoeveLevel()),
                        g.type == GebouwType.HOEVE ? 10 : 0)) {
                    voeg(m, Prijzen.gebouw(g.type, g.level + 1).hoofdwereld(),
                            Component.translatable(g.type.naamKey()).append(" " + (g.level + 1)));
                }
            }
            // Every building type except HOEVE whose count is still below its maxAantal adds the
            // price of a first-level building.
            for (GebouwType t : GebouwType.values()) {
                if (t == GebouwType.HOEVE || b.aantal(t) >= t.maxAantal(b.hoeveLevel())) {
                    continue;
                }
                voeg(m, Prijzen.gebouw(t, 1).hoofdwereld(),
                        Component.translatable(t.naamKey()).append(" 1"));
            }
            return m;
        }

        /**
         * Keys with no matching item are skipped. Amounts for the same key are added together, and
         * each purpose is appended. For example, needs of 32 and 16 from two upgrades give {48,
         * [both labels]}.
         */
        private static void voeg(Map<String, Object[]> m, Map<String, Integer> hw, Component waarvoor) {
            for (var e : hw.entrySet()) {
                if (Goed.item(e.getKey()) == null) {
                    continue; // geen item: niet via het loket
                }
                Object[] o = m.computeIfAbsent(e.getKey(), k -> new Object[]{0, new ArrayList<Component>()});
                o[0] = (Integer) o[0] + e.getValue();
                ((List<Component>) o[1]).add(waarvoor);
            }
        }

        @Override
        void inhoud(Ui ui, Base b, int x0, int y0, int x1, int y1, long nu) {
            for (var s : ui.font.split(Component.translatable("erfenis.ui.loket_uitleg"), x1 - x0)) {
                ui.tekst(s, x0, y0, 0xFFB0708A);
                y0 += 9;
            }
            y0 += 4;
            // The list is rebuilt from the base on every frame, so the shown needs follow the
            // latest base state.
            Map<String, Object[]> nodig = nodig(b);
            if (nodig.isEmpty()) {
                ui.tekst(Component.translatable("erfenis.ui.loket_niks"), x0, y0 + 4, 0xFF5A3448);
                return;
            }
            // With no local player the inventory is null, and every pocket count stays 0, which
            // disables every hand-in button.
            Inventory inv = Minecraft.getInstance().player == null ? null
                    : Minecraft.getInstance().player.getInventory();
            ui.g.enableScissor(x0, y0, x1, y1);
            int y = y0 - scroll;
            for (var e : nodig.entrySet()) {
                Item it = Goed.item(e.getKey());
                int need = (Integer) e.getValue()[0];
                int heeft = b.loket.getOrDefault(e.getKey(), 0);
                int zakken = 0;
                if (inv != null) {
                    // Adds up the stack sizes in all inventory slots that hold this item.
                    for (int i = 0; i < inv.getContainerSize(); i++) {
                        if (inv.getItem(i).is(it)) {
                            zakken += inv.getItem(i).getCount();
                        }
                    }
                }
                if (y + 18 > y0 && y < y1) {
                    // A row turns green once the counter already holds the full amount needed.
                    boolean klaar = heeft >= need;
                    Teken.rond(ui.g, x0, y, x1, y + 18,
                            klaar ? 0xFFE3F4E8 : 0xFFF6EEF2, 2);
                    ui.item(Ui.item(e.getKey()), x0 + 1, y + 1);
                    ui.passend(Component.translatable(it.getDescriptionId()), x0 + 20, y + 5, 120, 0xFF7A2848);
                    ui.tekst(heeft + "/" + need, x0 + 148, y + 5,
                            klaar ? 0xFF3F9A62 : 0xFFE06C7E);
                    ui.tekst(Component.translatable("erfenis.ui.in_zakken", zakken), x0 + 192, y + 5, 0xFFB0708A);
                    // The hand-in amount is the smallest of the pocket count and the remaining
                    // need, and never below 0. For example, a need of 48 with 30 handed in and 64
                    // in the pockets gives 18.
                    int geef = Math.min(zakken, Math.max(0, need - heeft));
                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.translatable("erfenis.ui.nodig_voor").withStyle(ChatFormatting.BOLD));
                    tip.addAll((List<Component>) e.getValue()[1]);
                    String id = e.getKey();
                    // Action 16 sends the amount worked out in this frame together with the item
                    // key.
                    ui.knop(Component.translatable("erfenis.ui.inleveren"), x1 - 62, y + 2, x1 - 2, y + 16,
                            geef > 0, 0xFF6CC08A, () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                            16, 0, geef, 0, 0, 0, 0, id)), tip);
                }
                y += 20;
            }
            ui.g.disableScissor();
            // Rows are 20 px each, and the scroll is capped at their total minus the visible
            // height.
            scroll = Math.max(0, Math.min(scroll, nodig.size() * 20 - (y1 - y0)));
        }
    }

    // ---- bouwkeet ----

    /** Kies welke bouwblokken dit gebouw mag gebruiken. */
    static final class Bouwkeet extends Venster {

        /**
         * Id of the building whose block selection is being edited, looked up again in the base
         * every frame.
         */
        private final int gebouw;
        /**
         * Stays null until the first frame, which copies the building's saved selection. After
         * that, clicks change only this local set until it is saved.
         */
        @Nullable
        private Set<String> keuze;

        Bouwkeet(int gebouw) {
            this.gebouw = gebouw;
        }

        @Override
        int breed() {
            return 380;
        }

        @Override
        int hoog() {
            return 270;
        }

        @Override
        Component titel() {
            return Component.translatable("erfenis.venster.bouwkeet");
        }

        @Override
        void inhoud(Ui ui, Base b, int x0, int y0, int x1, int y1, long nu) {
            // If the base has no building with this id, nothing is drawn below the frame.
            Gebouw g = b.gebouw(gebouw);
            if (g == null) {
                return;
            }
            if (keuze == null) {
                keuze = new LinkedHashSet<>(g.selectie);
            }
            // The blocks this building may use right now decide which sets are open.
            List<String> mag = nl.qualero.guhs.feature.erfenis.Bouwkeet.beschikbaar(g, b);
            for (var s : ui.font.split(Component.translatable("erfenis.ui.bouwkeet_uitleg"), x1 - x0)) {
                ui.tekst(s, x0, y0, 0xFFB0708A);
                y0 += 9;
            }
            y0 += 3;
            // The bottom 20 px are kept free for the count and the buttons, so the scrolling area
            // stops at onder.
            int onder = y1 - 20;
            ui.g.enableScissor(x0, y0, x1, onder);
            int y = y0 - scroll;
            List<List<String>> sets = nl.qualero.guhs.feature.erfenis.Bouwkeet.sets();
            // Cells are 19 px apart. For example, 360 px of content width gives 18 per row.
            int kol = (x1 - x0) / 19;
            for (int s = 0; s < sets.size(); s++) {
                List<String> set = sets.get(s);
                // A set counts as open when its first block is available, and the rest of the set
                // follows that one block.
                boolean open = !set.isEmpty() && mag.contains(set.get(0));
                if (y + 10 > y0 && y < onder) {
                    Component kop = Component.translatable("erfenis.bouwkeet.set." + (s + 1))
                            .withStyle(ChatFormatting.BOLD);
                    // A locked set's heading shows the number 2 * s + 1, using a different key
                    // from index 3 on. For example, set index 1 shows 3 and index 3 shows 7.
                    ui.tekst(open ? kop
                                    : kop.copy().append(" ").append(Component.translatable(
                                    s >= 3 ? "erfenis.ui.set_vk" : "erfenis.ui.set_level", 2 * s + 1)
                                    .withStyle(ChatFormatting.ITALIC)),
                            x0, y, open ? 0xFF7A2848 : 0xFFB0708A);
                }
                y += 11;
                for (int i = 0; i < set.size(); i++) {
                    String id = set.get(i);
                    int cx = x0 + (i % kol) * 19;
                    // Block i of a set goes to column i % kol and row i / kol below the set's
                    // heading.
                    int cy = y + (i / kol) * 19;
                    if (cy + 18 > y0 && cy < onder) {
                        boolean aan = keuze.contains(id);
                        // Chosen blocks are yellow, a hovered block in an open set is pink, and
                        // the rest are grey.
                        Teken.rond(ui.g, cx, cy, cx + 18, cy + 18,
                                aan ? 0xFFF2C14E
                                        : ui.op(cx, cy, cx + 18, cy + 18) && open ? 0xFFD27A9C
                                        : 0xFFE9D6DF, 2);
                        Teken.rond(ui.g, cx + 1, cy + 1, cx + 17, cy + 17,
                                open ? 0xFFFFF6FA : 0xFFD9D0D4, 2);
                        ui.item(Ui.item(id), cx + 1, cy + 1);
                        // Locked cells get a translucent grey wash over the item.
                        if (!open) {
                            ui.g.fill(cx + 1, cy + 1, cx + 17, cy + 17, 0x90D9D0D4);
                        }
                        Item it = Goed.item(id);
                        // In an open set a click toggles the id: remove returns false when the id
                        // was absent, and the id is then added. Locked cells only show their
                        // tooltip.
                        ui.klik(cx, cy, cx + 18, cy + 18,
                                open ? () -> {
                                    if (!keuze.remove(id)) {
                                        keuze.add(id);
                                    }
                                } : null,
                                it == null ? null : List.of(Component.translatable(it.getDescriptionId())));
                    }
                }
                // A set takes its rounded-up row count times 19 px plus a 4 px gap before the next
                // heading.
                y += ((set.size() + kol - 1) / kol) * 19 + 4;
            }
            ui.g.disableScissor();
            // Caps the scroll at how far the content reaches below onder.
            scroll = Math.max(0, Math.min(scroll, y + scroll - onder));

            // onderbalk
            ui.tekst(Component.translatable("erfenis.ui.gekozen", keuze.size()), x0, y1 - 14, 0xFF5A3448);
            // "All off" empties the local set and is enabled only while something is chosen.
            ui.knop(Component.translatable("erfenis.ui.alles_uit"), x1 - 170, y1 - 16, x1 - 92, y1,
                    !keuze.isEmpty(), 0xFFD27A9C, keuze::clear, null);
            // k is the same set object, so the join happens at click time and includes every
            // toggle made before the click.
            Set<String> k = keuze;
            // Saving is disabled for an empty choice, with an explanatory tooltip. Otherwise
            // action 14 sends the building id and the chosen ids joined by commas.
            ui.knop(Component.translatable("erfenis.ui.opslaan"), x1 - 86, y1 - 16, x1, y1,
                    !keuze.isEmpty(), 0xFF6CC08A, () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                            14, gebouw, 0, 0, 0, 0, 0, String.join(",", k))),
                    keuze.isEmpty() ? List.of(Component.translatable("erfenis.fout.selectie_leeg")) : null);
        }
    }
}
