/*
 * Draws the deco-shop strip of the overview screen through the Ui helper. kaarten draws the
 * category tabs, a voucher toggle and an eraser button on the right, then one card per piece of
 * the open category via kaart. paneel draws the info and button panel for a deco already placed in
 * the base. The open category and voucher mode live in static fields of OverzichtScherm: the tabs
 * and toggle write them, and the cards read them. Clicks register closures through ui.klik or
 * ui.knop that call back into the screen or send Actie payloads to the server.
 */
package nl.qualero.guhs.feature.erfenis.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.DecoWinkel;
import nl.qualero.guhs.feature.erfenis.ErfenisDeco;
import nl.qualero.guhs.feature.erfenis.ErfenisPayloads;
import nl.qualero.guhs.feature.erfenis.Goed;
import nl.qualero.guhs.feature.erfenis.Paden;

/**
 * De balk van de decowinkel: categorie-tabs, een kaartje per decostuk, en het
 * paneeltje voor een gekozen deco in de basis.
 */
final class DecoBalk {

    /**
     * Cache of icon stacks by deco id, filled by icoon and never cleared, so each id resolves its
     * item once.
     */
    private static final Map<String, ItemStack> ICONEN = new HashMap<>();

    private DecoBalk() {}

    /** Icoon-item van een decostuk, gecachet; een bloempot als er geen is. */
    static ItemStack icoon(String id) {
        // Falls back to a flower pot when the piece is unknown, its icon has no item, or the item
        // is air.
        return ICONEN.computeIfAbsent(id, k -> {
            DecoWinkel.Stuk s = DecoWinkel.stuk(k);
            Item i = s == null ? null : Goed.item(s.icoon());
            return new ItemStack(i != null && i != net.minecraft.world.item.Items.AIR
                    ? i : net.minecraft.world.item.Items.FLOWER_POT);
        });
    }

    /** Breedte van de balk: de langste categorie-rij kaartjes plus marges. */
    static int breedte() {
        int n = 0;
        for (DecoWinkel.Categorie c : DecoWinkel.Categorie.values()) {
            n = Math.max(n, DecoWinkel.van(c).size());
        }
        // Each card step is 56 (52 wide plus a 4 gap); the last gap is dropped and 6 of margin
        // added on each side, e.g. a longest category of 5 pieces gives 5*56-4+12 = 288.
        return n * 56 - 4 + 12;
    }

    /**
     * kaarten advances x by 56 per card, which leaves a 4-pixel gap after each 52-wide card.
     */
    static final int KAART_W = 52, KAART_H = 34;

    /** Categorie-tabs met de kaartjes van de open categorie; (x0,y0) is de linkerbovenhoek. */
    static void kaarten(Ui ui, OverzichtScherm s, Base b, int x0, int y0, int breed) {
        int h = b.hoeveLevel();

        // Tabs; een stipje markeert een categorie met stukken die op dit level vrijkomen.
        int cx = x0 + 6, cy = y0 + 4;
        for (DecoWinkel.Categorie c : DecoWinkel.Categorie.values()) {
            Component naam = Component.translatable(c.naamKey());
            int w = ui.font.width(naam) + 8;

            boolean open = c == OverzichtScherm.decoCat;
            boolean nieuw = false;
            // The dot shows only when a piece unlocks at exactly the current level, and never at
            // level 1.
            for (DecoWinkel.Stuk st : DecoWinkel.van(c)) nieuw |= st.vanaf() == h && h > 1;

            // Tab fill is dark pink when open, light pink on hover, and pale otherwise.
            Teken.rond(ui.g, cx, cy, cx + w, cy + 11, open ? 0xFFD27A9C
                    : ui.op(cx, cy, cx + w, cy + 11) ? 0xFFF7B6CB : 0xFFF3E4EB, 3);
            ui.tekst(naam, cx + 4, cy + 2, open ? 0xFFFFFFFF : 0xFFB0708A);
            if (nieuw) ui.g.fill(cx + w - 3, cy + 1, cx + w - 1, cy + 3, 0xFF6CC08A);
            // The tooltip list is passed only for a marked tab; otherwise null.
            ui.klik(cx, cy, cx + w, cy + 11, () -> OverzichtScherm.decoCat = c,
                    nieuw ? List.of(Component.translatable("erfenis.decowinkel.cat_nieuw")) : null);
            cx += w + 2;
        }
        // rx is the right edge for the buttons; it moves left after each one so they line up from
        // right to left.
        int rx = x0 + breed - 6;

        // Bon-schakelaar rechts, alleen als er decobonnen zijn.
        if (b.decobonnen > 0) {
            Component t = Component.translatable("erfenis.decowinkel.bon", b.decobonnen);
            int w = ui.font.width(t) + 8;
            boolean aan = OverzichtScherm.bonModus;
            Teken.rond(ui.g, rx - w, cy, rx, cy + 11, aan ? 0xFFF2C14E
                    : ui.op(rx - w, cy, rx, cy + 11) ? 0xFFFFF0C0 : 0xFFF6EAD0, 3);
            ui.tekst(t, rx - w + 4, cy + 2, aan ? 0xFF7A2848 : 0xFFA07A20);
            ui.klik(rx - w, cy, rx, cy + 11, () -> OverzichtScherm.bonModus = !OverzichtScherm.bonModus,
                    List.of(Component.translatable("erfenis.decowinkel.bon_tip").withColor(0xFFB0708A)));
            // Shifts the edge so the eraser sits left of the voucher toggle. The else branch
            // switches voucher mode off once the vouchers run out, so cards stop showing the "bon"
            // price.
            rx -= w + 3;
        } else OverzichtScherm.bonModus = false;

        // Gum-knop bij paden en hekjes.
        if (OverzichtScherm.decoCat == DecoWinkel.Categorie.PADEN
                || OverzichtScherm.decoCat == DecoWinkel.Categorie.HEKJES) {
            Component t = Component.translatable("erfenis.decowinkel.gum");
            int w = ui.font.width(t) + 8;
            // The eraser is highlighted while the screen reports gumAan; clicking calls trekStart
            // with no piece.
            boolean aan = s.gumAan();
            Teken.rond(ui.g, rx - w, cy, rx, cy + 11, aan ? 0xFFD27A9C
                    : ui.op(rx - w, cy, rx, cy + 11) ? 0xFFF7B6CB : 0xFFF3E4EB, 3);
            ui.tekst(t, rx - w + 4, cy + 2, aan ? 0xFFFFFFFF : 0xFF7A2848);
            ui.klik(rx - w, cy, rx, cy + 11, () -> s.trekStart(null),
                    List.of(Component.translatable("erfenis.decowinkel.gum_tip")
                            .withColor(0xFFB0708A)));
        }

        // De kaartjes van de open categorie.
        int x = x0 + 6, y = y0 + 18;
        // Cards run in one row without wrapping, which is why breedte sizes the strip on the
        // longest category.
        for (DecoWinkel.Stuk st : DecoWinkel.van(OverzichtScherm.decoCat)) {
            kaart(ui, s, b, st, x, y);
            x += 56;
        }
    }

    /** Eén kaartje met icoon, prijs, voorraad, naam en tooltip. */
    private static void kaart(Ui ui, OverzichtScherm s, Base b, DecoWinkel.Stuk st,
                              int x, int y) {
        int h = b.hoeveLevel();
        // A piece is locked while the base level is below its vanaf level.
        boolean slot = h < st.vanaf();
        // Voucher mode applies only to pieces of type STUK; paths and hedges keep their normal
        // price.
        boolean bon = OverzichtScherm.bonModus && st.soort() == DecoWinkel.Soort.STUK;
        boolean gekozen = s.gekozenDeco(st.id());

        boolean op = ui.op(x, y, x + KAART_W, y + KAART_H);
        // Dragged pieces count their stock in tiles from Paden; other pieces count from
        // decoOpslag, defaulting to 0.
        int voorraad = st.getrokken()
                ? Paden.voorraad(b, st.id())
                : b.decoOpslag.getOrDefault(st.id(), 0);
        // E.g. a price of 200 with 150 guhlden, no stock and no voucher gives false, and the card
        // and name are drawn greyed.
        boolean kan = !slot && (bon || voorraad > 0 || b.guhlden >= st.prijs());

        Teken.rond(ui.g, x, y, x + KAART_W, y + KAART_H,
                gekozen ? 0xFFF2C14E : op ? 0xFFD27A9C : 0xFFF7B6CB, 3);
        Teken.rond(ui.g, x + 1, y + 1, x + KAART_W - 1, y + KAART_H - 1,
                gekozen ? 0xFFFFF7DC : kan ? (op ? 0xFFFFFFFF : 0xFFFFF0F5) : 0xFFEDE3E8, 3);
        ui.item(icoon(st.id()), x + 2, y + 2);
        // A locked card gets a translucent overlay and a lock icon at half size over its icon.
        if (slot) {
            ui.g.fill(x + 2, y + 2, x + 18, y + 18, 0xA0EDE3E8);
            ui.item(Ui.SLOT, x + 6, y + 6, 0.5f);
        }
        String prijs;
        int prijsKleur;
        // The price label reads H plus the unlock level when locked, "bon" in voucher mode, and
        // otherwise the currency sign, the price and "/t" for per-tile pieces. It turns red
        // whenever guhlden fall short, even if stock remains.
        if (slot) { prijs = "H" + st.vanaf(); prijsKleur = 0xFFE06C7E; }
        else if (bon) { prijs = "bon"; prijsKleur = 0xFFA07A20; }
        else {
            prijs = "\u0191" + Ui.getal(st.prijs())
                    + (st.getrokken() ? "/t" : "");
            prijsKleur = b.guhlden >= st.prijs() ? 0xFF7A2848 : 0xFFE06C7E;
        }
        ui.passend(Component.literal(prijs), x + 20, y + 3, KAART_W - 22, prijsKleur);
        if (voorraad > 0) {
            ui.tekst("x" + voorraad, x + 20, y + 12, 0xFF3F9A62);
        }

        kort(ui, Component.translatable(st.naamKey()),
                x + 3, y + 23, KAART_W - 6, kan ? 0xFF7A2848 : 0xFFB0708A);
        List<Component> tip = new ArrayList<>();
        tip.add(Component.translatable(st.naamKey()).withStyle(ChatFormatting.BOLD));
        if (st.soort() == DecoWinkel.Soort.STUK) {
            // Size is shown for rotation 0, since the piece is not placed yet.
            int[] m = Base.decoMaat(st.id(), 0);
            tip.add(Component.translatable("erfenis.ui.maat", m[0], m[1]).withColor(0xFFB0708A));
            tip.add(Component.translatable("erfenis.decowinkel.knus", ErfenisDeco.knusheid(st.id()))
                    .withColor(0xFFB0708A));
        } else {
            // Paths get the path text; the two ids knuffelhaag and vadshekje get the hek4 text,
            // and all other hedges get the plain hedge text.
            tip.add(Component.translatable(
                    st.soort() == DecoWinkel.Soort.PAD ? "erfenis.decowinkel.knus_pad"
                            : "knuffelhaag".equals(st.id()) || "vadshekje".equals(st.id())
                            ? "erfenis.decowinkel.knus_hek4" : "erfenis.decowinkel.knus_hek")
                    .withColor(0xFFB0708A));
        }
        if (slot) tip.add(Component.translatable("erfenis.fout.slot", st.vanaf())
                .withColor(0xFFE06C7E));
        else {
            tip.add(Component.translatable(st.getrokken()
                    ? "erfenis.decowinkel.prijs_tegel" : "erfenis.decowinkel.prijs",
                    Ui.getal(st.prijs())));
            if (voorraad > 0) tip.add(Component.translatable(st.getrokken()
                    ? "erfenis.decowinkel.voorraad_tegels" : "erfenis.decowinkel.voorraad",
                    voorraad).withColor(0xFF3F9A62));
            // The click hint is wrapped at 190 pixels, and each wrapped line is turned back into a
            // string so it becomes its own tooltip line.
            for (FormattedCharSequence regel : ui.font.split(Component.translatable(
                    st.getrokken() ? "erfenis.decowinkel.klik_trek"
                            : bon ? "erfenis.decowinkel.klik_bon"
                            : "erfenis.decowinkel.klik_koop"), 190)) {
                tip.add(Component.literal(stuk(regel)).withColor(0xFFB0708A));
            }
        }
        String id = st.id();
        // Clicking a card only hands the id to the screen through kiesDeco.
        ui.klik(x, y, x + KAART_W, y + KAART_H, () -> s.kiesDeco(id), tip);
    }

    /** Paneeltje van een geplaatste deco; met {@code eigen} ook knoppen om te
     *  verplaatsen, draaien en weghalen. Geeft de onderkant van het paneel terug. */
    static int paneel(Ui ui, OverzichtScherm s, Base b, Base.Deco d, int px, int py,
                      boolean eigen) {
        // The panel is 98 tall with the owner's buttons and 50 without; both heights are returned
        // as its bottom edge.
        int w = 168, h = eigen ? 98 : 50;
        Teken.paneel(ui.g, px, py, px + w, py + h);
        ui.vlak(px, py, px + w, py + h, null);
        ui.item(icoonVoor(d.id()), px + 6, py + 6);
        ui.passend(Component.translatable("erfenis.deco." + d.id())
                        .withStyle(ChatFormatting.BOLD),
                px + 26, py + 6, w - 32, 0xFF7A2848);

        // Unlike on the cards, the size here uses the deco's own rotation, so width and depth
        // reflect how it is placed.
        int[] m = Base.decoMaat(d.id(), d.rot());
        int knus = ErfenisDeco.knusheid(d.id());
        ui.tekst(Component.translatable("erfenis.ui.maat", m[0], m[1]),
                px + 26, py + 16, 0xFFB0708A);
        // A knus value of 0 falls back to the hedge text.
        ui.tekst(knus > 0
                        ? Component.translatable("erfenis.decowinkel.knus", knus)
                        : Component.translatable("erfenis.decowinkel.knus_hek"),
                px + 8, py + 30, 0xFF5A3448);
        if (!eigen) return py + h;
        // The two buttons share one row: bw = (168-20)/2 = 74, so the left one spans px+8..px+82
        // and the right one px+86..px+160.
        int by = py + 44, bw = (w - 20) / 2;
        ui.knop(Component.translatable("erfenis.ui.verplaatsen"), px + 8, by, px + 8 + bw, by + 14,
                true, 0xFFD27A9C, () -> s.decoVerplaatsStart(d),
                List.of(Component.translatable("erfenis.decowinkel.verplaats_tip")
                        .withColor(0xFFB0708A)));
        // Sends action 21 with value 6 and the deco's position; the remove button below sends the
        // same action with value 1.
        ui.knop(Component.translatable("erfenis.ui.draaien"), px + 12 + bw, by,
                px + w - 8, by + 14, true, 0xFFD27A9C,
                () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(
                        21, 0, d.x(), d.z(), 6, 0, 0, "")), null);
        by += 18;
        ui.knop(Component.translatable("erfenis.ui.deco_weg"), px + 8, by, px + w - 8, by + 14,
                true, 0xFFB98AA6,
                () -> { ErfenisClient.stuur(new ErfenisPayloads.Actie(
                        21, 0, d.x(), d.z(), 1, 0, 0, ""));
                        // Right after sending the removal, the screen lets go of the chosen deco.
                        s.decoLos(); },
                List.of(Component.translatable("erfenis.decowinkel.weg_tip")
                        .withColor(0xFFB0708A)));
        by += 18;
        ui.passend(Component.translatable("erfenis.decowinkel.sleep_tip"),
                px + 8, by + 2, w - 16, 0xFFB0708A);
        return py + h;
    }

    /** Icoon van een deco; een bloempot voor deco die niet in de winkel staat. */
    static ItemStack icoonVoor(String id) {
        // Decos not in the shop share one flower-pot stack and skip the cache.
        return DecoWinkel.stuk(id) != null ? icoon(id) : SPECIAAL;
    }

    private static final ItemStack SPECIAAL = new ItemStack(Items.FLOWER_POT);

    /** Zet een naam in de breedte; is hij ook verkleind te lang, dan wordt hij
     *  afgekapt met "...". */
    private static void kort(Ui ui, Component t, int x, int y, int breed, int kleur) {
        int w = ui.font.width(t);
        // Names up to breed/0.7 wide are left to passend. Longer ones lose one character at a time
        // until they fit with "...", e.g. breed 46 gives a limit of about 65 pixels.
        if (w <= breed / 0.7f) { ui.passend(t, x, y, breed, kleur); return; }
        String s = t.getString();
        int max = (int) (breed / 0.7f) - ui.font.width("...");
        while (!s.isEmpty() && ui.font.width(s) > max) s = s.substring(0, s.length() - 1);
        ui.passend(Component.literal(s.trim() + "..."), x, y, breed, kleur);
    }

    static boolean shift() {
        Minecraft mc = Minecraft.getInstance();
        return mc.hasShiftDown();
    }

    /** Maakt van een opgesplitste regel weer een gewone String. */
    private static String stuk(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        // Collects only code points, dropping style, and returns true so every character is
        // visited.
        seq.accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}
